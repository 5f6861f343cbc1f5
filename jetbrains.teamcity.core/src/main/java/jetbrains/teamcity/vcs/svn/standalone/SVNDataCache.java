/*
 * Keeps three caches for workspace resources, filled lazily from Subversion and keyed by the
 * absolute filesystem path of each resource's location: local status, remote ID and SVN info.
 * `refresh` is the core path. It discards the status entries under a resource, obtains fresh ones
 * from `SVNUtil.status` or creates unversioned, ignored or hidden ones without asking SVN, caches
 * them, and reports which resources now differ from what was cached before. `getStatus`, `getInfo`
 * and `getRemoteID` read their cache first, then take a lock and read it again before filling it,
 * so concurrent callers wait for one fill instead of each querying SVN. `resourcesChanged` drops
 * status entries below the given resources, and `invalidateCaches` empties all three caches.
 */
package jetbrains.teamcity.vcs.svn.standalone;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.buildServer.util.CollectionsUtil;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.util.Resources;
import jetbrains.teamcity.vcs.svn.standalone.util.PathBasedTreeCache;
import jetbrains.teamcity.vcs.svn.standalone.util.TreeCache;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;
import org.tmatesoft.svn.core.wc.ISVNInfoHandler;
import org.tmatesoft.svn.core.wc.ISVNStatusHandler;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNStatusType;
import org.tmatesoft.svn.core.wc.SVNWCClient;
import org.tmatesoft.svn.core.wc2.SvnOperationFactory;

public class SVNDataCache {

  /**
   * Each entry stores the IResource beside its status, so that `removeStatus` can hand back old
   * entries that `getChanged` then matches by resource rather than by path.
   */
  private final PathBasedTreeCache<ResourceAndStatus> myStatusMap;

  /**
   * cache of type: file.absolutePath -> remote ID
   */
  private final PathBasedTreeCache<String> myRemoteIdMap;
  /**
   * Filled by `getInfo` with every entry that one recursive info query reports, not only the path
   * that was asked for.
   */
  private final PathBasedTreeCache<SVNInfo> mySVNInfoMap;

  @NotNull
  private final Manager myManager;

  /**
   * Does not override equals or hashCode, so sets of these pairs compare by identity; two pairs
   * for the same resource are both kept.
   */
  private class ResourceAndValue<V> {
    final IResource resource;
    final V value;

    ResourceAndValue(IResource resource, V value) {
      this.resource = resource;
      this.value = value;
    }

    @Override
    public String toString() {
      // Used only to make the debug output of `refresh` and `removeStatus` readable.
      return String.format("{%s=%s}", resource, value);
    }
  }

  /**
   * Fixes the value type to Status so the status cache and the collections passed between
   * `refresh`, `removeStatus` and `getChanged` share one element type.
   */
  private class ResourceAndStatus extends ResourceAndValue<Status> {
    ResourceAndStatus(IResource resource, Status s) {
      super(resource, s);
    }
  }

  public SVNDataCache(@NotNull Manager manager) {
    myStatusMap = new PathBasedTreeCache<ResourceAndStatus>();
    myRemoteIdMap = new PathBasedTreeCache<String>();
    mySVNInfoMap = new PathBasedTreeCache<SVNInfo>();
    myManager = manager;
  }

  private void debugDetail(@NotNull String format, Object... args) {
    // Every detail message goes to this one debug channel, prefixed with the simple class name.
    Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs/detail",
      getClass().getSimpleName() + ": " + String.format(format, args));
  }

  /**
   *
   * @param resource The resource to be refreshed, it may be both a file or a folder
   * @return The resources whose local status was changed while performing refresh
   */
  @NotNull
  public Collection<IResource> refresh(@NotNull final IResource resource, final boolean recursive) throws CoreException {
    // Local-only refresh with no extra status handler.
    return refresh(resource, recursive, false, null);
  }

  /**
   *
   * @param resource The resource to be refreshed, it may be both a file or a folder
   * @return The resources whose local status was changed while performing refresh
   */
  @NotNull
  public Collection<IResource> refresh(@NotNull final IResource resource, final boolean recursive, final boolean onServer,
                                       @Nullable final ISVNStatusHandler userCallback) throws CoreException {
    // These resources get DUMMY_STATUS for themselves and all their descendants, and no SVN query
    // is made. The empty result means callers are told nothing changed, even when this overwrote a
    // different cached status.
    if (resource.isTeamPrivateMember() || resource.isLinked() || resource.isDerived(IResource.CHECK_ANCESTORS)) {
      // TODO SVN: review how we handle linked resources
      // team private, linked and derived resources are hidden instead of refreshed
      Collection<ResourceAndStatus> hiddenStatuses = hide(resource, true);
      cache(hiddenStatuses);

      debugDetail("Do not refresh %s due to TeamPrivate..., Derived..., Linked... etc", resource);
      return Collections.<IResource>emptyList();
    }

    if (SVNUtil.isIgnoredHint(resource, myManager)) {
      // Same shortcut for resources the ignore hint covers, but with IGNORED_STATUS.
      Collection<ResourceAndStatus> hiddenStatuses = ignore(resource, true);
      cache(hiddenStatuses);
      debugDetail("Do not refresh %s due to Ignored...", resource);
      return Collections.<IResource>emptyList();
    }

    debugDetail("refreshing %s, recursive=%s, onServer=%s", resource, recursive, onServer);

    final Collection<ResourceAndStatus> collectedStatuses = new ArrayList<ResourceAndStatus>();
    // This must run before anything is cached below. It invalidates the cached subtree and returns
    // the old entries, which become the baseline for `getChanged`; running it later would throw
    // away the freshly cached statuses.
    final Collection<ResourceAndStatus> discardedStatuses = removeStatus(
      resource,
      recursive
    );
    final Collection<ResourceAndStatus> hiddenStatuses = new ArrayList<ResourceAndStatus>();

    // SVN is asked when the path is absent on disk, or when it or its containing folder is a
    // working-copy directory. An existing path outside version control takes the else branch and
    // gets statuses made up without any SVN call.
    if (!resource.getLocation().toFile().exists() || isVersionedOrInVersionedDirectory(resource)) {
      // A one-element array lets the anonymous callback record an error, because captured locals
      // must be final; only the last error reported is kept.
      final SVNException[] exception = new SVNException[1];

      SVNUtil.status(resource, recursive, new ISVNStatusCallback() {
        public void handleResourceStatus(@NotNull SVNStatusType localStatus, @NotNull SVNStatusType remoteStatus, @Nullable IResource resource, @NotNull SVNRevision localRevision, @NotNull SVNRevision remoteRevision,
                                         SVNRevision committedRevision, @NotNull Date lastChangeDate, boolean isCopied) {
          if (resource == null)
            return;

          final Status.MS ms = Status.MS.fromSVNStatusType(localStatus, isCopied);
          final boolean isLocallyModified;

          // ADDED, DELETED, MODIFIED and REPLACED count as local modifications; every other kind
          // does not.
          switch (ms) {
            case ADDED:
            case DELETED:
            case MODIFIED:
            case REPLACED:
              isLocallyModified = true;
              break;
            default:
              isLocallyModified = false;
              break;
          }

          final long localRevisionNumber = localRevision.getNumber();
          final long remoteRevisionNumber = remoteRevision.getNumber();
          // The code treats a remote revision number of -1 as unknown. Example: local 10, remote
          // 12, locally modified gives a conflict; local 10, remote -1 never does, however the
          // file was changed.
          final boolean isConflicting = localRevisionNumber != remoteRevisionNumber && remoteRevisionNumber != -1 && isLocallyModified;

          final Status status = new Status(
            ms,
            isConflicting,
            remoteRevisionNumber == -1 ? committedRevision.getNumber() : remoteRevisionNumber,
            lastChangeDate,
            isCopied
          );

          try {
            final boolean isIncomingAddition = remoteStatus == SVNStatusType.STATUS_ADDED;
            final boolean isUnversioned = ms == Status.MS.UNVERSIONED;

            // Any of these three cases hides the resource and its whole subtree with DUMMY_STATUS
            // and returns early, so the resource never reaches collectedStatuses.
            if ((isIncomingAddition && !isLocallyModified) || resource.isLinked() || (isUnversioned && resource.isPhantom())) {
              // incoming addition, unversioned phantom or linked resource: hide it

              final String reason;
              // These branches have to test the same cases as the condition above; the final else
              // throws only if the two drift apart.
              if (isIncomingAddition && !isLocallyModified) {
                reason = "incoming addition of";
              } else if (isUnversioned && resource.isPhantom()) {
                reason = "unversioned phantom";
              } else if (resource.isLinked()) {
                reason = "linked";
              } else {
                throw new IllegalStateException("Please, review if-else statement");
              }

              debugDetail("Hide %s %s", reason, resource);
              hiddenStatuses.addAll(hide(resource, true));
              return;
            }
            // An ignore hint or an IGNORED status from SVN marks the resource and all its
            // descendants ignored instead of keeping the SVN status.
            if (SVNUtil.isIgnoredHint(resource, myManager) || ms == Status.MS.IGNORED) {
              debugDetail("Hide %s %s", "ignored", resource);
              hiddenStatuses.addAll(ignore(resource, true));
              return;
            }

            collectedStatuses.add(new ResourceAndStatus(resource, status));

            // Members of an existing unversioned folder are walked on the workspace side at
            // infinite depth, whatever the recursive flag, skipping derived resources. Each one
            // gets IGNORED_STATUS if hinted, otherwise an unversioned status with revision -1 and
            // the epoch date, carrying the folder's copy flag.
            if (isUnversioned && Util.isFolderOrProject(resource) && resource.exists()) {
              Set<IResource> unversionedMembers = new HashSet<IResource>();

              collectChildren((IContainer) resource, IResource.DEPTH_INFINITE,
                IContainer.EXCLUDE_DERIVED, unversionedMembers);

              for (IResource member : unversionedMembers) {
                final Status memberStatus;

                if (SVNUtil.isIgnoredHint(member, myManager)) {
                  memberStatus = Status.IGNORED_STATUS;
                } else {
                  memberStatus = new Status(
                    Status.MS.UNVERSIONED,
                    false,
                    -1,
                    new Date(0),
                    isCopied
                  );
                }

                collectedStatuses.add(new ResourceAndStatus(member, memberStatus));
              }
            }

          } catch(CoreException e) {
            Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", e);
          }
        }

        public void cannotCollectStatus(@NotNull IResource resource, @NotNull SVNException e) {
          // A path outside a working copy, or under an unversioned folder of one (which SVNKit
          // reports as not found), that exists or is a phantom goes back through
          // handleResourceStatus as unversioned, so the hide and ignore rules still apply to it;
          // any other error is kept and thrown after the status call.
          final SVNErrorCode code = e.getErrorMessage().getErrorCode();
          if ((code == SVNErrorCode.WC_NOT_WORKING_COPY || code == SVNErrorCode.WC_PATH_NOT_FOUND) && resource.exists() | resource.isPhantom()) {
            // a resource outside of a working copy is reported as unversioned
            handleResourceStatus(SVNStatusType.STATUS_UNVERSIONED,
              SVNStatusType.STATUS_NONE,
              resource,
              SVNRevision.UNDEFINED,
              SVNRevision.UNDEFINED,
              SVNRevision.UNDEFINED,
              new Date(),
              false);
          } else {
            exception[0] = e;
          }
        }
      }, onServer, userCallback, myManager);

      // By this point the old entries are already removed and nothing collected has been cached,
      // so the subtree stays uncached until a later lookup refreshes it again. The SVN error
      // travels as the cause of the thrown exception.
      if (exception[0] != null) {
        throw new CoreException(new org.eclipse.core.runtime.Status(
                   IStatus.ERROR,
                   "jetbrains.teamcity.core",
                   IStatus.OK,
                   "Cannot collect status for " + resource,
                   exception[0]
        ));
      }
    } else {
      // path exists but is not under version control
      if (isInIgnoredDirectory(resource)) {
        collectedStatuses.addAll(ignore(resource, recursive));
      } else {
        collectedStatuses.add(new ResourceAndStatus(resource, Status.UNVERSIONED_STATUS));
        // Without recursion only the resource itself is marked unversioned and its members are
        // left uncached.
        if (recursive && resource.exists() && Util.isFolderOrProject(resource)) {
          Collection<IResource> members = collectChildren((IContainer) resource,
                           IResource.DEPTH_INFINITE, IContainer.EXCLUDE_DERIVED);
          for (IResource member : members) {
            final Status status = SVNUtil.isIgnoredHint(member, myManager)
                                  ? Status.IGNORED_STATUS : Status.UNVERSIONED_STATUS;
            collectedStatuses.add(new ResourceAndStatus(member, status));
          }
        }
      }
    }
    // Hidden entries are cached after the collected ones, so for a resource that appears in both,
    // the hidden value is what stays in the cache.
    cache(collectedStatuses);
    cache(hiddenStatuses);
    // Because pairs compare by identity, this union can hold two entries for one resource;
    // `getChanged` then keeps whichever its map sees last.
    HashSet<ResourceAndStatus> newStatuses = new HashSet<ResourceAndStatus>();
    newStatuses.addAll(collectedStatuses);
    newStatuses.addAll(hiddenStatuses);
    // The result holds resources whose new status differs from the old one, resources that had an
    // old entry but no new one, and resources that are new to the cache.
    final Collection<IResource> changedResources = getChanged(discardedStatuses, newStatuses);

    {
      // Debug information: 
      Collection<ResourceAndStatus> debugList = new HashSet<ResourceAndStatus>();
      for (ResourceAndStatus listItem : discardedStatuses) {
        if (changedResources.contains(listItem.resource)) {
          debugList.add(listItem);
        }
      }

      for (ResourceAndStatus listItem : newStatuses) {
        if (changedResources.contains(listItem.resource)) {
          debugList.add(listItem);
        }
      }

      debugDetail("calculated changes for %s", debugList);
    }

    // The changed set is copied into a new set before it is returned.
    return new HashSet<IResource>(changedResources);
  }

  /**
   * A folder or project counts if its own directory is versioned; a folder, but not a project,
   * also counts if its parent directory is. A file defers to its parent, and any other type is
   * false. Example: a new folder inside a versioned folder fails the first check and passes the
   * second, so SVN is asked and reports it as unversioned.
   */
  private boolean isVersionedOrInVersionedDirectory(@NotNull final IResource resource) {
    if (Util.isFolderOrProject(resource)) {
      return SvnOperationFactory.isVersionedDirectory(resource.getLocation().toFile(), true) ||
              (resource.getType() == IResource.FOLDER &&
               SvnOperationFactory.isVersionedDirectory(resource.getParent().getLocation().toFile(), true));
    }
    if (resource.getType() == IResource.FILE) {
      return isVersionedOrInVersionedDirectory(resource.getParent());
    }
    return false;
  }

  private boolean isInIgnoredDirectory(@NotNull final IResource resource) throws CoreException {
    // The walk stops at the workspace root, which is never inside an ignored directory.
    if (resource.getType() == IResource.ROOT) return false;

    final IContainer parent = resource.getParent();
    // For an uncached parent, `getStatus` runs a recursive `refresh` of that parent, which
    // invalidates and recaches the subtree this call is working on.
    final Status status = getStatus(parent);

    return status.getStatus() == Status.MS.IGNORED || isInIgnoredDirectory(parent);
  }

  @NotNull
  private Collection<ResourceAndStatus> hide(@NotNull IResource member, boolean recursive) throws CoreException {
    final Collection<ResourceAndStatus> hidden = new ArrayList<ResourceAndStatus>();

    // The member itself is always included, whatever the recursive flag.
    hidden.add(new ResourceAndStatus(member, Status.DUMMY_STATUS));

    if (recursive) {
      // When recursive, every resource the traversal yields, with derived resources excluded, gets
      // the same placeholder status.
      for (IResource child : Resources.traverse(IResource.DEPTH_INFINITE, IContainer.EXCLUDE_DERIVED, member)) {
        hidden.add(new ResourceAndStatus(child, Status.DUMMY_STATUS));
      }
    }

    return hidden;
  }

  @NotNull
  private Collection<ResourceAndStatus> ignore(@NotNull IResource member, boolean recursive) throws CoreException {
    final Collection<ResourceAndStatus> ignored = new ArrayList<ResourceAndStatus>();

    // Mirrors `hide` but uses IGNORED_STATUS for the member and, when recursive, every non-derived
    // resource below it.
    ignored.add(new ResourceAndStatus(member, Status.IGNORED_STATUS));

    if (recursive) {
      for (IResource child : Resources.traverse(IResource.DEPTH_INFINITE, IContainer.EXCLUDE_DERIVED, member)) {
        ignored.add(new ResourceAndStatus(child, Status.IGNORED_STATUS));
      }
    }

    return ignored;
  }


  /**
   *
   *
   * @param discarded - old data
   * @param collected - new data
   * @return set of changed resources
   */
  @NotNull
  private Collection<IResource> getChanged(@NotNull Collection<ResourceAndStatus> discarded, @NotNull final Collection<ResourceAndStatus> collected) {
    // Turns both collections into maps keyed by resource; if a resource appears twice, the entry
    // iterated later replaces the earlier one.
    final HashMap<IResource, Status> discardedMap = new HashMap<IResource, Status>();
    final HashMap<IResource, Status> collectedMap = new HashMap<IResource, Status>();

    for (ResourceAndStatus rs : collected) {
      collectedMap.put(rs.resource, rs.value);
    }

    for (ResourceAndStatus rs : discarded) {
      discardedMap.put(rs.resource, rs.value);
    }

    return getChanged(discardedMap, collectedMap);
  }

  /**
   *
   *
   * @param discarded - old data
   * @param collected - new data
   * @return set of changed resources
   */
  @NotNull
  private Collection<IResource> getChanged(@NotNull Map<IResource, Status> discarded, @NotNull final Map<IResource, Status> collected) {
    // Example: old {a=M, b=U} and new {a=M, c=U}. Changed starts as {a, c}; a is dropped because
    // its status is equal; b goes to lost; the result is {b, c}.
    final HashSet<IResource> lost = new HashSet<IResource>();
    final HashSet<IResource> changed = new HashSet<IResource>(collected.keySet());

    for (Map.Entry<IResource, Status> discardedEntry : discarded.entrySet()) {
      final IResource res = discardedEntry.getKey();

      if (collected.containsKey(res)) {
        final Status oldStatus = discardedEntry.getValue();
        final Status newStatus = collected.get(res);

        // Whether a status counts as changed depends entirely on Status.equals.
        if (oldStatus.equals(newStatus)) {
          changed.remove(res);
        }
      } else {
        lost.add(res);
      }
    }

    changed.addAll(lost);

    return changed;
  }

  private void cache(@NotNull final IResource resource, @Nullable final Status status) {
    // Keys the entry by the absolute filesystem path of the resource's location, the same key the
    // status lookups use.
    final File file = resource.getLocation().makeAbsolute().toFile();

    cache(file, resource, status);
  }

  private void cache(@NotNull final Collection<ResourceAndStatus> toCache) {
    for (ResourceAndStatus ras : toCache) {
      cache(ras.resource, ras.value);
    }
  }

  private void cache(@NotNull File file, @NotNull IResource resource, @Nullable Status status) {
    // A put replaces any entry already stored at that path.
    myStatusMap.put(file.getAbsolutePath(), new ResourceAndStatus(resource, status));
  }

  @NotNull
  private File resourceToFile(@NotNull IResource resource) {
    return resource
      .getLocation()
      .makeAbsolute()
      .toFile();
  }

  // return old values of caches
  @NotNull
  private Collection<ResourceAndStatus> removeStatus(@NotNull IResource resource, boolean recursive) {
    Collection<ResourceAndStatus> invalidated;
    // Recursive mode gathers the values of the node and all its descendants, dropping nodes that
    // hold no value, then invalidates the whole subtree. Otherwise only the node's own value is
    // returned and invalidated.
    TreeCache<String, ResourceAndStatus>.Node<String, ResourceAndStatus> node = myStatusMap.getNode(resourceToFile(resource).getAbsolutePath());

    if (recursive) {
      invalidated = CollectionsUtil.filterNulls(PathBasedTreeCache.collectValuesRecursive(node));
      node.invalidate(true);
    } else {
      final ResourceAndStatus value = node.getValue();
      if (value != null) {
        invalidated = Collections.singleton(value);
      } else {
        invalidated = Collections.emptySet();
      }
      node.invalidate(false);
    }

    debugDetail("cache entries discarded for %s", invalidated);

    return invalidated;
  }

  private static void collectChildren(@NotNull IContainer parent, int depth, int flags, @NotNull final Set<IResource> children) throws CoreException {
    // The visitor always returns true, so the walk goes as deep as depth allows; as with any
    // IResource.accept, the parent itself is visited and added too.
    parent.accept(new IResourceVisitor() {
      public boolean visit(IResource resource) {
        children.add(resource);
        return true;
      }
    }, depth, flags);
  }

  @NotNull
  private static Collection<IResource> collectChildren(@NotNull IContainer parent, int depth, int flags) throws CoreException {
    final Collection<IResource> children = new HashSet<IResource>();

    // Same walk as the overload above, but it returns a new set instead of filling one passed in.
    parent.accept(new IResourceVisitor() {
      public boolean visit(IResource resource) {
        children.add(resource);
        return true;
      }
    }, depth, flags);

    return children;
  }

  @NotNull
  public Status getStatus(@NotNull IResource resource) throws CoreException {
    Status status = getCachedStatus(resource);

    if (status != null) {
      return status;
    }

    synchronized (myStatusMap) {
      status = getCachedStatus(resource);

      if (status != null) {
        return status;
      }

      try {
        refresh(resource, resource.getType() != IResource.FILE);
      } catch (Exception e) {
        Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", "Failed to refresh status", e);
      }

      status = getCachedStatus(resource);

      if (status != null) {
        return status;
      }

      status = Status.DUMMY_STATUS;

      cache(resource, status);
    }

    return status;
  }

  @NotNull
  public Status getStatus(@NotNull File file) throws CoreException {
    Status status = getCachedStatus(file);

    if (status != null) {
      return status;
    }

    IResource resource = Util.findMember(file);

    if (resource == null) {
      throw new CoreException(Util.createStatus(IStatus.ERROR, "Cannot find Resource for file " + file.getAbsolutePath()));
    }

    synchronized (myStatusMap) {
      status = getCachedStatus(file);

      if (status != null) {
        return status;
      }

      try {
        refresh(resource, file.isDirectory());
      } catch (Exception e) {
        Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", "Failed to refresh status", e);
      }

      status = getCachedStatus(file);

      if (status != null) {
        return status;
      }

      status = Status.DUMMY_STATUS;

      cache(file, resource, status);
    }

    return status;
  }

  @Nullable
  private Status getCachedStatus(@NotNull IResource resource) {
    final ResourceAndStatus ras = myStatusMap.get(resourceToFile(resource).getAbsolutePath());
    return ras != null ? ras.value : null;
  }

  @Nullable
  private Status getCachedStatus(@NotNull File file) {
    final ResourceAndStatus ras = myStatusMap.get(file.getAbsolutePath());
    return ras != null ? ras.value : null;
  }

  public void cacheRemoteID(IResource resource, String remoteID) {
    Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs/detail", String.format("Caching %s for %s", remoteID, resource));
    // Stored under the same path key as the status cache.
    myRemoteIdMap.put(resourceToFile(resource).getAbsolutePath(), remoteID);
  }

  /**
   * @return the cached remote ID of <tt>resource</tt>, or <tt>null</tt> if there is none.
   */
  public String getCachedRemoteID(IResource resource) {
    return myRemoteIdMap.get(resourceToFile(resource).getAbsolutePath());
  }

  /**
   * Only status entries are dropped, each with its whole subtree; remote IDs and SVN info stay
   * cached until `invalidateCaches`.
   */
  public void resourcesChanged(@NotNull Collection<IResource> resources) {
    if (resources.isEmpty())
      return;

    for (IResource resource : resources) {
      removeStatus(resource, true);
    }
  }

  @Nullable
  public SVNInfo getInfo(@NotNull final IResource resource) {
    return getInfo(resource.getLocation().toFile());
  }

  @Nullable
  public SVNInfo getInfo(@NotNull final File file) {
    SVNInfo svnInfo = getCachedInfo(file);
    if (svnInfo != null) {
      return svnInfo;
    }

    synchronized (myRemoteIdMap) {
      svnInfo = getCachedInfo(file);
      if (svnInfo != null) {
        return svnInfo;
      }

      final Map<File, SVNInfo> collectInfo = collectInfo(file, true);

      for (Map.Entry<File, SVNInfo> entry : collectInfo.entrySet()) {
        mySVNInfoMap.put(entry.getKey().getAbsolutePath(), entry.getValue());
      }
    }

    return getCachedInfo(file);
  }

  public void invalidateCaches() {
    myStatusMap.clear();
    myRemoteIdMap.clear();
    mySVNInfoMap.clear();
  }

  /**
   * Asks for WORKING path info at BASE revision, at infinite depth when recursive and empty depth
   * otherwise. A path-not-found error is silently ignored and other SVN errors are only logged;
   * either way, whatever entries were gathered before the failure are returned.
   */
  private Map<File, SVNInfo> collectInfo(@NotNull final File file, boolean recursive) {
    final SVNWCClient wcClient = myManager.getSVNClientManager().getWCClient();
    final Map<File, SVNInfo> collected = new HashMap<File, SVNInfo>();

    try {
      final ISVNInfoHandler handler = new ISVNInfoHandler() {
        // Entries are keyed by the File that SVNKit reports for each one, which may lie below the
        // path that was queried.
        public void handleInfo(SVNInfo info) throws SVNException {
          final File file = info.getFile();
          collected.put(file, info);
        }
      };
      wcClient.doInfo(file, SVNRevision.WORKING, SVNRevision.BASE, SVNDepth.getInfinityOrEmptyDepth(recursive), null, handler);
    } catch (SVNException e) {
      if (!e.getErrorMessage().getErrorCode().equals(SVNErrorCode.WC_PATH_NOT_FOUND)) {
        Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", e);
      }
    } catch (NullPointerException e) { // NPE may come from inside SVNKit
      Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", "NPE while processing SVNWCClient.doInfo(" + file.getName() + ", BASE)", e);
    }

    return collected;
  }

  private void cache(@NotNull final File file, @NotNull final SVNInfo info) {
    mySVNInfoMap.put(file.getAbsolutePath(), info);
  }

  @Nullable
  private SVNInfo getCachedInfo(@NotNull final File file) {
    return mySVNInfoMap.get(file.getAbsolutePath());
  }

  @Nullable
  public String getRemoteID(@NotNull IResource resource) {
    String id = getCachedRemoteID(resource);
    if (id != null) {
      return id;
    }

    if (IResource.FILE == resource.getType()) {
      // a file's remote ID is derived from its parent's one
      final String parentRemoteId = getRemoteID(resource.getParent());
      if (parentRemoteId != null) {
        return String.format("%s/%s", parentRemoteId, SVNEncodingUtil.uriEncode(resource.getName()));
      }
    }

    synchronized (myRemoteIdMap) {
      id = getCachedRemoteID(resource);
      if (id != null) {
        return id;
      }

      id = SVNUtil.getRemoteIDImpl(resource, myManager);
      cacheRemoteID(resource, id);

      return id;
    }
  }

}
