package jetbrains.teamcity.vcs.p4;

import com.perforce.p4api.IPerforceConnection;
import com.perforce.p4api.IPerforceFile;

import java.net.URI;
import java.text.MessageFormat;
import java.util.Date;

import jetbrains.teamcity.core.remote.RemoteResource;
import jetbrains.teamcity.vcs.ITCSyncInfo;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.variants.IResourceVariantComparator;
import org.jetbrains.annotations.NotNull;

/**
 * Sync state of a workspace file from its Perforce client file: the kind follows the file's open
 * action, the revision is the have revision. Call init() after construction.
 */
public class P4SyncInfo extends SyncInfo implements ITCSyncInfo {
  public static final String EMPTY_CHANGE_LIST = "<Default>";

  private final IPerforceFile myFile;

  /**
   * @param file the client file, or null when the resource is not known to Perforce
   */
  public P4SyncInfo(IResource local, IPerforceFile file, IResourceVariantComparator comparator) {
    // A file opened for add has no depot copy, so it gets no base or remote variant.
    super(local, depotVariant(local, file), depotVariant(local, file), comparator);
    myFile = file;
  }

  private static P4ResourceVariant depotVariant(IResource local, IPerforceFile file) {
    return file == null || "add".equals(file.getAction()) ? null : new P4ResourceVariant(local, file);
  }

  protected int calculateKind() throws TeamException {
    String action = myFile != null ? myFile.getAction() : null;
    if ("add".equals(action)) {
      return OUTGOING | ADDITION;
    } else if ("edit".equals(action)) {
      return OUTGOING | CHANGE;
    } else if ("delete".equals(action)) {
      return OUTGOING | DELETION;
    }
    return IN_SYNC;
  }

  public String getRemoteID() {
    IPerforceConnection connection = myFile != null ? myFile.getPerforceConnection() : null;
    if (connection == null) {
      return null;
    }
    return getId(connection.getConnectionParams().getPort(), myFile.getDepotPath());
  }

  /**
   * "empty" when the file has no have revision (never synced, e.g. opened for add).
   */
  public String getRevision() {
    String revision = myFile != null ? myFile.getHaveRev() : null;
    return revision != null ? revision : "empty";
  }

  public RemoteResource getRemoteResource() {
    return new RemoteResource(getLocal(), getRevision(), getRemoteID());
  }

  public URI getLocalURI() {
    return getLocal().getLocationURI();
  }

  /**
   * The client file carries no revision dates.
   */
  public Date getRevisionDate(IProgressMonitor monitor) {
    return null;
  }

  // undoes the Perforce escaping of special characters in depot paths
  private static String decode(@NotNull String depotPath) {
    // "%25" is replaced last so an escaped percent is not decoded twice: "%2540" becomes "%40",
    // not "@".
    return depotPath.replace("%40", "@").replace("%23", "#").replace("%2A", "*").replace("%25", "%");
  }

  public static String getId(final String port, final String depotPath) {
    return MessageFormat.format("perforce://{0}://{1}", new Object[] { port, decode(depotPath) });
  }
}
