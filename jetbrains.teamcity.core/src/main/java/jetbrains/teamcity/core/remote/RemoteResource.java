package jetbrains.teamcity.core.remote;

import java.net.URI;

import org.eclipse.core.resources.IResource;
import org.jetbrains.annotations.NotNull;

/**
 * A local resource with the revision and the repository id it has on the VCS side.
 */
public class RemoteResource {

  private final IResource myResource;
  private final String myRevision;
  private final String myRemoteId;

  public RemoteResource(@NotNull final IResource resource, final String revision, final String remoteId) {
    myResource = resource;
    myRevision = revision;
    myRemoteId = remoteId;
  }

  public URI getLocalURI() {
    return myResource.getLocationURI();
  }

  public String getRemoteID() {
    return myRemoteId;
  }

  public String getRevision() {
    return myRevision;
  }

  @Override
  public String toString() {
    return String.format("%s -> %s@%s", myResource, myRemoteId, myRevision); //$NON-NLS-1$
  }
}
