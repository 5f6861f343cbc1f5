/*
 * Adapts a Team three-way diff into an ITCChangeSet tied to one Git commit, so each diff can
 * report its commit's date, its change set and the manager that owns it. The constructor keeps
 * only the delegate's local and remote changes, and the commit and manager stay fixed for the
 * object's life.
 */
package jetbrains.teamcity.vcs.git;

import java.util.Date;

import jetbrains.teamcity.vcs.ITCChangeSet;

import org.eclipse.team.core.diff.provider.ThreeWayDiff;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;

public class GitCommitDiff extends ThreeWayDiff
    implements ITCChangeSet
{
	private final GitCommit myCommit;
	private final ActiveChangeSetManager myManager;
	
	public GitCommitDiff(ActiveChangeSetManager manager, ThreeWayDiff delegate, GitCommit commit) {
		super(delegate.getLocalChange(), delegate.getRemoteChange());
		myManager = manager;
		myCommit = commit;
	}
    
    /* (non-Javadoc)
     * @see jetbrains.teamcity.vcs.ITCChangeSet#getDate()
     */
	@Override
	public Date getDate() {
		return myCommit.getDate();
	}
    
    /* (non-Javadoc)
     * @see jetbrains.teamcity.vcs.ITCChangeSet#getChangeSet()
     */
	@Override
	public ActiveChangeSet getChangeSet() {
		return myCommit;
	}
    
    /* (non-Javadoc)
     * @see jetbrains.teamcity.vcs.ITCChangeSet#getManager()
     */
	@Override
	public ActiveChangeSetManager getManager() {
		return myManager;
	}
}
