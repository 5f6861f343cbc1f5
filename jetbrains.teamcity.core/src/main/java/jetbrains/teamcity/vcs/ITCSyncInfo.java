package jetbrains.teamcity.vcs;

import java.net.URI;
import java.util.Date;

import jetbrains.teamcity.core.remote.RemoteResource;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * What a remote run needs to know of a changed resource: where it is and what it is in the
 * repository.
 */
public interface ITCSyncInfo {

  RemoteResource getRemoteResource();

  URI getLocalURI();

  /**
   * @return the id of the resource in the repository
   */
  String getRemoteID();

  /**
   * @return the revision the local change is based on
   */
  String getRevision();

  Date getRevisionDate(IProgressMonitor monitor);
}
