/*
 * Merges a remote ref into the repository's checked-out branch with JGit, then pushes the
 * resulting commit to a remote URI, and turns every failure into a TeamException. The public
 * push(comment, monitor) calls merge, which resolves both ref names and hands them to
 * makeMergeCommit, and then passes the new head id to push(ObjectId, monitor). The repository, ref
 * names and target URI are fixed at construction. The URI is parsed there, so a malformed string
 * fails before any merge is attempted. Merge conflicts come back as a nested MultiStatus: one
 * child per file, and one entry per conflicting chunk.
 */
package jetbrains.teamcity.vcs.git;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.vcs.ITCCommitter;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.egit.core.EclipseGitProgressTransformer;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.MergeCommand;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.errors.CheckoutConflictException;
import org.eclipse.jgit.api.errors.ConcurrentRefUpdateException;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidMergeHeadsException;
import org.eclipse.jgit.api.errors.NoHeadException;
import org.eclipse.jgit.api.errors.NoMessageException;
import org.eclipse.jgit.api.errors.WrongRepositoryStateException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteConfig;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.Transport;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.team.core.TeamException;
import org.jetbrains.annotations.NotNull;

class CompletePushStrategy {

	/**
	 * Used twice: resolved as one side of the merge, and used as the destination of the pushed
	 * refspec.
	 */
	protected final String		myLocalRef;
	protected final String		myUriStr;
	protected final String		myLastCommitId;
	protected URIish			myTargetUri;
	protected final Repository	myRepo;
	protected final String		myRemoteRef;

	@SuppressWarnings("unused")
	public CompletePushStrategy(Repository repo, String localRef, String remoteRef, String uri, String commitId)
			throws TeamException {
		myRepo = repo;
		myLocalRef = localRef;
		myRemoteRef = remoteRef;
		myUriStr = uri;
		myLastCommitId = commitId;
		try {
			// Parsing in the constructor means a bad URI string surfaces here as a TeamException
			// wrapping the parse error, not later during push.
			myTargetUri = new URIish(myUriStr);
		} catch (Exception e) {
			throw new TeamException(Util.createStatus(e));
		}
	}

	protected ObjectId merge(String comment, IProgressMonitor monitor) throws TeamException,
			ITCCommitter.ValidationException {

		try {
			// Repository.resolve returns null for a name it cannot find. Any exception raised from
			// here on, including the TeamExceptions thrown by makeMergeCommit, is wrapped again in
			// a new TeamException.
			return makeMergeCommit(myRepo.resolve(myLocalRef), myRepo.resolve(myRemoteRef), comment);
		} catch (Exception e) {
			throw new TeamException(Util.createStatus(e));
		}
	}

	@NotNull
	protected ObjectId makeMergeCommit(ObjectId headCommit, @NotNull ObjectId originCommit, @NotNull String comment)
			throws TeamException {
		logDetail(
				new StringBuilder().append("Merging remote ref (as commit ").append(originCommit)
						.append(") onto our local repository, comment is ").append(comment).toString());

		Git git = new Git(myRepo);
		// IMPTEAM: IS IT THE BEST WAY TO INCTRODUCE THIS TO MERGE? HOW ABOUT SOME 
		// FAST-FORWARD? WOULD IT WORK AS WE NEED? WOULD IT BE INTERESTING SHOWING 
		// THAT WE DONT HAVE COMMIT LIST SINCE LAST PERFORMED MERGE?
		MergeCommand merge = git.merge();
		// The comment is attached as the name of the included commit; it is not a commit message
		// for the merge.
		merge.include(comment, originCommit);

		ObjectId newHead = null;
		try {
			MergeResult result = merge.call();
			logDetail(new StringBuilder().append("Merge result ").append(result).toString());
			MergeResult.MergeStatus status = result.getMergeStatus();
			logDetail(new StringBuilder().append("Merge result status ").append(status).toString());

			Map<String, int[][]> allConflicts = result.getConflicts();
			logDetail(new StringBuilder().append("Merge conflicts: ").append(allConflicts).toString());

			if (allConflicts != null && !allConflicts.isEmpty()) {
				// The summary status has code 0. Its severity comes from its ERROR children, so
				// the thrown exception reports an error.
				final MultiStatus summaryConflictStatus = new MultiStatus("jetbrains.teamcity.core", 0, String.format(
						Messages.CompletePushStrategy_merge_failed_error_message, status), null);
				for (String path : allConflicts.keySet()) {
					final MultiStatus fileConflictStatus = new MultiStatus("jetbrains.teamcity.core", IStatus.ERROR, String
							.format(Messages.CompletePushStrategy_conflict_in_error_message, path), null);
					summaryConflictStatus.add(fileConflictStatus);
					
					int[][] fileConflicts = allConflicts.get(path);
					for (int i = 0; i < fileConflicts.length; i++) {
						StringBuilder chunkConflicts = new StringBuilder(
								String.format(
										Messages.CompletePushStrategy_conflicting_chunk_error_message,
										i));
						
						for (int j = 0; j < fileConflicts[i].length - 1; j++) {
							if (fileConflicts[i][j] >= 0)
								chunkConflicts.append("\n").append(
										String.format(
												Messages.CompletePushStrategy_chink_conflicting_error_message,
												result.getMergedCommits()[j], fileConflicts[i][j]));
						}
						fileConflictStatus.add(Util.createStatus(IStatus.ERROR, chunkConflicts.toString()));
					}
				}
				throw new TeamException(summaryConflictStatus);
			}

			newHead = result.getNewHead();
			logDetail(new StringBuilder().append("Merge result head: ").append(newHead).toString());
			// A merge can report no conflicts and still return CONFLICTING or FAILED, or leave no
			// new head. Each of these cases is treated as a failure, because push needs a commit
			// id.
			if (newHead == null || status == MergeResult.MergeStatus.CONFLICTING
					|| status == MergeResult.MergeStatus.FAILED) {
				throw new TeamException(
						String.format(Messages.CompletePushStrategy_merge_failed_error_message, status));
			}
		} catch (NoHeadException e) {
			throw new TeamException(Util.createStatus(e));
		} catch (ConcurrentRefUpdateException e) {
			throw new TeamException(Util.createStatus(e));
		} catch (CheckoutConflictException e) {
			throw new TeamException(Util.createStatus(e));
		} catch (InvalidMergeHeadsException e) {
			throw new TeamException(Util.createStatus(e));
		} catch (WrongRepositoryStateException e) {
			throw new TeamException(Util.createStatus(e));
		} catch (NoMessageException e) {
			throw new TeamException(Util.createStatus(e));
		} catch (GitAPIException e) {
			throw new TeamException(Util.createStatus(e));
		}

		return newHead;
	}

	/**
	 * Pushes a single commit id to the remote. Rejections by the remote are reported inside the
	 * returned PushResult rather than thrown.
	 */
	protected PushResult push(@NotNull ObjectId commitId, IProgressMonitor monitor) throws TeamException {
		try {
			logDetail("Start pushing");
			logDetail(new StringBuilder().append("Commit is: ").append(commitId).toString());
			logDetail(new StringBuilder().append("Commit name is: ").append(commitId.name()).toString());
			String name = commitId.name();
			if (name == null)
				throw new IllegalArgumentException("Commit id name cannot be null. Commit: " + commitId);

			EclipseGitProgressTransformer gitSubMonitor = new EclipseGitProgressTransformer(monitor);
			// This stays null when the repository has no remote config, and it is passed on as
			// null.
			Collection<RefSpec> fetchSpecs = null;

			RemoteConfig config = GitUtils.getConfig(myRepo);
			if (config != null)
				fetchSpecs = config.getFetchRefSpecs();

			// The leading plus forces the update even when it is not a fast-forward. For example,
			// commit abc123 and myLocalRef refs/heads/main give "+abc123:refs/heads/main".
			RefSpec spec = new RefSpec(String.format("+%s:%s", name, myLocalRef));
			logDetail(new StringBuilder().append("Fetch Specs is: ").append(fetchSpecs).toString());
			logDetail(new StringBuilder().append("RefSpec is: ").append(spec).toString());
			Debug.getInstance().log(Debug.DEBUG_VCS, String.format("Pushing RefSpec('%s')", spec));
			// Expands the spec into RemoteRefUpdate objects. The fetch specs are used to work out
			// which local tracking ref should follow the push.
			Collection<RemoteRefUpdate> refUpdates = Transport.findRemoteRefUpdatesFor(myRepo, Collections
					.singletonList(spec), fetchSpecs);
			logDetail(new StringBuilder().append("RemoteRefUpdates is: ").append(refUpdates).toString());

			Transport transport = Transport.open(myRepo, myTargetUri);
			if (config != null)
				transport.applyConfig(config);
			// Dry run is switched off explicitly, so the remote refs really change.
			transport.setDryRun(false);
			return transport.push(gitSubMonitor, refUpdates);
		} catch (Exception e) {
			throw new TeamException(Util.createStatus(e));
		}

	}

	/**
	 * The merge must come first, because its new head is the commit that gets pushed.
	 */
	public PushResult push(String comment, IProgressMonitor monitor) throws TeamException,
			ITCCommitter.ValidationException, IOException {

		ObjectId mergeCommitId = merge(comment, monitor);
		return push(mergeCommitId, monitor);
	}

	private void logDetail(@NotNull String message) {
		// The hashCode prefix separates the log lines of different strategy instances.
		Debug.getInstance().log(Debug.DEBUG_VCS_DETAIL, "CompletePushStrategy@" + hashCode() + ": " + message);
	}

}
