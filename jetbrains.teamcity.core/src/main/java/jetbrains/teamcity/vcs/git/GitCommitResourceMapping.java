/*
 * Maps one Git commit onto workspace resources for the Team model framework, under the model
 * provider id given below. getTraversals builds and caches a single infinite-depth traversal over
 * the commit's resources, wrapping each one that is not already a change-set resource. getProjects
 * derives the distinct projects of those resources from that traversal and caches them too. Both
 * caches fill on the first successful call and are never cleared, so later changes to the commit's
 * resources are not seen.
 */
package jetbrains.teamcity.vcs.git;

import java.util.HashSet;

import jetbrains.teamcity.Constants;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.vcs.ITCChangeSet;
import jetbrains.teamcity.vcs.ui.synchronize.ChangesetResources;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.resources.mapping.ResourceMappingContext;
import org.eclipse.core.resources.mapping.ResourceTraversal;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class GitCommitResourceMapping extends ResourceMapping {

    private final GitCommit myCommit;
    /**
     * Null until getProjects first succeeds; a failed attempt leaves it null, so the next call
     * tries again.
     */
    private IProject[] myProjects;
    private ResourceTraversal[] myTraversals;

    GitCommitResourceMapping(GitCommit commit) {
        myCommit = commit;
    }

    /* (non-Javadoc)
     * @see org.eclipse.core.resources.mapping.ResourceMapping#getModelObject()
     */
    @Override
    public GitCommit getModelObject() {
        return myCommit;
    }

    /* (non-Javadoc)
     * @see org.eclipse.core.resources.mapping.ResourceMapping#getModelProviderId()
     */
    @Override
    public String getModelProviderId() {
        return "jetbrains.teamcity.core.changeModel";
    }

    /* (non-Javadoc)
     * @see org.eclipse.core.resources.mapping.ResourceMapping#getProjects()
     */
    @Override
    public IProject[] getProjects() {
        try {
            if (myProjects == null) {
                HashSet<IProject> projects = new HashSet<IProject>();
                // getTraversals ignores both arguments, so this context and monitor do not change
                // the result.
                ResourceTraversal[] traversals = getTraversals(ResourceMappingContext.LOCAL_CONTEXT,
                    Constants.NULL_PROGRESS_MONITOR);
                for (ResourceTraversal traversal : traversals) {
                    for (IResource resource : traversal.getResources()) {
                        projects.add(resource.getProject());
                    }
                }
                myProjects = projects.toArray(new IProject[projects.size()]);
            }
            return myProjects;
        } catch (CoreException e) {
            Debug.getInstance().log(Debug.DEBUG_PLATFORM, e);
            // The empty array is not cached, so after a CoreException the next call computes the
            // projects again.
            return new IProject[0];
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.core.resources.mapping.ResourceMapping#getTraversals(org.eclipse.core.resources.mapping.ResourceMappingContext, org.eclipse.core.runtime.IProgressMonitor)
     */
    @Override
    public ResourceTraversal[] getTraversals(ResourceMappingContext context, IProgressMonitor monitor) throws CoreException {
        // The traversal depends only on the commit, so it is built once and the context and
        // monitor are not consulted.
        if (myTraversals == null) {
            IResource[] resources = myCommit.getResources();
            HashSet<IResource> wrapped = new HashSet<IResource>(resources.length);
            for (IResource res : resources) {
                // Resources that already adapt to ITCChangeSet are kept as they are; every other
                // entry, null included, goes to ChangesetResources.create with this commit, and a
                // null wrapper is dropped.
                if (res != null && res.getAdapter(ITCChangeSet.class) != null) {
                    wrapped.add(res);
                } else {
                    IResource wrapper = ChangesetResources.create(res, myCommit);
                    if (wrapper != null) {
                        wrapped.add(wrapper);
                    }
                }
            }
            // The HashSet drops duplicates, so a resource listed twice yields one member; flags of
            // 0 set no traversal flags.
            myTraversals = new ResourceTraversal[] { new ResourceTraversal(wrapped.toArray(new IResource[wrapped.size()]),
                IResource.DEPTH_INFINITE, 0) };
        }
        return myTraversals;
    }
}
