/*
 * Keeps one change set for each local Git commit that is still pending, across all accessible
 * workspace projects that are mapped to a Git repository. adjustChangeSets, which initializeSets
 * also calls, gathers pending commits through getPendingCommits and compares them with the
 * existing sets by commit name. It fills and adds new commits through initCommit and removes sets
 * whose commits are no longer pending. initCommit turns a commit's added, changed and removed
 * paths into workspace files (digResources), then into diffs carrying parent-folder entries
 * (wrap), each tagged with an outgoing SyncInfo kind. adjustChangeSets is synchronized, so two
 * calls of it never interleave their add and remove passes.
 */
package jetbrains.teamcity.vcs.git;

import com.intellij.openapi.diagnostic.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.Constants;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.util.Pair;

import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.egit.core.project.GitProjectData;
import org.eclipse.egit.core.project.RepositoryMapping;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.team.core.diff.IDiff;
import org.eclipse.team.core.diff.provider.ThreeWayDiff;
import org.eclipse.team.core.mapping.provider.ResourceDiff;
import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ChangeSet;
import org.eclipse.team.internal.core.subscribers.SubscriberChangeSetManager;
import org.jetbrains.annotations.NotNull;

public class GitChangeSetManager extends SubscriberChangeSetManager {
    static final String NAME = "Git";

    public static final Logger LOG_DETAIL = Debug.Category.DEBUG_VCS_DETAIL.getLogger(GitChangeSetManager.class);
    /**
     * Supplies the source and destination refs that define the pending commits of each project.
     */
    private final GitWorkspace myGitWorkspace = new GitWorkspace();

    public GitChangeSetManager(Subscriber subscriber, ActiveChangeSet defaultChangeset) {
	super(subscriber);
    }

    synchronized void adjustChangeSets() {
	Debug.TimestampMarker fullmarker = Debug.getInstance().createMarker(Debug.PERFORMANCE_VCS,
		"Adjust Git ChangeSets");
	IProgressMonitor monitor = new NullProgressMonitor();

	HashSet<ChangeSet> exists = new HashSet<ChangeSet>(Arrays.asList(getSets()));
	HashSet<GitCommit> allCommits = new HashSet<GitCommit>(Arrays.asList(getPendingCommits(monitor)));

	HashSet<GitCommit> pushed = new HashSet<GitCommit>();
	HashSet<GitCommit> newCommitted = new HashSet<GitCommit>(allCommits);

	// contains relies on GitCommit equality by full commit name, so a freshly built GitCommit
	// matches the existing set for the same commit. For example, existing {A,B} and pending {B,C}
	// give pushed {A} and newCommitted {C}.
	for (ChangeSet existing : exists) {
	    if (!allCommits.contains(existing)) {
		pushed.add((GitCommit) existing);
	    } else {
		newCommitted.remove(existing);
	    }
	}

	for (GitCommit newCommit : newCommitted) {

	    try {
		// If collecting changes fails, the error is logged and the commit is still added, with
		// whatever diffs it received.
		initCommit(newCommit, monitor);
	    } catch (CoreException e) {
		Activator.getDefault().getLog().log(e.getStatus());
	    }
	    add(newCommit);

	}

	// Sets whose commits are no longer pending are removed after the new ones have been added.
	for (GitCommit oldCommit : pushed) {
	    remove(oldCommit);
	}

	fullmarker.report(
		String.format("%s added, %s deleted", Integer.valueOf(newCommitted.size()),
			Integer.valueOf(pushed.size())));
    }

    private void initCommit(GitCommit commit, IProgressMonitor monitor) throws CoreException {

	// Changes are looked up against every workspace project, and each call gets a fresh GitDiff.
	GitDiff diff = GitTeamProvider.collectCommitChanges(commit.getGitRepo(),
		ResourcesPlugin.getWorkspace().getRoot().getProjects(),
		commit.getCommit(),
		new GitDiff(),
		monitor);

	// Only non-empty groups are added. Every diff in a group, including the folder diffs that wrap
	// creates, is tagged with that group's kind.
	IFile[] added = digResources(diff.getAdded());
	if (added != null && added.length > 0)
	    commit.add(SyncInfo.OUTGOING | SyncInfo.ADDITION, wrap(added, commit));

	IFile[] changed = digResources(diff.getChanged());
	if (changed != null && changed.length > 0)
	    commit.add(SyncInfo.OUTGOING | SyncInfo.CHANGE, wrap(changed, commit));

	IFile[] removed = digResources(diff.getRemoved());
	if (removed != null && removed.length > 0)
	    commit.add(SyncInfo.OUTGOING | SyncInfo.DELETION, wrap(removed, commit));

    }

    private GitCommit[] getPendingCommits(IProgressMonitor monitor) {
	List<GitCommit> allCommits = new ArrayList<GitCommit>();

	Debug.TimestampMarker initMarker = Debug.getInstance().createMarker(Debug.PERFORMANCE_VCS, getName());
	// Keyed by work tree, so several projects that share one repository are walked only once. The
	// last project seen for a work tree is the one whose refspec is used.
	Map<File, Pair<IProject, Repository>> allRepos = new HashMap<File, Pair<IProject, Repository>>();

	for (IProject prj : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {

	    if (prj.isAccessible()) {
		GitProjectData gpd = GitProjectData.get(prj);

		LOG_DETAIL.debug(String.format("For project '%s' GitProjectData is '%s'", prj.getName(), gpd));
		if (gpd != null) {
		    RepositoryMapping grm = gpd.getRepositoryMapping(prj);

		    LOG_DETAIL.debug(String.format("For project '%s' RepositoryMapping is '%s'", prj.getName(), grm));

		    if (grm != null) {
			Repository repository = grm.getRepository();
			File workTree = grm.getWorkTree();
			allRepos.put(workTree, Pair.create(prj, repository));
			LOG_DETAIL.debug(String.format("For project '%s' WorkTree is '%s'", prj.getName(), workTree));
			LOG_DETAIL
				.debug(String.format("For project '%s' Repository is '%s'", prj.getName(), repository));
		    }
		}
	    }
	}

	int allCommitCount = 0;
	for (Pair<IProject, Repository> store : allRepos.values()) {
	    Debug.TimestampMarker commitsMarker = initMarker.createChild();
	    IProject prj = store.first;
	    Repository repo = store.second;
	    try {
		// The returned array holds the source ref at index 0 and the destination ref at index 1.
		// The spec built from them has no leading plus.
		String[] specArr = myGitWorkspace.getRefSpec(prj, false);
		RefSpec spec = new RefSpec(String.format("%s:%s", specArr[0], specArr[1]));
		LOG_DETAIL.debug(String.format("Looking for pending commit for '%s'", spec));

		int commitCount = 0;
		RevWalk walk = GitTeamProvider.getInterestingChanges(repo, null, null, spec.getSource(),
			spec.getDestination());

		if (walk != null) {
		    try {
			// Every commit the walk yields becomes one pending GitCommit, tagged with the spec it
			// was found through.
			for (RevCommit c : walk) {
			    commitCount++;
			    allCommitCount++;
			    allCommits.add(new GitCommit(this, repo, c, spec));
			}
		    } finally {
			// Releasing in finally frees the walk even if building a GitCommit throws.
			GitUtils.release(walk);
		    }
		}
		String message = String.format("%d pending commits for RefSpec('%s') in '%s' found",
			Integer.valueOf(commitCount), spec, prj.getName());
		LOG_DETAIL.debug(message);
		commitsMarker.report(message);
	    } catch (CoreException e) {
		Activator.getDefault().getLog().log(e.getStatus());
	    }
	}
	initMarker.report(String.format("Total %s pending commits found", Integer.valueOf(allCommitCount)));
	return allCommits.toArray(new GitCommit[allCommits.size()]);
    }

    /**
     * Maps diff entries to workspace files. When no existing file matches an entry, for example a
     * deleted file, a file handle is created through Workspace.newResource without touching the
     * disk. The set drops a file that several entries resolve to.
     */
    private IFile[] digResources(Collection<GitDiffEntry> collection) throws CoreException {
	Set<IFile> out = new HashSet<IFile>();
	Workspace workspace = (Workspace) ResourcesPlugin.getWorkspace();

	for (GitDiffEntry entry : collection) {
	    IPath path = Path.fromOSString(Util.toNativePath(entry.getAbsolutePath()));
	    IFile[] found = Util.findFiles(new String[] { entry.getAbsolutePath() },
		    Constants.NULL_PROGRESS_MONITOR);
	    if (found.length > 0) {
		out.addAll(Arrays.asList(found));
	    } else {
		IFile file = (IFile) workspace.newResource(path, IResource.FILE);
		out.add(file);
	    }
	}
	return out.toArray(new IFile[out.size()]);
    }

    // decorate diffs with parent folders
    private IDiff[] wrap(IFile[] in, GitCommit commit) throws CoreException {
	Set<IDiff> out = new HashSet<IDiff>(in.length);
	for (IFile file : in) {
	    final ThreeWayDiff delegate = (ThreeWayDiff) getDiff(file);
	    if (null == delegate) {
		continue;
	    }
	    IResource parent = file.getParent();
	    while (IResource.ROOT != parent.getType()) {
		ResourceDiff diff = new ResourceDiff(parent, 7);
		GitCommitDiff folderWrapper = new GitCommitDiff(this, new ThreeWayDiff(diff, null), commit);
		out.add(folderWrapper);
		parent = parent.getParent();
	    }

	    GitCommitDiff wrapper = new GitCommitDiff(this, delegate, commit);
	    out.add(wrapper);
	}
	return out.toArray(new IDiff[out.size()]);

    }

    /**
     * This manager has no default change set.
     */
    public ActiveChangeSet getDefaultSet() {
	return null;
    }

    protected String getName() {
	return NAME;
    }

    @Override
    protected boolean isSingleSetPerResource() {
	return false;
    }

    protected void initializeSets() {
	adjustChangeSets();
    }

    /**
     * Linear search by full commit name; returns null when no set matches.
     */
    GitCommit find(String commitId) {
	for (ChangeSet commit : getSets()) {
	    if (((GitCommit) commit).id().equals(commitId)) {
		return (GitCommit) commit;
	    }
	}
	return null;
    }

    @NotNull
    public List<GitCommit> getAllCommits() {
	final ChangeSet[] sets = getSets();
	// An empty list is returned instead of null, and sets that are not GitCommit instances are
	// filtered out.
	if (sets == null) {
	    return Collections.emptyList();
	}

	final List<GitCommit> commits = new ArrayList<GitCommit>(sets.length);
	for (ChangeSet set : sets) {
	    if (set instanceof GitCommit) {
		commits.add((GitCommit) set);
	    }
	}

	return commits;
    }

}
