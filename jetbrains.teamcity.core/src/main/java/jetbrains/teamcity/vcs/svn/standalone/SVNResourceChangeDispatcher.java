package jetbrains.teamcity.vcs.svn.standalone;

import java.util.Collection;
import java.util.HashSet;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.Debug;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ISaveContext;
import org.eclipse.core.resources.ISaveParticipant;
import org.eclipse.core.resources.ISavedState;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.jetbrains.annotations.NotNull;

/**
 * Turns workspace changes into SVN cache refreshes and then tells the subscriber once per event.
 * It implements ISaveParticipant only so that the workspace keeps the changes made while the
 * plugin is not running, which register() reads from the saved state.
 */
public class SVNResourceChangeDispatcher implements IResourceChangeListener, IResourceDeltaVisitor, ISaveParticipant {

	/**
	 * Only these flags make a changed file worth a refresh. For example, a delta that carries only
	 * MARKERS is not included.
	 */
	private static final int INTERESTING_CHANGES = 
		IResourceDelta.CONTENT | IResourceDelta.MOVED_FROM | IResourceDelta.MOVED_TO | 
	    IResourceDelta.REPLACED | IResourceDelta.TYPE | IResourceDelta.OPEN;
	
	private final Collection<IResource> myResourcesForDeepRefresh;
	private final Collection<IResource> myResourcesForShallowRefresh;
	@NotNull private final Manager myManager;


	public SVNResourceChangeDispatcher(@NotNull final Manager manager) {
		myResourcesForDeepRefresh = new HashSet<IResource>();
		myResourcesForShallowRefresh = new HashSet<IResource>();
		myManager = manager;
	}

	
	public void register()  {
	    final IWorkspace ws = ResourcesPlugin.getWorkspace();
	    ws.addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
	    try {
	      // addSaveParticipant returns saved state only when some exists. Replaying it picks up
	      // changes made while the plugin was not running. The participant stays until
	      // unregister, so that each save keeps the state for the next start.
	      final ISavedState ss = ws.addSaveParticipant(Activator.getDefault(), this);
	      if (ss != null) {
	        ss.processResourceChangeEvents(this);
	      }
	    } catch (final CoreException ce) {
	      Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", ce);
	    }
	}

	public void unregister() {
	    ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
	    ResourcesPlugin.getWorkspace().removeSaveParticipant(Activator.getDefault());
	}

	public void resourceChanged(final IResourceChangeEvent event) {
	    // Both sets are scratch state that visit() fills during accept(). They are emptied before
	    // and after each event so that nothing carries over, even when a CoreException is thrown.
	    myResourcesForDeepRefresh.clear();
	    myResourcesForShallowRefresh.clear();
	    final IResourceDelta delta = event.getDelta();
	    if (delta != null) {
	      try {
	        final Collection<IResource> updated = new HashSet<IResource>();
	          delta.accept(this);
	          // A resource in both sets gets only the deep refresh.
	          myResourcesForShallowRefresh.removeAll(myResourcesForDeepRefresh);
	          if (!myResourcesForShallowRefresh.isEmpty()) {
	        	  Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs/detail", 
	        			  String.format("%s: Schedule for shallow refresh: %s", getClass().getSimpleName(), myResourcesForShallowRefresh));
	        	  for (final IResource resource : myResourcesForShallowRefresh) {
	        		  updated.addAll(myManager.getCache().refresh(resource, false));
	        	  }
	          }
	          if (!myResourcesForDeepRefresh.isEmpty()) {
	        	  Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs/detail", 
	        			  String.format("%s: Schedule for deepest refresh: %s", getClass().getSimpleName(), myResourcesForDeepRefresh));
	        	  for (final IResource resource : myResourcesForDeepRefresh) {
	        		  updated.addAll(myManager.getCache().refresh(resource, true));
	        	  }
	          }
	          // Called once with the union of what every refresh reported, even when that union is
	          // empty.
	          myManager.getSubscriber().stateChanged(updated, false);
	      } catch (final CoreException ce) {
	    	  Activator.getDefault().getLog().log(ce.getStatus());
	      }
	    }
	    myResourcesForDeepRefresh.clear();
	    myResourcesForShallowRefresh.clear();
	}

	
	public boolean visit(@NotNull final IResourceDelta delta) throws CoreException {
	    final IResource resource = delta.getResource();
	    int type = resource.getType();
	    // Returning false here also skips every child, so nothing under these resources is
	    // refreshed. The workspace root, where every delta starts, counts as ignored: pass it.
	    if (type != IResource.ROOT && (resource.isTeamPrivateMember() || resource.isLinked() 
	    		|| resource.isDerived(IResource.CHECK_ANCESTORS) || SVNUtil.isIgnoredHint(resource, myManager))) {
	    	return false;
	    }
	    switch (type) {
	      case IResource.PROJECT: {
	    	IProject project = (IProject)resource;
	    	// Removed projects, and projects that were opened or closed, are not visited at all,
	    	// and neither are their children. Other projects are visited only when they are
	    	// SVN-shared.
	    	if ((delta.getKind() & IResourceDelta.REMOVED) == 0 && (delta.getFlags() & IResourceDelta.OPEN) == 0) {
	    		// Do nothing for projects that are not shared with SVN
	    		if (!SVNUtil.isProjectShared(project)) {
	    			return false;
	    		}
		    	switch (delta.getKind()) {
		          case IResourceDelta.ADDED:
		            // A deep refresh of the new project already covers its children.
		            myResourcesForDeepRefresh.add(resource);
		            // No need to traverse children!
		            return false;
		        }
		    	// A changed shared project falls through to return true, so its children are still
		    	// visited.
		    	break;
	    	}
	    	return false;
	      }
	      case IResource.FOLDER:
	        switch (delta.getKind()) {
	          case IResourceDelta.REMOVED:
	          case IResourceDelta.ADDED:
	            // An added or removed folder is refreshed deeply as a whole. A merely changed
	            // folder falls through, so its children are visited.
	            myResourcesForDeepRefresh.add(resource);
	            // No need to traverse children!
	            return false;
	        }
	        break;
	      case IResource.FILE:
	        switch (delta.getKind()) {
	          case IResourceDelta.ADDED:
	          case IResourceDelta.REMOVED:
	            myResourcesForShallowRefresh.add(resource);
	            break;
	          case IResourceDelta.CHANGED:
	        	  // A changed file counts only if it still exists and at least one interesting
	        	  // flag is set.
	        	  if (resource.exists() && (delta.getFlags() & INTERESTING_CHANGES) != 0) {
	        		  myResourcesForShallowRefresh.add(resource);
	        	  }
	            break;
	        }
	    };
	    return true;
	}

	
	/**
	 * Nothing of its own is persisted: saving only asks the workspace to keep the changes that
	 * follow for the next start.
	 */
	public void doneSaving(final ISaveContext context) {
	}

	
	public void prepareToSave(final ISaveContext context) throws CoreException {
	}

	
	public void rollback(final ISaveContext context) {
	}

	
	public void saving(final ISaveContext context) throws CoreException {
	    context.needDelta();
	}

}
