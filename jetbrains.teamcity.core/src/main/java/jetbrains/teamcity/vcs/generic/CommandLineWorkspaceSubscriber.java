/*
 * Eclipse Team subscriber that reports local changes in projects under a command-line VCS as
 * outgoing three-way sync state, and commits remote-run patches through that VCS. Roots are built
 * lazily from workspace projects that no other subscriber supervises, then kept current by the
 * project open and close callbacks. The shared isEnabled flag, driven by two preferences, switches
 * every public method between real results and empty or null ones. On refresh the remote tree
 * calls getRemoteTree, which asks the VCS for conflicted, deleted, modified and new files and
 * hangs them under an in-memory variant tree whose sync bytes encode each change kind.
 * doDelayedCommit refreshes, applies the session patch, commits per project, rolls the patch back
 * and refreshes again.
 */
package jetbrains.teamcity.vcs.generic;

import com.jetbrains.teamcity.vcs.ETeamException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.Constants;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.ProjectStateDispatcher;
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
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.subscribers.ISubscriberChangeEvent;
import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.synchronize.SyncInfoSet;
import org.eclipse.team.core.synchronize.SyncInfoTree;
import org.eclipse.team.core.variants.IResourceVariant;
import org.eclipse.team.core.variants.IResourceVariantComparator;
import org.eclipse.team.core.variants.ThreeWayRemoteTree;
import org.eclipse.team.core.variants.ThreeWaySubscriber;
import org.eclipse.team.core.variants.ThreeWaySynchronizer;
import org.jetbrains.annotations.NotNull;

public class CommandLineWorkspaceSubscriber extends ThreeWaySubscriber implements ITCCommitter, ProjectStateDispatcher.IProjectStateChangedListener,
    IPropertyChangeListener {

  public boolean isEnabled() {
    return isEnabled;
  }

  @Override
  public String toString() {
    return getName();
  }

  /**
   * Comparing a local resource with its remote always reports a difference, while base and remote
   * always compare as equal, so content comparison never decides the sync state.
   */
  private final IResourceVariantComparator myComparator = new IResourceVariantComparator() {
    public boolean compare(IResource local, IResourceVariant remote) {
      return false;
    }

    public boolean compare(IResourceVariant base, IResourceVariant remote) {
      return true;
    }

    public boolean isThreeWay() {
      return true;
    }
  };

  /**
   * Projects covered by this subscriber; null until initRoots first runs while enabled, and
   * guarded by this object's monitor.
   */
  private HashSet<IProject> myRoots;
  /**
   * True only while both preferences are true; while it is false, roots and members are empty and
   * sync info and variants are null.
   */
  private boolean           isEnabled = true;

  /**
   * Both listeners registered here stay attached until dispose is called, and initial enablement
   * needs both preferences to be true.
   */
  CommandLineWorkspaceSubscriber() {
    this(new ThreeWaySynchronizer(new QualifiedName("jetbrains.teamcity.core", "workspace-sync-commandline")));
    ProjectStateDispatcher.getInstance().addListener(this);
    IPreferenceStore preferenceStore = Activator.getDefault().getPreferenceStore();
    preferenceStore.addPropertyChangeListener(this);
    isEnabled = preferenceStore.getBoolean("jetbrains.teamcity.remoterun.use.generic")
        && preferenceStore.getBoolean("jetbrains.teamcity.remoterun.use.commandline");
  }

  public void dispose() {

    ProjectStateDispatcher.getInstance().removeListener(this);
    Activator.getDefault().getPreferenceStore().removePropertyChangeListener(this);
  }

  protected CommandLineWorkspaceSubscriber(ThreeWaySynchronizer synchronizer) {
    super(synchronizer);
  }

  protected ThreeWayRemoteTree createRemoteTree() {
    return new CommandlineRemoteTree(this);
  }

  /**
   * Rebuilds a variant from stored sync bytes; returns null when disabled or when no bytes are
   * stored, meaning the resource has no remote variant.
   */
  public IResourceVariant getResourceVariant(IResource resource, byte[] bytes) throws TeamException {
    if (isEnabled && bytes != null) {
      // the subscriber fetches the variant's content; the parent variant only holds it
      return new CommandlineResourceVariant(this, new CommandlineResourceVariant(resource.getParent()), resource, bytes);
    }
    return null;
  }

  @Override
  public String getName() {
    return Messages.CommandLineWorkspaceSubscriber_name;
  }

  @Override
  public synchronized IResource[] roots() {
    initRoots();

    if (isEnabled) {
      return myRoots.toArray(new IProject[myRoots.size()]);
    }

    return Constants.EMPTY_RESOURCES;
  }

  @Override
  public SyncInfo getSyncInfo(IResource resource) throws TeamException {
    if (isEnabled) {
      return super.getSyncInfo(resource);
    }

    return null;
  }

  /**
   * Gives the remote ID only when the sync info implements ITCSyncInfo, and null otherwise,
   * including while disabled.
   */
  public String getResourceURI(@NotNull IResource local, @NotNull IProgressMonitor monitor) throws TeamException {
    SyncInfo syncInfo = getSyncInfo(local);
    if (syncInfo instanceof ITCSyncInfo) {
      return ((ITCSyncInfo) syncInfo).getRemoteID();
    }
    return null;
  }

  @Override
  public IResource[] members(IResource resource) throws TeamException {
    if (isEnabled) {
      return super.members(resource);
    }
    return Constants.EMPTY_RESOURCES;
  }

  /**
   * Runs its scan only once: after the set exists, later calls change nothing, and project changes
   * arrive through projectOpened and projectClosed instead.
   */
  private synchronized void initRoots() {
    if (isEnabled && myRoots == null) {
      Collection<Subscriber> availableSubscribers = Activator.getDefault().getProvider().getSubscribers();

      myRoots = new HashSet<IProject>();
      for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
        if (!project.isAccessible()) {
          continue;
        }
        // A project claimed by any other subscriber is skipped; instances of this class are passed
        // over so they cannot claim each other, and a TeamException from one subscriber is logged
        // while the scan goes on to the next.
        boolean supportFound = false;
        for (Subscriber subscriber : availableSubscribers) {
          try {
            if (subscriber instanceof CommandLineWorkspaceSubscriber) {
              continue;
            }
            if (subscriber.isSupervised(project)) {
              supportFound = true;
              break;
            }
          } catch (TeamException e) {
            Activator.getDefault().getLog().log(e.getStatus());
          }
        }
        if (!supportFound) {
          if (isProjectSupervised(project)) {
            myRoots.add(project);
            Debug.getInstance().log(Debug.DEBUG_VCS, MessageFormat.format("{0} project {1} added to roots",
                getClass().getSimpleName(), project));
          }
        }
      }
    }
  }

  /**
   * True only when the generic subscriber neither supervises the project itself nor reports it as
   * supervised by others.
   */
  boolean isProjectSupervised(IProject project) {
    return !(GenericWorkspaceSubscriber.getInstance().isProjectSupervised(project) || GenericWorkspaceSubscriber.getInstance()
        .isOthersSupervised(project));
  }

  /**
   * init() must run on the new info before it is returned, with the shared comparator supplying
   * the fixed comparison results.
   */
  protected SyncInfo getSyncInfo(IResource local, IResourceVariant base, IResourceVariant remote) throws TeamException {
    if (isEnabled) {
      CommandlineSyncInfo info = new CommandlineSyncInfo(local, base, remote, myComparator);
      info.init();
      return info;
    }
    return null;
  }

  @Override
  public boolean isSupervised(IResource resource) throws TeamException {
    initRoots();

    return myRoots != null && myRoots.contains(resource.getProject());
  }

  /**
   * Returns null when disabled or when the root is not supervised, and in the second case the
   * monitor is still marked done.
   */
  CommandlineResourceVariant getRemoteTree(IResource root, int depth, IProgressMonitor monitor) throws TeamException {

    if (isEnabled) {

      Debug.TimestampMarker createTreeMarker = Debug.getInstance().createMarker(Debug.DEBUG_VCS_DETAIL,
          MessageFormat.format("{0}.getRemoteTree({1})", getClass().getSimpleName(), root));

      monitor.beginTask(Messages.CommandLineWorkspaceSubscriber_refresh_step_name, 100);
      try {

        if (isSupervised(root)) {

          CommandFactory factory = new CommandFactory(root.getProject());
          final CommandlineVCSRoot vcsRoot = new CommandlineVCSRoot(root, factory);

          // The root itself is in sync; only the listed files get change kinds, and the folders
          // between them are added as in-sync variants by createAncestors.
          CommandlineResourceVariant rootVariant = new CommandlineResourceVariant(root, createSyncBytes(root,
              SyncInfo.IN_SYNC));

          Debug.TimestampMarker cm = createTreeMarker.createChild();
          // Four passes, one each for conflicts, deletions, modifications and additions, each
          // worth 25 of the 100 work units; each count is only logged.
          int c = fillTree(rootVariant, vcsRoot.getConflictResources(monitor), SyncInfo.CONFLICTING | SyncInfo.OUTGOING);
          cm.report(MessageFormat.format("{0} conflicts found", c));
          monitor.worked(25);

          Debug.TimestampMarker dm = createTreeMarker.createChild();
          int d = fillTree(rootVariant, vcsRoot.getDeletedResources(monitor), SyncInfo.OUTGOING | SyncInfo.DELETION);
          dm.report(MessageFormat.format("{0} deleted found", d));
          monitor.worked(25);

          Debug.TimestampMarker mm = createTreeMarker.createChild();
          int m = fillTree(rootVariant, vcsRoot.getModifiedResources(monitor), SyncInfo.OUTGOING | SyncInfo.CHANGE);
          mm.report(MessageFormat.format("{0} modified found", m));
          monitor.worked(25);

          Debug.TimestampMarker nm = createTreeMarker.createChild();
          int n = fillTree(rootVariant, vcsRoot.getNewResources(monitor), SyncInfo.OUTGOING | SyncInfo.ADDITION);
          nm.report(MessageFormat.format("{0} not added found", n));
          monitor.worked(25);

          createTreeMarker.report("Total");
          return rootVariant;
        }
      } catch (Exception e) {
        // Any failure, including from the VCS queries, reaches the caller as a TeamException built
        // from the exception.
        throw new TeamException(Util.createStatus(e));
      } finally {
        monitor.done();
      }
    }

    return null;
  }

  @Override
  protected void fireTeamResourceChange(ISubscriberChangeEvent[] deltas) {
    if (isEnabled) {
      super.fireTeamResourceChange(deltas);
    }
  }

  @Override
  public void refresh(IResource[] roots, int depth, IProgressMonitor monitor) throws TeamException {
    if (isEnabled) {
      Debug.TimestampMarker fullMarker = Debug.getInstance().createMarker(Debug.PERFORMANCE_VCS,
          "CommandLineWorkspaceSubscriber.refresh");

      super.refresh(roots, depth, monitor);

      fullMarker.report(MessageFormat.format("Summary for {0} root(s)", roots.length));
    }
  }

  /**
   * Builds a new VCS root per call and turns the returned text into bytes with the platform
   * default charset.
   */
  InputStream fetchContent(CommandlineResourceVariant variant, IProgressMonitor monitor) throws TeamException {

    CommandlineVCSRoot root = new CommandlineVCSRoot(variant.getResource().getProject(), new CommandFactory(variant.getResource()
        .getProject()));
    try {
      String content = root.getRemoteContent(variant.getResource(), monitor);
      return new ByteArrayInputStream(content.getBytes());
    } catch (ETeamException e) {
      throw new TeamException(Util.createStatus(e));
    }
  }

  /**
   * Hangs one variant per file under its parent folder variant and returns the number of files;
   * folders shared between files are reused through findMember in createAncestors.
   */
  private int fillTree(CommandlineResourceVariant rootVariant, Collection<IFile> files, int state) throws TeamException {
    int counter = 0;
    for (IFile file : files) {
      CommandlineResourceVariant parentVariant = createAncestors(rootVariant, file);
      new CommandlineResourceVariant(this, parentVariant, file, createSyncBytes(file, state));
      counter += 1;
    }
    return counter;
  }

  /**
   * Layout is the kind written by Util.putLong into bytes 0 to 7, followed by the location URI
   * bytes; for example, kind OUTGOING|CHANGE (4|3 = 7) with a 20-byte URI gives a 28-byte array.
   */
  byte[] createSyncBytes(IResource resource, int kind) {
    byte[] path = resource.getLocationURI().toString().getBytes();
    byte[] bytes = new byte[8 + path.length];
    Util.putLong(bytes, 0, kind);
    System.arraycopy(path, 0, bytes, 8, path.length);
    return bytes;
  }

  /**
   * Only updates roots that already exist, because initRoots will find the project later
   * otherwise; unlike initRoots it checks only isProjectSupervised, not the other subscribers.
   */
  public synchronized void projectOpened(IProject... projects) {
    for (IProject project : projects) {
      if (isEnabled && myRoots != null && !myRoots.contains(project)) {
        if (isProjectSupervised(project)) {
          myRoots.add(project);
        }
      }
    }
  }

  /**
   * Removes the project whether or not the subscriber is enabled.
   */
  public synchronized void projectClosed(IProject... projects) {
    for (IProject project : projects) {
      if ((myRoots != null && myRoots.contains(project))) {
        myRoots.remove(project);
      }
    }
  }

  /**
   * Walks from the root's location down to the file's parent folder, reusing or creating one
   * variant per segment. For example, a root at /ws/p (2 segments) and a file at
   * /ws/p/src/a/B.java (5 segments) step through indices 2 and 3, appending src and then a, and
   * return the variant for /ws/p/src/a.
   */
  private CommandlineResourceVariant createAncestors(CommandlineResourceVariant from, IResource to) throws TeamException {
    CommandlineResourceVariant variant = from;
    IPath path = from.getResource().getLocation();
    for (int segmentIndex = path.segmentCount(); segmentIndex < to.getLocation().segmentCount() - 1; segmentIndex++) {
      path = path.append(to.getLocation().segments()[segmentIndex]);
      // Takes the first workspace container mapped to the location.
      IContainer container = ResourcesPlugin.getWorkspace().getRoot().findContainersForLocation(path)[0];
      CommandlineResourceVariant containerVariant = variant.findMember(container);
      if (containerVariant == null) {
        containerVariant = new CommandlineResourceVariant(this, variant, container, createSyncBytes(container, SyncInfo.IN_SYNC));
      }
      variant = containerVariant;
    }

    return variant;
  }

  /**
   * Runs only when enabled and the commit preference is set. Work units are 40 for synchronizing,
   * 5 for the patch, 40 for the commit and 5 for the rollback. A cancel returns early, but the
   * outer finally still refreshes the roots.
   */
  public void doDelayedCommit(IRemoteRunSessionData sessionData, IProgressMonitor monitor) throws ValidationException,
      TeamException {
    if (isEnabled) {
      boolean isCommitEnabled = Activator.getDefault().getPreferenceStore()
          .getBoolean("jetbrains.teamcity.remoterun.use.generic.enable.commit");

      if (isCommitEnabled) {
        Debug.TimestampMarker fullMarker = Debug.getInstance().createMarker(Debug.PERFORMANCE_VCS, "Generic.doDelayedCommit");
        monitor.beginTask(null, 100);
        try {
          monitor.subTask(Messages.CommandLineWorkspaceSubscriber_synchronize_step_name);
          monitor.worked(40);
          if (monitor.isCanceled()) {
            return;
          }
          Collection<IFile> files = doRefresh(sessionData, monitor);
          // The session files are made writable so the patch can be written into them.
          Util.setReadonly(files, false, monitor);

          // apply patch
          LocalPatcher patcher = null;
          try {
            if (monitor.isCanceled()) {
              return;
            }

            patcher = PatcherHelper.createPatcher(new File(""), sessionData);
            monitor.subTask(Messages.CommandLineWorkspaceSubscriber_apply_atch_step_name);
            patcher.applyPatch();
            monitor.worked(5);

            // commit; the local patch is rolled back afterwards
            Debug.TimestampMarker commitMarker = fullMarker.createChild();
            {
              monitor.subTask(Messages.CommandLineWorkspaceSubscriber_commit_step_name);
              doCommit(monitor, new ArrayList<IResource>(files), sessionData.getComment());
              monitor.worked(40);
            }
            commitMarker.report(MessageFormat.format("{0} submitted", files.size()));
          } catch (Exception e) {
            // A failure while applying or committing becomes an ERROR TeamException, and the
            // finally still rolls the patch back.
            throw new TeamException(new Status(IStatus.ERROR, "jetbrains.teamcity.core", IStatus.ERROR, e.getMessage(), e));
          } finally {
            doRollbackPatch(monitor, files, patcher);
          }
        } finally {
          // Refreshes again after the rollback so the sync state matches the workspace once the
          // patch is removed.
          refresh(roots(), IResource.DEPTH_INFINITE, monitor);
          fullMarker.report(MessageFormat.format("Summary for {0}", sessionData.getPaths().size()));
        }
      } else {
        Debug.getInstance().log(Debug.DEBUG_VCS, MessageFormat.format("{0}: CommitStrategy avoided by rule", getClass().getSimpleName()));
      }
    }
  }

  private void doRollbackPatch(IProgressMonitor monitor, Collection<IFile> files, LocalPatcher patcher) throws TeamException {
    monitor.subTask(Messages.CommandLineWorkspaceSubscriber_rollback_patch_step_name);
    // make the files writable so the patch can be rolled back
    Util.setReadonly(files, false, monitor);
    try {
      PatcherHelper.rollbackPatch(patcher);
    } catch (CoreException e) {
      throw new TeamException(Util.createStatus(e));
    }
    monitor.worked(5);
  }

  /**
   * A CoreException from the refresh or the file lookup becomes a ValidationException with CANCEL
   * severity.
   */
  private Collection<IFile> doRefresh(IRemoteRunSessionData sessionData, IProgressMonitor monitor) throws ValidationException {
    try {
      refresh(roots(), IResource.DEPTH_INFINITE, monitor);
      return Util.findFiles(sessionData.getPaths(), monitor);
    } catch (CoreException e) {
      throw new ValidationException(Util.createStatus(IStatus.CANCEL, e));

    }
  }

  /**
   * Groups the resources by project, then for each project adds the unversioned ones and commits
   * all of them with the same comment. The two sets are reused and cleared per project, so each
   * commit carries only that project's resources, and a failure stops the projects not yet
   * handled.
   */
  private void doCommit(IProgressMonitor monitor, Collection<IResource> resources, String comment) throws TeamException {
    HashSet<IResource> notAdded = new HashSet<IResource>();
    HashSet<IResource> modified = new HashSet<IResource>();
    for (Map.Entry<IProject, Collection<IResource>> entry : Util.getResourceMapByProjects(resources).entrySet()) {
      notAdded.clear();
      modified.clear();
      final CommandlineVCSRoot root = new CommandlineVCSRoot(entry.getKey(), new CommandFactory(entry.getKey()));
      for (IResource res : entry.getValue()) {
        SyncInfo info = getSyncInfo(res);
        // Only the exact kind OUTGOING|ADDITION counts as unversioned; such files are also put in
        // the commit set.
        if (info.getKind() == (SyncInfo.OUTGOING | SyncInfo.ADDITION)) {
          notAdded.add(res);
          // todo: check for "not in cvs"
        }
        modified.add(res);
      }
      try {
        if (!notAdded.isEmpty()) {
          root.add(notAdded, monitor);
        }
        root.commit(modified, comment, monitor);
      } catch (ETeamException e) {
        throw new TeamException(Util.createStatus(e));
      }
    }

  }

  public void revert(final Collection<IResource> resources, IProgressMonitor monitor) {
    // TODO: implement
  }

  /**
   * Reacts only to the two enablement keys and only when the value really changed, then reads both
   * values from the store rather than from the event.
   */
  public synchronized void propertyChange(PropertyChangeEvent event) {
    if (("jetbrains.teamcity.remoterun.use.generic".equals(event.getProperty()) || "jetbrains.teamcity.remoterun.use.commandline".equals(event.getProperty())) && !event.getNewValue().equals(event.getOldValue())) {
      IPreferenceStore preferenceStore = Activator.getDefault().getPreferenceStore();
      boolean useGeneric = preferenceStore.getBoolean("jetbrains.teamcity.remoterun.use.generic");
      boolean useCommandline = preferenceStore.getBoolean("jetbrains.teamcity.remoterun.use.commandline");
      isEnabled = useGeneric & useCommandline;

      // Calls super directly, bypassing the isEnabled guard in the override, so the delta still
      // goes out when the subscriber has just been disabled. Roots never built get no delta.
      if (myRoots != null) {
        super.fireTeamResourceChange(GenericWorkspaceSubscriber.createEnablementChangeDelta(this, isEnabled, myRoots));
      }
    }
  }

  public void prepare(final ITCRemoterunContext context, SyncInfoTree changes, IProgressMonitor monitor) throws TeamException {
    return;
  }

  @Override
  public void collectOutOfSync(IResource[] resources, int depth, SyncInfoSet set, IProgressMonitor monitor) {
    if (resources == null) {
      resources = roots();
    }

    super.collectOutOfSync(resources, depth, set, monitor);
  }
}
