/*
 * Represents one Git commit as an Eclipse active change set, titled with its short message and
 * commented with the author date and full id. equals and hashCode both use the full commit name,
 * which lets GitChangeSetManager match a new instance to an existing set. add(kind, diffs) records
 * a kind for each path, which getKind later returns. Each added diff that is not already a
 * GitCommitDiff is wrapped in one bound to this commit. Each request for a ResourceMapping adapter
 * builds a new GitCommitResourceMapping.
 */
package jetbrains.teamcity.vcs.git;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import jetbrains.teamcity.vcs.ITCChangeSet;

import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.team.core.diff.IDiff;
import org.eclipse.team.core.diff.provider.ThreeWayDiff;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;
import org.jetbrains.annotations.NotNull;

public class GitCommit extends ActiveChangeSet implements ITCChangeSet, IAdaptable {

    private final RevCommit myCommit;
    private final Date myWhen;
    private final ActiveChangeSetManager myManager;
    /**
     * Maps each diff path to its SyncInfo flags. Paths that were never added report NO_CHANGE.
     */
    private final HashMap<IPath, Integer> myKindMap = new HashMap<IPath, Integer>();
    private final RefSpec myRefSpec;
    private final Repository myGitRepo;

    public GitCommit(ActiveChangeSetManager manager, Repository repo, RevCommit commit, RefSpec spec) {
	super(manager, commit.getShortMessage());
	myManager = manager;
	myCommit = commit;
	myRefSpec = spec;

	// Uses the author's timestamp, not the committer's.
	myWhen = commit.getAuthorIdent().getWhen();
	setComment(String.format(Messages.GitChangeSetManager_git_commit_decorator_pattern, SimpleDateFormat
		.getDateTimeInstance().format(myWhen), commit.name()));
	setUserCreated(false);
	myGitRepo = repo;
    }

    public RefSpec getRefSpec() {
	return myRefSpec;
    }

    public RevCommit getCommit() {
	return myCommit;
    }

    public boolean equals(Object other) {
	if (other instanceof GitCommit) {
	    return myCommit.name().equals(((GitCommit) other).myCommit.name());
	}
	return super.equals(other);

    }

    public void add(IDiff diff) {
	IDiff commitDiff = diff;

	if (!(diff instanceof GitCommitDiff)) {
	    // Any diff that is not already wrapped must be a ThreeWayDiff, because of the cast.
	    commitDiff = new GitCommitDiff(myManager, (ThreeWayDiff) diff, this);
	}
	super.add(commitDiff);
    }

    public void add(int kind, IDiff[] diffs) {
	for (IDiff diff : diffs) {
	    // A later group overwrites an earlier kind for the same path. A shared folder such as src,
	    // added first with ADDITION and then with CHANGE, ends up as CHANGE.
	    myKindMap.put(diff.getPath(), Integer.valueOf(kind));
	}
	add(diffs);
    }

    public int getKind(IPath path) {
	if (myKindMap.containsKey(path))
	    return (myKindMap.get(path)).intValue();
	else
	    return IDiff.NO_CHANGE;

    }

    public int hashCode() {
	return myCommit.name().hashCode();
    }

    public String id() {
	return myCommit.name();
    }

    public Date getDate() {
	return myWhen;
    }

    public ActiveChangeSetManager getManager() {
	return myManager;
    }

    public String toString() {
	return String.format("%s %s %s", myCommit.getShortMessage(), myCommit.getAuthorIdent().getWhen(), myCommit
		.name());
    }

    public ActiveChangeSet getChangeSet() {
	return this;
    }

    @SuppressWarnings("unchecked")
    public Object getAdapter(Class adapter) {
	// Every other adapter type yields null.
	if (ResourceMapping.class == adapter) {
	    return getGitCommitResourceMapping();
	}
	return null;
    }

    @NotNull
    public GitCommitResourceMapping getGitCommitResourceMapping() {
	return new GitCommitResourceMapping(this);
    }

    public Repository getGitRepo() {
	return myGitRepo;
    }
}
