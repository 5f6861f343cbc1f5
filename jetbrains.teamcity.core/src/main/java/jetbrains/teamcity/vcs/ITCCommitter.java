package jetbrains.teamcity.vcs;

import java.util.Collection;

import jetbrains.teamcity.core.remote.IRemoteRunSessionData;
import jetbrains.teamcity.core.remote.ITCRemoterunContext;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.synchronize.SyncInfoTree;

/**
 * A subscriber that can commit the changes of a successful remote run ("delayed commit").
 */
public interface ITCCommitter {

  /**
   * Thrown when the workspace no longer matches what the remote run checked, so nothing is
   * committed.
   */
  class ValidationException extends Exception {
    private static final long serialVersionUID = 1L;

    private final IStatus myStatus;

    public ValidationException(final IStatus status) {
      super(status.getMessage(), status.getException());
      myStatus = status;
    }

    public IStatus getStatus() {
      return myStatus;
    }
  }

  /**
   * @return the id of the local resource in the repository
   */
  String getResourceURI(IResource local, IProgressMonitor monitor) throws TeamException;

  /**
   * Stores in the context what the commit will need, for the changes about to be sent.
   */
  void prepare(ITCRemoterunContext context, SyncInfoTree changes, IProgressMonitor monitor) throws TeamException;

  /**
   * Commits the session's changes with the session's comment.
   */
  void doDelayedCommit(IRemoteRunSessionData sessionData, IProgressMonitor monitor) throws ValidationException, TeamException;

  /**
   * Drops the local changes of the resources.
   */
  void revert(Collection<IResource> resources, IProgressMonitor monitor) throws TeamException;
}
