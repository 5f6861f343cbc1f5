/*
 * Connects Eclipse's Team synchronization framework to Perforce-shared projects, with P4Manager
 * supplying the Perforce file, connection and deleted-file data for each workspace resource. Sync
 * state, member lists and refreshes go through the Subscriber methods, and only resources whose
 * project is shared are handled. doDelayedCommit commits a remote-run session in a fixed order:
 * validate revisions, record time stamps, reopen reverted files, apply the patch, submit per
 * connection, undo the patch, put files back in their changelists, revert unchanged files, then
 * refresh the workspace. A static changelist cache is shared by every lookup during one
 * collectOutOfSync and dropped when it ends.
 */
package jetbrains.teamcity.vcs.p4;

import com.perforce.p4api.IChangelist;
import com.perforce.p4api.IPerforceConnection;
import com.perforce.p4api.IPerforceFile;
import com.perforce.p4api.IPerforceJob;
import com.perforce.p4api.PerforceChangelistAccess;
import com.perforce.p4api.PerforceException;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.buildServer.vcs.patches.Patcher;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.remote.IRemoteRunSessionData;
import jetbrains.teamcity.core.remote.ITCRemoterunContext;
import jetbrains.teamcity.core.remote.LocalPatcher;
import jetbrains.teamcity.core.remote.PatcherHelper;
import jetbrains.teamcity.vcs.ITCCommitter;
import jetbrains.teamcity.vcs.ITCSyncInfo;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceStatus;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.core.subscribers.SubscriberChangeEvent;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.synchronize.SyncInfoSet;
import org.eclipse.team.core.synchronize.SyncInfoTree;
import org.eclipse.team.core.variants.IResourceVariant;
import org.eclipse.team.core.variants.IResourceVariantComparator;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("restriction")
public class P4Subscriber extends Subscriber implements ITCCommitter {

  /**
   * Created lazily by getChangeList and set back to null when collectOutOfSync finishes, so
   * pending-changelist lookups are cached only for the length of one collection; being static, it
   * is shared by every subscriber instance.
   */
  private static ChangeListCache ourChangeListCache;

  /**
   * Both compare methods return false, so no local/remote or base/remote pair is ever judged
   * equal, and comparisons are declared three-way.
   */
  private final IResourceVariantComparator myComparator = new IResourceVariantComparator() {

    public boolean compare(IResource local, IResourceVariant remote) {
      return false;
    }

    public boolean compare(IResourceVariant base, IResourceVariant remote) {
      return false;
    }

    public boolean isThreeWay() {
      return true;
    }
  };

  /**
   * Built with this subscriber as its argument; every Perforce lookup in this class, including
   * deleted and reverted files, goes through it.
   */
  private final P4Manager myManager = new P4Manager(this);

  P4Subscriber() {
    super();
  }

  /**
   * The null check only matters if dispose runs before field initialization has completed.
   */
  public void dispose() {
    if (myManager != null) {
      myManager.dispose();
    }
  }

  public String getName() {
    return "Perforce";
  }

  public IResourceVariantComparator getResourceComparator() {
    return myComparator;
  }

  /**
   * Returns null for resources outside shared projects; otherwise the sync info must be
   * initialised before it is returned, and a CoreException from P4Manager or init is rethrown as a
   * TeamException with the same status.
   */
  public SyncInfo getSyncInfo(IResource resource) throws TeamException {
    if (!isSupervised(resource)) {
      return null;
    }
    try {
      IPerforceFile clientFile = myManager.getPerforceFile(resource);
      P4SyncInfo syncInfo = new P4SyncInfo(resource, clientFile, myComparator);
      syncInfo.init();
      return syncInfo;
    } catch (CoreException e) {
      throw new TeamException(e.getStatus());
    }
  }

  /**
   * Gives the remote ID only when the sync info implements ITCSyncInfo; an unsupervised resource
   * has null sync info and so yields null too.
   */
  public String getResourceURI(@NotNull IResource resource, @NotNull IProgressMonitor pm) throws TeamException {
    SyncInfo syncInfo = getSyncInfo(resource);
    if (syncInfo instanceof ITCSyncInfo) {
      return ((ITCSyncInfo) syncInfo).getRemoteID();
    }
    return null;
  }

  /**
   * Supervision is decided per project, so every resource inside a shared project counts as
   * supervised, whatever its own Perforce state.
   */
  public boolean isSupervised(IResource resource) throws TeamException {
    return P4Manager.isProjectShared(resource.getProject());
  }

  /**
   * Files never have members here. For a supervised container the set joins its supervised
   * children (phantoms, team-private and hidden members included) with the files P4Manager reports
   * as deleted under it, and the HashSet drops any resource found both ways.
   */
  public IResource[] members(IResource resource) throws TeamException {
    if (resource.getType() != IResource.FILE && isSupervised(resource)) {
      Collection<IResource> result = new HashSet<IResource>();
      try {
        IResource[] members = ((IContainer) resource).members(IContainer.INCLUDE_PHANTOMS | IContainer.INCLUDE_TEAM_PRIVATE_MEMBERS | IContainer.INCLUDE_HIDDEN);
        for (IResource member : members) {
          if (isSupervised(member)) {
            result.add(member);
          }
        }
        result.addAll(myManager.getDeletedFiles(resource));
        return result.toArray(new IResource[result.size()]);
      } catch (CoreException e) {
        // A container that no longer exists locally still reports its deleted files, so deletions
        // inside a removed folder can be shown; any other resource error is rethrown.
        if (e.getStatus().getCode() == IResourceStatus.RESOURCE_NOT_FOUND) {
          result.addAll(myManager.getDeletedFiles(resource));
          return result.toArray(new IResource[result.size()]);
        }
        throw new TeamException(e.getStatus());
      }
    }
    return new IResource[0];
  }

  /**
   * Connects first and stops at once if that was cancelled. Each supervised resource then makes
   * its own connection reload opened files, so resources sharing a connection cause repeated
   * reloads. Perforce failures are collected rather than thrown, so the remaining resources are
   * still refreshed, and one TeamException carrying all of them is thrown at the end.
   */
  public void refresh(IResource[] resources, int depth, IProgressMonitor monitor) throws TeamException {
    Debug.TimestampMarker fullMarker = Debug.getInstance().createMarker("jetbrains.teamcity.core/perfomance/vcs", "P4Subscriber.refresh"); //$NON-NLS-1$ //$NON-NLS-2$
    P4Manager.ensureConnected(Arrays.asList(resources), monitor);
    if (monitor.isCanceled()) {
      return;
    }
    MultiStatus status = new MultiStatus("jetbrains.teamcity.core", IStatus.ERROR, Messages.getString("P4Subscriber.refreshing.error.message"), null); //$NON-NLS-1$ //$NON-NLS-2$
    Debug.TimestampMarker resourceMarker = fullMarker.createChild();
    // visited counts the resource at which a cancel is detected; for example three resources with
    // one unshared give "3 visited, 1 ignored".
    int visited = 0, ignored = 0;
    for (IResource resource : resources) {
      visited++;
      if (monitor.isCanceled()) {
        break;
      }
      if (!isSupervised(resource)) {
        ignored++;
        continue;
      }
      monitor.subTask(resource.getFullPath().toOSString());
      IPerforceFile p4File = myManager.getPerforceFile(resource);
      if (p4File != null) {
        try {
          p4File.getPerforceConnection().getFileAccess().refreshOpenedFiles(false);
        } catch (PerforceException e) {
          status.add(Util.createStatus(e));
        }
      }
      monitor.worked(10);
    }
    resourceMarker.report(MessageFormat.format("{0} visited, {1} ignored", visited, ignored)); //$NON-NLS-1$
    fullMarker.report(MessageFormat.format("Summary for {0} root(s)", resources.length)); //$NON-NLS-1$
    if (!status.isOK())
      throw new TeamException(status);
  }

  /**
   * Only open or closed projects in the workspace root whose Perforce sharing P4Manager confirms
   * are returned; non-shared projects never appear as roots.
   */
  public IResource[] roots() {
    Collection<IProject> roots = new ArrayList<IProject>();
    IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
    for (IProject project : projects) {
      if (P4Manager.isProjectShared(project)) {
        roots.add(project);
      }
    }
    return roots.toArray(new IProject[roots.size()]);
  }

  /**
   * Null or empty input fires no event; otherwise a single sync-changed event covers all given
   * resources.
   */
  public void stateChanged(IResource[] resources) {
    if (resources != null && resources.length > 0) {
      fireTeamResourceChange(SubscriberChangeEvent.asSyncChangedDeltas(this, resources));
    }
  }

  public void doDelayedCommit(IRemoteRunSessionData sessionData, IProgressMonitor monitor) throws ValidationException, TeamException {

    Debug.TimestampMarker fullMarker = Debug.getInstance().createMarker("jetbrains.teamcity.core/perfomance/vcs", "P4Subscriber.doDelayedCommit"); //$NON-NLS-1$ //$NON-NLS-2$
    // Built before the empty check; used later as the task size and for the final workspace
    // refresh.
    File[] resourceFiles = new File[sessionData.getPaths().size()];
    int index = 0;
    for (String path : sessionData.getPaths()) {
      resourceFiles[index] = new File(path);
      index++;
    }

    if (sessionData.getPaths().isEmpty()) {
      throw new ValidationException(new Status(IStatus.CANCEL, "jetbrains.teamcity.core", 0, Messages.getString("P4Subscriber.nothing.commit.error.message"), null)); //$NON-NLS-1$ //$NON-NLS-2$
    }
    String[] resourcePaths = sessionData.getPaths().toArray(new String[sessionData.getPaths().size()]);

    // errorMessage stops the validation loop at the first failing path, so only that one path is
    // reported.
    final String[] errorMessage = {null};
    final ArrayList<IFile> resources = new ArrayList<IFile>(resourcePaths.length);
    HashMap<IPerforceFile, String> revertedFiles = new HashMap<IPerforceFile, String>(resourcePaths.length);
    Debug.TimestampMarker validationMarker = fullMarker.createChild();
    // Ensures Perforce connections exist for the session files before getPerforceFile is asked
    // about them below.
    doRefresh(sessionData, monitor);
    for (int i = 0; errorMessage[0] == null && i < resourcePaths.length; i++) {
      String path = resourcePaths[i];
      String revision;
      // A path without a session version is treated as "empty", matching the default local
      // revision, so a file with no have-revision and no session version passes the revision
      // check.
      if (sessionData.getVersion(path) == null) {
        revision = "empty"; //$NON-NLS-1$
      } else {
        revision = sessionData.getVersion(path);
      }

      IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocation(Path.fromOSString(path));
      if (files == null || files.length == 0) {
        errorMessage[0] = MessageFormat.format(Messages.getString("P4Subscriber.committing.error.no.file.message"), path); //$NON-NLS-1$
        continue;
      }

      // When a location maps to several workspace files, only the first is validated.
      IFile file = files[0];
      IPerforceFile p4File = myManager.getPerforceFile(file);
      String localRevision = "empty"; //$NON-NLS-1$
      if (p4File != null) {
        resources.add(file);
        localRevision = p4File.getHaveRev();
        if (localRevision == null) {
          localRevision = "empty"; //$NON-NLS-1$
        }
      }

      // A file may be both opened and reverted; then it is added to resources twice and its
      // have-revision is stored with the reverted file.
      IPerforceFile revertedFile = myManager.getRevertedFile(file);
      if (revertedFile != null) {
        revertedFiles.put(revertedFile, localRevision);
        resources.add(file);
      }

      if (p4File == null && revertedFile == null) {
        errorMessage[0] = MessageFormat.format(Messages.getString("P4Subscriber.committing.error.no.file.checked.out.message"), path); //$NON-NLS-1$
        continue;
      }

      // Reverted files skip the revision check. Example: session version "5" with have-revision
      // "4" stops validation with a merge error naming "4" and the head revision.
      if (!localRevision.equals(revision) && revertedFile == null) {
        errorMessage[0] = MessageFormat.format(Messages.getString("P4Subscriber.committing.error.merge.message"), path, localRevision, p4File.getHeadRev()); //$NON-NLS-1$
        continue;
      }
    }
    validationMarker.report(MessageFormat.format("{0} validated for commit", resourcePaths.length)); //$NON-NLS-1$
    if (errorMessage[0] != null) {
      throw new ValidationException(new Status(IStatus.CANCEL, "jetbrains.teamcity.core", 0, errorMessage[0], null)); //$NON-NLS-1$
    }

    // Time stamps are taken before any patching, so reopenModified later compares the pre-patch
    // local state.
    Map<String, Long> timeStamps = keepTimeStamp(resources);

    Debug.TimestampMarker commitMarker = fullMarker.createChild();
    final int[] committed = {0};
    final boolean[] commitPassed = {false};
    monitor.beginTask(null, resourceFiles.length);
    try {
      LocalPatcher patcher = PatcherHelper.createPatcher(new File(""), sessionData); //$NON-NLS-1$

      Set<String> unchangedFiles = new HashSet<String>();
      Map<IPerforceFile, IChangelist> changelistsMap = new HashMap<IPerforceFile, IChangelist>();
      Map<IPerforceConnection, ArrayList<IPerforceFile>> connectionMap = new HashMap<IPerforceConnection, ArrayList<IPerforceFile>>();
      Collection<IPerforceFile> p4Files = new HashSet<IPerforceFile>();
      try {
        // Reverted files are reopened before the patch is applied so they are opened again when
        // the submit runs.
        reopenReverted(revertedFiles.keySet(), monitor);

        // no errors or version conflicts found, proceed
        safePatch(patcher, resources, monitor);

        // group the files by their Perforce connection
        for (String path : resourcePaths) {
          // Unlike validation, every workspace file at a location is grouped here, with the
          // reverted file used when no opened one exists.
          IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocation(Path.fromOSString(path));
          for (int j = 0; files != null && j < files.length; j++) {
            IPerforceFile p4File = myManager.getPerforceFile(files[j]);
            if (p4File == null) {
              p4File = myManager.getRevertedFile(files[j]);
            }
            if (p4File != null) {
              p4Files.add(p4File);
              ArrayList<IPerforceFile> allP4Files = connectionMap.get(p4File.getPerforceConnection());
              if (allP4Files == null) {
                allP4Files = new ArrayList<IPerforceFile>();
                connectionMap.put(p4File.getPerforceConnection(), allP4Files);
              }
              allP4Files.add(p4File);
            }
          }
        }

        for (Map.Entry<IPerforceConnection, ArrayList<IPerforceFile>> entry : connectionMap.entrySet()) {
          IPerforceConnection connection = entry.getKey();
          IPerforceFile[] p4FilesArray = entry.getValue().toArray(new IPerforceFile[entry.getValue().size()]);
          // Per connection: record each file's current changelist for restoring later, move all
          // session paths into the default changelist, submit it with the session comment and no
          // jobs, then reopen the recently modified files.
          if (connection != null && !p4Files.isEmpty()) {
            PerforceChangelistAccess changelistAccess = connection.getChangelistAccess();
            IChangelist[] changelists = changelistAccess.getFileChangelists(p4FilesArray);
            changelistsMap.putAll(sortFiles(p4FilesArray, changelists));
            IChangelist changelist = connection.getChangelistAccess().getDefaultChange();
            if (changelist != null) {
              changelist.reopenFiles(resourcePaths);
              changelist.submit(sessionData.getComment(), p4FilesArray, new IPerforceJob[0], false);
              // since is the session file's modification time; for example with since 1000, a file
              // stamped 1500 is opened for edit again and one stamped 800 is not.
              reopenModified(changelist, sessionData.getFile().lastModified(), p4FilesArray, timeStamps);
              commitPassed[0] = true;
              committed[0] += p4FilesArray.length;
            }
          }
          monitor.worked(10);
        }

      } finally {
        // Runs even when the submit fails: closing the patcher gives an undo patcher that restores
        // the local content the patch overwrote; an IOException here is only logged so changelists
        // are still restored.
        if (patcher != null) {
          try {
            patcher.close();
            // use the undoer
            Patcher undoPatcher = patcher.createUndoPatcher();
            if (undoPatcher != null) {
              safePatch(undoPatcher, resources, monitor);
            }
          } catch (IOException e) {
            Debug.getInstance().log("jetbrains.teamcity.core/debug/patcher", e); //$NON-NLS-1$
          }

        }
        // Each recorded file goes back to the changelist it was in before being moved to the
        // default one, and listeners are told that changelist changed.
        for (IPerforceFile p4File : changelistsMap.keySet()) {
          IChangelist changelist = changelistsMap.get(p4File);
          changelist.reopenFiles(new String[] {p4File.getClientPath()});
          changelist.broadcastPerforceChangelistStateChanged();
          // collect unchanged and reverted files which still have not been committed
          String[] unchangedFileNames = changelist.getUnchangedFiles();
          // normalize the separators of unchanged files to '/'
          for (int i = 0; i < unchangedFileNames.length; i++) {
            unchangedFileNames[i] = unchangedFileNames[i].replace(File.separatorChar, '/');
          }
          unchangedFiles.addAll(Arrays.asList(unchangedFileNames));
        }
      }
      // revert unchanged and reverted and not committed files, each through its own connection
      for (Map.Entry<IPerforceConnection, ArrayList<IPerforceFile>> entry : connectionMap.entrySet()) {
        // Only files listed as unchanged are reverted, each by its own connection, and opened
        // files are reloaded once per connection.
        IPerforceConnection connection = entry.getKey();
        for (IPerforceFile p4File : entry.getValue()) {
          String path = p4File.getClientPath();
          path = path.replace(File.separatorChar, '/');
          if (unchangedFiles.contains(path)) {
            connection.getFileAccess().revertFiles(new String[] {p4File.getClientPath()});
          }
        }
        connection.getFileAccess().refreshOpenedFiles(false);
      }

      // refresh opened in eclipse
      for (File file : resourceFiles) {
        // Folders at the same location are refreshed as well, in case a path names a container.
        IPath path = Path.fromOSString(file.getAbsolutePath());
        // make sure both files and their parent folder refresh their values - you may commit a deleted file (to remove it from the repository) and the file itself is already deleted
        IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocation(path);
        for (int j = 0; files != null && j < files.length; j++) {
          files[j].refreshLocal(IResource.DEPTH_ONE, monitor);
          files[j].getParent().refreshLocal(IResource.DEPTH_ONE, monitor);
        }
        IContainer[] containers = ResourcesPlugin.getWorkspace().getRoot().findContainersForLocation(path);
        for (int j = 0; containers != null && j < containers.length; j++) {
          containers[j].refreshLocal(IResource.DEPTH_ONE, monitor);
          containers[j].getParent().refreshLocal(IResource.DEPTH_ONE, monitor);
        }
      }
      commitMarker.report(MessageFormat.format("{0} committed", committed[0])); //$NON-NLS-1$

    } catch (Exception e) {
      throw new TeamException(new Status(IStatus.ERROR, "jetbrains.teamcity.core", IStatus.ERROR, e.getMessage(), e)); //$NON-NLS-1$
    }

    fullMarker.report(MessageFormat.format("Summary for {0}", sessionData.getPaths().size())); //$NON-NLS-1$
  }

  /**
   * A CoreException while finding files or connecting becomes a CANCEL ValidationException, so
   * connection trouble stops the commit before any patching.
   */
  private Collection<IFile> doRefresh(IRemoteRunSessionData sessionData, IProgressMonitor monitor) throws ValidationException {
    try {
      Collection<IFile> files = Util.findFiles(sessionData.getPaths(), monitor);
      P4Manager.ensureConnected(new ArrayList<IResource>(files), monitor);
      return files;
    } catch (CoreException e) {
      throw new ValidationException(Util.createStatus(IStatus.CANCEL, e));
    }
  }

  /**
   * Files are made writable only for the patch, and just those that setReadonly reported changing
   * are made read-only again afterwards.
   */
  private void safePatch(Patcher patcher, Collection<IFile> resources, IProgressMonitor monitor) throws IOException {
    Collection<IResource> opened = Util.setReadonly(resources, false, monitor);
    patcher.applyPatch();
    Util.setReadonly(opened, true, monitor);
  }

  /**
   * The two one-element arrays are reused for every file. A file goes back to the changelist it
   * already belongs to, or to the default changelist when it has none. Every error is logged,
   * never thrown, so the other files are still reopened and the commit continues.
   */
  private void reopenReverted(Collection<IPerforceFile> revertedFiles, IProgressMonitor pm) {
    IPerforceFile[] p4FileArray = new IPerforceFile[1];
    String[] p4FileClientPath = new String[1];
    for (IPerforceFile p4file : revertedFiles) {
      try {
        p4FileArray[0] = p4file;
        p4FileClientPath[0] = p4FileArray[0].getClientPath();
        IChangelist[] changesList = p4file.getPerforceConnection().getChangelistAccess().getFileChangelists(p4FileArray);

        IChangelist changeList;
        // The first non-null changelist returned for the file is used; otherwise the default
        // changelist.
        if (changesList != null && changesList.length > 0 && changesList[0] != null) {
          changeList = changesList[0];
        } else {
          changeList = p4file.getPerforceConnection().getChangelistAccess().getDefaultChange();
        }

        if (changeList != null) {
          try {
            changeList.editFiles(p4FileClientPath);
          } catch (PerforceException e) {
            // Rethrown as CoreException only to be caught and logged below, so that file's
            // progress step is skipped but the loop goes on.
            throw new CoreException(Util.createStatus(e));
          }
        } else {
          Activator.getDefault().getLog().log(
                  Util.createStatus(Status.ERROR, MessageFormat.format(Messages.getString("P4Subscriber.reopen.error.no.changelist.message"), p4FileClientPath[0]))); //$NON-NLS-1$
        }
        pm.worked(10);
      } catch (Throwable error) {
        Activator.getDefault().getLog().log(Util.createStatus(error));
      }
    }
  }

  /**
   * Keys are the files' raw OS locations; a file listed twice simply overwrites its own entry with
   * the same stamp.
   */
  private Map<String, Long> keepTimeStamp(final ArrayList<IFile> resources) {
    HashMap<String, Long> map = new HashMap<String, Long>(resources.size());
    for (final IFile ifile : resources) {
      map.put(ifile.getRawLocation().toOSString(), ifile.getLocalTimeStamp());
    }
    return map;
  }

  /**
   * Opens for edit the files whose stored local time stamp is later than the given time.
   *
   * @param since time in milliseconds to compare the local time stamps with
   */
  protected void reopenModified(IChangelist changelist, long since, IPerforceFile[] p4files, Map<String, Long> timeStamps) throws PerforceException {
    ArrayList<String> needToBeOpened = new ArrayList<String>();
    for (IPerforceFile p4file : p4files) {
      // Files whose client path has no stored stamp are never reopened.
      Long timeStamp = timeStamps.get(p4file.getClientPath());
      if (timeStamp != null && timeStamp > since) {
        needToBeOpened.add(p4file.getClientPath());
      }
    }
    if (!needToBeOpened.isEmpty()) {
      changelist.editFiles(needToBeOpened.toArray(new String[needToBeOpened.size()]));
    }
  }

  /**
   * Files found in none of the changelists are left out of the map, so they are not put back into
   * a changelist after the commit.
   */
  private Map<IPerforceFile, IChangelist> sortFiles(IPerforceFile[] files, IChangelist[] changelists) {
    Map<IPerforceFile, IChangelist> result = new HashMap<IPerforceFile, IChangelist>();
    for (IPerforceFile file : files) {
      IChangelist changelist = findChangelist(file, changelists);
      if (changelist != null) {
        result.put(file, changelist);
      }
    }
    return result;
  }

  /**
   * Returns the first changelist that contains the file, or null when none does.
   */
  private static IChangelist findChangelist(IPerforceFile file, IChangelist[] changelists) {
    for (IChangelist changelist : changelists) {
      if (hasFile(file, changelist)) {
        return changelist;
      }
    }
    return null;
  }

  /**
   * Membership relies on IPerforceFile.equals against the changelist's current file list.
   */
  private static boolean hasFile(IPerforceFile file, IChangelist changelist) {
    if (file == null || changelist == null) {
      return false;
    }

    IPerforceFile[] files = changelist.getFiles();
    for (final IPerforceFile changelistFile : files) {
      if (changelistFile.equals(file)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String toString() {
    return getName();
  }

  /**
   * Creates the cache on first use; collectOutOfSync discards it, so a later call starts with an
   * empty cache.
   */
  static IChangelist getChangeList(IPerforceFile file) {
    if (ourChangeListCache == null) {
      ourChangeListCache = new ChangeListCache();
    }
    return ourChangeListCache.get(file);
  }

  /**
   * Keys combine the connection's parameters with the change ID, so equal change numbers on
   * different connections do not collide. A miss scans the connection's local pending changes and
   * caches the match; when none matches, the default changelist is returned without being cached,
   * so later lookups scan again.
   */
  static class ChangeListCache {

    private final HashMap<String, IChangelist> map = new HashMap<String, IChangelist>();

    IChangelist get(IPerforceFile file) {
      if (file.getPerforceConnection() != null) {
        String key = getKey(file.getPerforceConnection(), file.getChange());
        IChangelist changeList = map.get(key);
        if (changeList == null) {
          try {
            IChangelist[] localPending = file.getPerforceConnection().getChangelistAccess().getLocalPendingChanges();
            for (IChangelist localChange : localPending) {
              // Change numbers are compared as strings, for example change 42 matches a file whose
              // change is "42".
              if (String.valueOf(localChange.getChangeNumber()).equals(file.getChange())) {
                map.put(key, localChange);
                changeList = localChange;
                break;
              }
            }
          } catch (Throwable t) {
            // Any failure while listing pending changes is only logged, and the lookup falls back
            // to the default changelist.
            Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", t); //$NON-NLS-1$
          }
        }
        if (changeList == null) {
          return file.getPerforceConnection().getChangelistAccess().getDefaultChange();
        }
        return changeList;
      }
      // Files without a connection have no changelist.
      return null;
    }

    String getKey(IPerforceConnection perforceConnection, String changeListId) {
      return perforceConnection.getConnectionParams().toString() + "::" + changeListId; //$NON-NLS-1$
    }

  }

  /**
   * Null resources mean all shared projects. Synchronized so two collections never share or clear
   * each other's cache; the finally block clears it even when collection fails.
   */
  @Override
  public synchronized void collectOutOfSync(IResource[] resources, int depth, SyncInfoSet set, IProgressMonitor monitor) {
    if (resources == null) {
      resources = roots();
    }
    try {
      super.collectOutOfSync(resources, depth, set, monitor);
    } finally {
      ourChangeListCache = null;
    }
  }

  // nothing to prepare
  public void prepare(ITCRemoterunContext context, SyncInfoTree changes, IProgressMonitor monitor) throws TeamException {
  }

  /**
   * Resources are grouped by project and each project gets one revertFiles call with de-duplicated
   * absolute portable paths. A PerforceException stops at that project, so projects processed
   * earlier stay reverted and later ones are not touched.
   */
  public void revert(Collection<IResource> resources, IProgressMonitor monitor) throws TeamException {

    Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs/detail", String.format("%s: Reverting %s", getName(), resources)); //$NON-NLS-1$ //$NON-NLS-2$

    Debug.TimestampMarker revertMarker = Debug.getInstance().createMarker("jetbrains.teamcity.core/perfomance/vcs", String.format("%s: Revert", getName())); //$NON-NLS-1$ //$NON-NLS-2$

    Map<IProject, Collection<IResource>> map = Util.getResourceMapByProjects(resources);


    for (Map.Entry<IProject, Collection<IResource>> entry : map.entrySet()) {
      IProject project = entry.getKey();
      // The connection for the whole project is taken from the Perforce file of its first
      // resource.
      IPerforceFile projectFile = myManager.getPerforceFile(entry.getValue().iterator().next());
      // The connection must be established before it is read from the Perforce file of the project's first resource.
      P4Manager.ensureConnected(Collections.singleton(project), monitor);
      IPerforceConnection pconnection = projectFile.getPerforceConnection();
      HashSet<String> paths = new HashSet<String>();
      for (IResource resource : entry.getValue()) {
        paths.add(resource.getLocation().makeAbsolute().toPortableString());
      }

      try {
        pconnection.getFileAccess().revertFiles(paths.toArray(new String[paths.size()]));
      } catch (PerforceException e) {
        throw new TeamException(Util.createStatus(e));
      }
    }

    revertMarker.report(String.format("%s reverted", resources.size())); //$NON-NLS-1$

  }

}
