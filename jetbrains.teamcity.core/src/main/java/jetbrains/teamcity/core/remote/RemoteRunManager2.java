package jetbrains.teamcity.core.remote;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import jetbrains.buildServer.vcs.patches.Patcher;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.vcs.ITCCommitter;
import jetbrains.teamcity.vcs.ITCSyncInfo;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.synchronize.SyncInfoTree;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates remote-run sessions from the chosen changes and keeps them, with their contexts, in
 * memory for the life of the plug-in. Only the patch files are written, each into a new temporary
 * folder.
 */
public class RemoteRunManager2 {

  private static final Map<String, Session> ourSessions = new ConcurrentHashMap<String, Session>();

  private RemoteRunManager2() {
  }

  /**
   * Creates a session. The changes are grouped by the first subscriber of the provider registry
   * that supervises their resource; each subscriber that is a committer prepares the session's
   * context with its group and may replace changes in it. The session then takes the local paths of
   * the resulting changes, each with the revision of its sync info (null when it is no
   * ITCSyncInfo), and a patch with the current content of each changed file (a deletion when the
   * file is missing).
   */
  @NotNull
  public static IRemoteRunSessionData create(@NotNull final String comment, @NotNull final SyncInfo[] changes,
      @NotNull final IProgressMonitor monitor) throws CoreException {
    final Session session = new Session(UUID.randomUUID().toString(), comment);
    final Collection<Subscriber> subscribers = Activator.getDefault().getProvider().getSubscribers();
    final Map<Subscriber, SyncInfoTree> groups = new LinkedHashMap<Subscriber, SyncInfoTree>();
    for (final SyncInfo info : changes) {
      // changes that no subscriber supervises form a group of their own, under null
      final Subscriber subscriber = findSubscriber(subscribers, info.getLocal());
      if (!groups.containsKey(subscriber)) {
        groups.put(subscriber, new SyncInfoTree());
      }
      groups.get(subscriber).add(info);
    }
    for (final Map.Entry<Subscriber, SyncInfoTree> group : groups.entrySet()) {
      if (group.getKey() instanceof ITCCommitter) {
        ((ITCCommitter) group.getKey()).prepare(session.myContext, group.getValue(), monitor);
      }
    }
    try {
      session.myFile = new File(Files.createTempDirectory("remoterun-").toFile(), "changes.patch"); //$NON-NLS-1$ //$NON-NLS-2$
      try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(session.myFile)))) {
        for (final SyncInfoTree group : groups.values()) {
          for (final SyncInfo info : group.getSyncInfos()) {
            final IPath location = info.getLocal().getLocation();
            final String path = location != null ? location.toOSString() : null;
            if (path == null || session.myVersions.containsKey(path)) {
              continue;
            }
            session.myVersions.put(path, info instanceof ITCSyncInfo ? ((ITCSyncInfo) info).getRevision() : null);
            // folders are listed among the paths but have no patch entry
            if (info.getLocal().getType() == IResource.FILE) {
              final File file = location.toFile();
              Patcher.writeEntry(out, path, file.isFile() ? Files.readAllBytes(file.toPath()) : null);
            }
          }
        }
      }
    } catch (final IOException e) {
      throw new CoreException(Util.createStatus(e));
    }
    ourSessions.put(session.getId(), session);
    return session;
  }

  /**
   * The context of the session with the given id, or null for an unknown id.
   */
  @Nullable
  public static ITCRemoterunContext load(@NotNull final String id) {
    final Session session = ourSessions.get(id);
    return session != null ? session.myContext : null;
  }

  @Nullable
  private static Subscriber findSubscriber(@NotNull final Collection<Subscriber> subscribers, @NotNull final IResource resource) {
    for (final Subscriber subscriber : subscribers) {
      try {
        if (subscriber.isSupervised(resource)) {
          return subscriber;
        }
      } catch (final TeamException e) {
        Activator.getDefault().getLog().log(e.getStatus());
      }
    }
    return null;
  }

  private static class Session implements IRemoteRunSessionData {
    private final String myId;
    private final String myComment;
    private final Map<String, String> myVersions = new LinkedHashMap<String, String>();
    private final Context myContext = new Context();
    private File myFile;

    Session(final String id, final String comment) {
      myId = id;
      myComment = comment;
    }

    public String getId() {
      return myId;
    }

    public String getComment() {
      return myComment;
    }

    public Collection<String> getPaths() {
      return Collections.unmodifiableSet(myVersions.keySet());
    }

    public String getVersion(final String path) {
      return myVersions.get(path);
    }

    public File getFile() {
      return myFile;
    }

    public File[] toPaths() {
      final File[] files = new File[myVersions.size()];
      int i = 0;
      for (final String path : myVersions.keySet()) {
        files[i++] = new File(path);
      }
      return files;
    }
  }

  private static class Context implements ITCRemoterunContext {
    private final Map<QualifiedName, String> myValues = new HashMap<QualifiedName, String>();

    public synchronized Object get(final QualifiedName key) {
      return myValues.get(key);
    }

    public synchronized void put(final QualifiedName key, final String value) {
      myValues.put(key, value);
    }
  }
}
