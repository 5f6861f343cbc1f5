/*
 * Pushes a chosen commit instead of the whole local ref, building on CompletePushStrategy. The
 * constructor resolves the inherited last-commit id and the local ref to object ids up front.
 * merge tests for conflicts between that commit and the remote ref's tip, and either rejects or
 * creates a merge commit, which it remembers. push relies on merge having run: if a merge commit
 * exists, it pushes that commit and then calls makeMergeCommit again on the earlier local head.
 * Otherwise it pushes the newest merge commit that lies only on the local side, or the chosen
 * commit itself.
 */
package jetbrains.teamcity.vcs.git;

import java.io.IOException;
import java.util.Arrays;

import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.vcs.ITCCommitter;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.team.core.TeamException;
import org.jetbrains.annotations.NotNull;

public class PartialPushStrategy extends CompletePushStrategy
{

	/**
	 * Set only by a successful merge; it decides which branch push takes.
	 */
	private ObjectId myMergeCommitId;
	/**
	 * Tip of the local ref captured at construction, before any merge commit is created here; used
	 * afterwards as the first argument of the additional makeMergeCommit call.
	 */
	private final ObjectId myLastHeadCommit;
	private final ObjectId myCommitToPush;

	public PartialPushStrategy(final Repository repo, final String localRef, final String remoteRef,
			final String uri, final String commitId)
		throws TeamException
	{
		super(repo, localRef, remoteRef, uri, commitId);

		try
		{
			// Either id may resolve to null if the name does not exist; merge then returns null
			// without merging.
			myCommitToPush = myRepo.resolve(myLastCommitId);
			myLastHeadCommit = myRepo.resolve(myLocalRef);
		}
		catch (IOException e)
		{
			throw new TeamException(Util.createStatus(e));
		}
	}

	@Override protected ObjectId merge(final String comment, final IProgressMonitor monitor)
		throws TeamException, ITCCommitter.ValidationException
	{
		try
		{
			final ObjectId lastOriginCommitId = myRepo.resolve(myRemoteRef);
			if(myCommitToPush == null || lastOriginCommitId == null)
			{
				return null;
			}
			// test if merge possible
			final String[] conflicts = GitMerger.getMergeConflict(myRepo, myCommitToPush,
					lastOriginCommitId, monitor);
			// Null or empty means no conflicting paths; otherwise the list is formatted into a
			// cancel status.
			if(conflicts != null && conflicts.length != 0)
			// conflict occurs
			{
				throw new ITCCommitter.ValidationException(Util.createStatus(IStatus.CANCEL, String
						.format(Messages.CompletePushStrategy_could_not_merge_pattern, Arrays.toString(conflicts))));
			}
			// now perform merge, commit it and use it as commit to be pushed
			myMergeCommitId = makeMergeCommit(myCommitToPush, lastOriginCommitId, comment);
			return myMergeCommitId;
		}
		catch (IOException e)
		{
			throw new TeamException(Util.createStatus(e));
		}
	}

	@Override protected PushResult push(@NotNull final ObjectId commitId, final IProgressMonitor monitor)
			throws TeamException
	{
		if(myMergeCommitId != null)
		// now use the commit from merge operation
		{
			// The push happens first and the second makeMergeCommit call comes after it, so
			// whatever that call creates is not part of the push; its returned id is discarded.
			final PushResult result = super.push(myMergeCommitId, monitor);
			// as we've just pushed current state let's make another mergeCommit
			// keeping this merge in the local git
			makeMergeCommit(myLastHeadCommit, myMergeCommitId,
					Messages.PartialPushStrategy_additional_merge_commit_pattern);
			return result;
		}
		else
		// maybe it is latest merge commit, we can push it to reduce effort on merge
		{
			// No merge ran, so this looks for an existing merge commit to push in place of the
			// bare commit.
			final ObjectId mergeCommitId = findLeadingMergeCommit(myCommitToPush);
			if(mergeCommitId != null)
			{
				Debug.getInstance().log(Debug.DEBUG_VCS, String.format("using newest merge commit as commit base: %s", mergeCommitId));
				return super.push(mergeCommitId, monitor);
			}
			return super.push(myCommitToPush, monitor);
		}
	}

	private ObjectId findLeadingMergeCommit(final ObjectId commitId) throws TeamException
	{
		final RevWalk walk = new RevWalk(myRepo);
		try
		{
			// Walks from the current local ref tip and excludes everything reachable from
			// commitId, so only commits newer on the local side are visited. For C -> M(merge) ->
			// D, the walk from D yields D and then M, and M is returned because it has two
			// parents.
			final RevCommit headCommit = walk.parseCommit(myRepo.resolve(myLocalRef));
			final RevCommit commitToPush = walk.parseCommit(commitId);
			walk.markStart(headCommit);
			walk.markUninteresting(commitToPush);
			for (final RevCommit commit : walk)
			{
				if(commit.getParentCount() == 2)
				{
					return commit.toObjectId();
				}
			}
		} catch (Exception e)
		{
			throw new TeamException(Util.createStatus(e));
		} finally
		{
			// The walk is released on every path, including after an exception.
			GitUtils.release(walk);
		}
		// No two-parent commit lies between them, so push falls back to the chosen commit.
		return null;
	}

}
