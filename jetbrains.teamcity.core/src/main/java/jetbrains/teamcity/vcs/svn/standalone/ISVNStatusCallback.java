package jetbrains.teamcity.vcs.svn.standalone;

import java.util.Date;

import org.eclipse.core.resources.IResource;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNStatusType;

/**
 * Receives the statuses that {@link SVNUtil#status} collects, one call per workspace resource.
 */
public interface ISVNStatusCallback {

  void handleResourceStatus(@NotNull SVNStatusType localStatus, @NotNull SVNStatusType remoteStatus, @Nullable IResource resource,
                            @NotNull SVNRevision localRevision, @NotNull SVNRevision remoteRevision, SVNRevision committedRevision,
                            @NotNull Date lastChangeDate, boolean isCopied);

  /**
   * Called instead of any status when SVN could not report on the resource at all.
   */
  void cannotCollectStatus(@NotNull IResource resource, @NotNull SVNException e);
}
