/*
 * Declares what a Git provider must supply for remote run: hooks called with the remote-run
 * context and a progress monitor, per-file and per-container sync queries, reading of remote and
 * local content, and disposal. Every operation except dispose can throw TeamException.
 */
package jetbrains.teamcity.vcs.git;

import java.io.InputStream;

import jetbrains.teamcity.core.remote.ITCRemoterunContext;
import jetbrains.teamcity.vcs.ITCCommitter;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.synchronize.SyncInfoTree;
import org.jetbrains.annotations.NotNull;

/**
 * Basic interface for implementation contract for Git implementations'
 * remoterun.
 *
 */
public interface ITCTeamProvider
{

	void aboutToStart(@NotNull ITCRemoterunContext context, @NotNull IProgressMonitor monitor) throws TeamException;

	/**
	 * Besides TeamException, a commit can be rejected with ITCCommitter.ValidationException.
	 * PartialPushStrategy raises that exception on merge conflicts.
	 */
	IStatus commit(@NotNull ITCRemoterunContext context, @NotNull String comment,
			@NotNull IProgressMonitor monitor) throws TeamException, ITCCommitter.ValidationException;

	SyncInfo status(@NotNull IFile resource, @NotNull IProgressMonitor monitor)
		throws TeamException;

	/**
	 * The depth argument limits how far below the container the sync tree reaches.
	 */
	SyncInfoTree tree(@NotNull IContainer container, int depth,
			@NotNull IProgressMonitor monitor)
		throws TeamException;

	IStatus validate(@NotNull ITCRemoterunContext context, @NotNull IProgressMonitor monitor)
		throws TeamException;

	InputStream fetchRemoteContent(@NotNull IResource resource) throws TeamException;

	/**
	 * Local content is read at the given revision string, while remote content needs only the
	 * resource.
	 */
	InputStream fetchLocalContent(@NotNull IResource resource, @NotNull String revision) throws TeamException;

	/**
	 * Releases whatever the provider holds; no other method takes part after it.
	 */
	void dispose();

}
