package jetbrains.teamcity.vcs.svn.standalone;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import jetbrains.buildServer.util.CollectionsUtil;
import jetbrains.buildServer.util.Converter;
import jetbrains.buildServer.vcs.patches.Patcher;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.remote.IRemoteRunSessionData;
import jetbrains.teamcity.core.remote.ITCRemoterunContext;
import jetbrains.teamcity.core.remote.LocalPatcher;
import jetbrains.teamcity.core.remote.PatcherHelper;
import jetbrains.teamcity.vcs.ICredential;
import jetbrains.teamcity.vcs.ICredentialProvider;
import jetbrains.teamcity.vcs.ITCCommitter;
import jetbrains.teamcity.vcs.ITCSyncInfo;
import jetbrains.teamcity.vcs.svn.Messages;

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
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.core.subscribers.SubscriberChangeEvent;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.synchronize.SyncInfoSet;
import org.eclipse.team.core.synchronize.SyncInfoTree;
import org.eclipse.team.core.variants.IResourceVariant;
import org.eclipse.team.core.variants.IResourceVariantComparator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.wc.ISVNEventHandler;
import org.tmatesoft.svn.core.wc.ISVNStatusHandler;
import org.tmatesoft.svn.core.wc.SVNCommitClient;
import org.tmatesoft.svn.core.wc.SVNEvent;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNStatus;
import org.tmatesoft.svn.core.wc.SVNStatusType;
import org.tmatesoft.svn.core.wc.SVNWCClient;

/**
 * Provides SVN synch capability for the teamcity
 */
public class SVNSubscriber extends Subscriber implements ITCCommitter, ICredentialProvider {

  /**
   * Base and remote variants always compare equal, and a local resource never equals a remote
   * variant. Three-way mode makes SyncInfo take the base into account.
   */
  private static final IResourceVariantComparator RESOURCE_VARIANT_COMPARATOR = new IResourceVariantComparator() {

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

  private final Manager myManager;

  public SVNSubscriber(@NotNull final Manager manager) {
    myManager = manager;
  }

  public String getName() {
    return "Subversion";
  }

  public IResourceVariantComparator getResourceComparator() {
    return RESOURCE_VARIANT_COMPARATOR;
  }

  /**
   * {@inheritDoc}
   * 
   * Get the synchronization info associated with the given resource. A non-null value is returned if the following conditions are met.
   * <ul>
   * <li>This subscriber {@link #isSupervised(IResource) is interested} in the resource
   * <li>The resource exists locally, exists remotely, or both (unless the resource is the subject of an incoming deletion)
   * </ul>
   * Otherwise, <code>null</code> is returned. This method will not contact the server and will return <code>null</code> if the resource has
   * not yet been {@link #refresh(IResource[], int, IProgressMonitor) refreshed} locally.
   */
  @Override
  public SyncInfo getSyncInfo(@NotNull final IResource resource) throws TeamException {
    if (!isSupervised(resource)) {
      return null;
    }
    try {
      final Status status = myManager.getCache().getStatus(resource);
      final SVNSyncInfo info = new SVNSyncInfo(resource, status, RESOURCE_VARIANT_COMPARATOR, myManager);
      // init() computes the sync kind. An info returned without it carries no kind.
      info.init();
      return info;
    } catch (final CoreException e) {
      throw new TeamException(e.getStatus());
    }
  }

  @Nullable
  public String getResourceURI(@NotNull final IResource local, @NotNull final IProgressMonitor monitor) throws TeamException {
    final SyncInfo syncInfo = getSyncInfo(local);
    if (syncInfo instanceof ITCSyncInfo) {
      return ((ITCSyncInfo) syncInfo).getRemoteID();
    }
    return null;
  }

  public boolean isSupervised(@Nullable final IResource resource) throws TeamException {
    // The workspace root, and resources in projects not shared with SVN, are never supervised.
    if (resource == null || resource.getType() == IResource.ROOT) {
      return false;
    }
    final IProject project = resource.getProject();
    if (!SVNUtil.isProjectShared(project)) {
      return false;
    }
    try {
      // A shared project is always supervised. Its members are supervised unless they, or some
      // folder above them, are hidden.
      if (resource.equals(project)) {
        return true;
      }
      return !isHidden(resource);
    } catch (final CoreException e) {
      // A resource that cannot be inspected is logged and treated as unsupervised instead of
      // failing the caller.
      Activator.getDefault().getLog().log(e.getStatus());
      return false;
    }
  }

  /**
   * Returns true if this resource should be considered as and only as a local detail related to SVN.
   * 
   * @see SVNUtil#isIgnoredHint
   * 
   * @param resource
   *          file or folder.
   * @return true if this resource should be hidden.
   * @throws CoreException
   *           if some resource under consideration became inaccessible.
   */
  private boolean isHidden(@Nullable final IResource resource) throws CoreException {
    if (resource == null || !isFileOrFolder(resource)) {
      return false;
    }
    if (resource.isDerived(IResource.CHECK_ANCESTORS)) {
      return true;
    }
    if (resource.isLinked()) {
      return true;
    }
    if (resource.isTeamPrivateMember()) {
      return true;
    }
    if (SVNUtil.isIgnoredHint(resource, myManager)) {
      return true;
    }
    if (SVNUtil.isSVNPrivatePath(resource.getFullPath())) {
      return true;
    }

    // Hiding is inherited: the check climbs the parents and ends at the project, which is neither
    // a file nor a folder and so yields false.
    return isHidden(resource.getParent());
  }

  private boolean isFileOrFolder(@NotNull final IResource resource) {
    return resource.getType() == IResource.FILE || resource.getType() == IResource.FOLDER;
  }

  /**
   * {@inheritDoc}
   * 
   * Returns the members of the resource that are supervised by this subscriber including all <i>recently</i> deleted children. Returns an
   * empty list if one of the following conditions holds.
   * <ul>
   * <li>this resource is a file or does not exist
   * <li>this resource is not {@link #isSupervised(IResource) supervised} by this subscriber.
   * </ul>
   * Deleted resources should be included because there may be an incoming change to the resource that is a folder which would cause any
   * recently deleted children to reappear. Returning the deleted children will allow these incoming changes to be discovered by the update
   * view.
   * <p>
   * In general, this method should return deleted children. However, clients can decide to not return deleted children if the sync state of
   * the deleted children is not needed (e.g. folder decoration).
   */
  public IResource[] members(final IResource resource) throws TeamException {
    // Only a project or a folder gets past this check, because the root is never supervised. That
    // keeps the IContainer casts below valid.
    if (resource.getType() == IResource.FILE || !isSupervised(resource)) {
      return new IResource[0];
    } else {
      try {
        final IResource[] resources = ((IContainer) resource).members(true);
        final IFile[] recentlyDeleted = ((IContainer) resource).findDeletedMembersWithHistory(IResource.DEPTH_ONE,
            new NullProgressMonitor());
        // Sized for the worst case, in which every live and recently deleted child is supervised.
        final Collection<IResource> result = new ArrayList<IResource>(resources.length + recentlyDeleted.length);
        for (final IResource r : resources) {
          if (isSupervised(r)) {
            result.add(r);
          }
        }
        for (final IResource r : recentlyDeleted) {
          if (isSupervised(r)) {
            result.add(r);
          }
        }
        return result.toArray(new IResource[result.size()]);
      } catch (final CoreException e) {
        if (e.getStatus().getCode() == IResourceStatus.RESOURCE_NOT_FOUND) {
          return new IResource[0];
        }
        throw new TeamException(e.getStatus());
      }
    }
  }

  @Override
  public void refresh(@NotNull final IResource[] resources, final int depth, @Nullable final IProgressMonitor progressMonitor)
      throws TeamException {
    final IProgressMonitor monitor = progressMonitor == null ? new NullProgressMonitor() : progressMonitor;
    if (monitor.isCanceled()) {
      return;
    }
    final Debug.TimestampMarker fullMarker = Debug.getInstance().createMarker("jetbrains.teamcity.core/perfomance/vcs",
        "SVNSubscriber.refresh");
    try {
      if (monitor.isCanceled()) {
        return;
      }
      // prepare resources for refreshing
      final HashSet<IResource> supportedResources = new HashSet<IResource>(Arrays.asList(resources));
      // Each root gets 20 units: 10 on its first status callback and 10 after its refresh. Three
      // roots give 60 units. A root that reports no status advances only 10.
      monitor.beginTask(null, 20 * supportedResources.size());// 10 for fetch and 10 for notify
      final Debug.TimestampMarker refreshMarker = fullMarker.createChild();
      for (final IResource resource : supportedResources) {
        // Cancelling between roots leaves the earlier roots refreshed and notified, and skips the
        // timing reports.
        if (monitor.isCanceled()) {
          return;
        }
        final String resourcePath = resource.getLocation().toOSString();
        monitor.subTask(MessageFormat.format(Messages.getString("SVNSubscriber.synchronizing.task.pattern"), resourcePath)); //$NON-NLS-1$
        final ISVNStatusHandler statusCallback = new ISVNStatusHandler() {
          private boolean worked = false;

          public void handleStatus(final SVNStatus status) {
            if (!worked) {
              worked = true;
              monitor.subTask(MessageFormat.format(Messages.getString("SVNSubscriber.fetching.task.pattern"), resourcePath));//$NON-NLS-1$
              monitor.worked(10);
            }
          }
        };

        // Listeners are notified per root, right after that root's cache refresh, and not once at
        // the end.
        final Collection<IResource> refreshed = myManager.getCache().refresh(resource, true, true, statusCallback);
        fireTeamResourceChange(refreshed);

        monitor.worked(10);
        // Yields between roots so other threads can run during a long refresh.
        Thread.yield();
      }
      refreshMarker.report(MessageFormat.format("{0} refreshed", supportedResources.size()));
      monitor.subTask(""); //$NON-NLS-1$
      fullMarker.report(MessageFormat.format("Summary for {0} root(s)", supportedResources.size()));
    } catch (final CoreException e) {
      throw new TeamException(e.getStatus());
    }
  }

  @Override
  public void collectOutOfSync(@Nullable final IResource[] resources, final int depth, @NotNull final SyncInfoSet set,
      @NotNull final IProgressMonitor monitor) {
    // A null array means every shared project in the workspace.
    super.collectOutOfSync(resources != null ? resources : roots(), depth, set, monitor);
  }

  public IResource[] roots() {
    final Collection<IProject> roots = new ArrayList<IProject>();
    final IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
    for (final IProject project : projects) {
      if (SVNUtil.isProjectShared(project)) {
        roots.add(project);
      }
    }
    return roots.toArray(new IProject[roots.size()]);
  }

  /**
   * Updates the cached state of the given resources and, if broadcast parameter is true, fires TeamDeltas for them.
   */
  public void stateChanged(@NotNull final Collection<IResource> resources, final boolean broadcast) {
    // An empty collection changes neither the cache nor the listeners.
    if (resources.isEmpty()) {
      return;
    }
    // starting event deliveries, cache resources state values
    myManager.getCache().resourcesChanged(resources);

    if (broadcast) {
      fireTeamResourceChange(resources);
    }

  }

  public void doDelayedCommit(@NotNull final IRemoteRunSessionData sessionData, @NotNull final IProgressMonitor monitor)
      throws ValidationException, TeamException {
    final Collection<String> paths = sessionData.getPaths();

    if (paths.isEmpty()) {
      throw new ValidationException(new org.eclipse.core.runtime.Status(IStatus.CANCEL, "jetbrains.teamcity.core", 0,//$NON-NLS-1$
          Messages.getString("SVNSubscriber.empty.paths.error.message"), null)); //$NON-NLS-1$
    }
    final Debug.TimestampMarker fullMarker = Debug.getInstance().createMarker("jetbrains.teamcity.core/perfomance/vcs",
        "SVNSubscriber.doDelayedCommit");

    final CommitStrategy strategy = new CommitStrategy();

    /**
     * Refresh local resources.
     */
    doRefresh(sessionData, monitor);

    /**
     * Validate each resource is in sync with the server now
     */
    final MultiStatus validationStatus = doPrecommitValidation(sessionData, paths, fullMarker, strategy);
    if (!validationStatus.isOK()) {
      throw new ValidationException(validationStatus);
    }

    // collect resources to refresh
    final ArrayList<IResource> files = new ArrayList<IResource>();

    LocalPatcher patcher = null;
    try {
      // find resources to refresh
      files.addAll(Arrays.asList(Util.findResources(sessionData.toPaths(), monitor)));

      patcher = PatcherHelper.createPatcher(new File(""), sessionData);//$NON-NLS-1$
      // apply real patch
      patcher.applyPatch();

      monitor.subTask(Messages.getString("SVNSubscriber.committing.step.name")); //$NON-NLS-1$
      // commit
      final LinkedList<File> committed = strategy.commit(myManager.getSVNClientManager().getWCClient(), myManager.getSVNClientManager()
          .getCommitClient(), sessionData.getComment(), monitor);
      // get committed resources
      final Collection<IFile> committedResources = Util.findFiles(Util.getPaths(committed), monitor);
      fireTeamResourceChange(committedResources);
    } catch (final Exception e) {
      throw new TeamException(Util.createStatus(e));
    } finally {
      // The patcher is closed first and the undo patch is applied afterwards, on success and on
      // failure alike. This brings the working copy back to its pre-patch contents. A failed undo
      // is only logged.
      if (patcher != null) {
        patcher.close();
        try {
          final Patcher undoPatcher = patcher.createUndoPatcher();
          undoPatcher.applyPatch();
        } catch (final IOException e) {
          Debug.getInstance().log("jetbrains.teamcity.core/debug/patcher", e);
        }
      }
      // refresh local resources.
      refreshLocal(files, monitor);
    }
    fullMarker.report("Summary");
  }

  /**
   * Checks status of each file, which are included to session data. Returns list of validataion errors and builds commit strategy
   * 
   * @param sessionData
   *          session data
   * @param paths
   *          paths
   * @param fullMarker
   *          root debug marker to build childs
   * @param strategy
   *          commit strategy
   * 
   * @return list of errors
   * @throws TeamException
   */
  private MultiStatus doPrecommitValidation(@NotNull final IRemoteRunSessionData sessionData, @NotNull final Collection<String> paths,
      @NotNull final Debug.TimestampMarker fullMarker, @NotNull final CommitStrategy strategy) throws TeamException {
    // A one-element holder for the revision shown in the mismatch message. Each branch sets it
    // before falling through to the error.
    final String mismatchingWorkspaceRevision[] = { null };

    // Make resource paths an absolute ones
    final List<RevisionedFile> revisionedFiles = CollectionsUtil.convertCollection(paths, new Converter<RevisionedFile, String>() {
      public RevisionedFile createFrom(@NotNull final String source) {
        return new RevisionedFile(new File(source).getAbsoluteFile(), sessionData.getVersion(source));
      }
    });

    // hold performance measurement of resource validation
    final Debug.TimestampMarker validateResourceMarker = fullMarker.createChild();

    Debug.getInstance().log("jetbrains.teamcity.core/debug/teamcity", "Starting validation of RemoteRun Session");
    final MultiStatus validationStatus = new MultiStatus("jetbrains.teamcity.core", 0, Messages//$NON-NLS-1$
        .getString("SVNSubscriber.validation.error.message"), null);//$NON-NLS-1$
    // check resource revisions
    for (final RevisionedFile rf : revisionedFiles) {
      // request status with recurse fetching information from the repository
      final SVNStatus status = SVNUtil.getStatus(rf.file, true, myManager);
      if (status != null) {
        final SVNRevision repoLastRevision = getServerRevision(status);
        Debug.getInstance()
            .log(
                "jetbrains.teamcity.core/debug/teamcity",
                MessageFormat.format("? file=\"{0}\" session revision={1} remote=\"{2}:{3}\"", rf.file.getPath(), rf.revision, status
                    .getRemoteURL(), repoLastRevision));

        // fill strategy
        final SVNStatusType statusType = status.getCombinedNodeAndContentsStatus();
        // A copied status wins over the combined status type. A copied file that also shows as
        // added therefore goes only to the renamed group.
        if (status.isCopied()) {
          strategy.addRenamed(rf.file);
        } else if (statusType == SVNStatusType.STATUS_DELETED) {
          strategy.addDeleted(rf.file);
        } else if (statusType == SVNStatusType.STATUS_MISSING) {
          strategy.addMissing(rf.file);
        } else if (statusType == SVNStatusType.STATUS_ADDED) {
          strategy.addAdded(rf.file);
        } else if (statusType == SVNStatusType.STATUS_UNVERSIONED) {
          strategy.addUnversioned(rf.file);
        } else {
          strategy.addModified(rf.file);
        }

        // Each file must match the revision recorded in the session. If it does not, one CANCEL
        // status is added and checking goes on, so every mismatch is reported and not just the
        // first.
        if (repoLastRevision.isValid()) {
          final String revision = Long.toString(repoLastRevision.getNumber());
          // Example: session revision "120" against server revision 121 gives a mismatch message
          // that shows 121 and 120.
          if (revision.equals(rf.revision)) {
            continue;
          }
          mismatchingWorkspaceRevision[0] = revision;
        } else if (statusType == SVNStatusType.STATUS_UNVERSIONED) {
          // means unversioned file in a versioned folder
          if ("empty".equals(rf.revision)) {//$NON-NLS-1$
            // check parent hierarchy. As parent folder added, but in workspace is not
            buildHierarchy(rf.file, strategy);
            continue;
          }
          mismatchingWorkspaceRevision[0] = "empty";
        } else if (statusType == SVNStatusType.STATUS_ADDED) {
          // means added by "svn add", but not committed yet
          if ("empty".equals(rf.revision)) {//$NON-NLS-1$
            // check parent hierarchy. As parent folder added, but in workspace is not
            buildHierarchy(rf.file, strategy);
            continue;
          }
          mismatchingWorkspaceRevision[0] = "empty";
        } else {
          // base our answer on "committed revison"
          if (String.valueOf(status.getCommittedRevision().getNumber()).equals(rf.revision)) {
            continue;
          }
          mismatchingWorkspaceRevision[0] = String.valueOf(status.getCommittedRevision().getNumber());
        }
      } else {
        // status is null
        Debug.getInstance().log("jetbrains.teamcity.core/debug/teamcity",
            MessageFormat.format("? file=\"{0}\" session revision={1}", rf.file.getPath(), rf.revision));
        // file unknown to svn, shall be empty in tcSession
        if ("empty".equals(rf.revision)) {//$NON-NLS-1$
          buildHierarchy(rf.file, strategy);
          continue;
        }
        mismatchingWorkspaceRevision[0] = "empty";
      }
      // if got here we have validation error
      final String errorMessage = MessageFormat.format(Messages.getString("SVNSubscriber.validation.error.version.mismatch.message"),//$NON-NLS-1$
          rf.file.getName(), mismatchingWorkspaceRevision[0], rf.revision);
      // add an error message
      validationStatus.add(Util.createStatus(IStatus.CANCEL, errorMessage));
    }
    // complete performance measurement of resource valitation
    validateResourceMarker.report(MessageFormat.format("{0} resources validated", revisionedFiles.size()));
    Debug.getInstance().log("jetbrains.teamcity.core/debug/teamcity", "Validation done.");
    return validationStatus;
  }

  @NotNull
  private static File[] asFileArray(@NotNull final Collection<File> files) {
    return files.toArray(new File[files.size()]);
  }

  @NotNull
  private static IResource[] asResourceArray(@NotNull final Collection<? extends IResource> resources) {
    return resources.toArray(new IResource[resources.size()]);
  }

  private static class RevisionedFile {
    @NotNull
    public final File file;
    @Nullable
    public final String revision;

    private RevisionedFile(@NotNull final File file, @Nullable final String revision) {
      this.file = file;
      this.revision = revision;
    }
  }

  /**
   * Groups the files of a commit by their SVN status and commits them.
   */
  class CommitStrategy {
    /**
     * Every group is sorted by absolute path, and a parent path is a prefix of its children's
     * paths. For example "/wc/new" sorts before "/wc/new/f.txt", so folders are added and
     * committed before their contents.
     */
    private final TreeSet<File> unversioned = new TreeSet<File>(FILE_BASED_SORTER);
    private final TreeSet<File> added = new TreeSet<File>(FILE_BASED_SORTER);
    private final TreeSet<File> modified = new TreeSet<File>(FILE_BASED_SORTER);
    private final TreeSet<File> deleted = new TreeSet<File>(FILE_BASED_SORTER);
    private final TreeSet<File> renamed = new TreeSet<File>(FILE_BASED_SORTER);
    private final TreeSet<File> missing = new TreeSet<File>(FILE_BASED_SORTER);

    void addMissing(final File file) {
      missing.add(file);
    }

    void addUnversioned(final File file) {
      unversioned.add(file);
    }

    void addAdded(final File file) {
      added.add(file);
    }

    void addModified(final File file) {
      modified.add(file);
    }

    void addDeleted(final File file) {
      deleted.add(file);
    }

    void addRenamed(final File file) {
      renamed.add(file);
    }

    @NotNull
    public Set<File> getUnversioned() {
      return unversioned;
    }

    @NotNull
    public Set<File> getAdded() {
      return added;
    }

    @NotNull
    public Set<File> getModified() {
      return modified;
    }

    @NotNull
    public Set<File> getDeleted() {
      return deleted;
    }

    @NotNull
    public Set<File> getMissing() {
      return missing;
    }

    @NotNull
    public Set<File> getRenamed() {
      return renamed;
    }

    LinkedList<File> commit(@NotNull final SVNWCClient wcClient, final SVNCommitClient commitClient, final String comment,
        final IProgressMonitor monitor) throws CoreException, SVNException {
      final Debug.TimestampMarker fullMarker = Debug.getInstance().createMarker("jetbrains.teamcity.core/debug/vcs", getClass().getSimpleName());
      try {
        // do additions
        {
          final Set<File> unversioned = getUnversioned();
          if (!unversioned.isEmpty()) {
            final Debug.TimestampMarker addMarker = fullMarker.createChild();
            // Files are added one at a time, non-recursively, in path order. Each parent folder is
            // therefore versioned before its children are added.
            for (final File file : unversioned) {
              wcClient.doAdd(file, true, false, false, SVNDepth.EMPTY, true, true);
            }
            addMarker.report(String.format("%d added", unversioned.size()));
          }
        }
        // do missing files deletion
        {
          // schedule missing files for deletion before the commit
          final Set<File> missing = getMissing();
          if (!missing.isEmpty()) {
            final Debug.TimestampMarker missingMarker = fullMarker.createChild();
            // Missing files are scheduled for deletion so that the commit records them as removed.
            // Otherwise they would only be absent from disk.
            for (final File file : missing) {
              wcClient.doDelete(file, false, false);
            }
            missingMarker.report(String.format("%d missing file(s) deleted", missing.size()));
          }
        }
        // merge files to prevent bumping of error, if we try
        // commit file twice.
        final TreeSet<File> merger = new TreeSet<File>(FILE_BASED_SORTER);
        merger.addAll(getUnversioned());
        merger.addAll(getModified());
        merger.addAll(getAdded());
        final LinkedList<File> commitList = new LinkedList<File>();
        commitList.addAll(getRenamed());
        commitList.addAll(merger);
        commitList.addAll(getDeleted());
        commitList.addAll(missing);
        final LinkedList<String> errors = new LinkedList<String>();
        final Debug.TimestampMarker commitMarker = fullMarker.createChild();
        try {
          // Error events are collected instead of thrown. Once doCommit returns, any collected
          // error fails the whole call, even if a new revision was created.
          commitClient.setEventHandler(new ISVNEventHandler() {
            public void handleEvent(final SVNEvent event, final double progress) {
              final SVNErrorMessage errorMessage = event.getErrorMessage();
              if (errorMessage != null) {
                errors.add(errorMessage.getMessage());
              }
            }

            public void checkCancelled() throws SVNCancelException {
              // Cancelling the monitor stops the commit through SVNCancelException. A null monitor
              // means the commit cannot be cancelled.
              if (monitor != null && monitor.isCanceled()) {
                throw new SVNCancelException();
              }

            }
          });
          // The commit uses SVNDepth.EMPTY, so only the listed paths are sent and nothing below
          // them. New parent folders are committed only because buildHierarchy put them in the
          // list explicitly.
          final SVNCommitInfo commit = commitClient.doCommit(asFileArray(commitList), false, comment, null, null, false, true, SVNDepth.EMPTY);
          Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs/detail",
              String.format("New revision got: %s", commit.getNewRevision()));
        } finally {
          // The handler is cleared even when the commit throws. This stops later uses of this
          // client from writing into this list or checking this monitor.
          commitClient.setEventHandler(null);
        }
        if (!errors.isEmpty()) {
          final MultiStatus summary = new MultiStatus("jetbrains.teamcity.core", -1, //$NON-NLS-1$
              "Delayed Commit failed:", null);//$NON-NLS-1$
          for (final String error : errors) {
            // Newlines are flattened so that each error shows as a single line in the status tree.
            final String message = error.replace("\n", " ");//$NON-NLS-1$//$NON-NLS-2$
            summary.add(new org.eclipse.core.runtime.Status(IStatus.ERROR, "jetbrains.teamcity.core", -1, message, null));//$NON-NLS-1$
          }
          throw new CoreException(summary);
        }
        commitMarker.report(String.format("%d committed", commitList.size()));
        return commitList;
      } finally {
        fullMarker.report("");
      }
    }

  }

  /**
   * Adds the unversioned file to the strategy, together with its unversioned parent folders and the added parent folders above them.
   * 
   * @param unversionedFile
   *          file unknown to the repository
   * @param subject
   *          commit strategy to fill
   */
  private void buildHierarchy(final File unversionedFile, final CommitStrategy subject) {
    // add as unversioned to check in 'deleted objects'. Called to trust original status
    subject.addUnversioned(unversionedFile);

    // The walk goes up from the file and stops at the first versioned folder that is not scheduled
    // for addition. Unknown or unversioned folders are queued for adding, and added folders are
    // queued as added. Example: for /wc/new/dir/f.txt, where only /wc is versioned, f.txt, dir and
    // new become unversioned and the walk stops at /wc. Reaching the file-system root also ends
    // the walk.
    File parent = unversionedFile.getParentFile();
    while (parent != null) {
      final SVNStatus status = SVNUtil.getStatus(parent, myManager);
      if (status == null) {
        subject.addUnversioned(parent);
      } else {
        if (!status.isVersioned()) {
          subject.addUnversioned(parent);
        } else {
          // is version, check on added
          if (status.getCombinedNodeAndContentsStatus() != SVNStatusType.STATUS_ADDED) {
            return;
          }
          subject.addAdded(parent);
        }
      }
      // go on to the next parent
      parent = parent.getParentFile();
    }
  }

  private IResource[] doRefresh(@NotNull final IRemoteRunSessionData sessionData, @NotNull final IProgressMonitor monitor)
      throws ValidationException {
    try {
      final IResource[] resources = Util.findResources(sessionData.toPaths(), monitor);
      refresh(resources, IResource.DEPTH_INFINITE, monitor);
      return resources;
    } catch (final CoreException e) {
      // A failed lookup or refresh becomes a CANCEL ValidationException, so the delayed commit
      // stops before validation starts.
      throw new ValidationException(Util.createStatus(IStatus.CANCEL, e));
    }
  }

  private void refreshLocal(final Collection<IResource> files, final IProgressMonitor monitor) {
    try {
      for (final IResource file : files) {
        // store resource
        final IPath path = file.getRawLocation();
        // refresh resource
        file.refreshLocal(IResource.DEPTH_ONE, monitor);

        // refresh .svn folders
        IContainer adminDir = file.getParent().getFolder(Path.fromOSString(SVNFileUtil.getAdminDirectoryName()));
        adminDir.refreshLocal(IResource.DEPTH_INFINITE, monitor);
        file.getParent().refreshLocal(IResource.DEPTH_ONE, monitor);
        // refresh in other views if linked
        final IContainer[] containers = ResourcesPlugin.getWorkspace().getRoot().findContainersForLocation(path);
        // Each container at the same location, for example in a linked or nested project, gets the
        // same refresh, along with its own admin folder and its parent's.
        for (int j = 0; containers != null && j < containers.length; j++) {
          containers[j].refreshLocal(IResource.DEPTH_ONE, monitor);
          // refresh all .svn folders
          adminDir = containers[j].getFolder(Path.fromOSString(SVNFileUtil.getAdminDirectoryName()));
          adminDir.refreshLocal(IResource.DEPTH_INFINITE, monitor);
          containers[j].getParent().refreshLocal(IResource.DEPTH_ONE, monitor);
          adminDir = containers[j].getParent().getFolder(Path.fromOSString(SVNFileUtil.getAdminDirectoryName()));
          adminDir.refreshLocal(IResource.DEPTH_INFINITE, monitor);
        }
      }
    } catch (final CoreException e) {
      Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", e);
    }
  }

  /**
   * File sorter that sort files by it absolute path. Should normaly place parent folders first
   */
  private final static Comparator<File> FILE_BASED_SORTER = new Comparator<File>() {
    public int compare(final File o1, final File o2) {
      return o1.getAbsolutePath().compareTo(o2.getAbsolutePath());
    }
  };

  @NotNull
  public Collection<ICredential> getCredentials() {
    final ISecurePreferences rootNode = ModernEclipseSVNAuthenticationManager.KeyringAuthenticationProvider.getRootNode();
    if (rootNode == null) {
      return Collections.emptySet();
    }
    final ArrayList<ICredential> result = new ArrayList<ICredential>();
    // Entries are stored under root node, then realm, then kind, each holding "username" and
    // "password". A missing key yields an empty string.
    for (final String realm : rootNode.childrenNames()) {
      final ISecurePreferences realmNode = rootNode.node(realm);
      for (final String kind : realmNode.childrenNames()) {
        final ISecurePreferences kindNode = realmNode.node(kind);
        try {
          result.add(new Credential(getName(), realm, kind, kindNode.get("username", ""), kindNode.get("password", "")));
        } catch (final StorageException e) {
          Debug.getInstance().log("jetbrains.teamcity.core/debug/ui", e);
        }
      }
    }
    return result;
  }

  public void remove(@NotNull final ICredential credential) throws CoreException {
    // Only credentials created by this class are removed. Any other kind is ignored.
    if (!(credential instanceof Credential)) {
      return;
    }
    final ISecurePreferences rootNode = ModernEclipseSVNAuthenticationManager.KeyringAuthenticationProvider.getRootNode();
    if (rootNode == null) {
      return;
    }
    final String realm = credential.getLocation();
    final String auth = credential.getAuth();
    if (rootNode.nodeExists(realm)) {
      final ISecurePreferences realmNode = rootNode.node(realm);
      // Only the kind node is removed. The realm node stays, even if it is left empty.
      if (realmNode.nodeExists(auth)) {
        realmNode.node(auth).removeNode();
      }
    }
    try {
      rootNode.flush();
    } catch (final IOException e) {
      // ignore
    }
  }

  public void removeAll() throws CoreException {
    final ISecurePreferences rootNode = ModernEclipseSVNAuthenticationManager.KeyringAuthenticationProvider.getRootNode();
    if (rootNode == null) {
      return;
    }
    for (final String realm : rootNode.childrenNames()) {
      // Every realm is removed together with all of its entries.
      rootNode.node(realm).removeNode();
    }
    try {
      rootNode.flush();
    } catch (final IOException e) {
      // ignore
    }
  }

  class Credential implements ICredential {
    private final String myLocation;
    private final String myPassword;
    private final String myType;
    private final String myUsername;
    private final String myAuth;

    public Credential(final String type, final String location, final String auth, final String username, final String password) {
      myLocation = location;
      myAuth = auth;
      myPassword = password;
      myType = type;
      myUsername = username;
    }

    public String getLocation() {
      return myLocation;
    }

    public String getAuth() {
      return myAuth;
    }

    public String getPassword() {
      return myPassword;
    }

    public String getType() {
      return myType;
    }

    public String getUsername() {
      return myUsername;
    }

    public ICredentialProvider getProvider() {
      return SVNSubscriber.this;
    }
  }

  /**
   * Returns the remote revision of the resource, or its committed revision if the remote one is unknown.
   */
  private SVNRevision getServerRevision(@NotNull final SVNStatus status) {
    final SVNRevision revision = status.getRemoteRevision();
    // A remote revision of -1, or no remote revision, is treated as unknown. The committed
    // revision is used in its place, so the caller's isValid check still sees a revision when the
    // working copy has one.
    if (revision == null || revision.getNumber() == -1L) {
      return status.getCommittedRevision();
    }
    return revision;
  }

  @Override
  public String toString() {
    return getName();
  }

  public void prepare(final ITCRemoterunContext context, final SyncInfoTree changes, final IProgressMonitor monitor) throws TeamException {

  }

  public void revert(final Collection<IResource> resources, final IProgressMonitor monitor) throws TeamException {
    Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs/detail", String.format("%s: Reverting %s", getName(), resources));

    final Debug.TimestampMarker revertMarker = Debug.getInstance().createMarker("jetbrains.teamcity.core/perfomance/vcs",
        String.format("%s: Revert", getName()));

    // Each resource is reverted non-recursively. The first failure aborts: earlier resources stay
    // reverted, and the local refresh below is skipped.
    for (final IResource resource : resources) {
      try {
        final SVNWCClient client = myManager.getSVNClientManager().getWCClient();
        client.doRevert(new File[] { resource.getLocation().toFile() }, SVNDepth.EMPTY, null);
      } catch (final SVNException e) {
        throw new TeamException(Util.createStatus(e));
      }
    }

    // The refresh lets the workspace pick up the restored contents and the updated admin folders.
    refreshLocal(resources, monitor);

    revertMarker.report(String.format("%s reverted", resources.size()));
  }

  protected void fireTeamResourceChange(@NotNull final Collection<? extends IResource> resources) {
    // Each resource becomes a sync-changed delta from this subscriber.
    fireTeamResourceChange(SubscriberChangeEvent.asSyncChangedDeltas(this, asResourceArray(resources)));
  }
}
