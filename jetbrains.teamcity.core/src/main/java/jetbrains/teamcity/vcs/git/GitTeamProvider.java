/*
 * Connects an Eclipse project backed by a Git repository to remote-run handling. It reports local
 * commits not yet pushed as Team SyncInfo objects, serves file contents at a revision, and pushes
 * a prepared commit. To find changes, getDiff walks the commits reachable from the head ref but
 * not from the remote ref (getInterestingChanges), adds each commit's file changes to one GitDiff
 * (collectCommitChanges), and tree and status turn those entries into BaseSyncInfo objects keyed
 * by getGUID. To push, prepareContext stores four values under per-repository keys in the run
 * context; commit reads them back, checks the commit, fetches, pushes through CompletePushStrategy
 * and turns the ref updates into a MultiStatus. The constructor registers the instance as a
 * workspace listener, which stays registered until dispose is called.
 */
package jetbrains.teamcity.vcs.git;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import jetbrains.buildServer.util.FileUtil;
import jetbrains.buildServer.util.StringUtil;
import jetbrains.teamcity.Constants;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.remote.ITCRemoterunContext;
import jetbrains.teamcity.core.remote.RemoteResource;
import jetbrains.teamcity.vcs.ITCCommitter;
import jetbrains.teamcity.vcs.ITCSyncInfo;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.egit.core.EclipseGitProgressTransformer;
import org.eclipse.egit.core.project.GitProjectData;
import org.eclipse.egit.core.project.RepositoryMapping;
import org.eclipse.jgit.errors.CorruptObjectException;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.FetchResult;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteConfig;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.Transport;
import org.eclipse.jgit.treewalk.FileTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.AndTreeFilter;
import org.eclipse.jgit.treewalk.filter.NotIgnoredFilter;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.eclipse.team.core.Team;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.synchronize.SyncInfoTree;
import org.eclipse.team.core.variants.IResourceVariant;
import org.eclipse.team.core.variants.IResourceVariantComparator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each instance is bound to one project and one repository and, from construction until dispose,
 * receives every workspace resource change event.
 */
public class GitTeamProvider implements ITCTeamProvider, IResourceChangeListener {
  /**
   * Context key of the local ref to push from
   */
  private static final String LOCAL_REF_KEY = "localRef";
  /**
   * Context key of the remote ref to push to
   */
  private static final String REMOTE_REF_KEY = "remoteRef";
  /**
   * Context key of the target URI to push to
   */
  private static final String URI_KEY = "targetUri";
  /**
   * Context key of the last local commit that has not been pushed yet
   */
  private static final String LAST_COMMIT_KEY = "lastCommit";

  /**
   * Comparator passed to {@link SyncInfo}; it never treats two variants as equal.
   */
  private final IResourceVariantComparator myComparator = new IResourceVariantComparator() {
    @Override
    public boolean compare(IResource local, IResourceVariant remote) {
      return false;
    }

    @Override
    public boolean compare(IResourceVariant base, IResourceVariant remote) {
      return false;
    }

    @Override
    public boolean isThreeWay() {
      return false;
    }
  };

  /**
   * The four context keys share a qualifier made of the plugin id prefix, a dash and the
   * repository directory path, so providers for different repositories can store their push data
   * in the same context without overwriting each other.
   */
  private final QualifiedName myUriKey;
  private final QualifiedName myRemoteRefKey;
  private final QualifiedName myLocalRefKey;
  private final QualifiedName myLastCommitKey;
  private final Repository myGitRepo;
  private final IProject myProject;
  /**
   * Supplies the ref pair for a project; throughout this class index 0 of getRefSpec(project,
   * false) is used as the local head ref and index 1 as the remote ref that marks what is already
   * pushed.
   */
  private final GitWorkspace myWorkspace = new GitWorkspace();

  /**
   * Registering here means every instance must later be disposed, or the workspace keeps calling
   * it and keeps it alive.
   */
  public GitTeamProvider(IProject project, Repository gitRepo) {
    myProject = project;
    myGitRepo = gitRepo;
    final String localName = myGitRepo.getDirectory().toString();
    myUriKey = new QualifiedName(String.format("%s-%s", "jetbrains.teamcity.core", localName), URI_KEY);
    myRemoteRefKey = new QualifiedName(String.format("%s-%s", "jetbrains.teamcity.core", localName), REMOTE_REF_KEY);
    myLocalRefKey = new QualifiedName(String.format("%s-%s", "jetbrains.teamcity.core", localName), LOCAL_REF_KEY);
    myLastCommitKey = new QualifiedName(String.format("%s-%s", "jetbrains.teamcity.core", localName), LAST_COMMIT_KEY);
    ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
  }

  public void resourceChanged(IResourceChangeEvent event) {
    // Some events carry no delta. A delta that reaches into this project schedules a refresh,
    // unless it only carries sync info or markers, which the refresh itself writes.
    if (event.getDelta() != null) {
      // findMember returns null when the event does not touch this project, and then nothing is
      // visited and no refresh is scheduled.
      final IResourceDelta delta = event.getDelta().findMember(myProject.getFullPath());
      // A one-element array lets the anonymous visitor record its result, since it cannot assign a
      // local variable.
      final boolean[] changed = new boolean[1];
      try {
        if (delta != null) {
          delta.accept(new IResourceDeltaVisitor() {
            public boolean visit(IResourceDelta member) {
              // Any kind other than CHANGED, such as ADDED or REMOVED, counts at once; a CHANGED
              // member counts only if it has a flag besides SYNC and MARKERS. For example, an
              // edited file with the CONTENT flag counts, but a member whose only flag is MARKERS
              // does not.
              changed[0] |= member.getKind() != IResourceDelta.CHANGED || (member.getFlags() & ~(IResourceDelta.SYNC | IResourceDelta.MARKERS)) != 0;
              // Returning false once a change is found stops the visitor from going into children,
              // so big deltas are not fully walked.
              return !changed[0];
            }
          });
        }
      } catch (CoreException e) {
        // A visit failure is only logged; the result found up to that point still decides whether
        // a refresh is scheduled.
        Debug.getInstance().log(Debug.DEBUG_VCS, e);
      }
      if (changed[0]) {
        // The refresh schedule belongs to the shared subscriber singleton, so events from several
        // providers all feed the same refresh job.
        GitSubscriber.getInstance().getRefreshSchedule().schedule();
      }
    }
  }

  public Repository getGitRepo() {
    return myGitRepo;
  }

  public IProject getProject() {
    return myProject;
  }

  @Override
  public SyncInfoTree tree(@NotNull IContainer folder, int depth, @NotNull IProgressMonitor monitor) throws TeamException {
    final SyncInfoTree out = new SyncInfoTree();
    try {
      final GitDiff diff = getDiff(new IResource[]{folder}, monitor);
      // beginInput batches the adds; endInput in the finally block closes the batch even when the
      // diff or a fill fails.
      out.beginInput();
      // The work tree root is taken as the parent of the repository's .git directory.
      final File repoLocation = myGitRepo.getDirectory().getParentFile().getAbsoluteFile();
      final File folderLocation = Util.getLocation(folder).toFile();
      fillInfoTree(repoLocation, folderLocation, out, SyncInfo.OUTGOING | SyncInfo.ADDITION, diff.getAdded(), monitor);
      fillInfoTree(repoLocation, folderLocation, out, SyncInfo.OUTGOING | SyncInfo.CHANGE, diff.getChanged(), monitor);
      fillInfoTree(repoLocation, folderLocation, out, SyncInfo.OUTGOING | SyncInfo.DELETION, diff.getRemoved(), monitor);
    } catch (Exception e) {
      throw new TeamException(Util.createStatus(e));
    } finally {
      out.endInput(monitor);
    }
    return out;
  }

  @Override
  public SyncInfo status(@NotNull IFile file, @NotNull IProgressMonitor monitor) throws TeamException {
    try {
      final GitDiff diff = getDiff(new IResource[]{file}, monitor);
      final boolean added = !diff.getAdded().isEmpty();
      final boolean changed = !diff.getChanged().isEmpty();
      final boolean removed = !diff.getRemoved().isEmpty();
      final String revision;
      final int kind;
      if (added) {
        revision = diff.getAdded().iterator().next().getRevision();
        kind = SyncInfo.OUTGOING | SyncInfo.ADDITION;
      } else if (changed) {
        revision = diff.getChanged().iterator().next().getRevision();
        kind = SyncInfo.OUTGOING | SyncInfo.CHANGE;
      } else if (removed) {
        revision = diff.getRemoved().iterator().next().getRevision();
        kind = SyncInfo.OUTGOING | SyncInfo.DELETION;
      } else {
        // In-sync files get a placeholder revision, because no unpushed commit names them.
        revision = "empty";
        kind = SyncInfo.IN_SYNC;
      }
      return new BaseSyncInfo(file, kind, revision, getGUID(file));
    } catch (Exception e) {
      throw new TeamException(Util.createStatus(e));
    }
  }

  @Override
  public InputStream fetchRemoteContent(IResource resource) throws TeamException {
    try {
      // Uses index 1, the remote ref, so the content returned is the file as it is on the pushed
      // side.
      final String[] specArr = myWorkspace.getRefSpec(resource.getProject(), false);
      return fetchBlobContent(resource, specArr[1]);
    } catch (CoreException e) {
      throw new TeamException(e.getStatus());
    }
  }

  @Override
  public InputStream fetchLocalContent(IResource resource, String revision) throws TeamException {
    return fetchBlobContent(resource, revision);
  }

  /**
   * Tree 0 is the working tree. NotIgnoredFilter on that index drops paths the repository's ignore
   * rules exclude, and the path filter limits the walk to the given path. Callers add a commit
   * tree afterwards, which gets the next index.
   */
  private TreeWalk initializeTreeWalk(final Repository repo, final String path) throws CorruptObjectException {
    TreeWalk tw = new TreeWalk(repo);
    tw.reset();
    int ignoreNth = tw.addTree(new FileTreeIterator(repo));
    org.eclipse.jgit.treewalk.filter.TreeFilter pathFilter = org.eclipse.jgit.treewalk.filter.PathFilter.create(path);
    org.eclipse.jgit.treewalk.filter.TreeFilter ignoreFilter = new NotIgnoredFilter(ignoreNth);
    tw.setFilter(AndTreeFilter.create(pathFilter, ignoreFilter));
    return tw;
  }

  private InputStream fetchBlobContent(final IResource resource, final String revisionId) throws TeamException {
    final Debug.TimestampMarker fetchMarker = Debug.getInstance().createMarker(Debug.PERFORMANCE_VCS, "fetchBlobContent");
    try {
      // resolve accepts a ref name or an object id and returns null when it cannot resolve it; the
      // code then skips to the on-disk fallback below.
      final ObjectId commitObjId = myGitRepo.resolve(revisionId);
      if (commitObjId != null) {
        final GitProjectData gpd = GitProjectData.get(resource.getProject());
        if (gpd != null) {
          final RepositoryMapping rm = gpd.getRepositoryMapping(resource);
          if (rm != null) {
            final String repoRelativePath = rm.getRepoRelativePath(resource);
            final TreeWalk tw = initializeTreeWalk(myGitRepo, repoRelativePath);
            final RevWalk walk = new RevWalk(myGitRepo);
            try {
              walk.setTreeFilter(AndTreeFilter.create(TreeFilter.ANY_DIFF, PathFilter.create(repoRelativePath)));
              final RevCommit revCommit = walk.parseCommit(commitObjId);
              // nth is the index of the commit's tree in the walk, after the working tree at index
              // 0.
              final int nth = tw.addTree(revCommit.getTree());
              if (resource.getType() == IResource.FILE) {
                // Recursive mode makes next() descend into subdirectories so it lands on the file
                // entry itself rather than its top folder.
                tw.setRecursive(true);
                if (tw.next()) {
                  // A zero id at nth means the path exists in the working tree but not in that
                  // commit, so the blob read is skipped and the code falls back to the on-disk
                  // file.
                  if (! tw.getObjectId(nth).equals(ObjectId.zeroId())) {
                    // The whole blob is loaded into memory, and the stream returned wraps that
                    // byte array.
                    final ObjectLoader reader = myGitRepo.open(tw.getObjectId(nth), org.eclipse.jgit.lib.Constants.OBJ_BLOB);
                    return new ByteArrayInputStream(reader.getBytes());
                  }
                }
              }
            } finally {
              GitUtils.release(walk);
              tw.close();
            }
          }
        }
      }
      // Fallback, also used for folders and unresolved revisions: the current file on disk if it
      // exists, otherwise an empty stream. For example, a file added locally but absent from the
      // remote ref returns its local content.
      if (resource.exists() && (resource instanceof IFile)) {
        return new FileInputStream(resource.getLocation().toFile());
      } else {
        //NOTE: not file and/or not exists
        return new ByteArrayInputStream(new byte[]{});
      }
    } catch (IOException e) {
      throw new TeamException(Util.createStatus(e));
    } finally {
      // The timing marker is reported on every exit, including exceptions.
      fetchMarker.report("");
    }
  }

  @Override
  public void dispose() {
    // Must be called once the provider is no longer used, to undo the listener registration made
    // in the constructor.
    ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
  }

  /**
   * Collects all the changes for specified commit which affects files under specified directory.
   *
   * @param repo        {@link Repository} object to work with
   * @param roots       list {@link IResource}s which should be with in dirs about changes to be collected
   * @param revCommit   {@link RevCommit} object that has interest changes
   * @param out         containter for keeping interest changes
   * @param monitor     {@link IProgressMonitor} monitor to keep track of workflow
   * @return aggregated changes from specified commit which affect intrested resources.
   *         Input parameter {@param out} but extended
   */
  static GitDiff collectCommitChanges(final Repository repo, final IResource[] roots, final RevCommit revCommit, final GitDiff out, final IProgressMonitor monitor) throws CoreException {
    // Tree 0 is the commit's own tree and the following trees are its parents' trees;
    // GitUtils.classifyChange compares them path by path.
    try (final TreeWalk tw = new TreeWalk(repo)) {
      tw.setRecursive(true);
      final ArrayList<TreeFilter> filters = new ArrayList<TreeFilter>();
      for (final IResource root : roots) {
        final GitProjectData gpd = GitProjectData.get(root.getProject());
        if (gpd != null) {
          final RepositoryMapping rm = gpd.getRepositoryMapping(root);
          if (rm != null) {
            final String repoRelativePath = rm.getRepoRelativePath(root);
            // An empty repo-relative path means the root is the repository root, so no path filter
            // is added for it.
            if (! StringUtil.isEmptyOrSpaces(repoRelativePath)) {
              filters.add(PathFilter.create(repoRelativePath));
            }
          }
        }
      }
      // With no path filters the walk is not restricted, and every path is visited and classified;
      // otherwise only paths that differ between trees and lie under a root pass.
      if (! filters.isEmpty()) {
        tw.setFilter(TreeFilterUtil.createAndFilter(TreeFilter.ANY_DIFF, TreeFilterUtil.createOrFilter(filters)));
      }
      tw.reset();
      tw.addTree(revCommit.getTree().getId());
      RevCommit[] parentCommits = revCommit.getParents();
      // Number of trees in the walk: one for a root commit, two for an ordinary commit, three for
      // a merge with two parents.
      final int nTrees = parentCommits.length + 1;
      for (RevCommit commit : parentCommits) {
        tw.addTree(commit.getTree().getId());
      }
      while (tw.next()) {
        // Joins the work tree path, with separators normalized to forward slashes, to the
        // repo-relative path, then converts to native form; for example a work tree C:\w and path
        // src/A.java give C:/w/src/A.java before conversion.
        final String workspacePath = Util.toNativePath(String.format("%s/%s", FileUtil.normalizeSeparator(repo.getWorkTree().getAbsolutePath()), tw.getPathString()));
        final GitChangeType changeType = GitUtils.classifyChange(nTrees, tw);
        switch (changeType) {
          case UNCHANGED: {
            //NOTE: nothing to do
            break;
          }
          case ADDED: {
            // Each entry carries the id of the commit being scanned, and entries from every commit
            // passed in are added to the same out object.
            out.getAdded().add(new GitDiffEntry(workspacePath, revCommit.getId().name()));
            break;
          }
          case MODIFIED: {
            out.getChanged().add(new GitDiffEntry(workspacePath, revCommit.getId().name()));
            break;
          }
          // A file mode change is reported as a content change.
          case FILE_MODE_CHANGED: {
            out.getChanged().add(new GitDiffEntry(workspacePath, revCommit.getId().name()));
            break;
          }
          case DELETED: {
            out.getRemoved().add(new GitDiffEntry(workspacePath, revCommit.getId().name()));
            break;
          }
          // Any value not handled above is an error, which the catch below turns into a
          // CoreException.
          default: throw new IllegalStateException("Unknown change type");
        }
      }
      return out;
    } catch (Exception e) {
      // Every failure, including the IllegalStateException above, reaches callers as a
      // CoreException.
      throw new CoreException(Util.createStatus(e));
    }
  }

  /**
   * Detects differences which are not pushed to remote yet for specified resources.
   *
   * @param resources resources to be analyzed
   * @param monitor   {@link IProgressMonitor} object to keep trackings of action
   * @return list of resources and changes that have not been pushed to remote yet
   * @throws CoreException
   */
  GitDiff getDiff(final IResource[] resources, final IProgressMonitor monitor) throws CoreException {
    // Uses the project's ref pair: index 0 as head, index 1 as origin, so only commits not yet on
    // the remote ref are scanned.
    final GitDiff out = new GitDiff();
    final String[] spec = myWorkspace.getRefSpec(myProject, false);
    final RevWalk changes = getInterestingChanges(myGitRepo, spec[0], spec[1]);
    // A null walk means one of the refs does not resolve, for example before the first fetch, and
    // an empty diff is returned.
    if (changes != null) {
      try {
        for (final RevCommit commit : changes) {
          collectCommitChanges(myGitRepo, resources, commit, out, monitor);
          Debug.getInstance().log(Debug.DEBUG_VCS_DETAIL, String.format("Found non-pushed commit: %s %s\n%s", commit.getCommitterIdent(), commit.getShortMessage(), out.toString()));
        }
      } finally {
        // The walk is released even if collecting a commit fails.
        GitUtils.release(changes);
      }
      return out;
    }
    return out;
  }

  /**
   * Returns all changes (in commits) which were not pushed to remote
   *
   * @param repo          {@link org.eclipse.jgit.lib.Repository} object which repesent current repository to work with
   * @param headRef       ref to head branch, ex: refs/heads/master
   * @param originRef     ref to remote origin branch, ex: refs/remotes/origin/master
   * @return iterable collection of changes (represented by commits) that are interest for user
   * @throws CoreException any failure interrupts normal workflow
   */
  static RevWalk getInterestingChanges(final Repository repo, final String headRef, final String originRef) throws CoreException {
    // Walks every commit reachable from headRef but not from originRef.
    return getInterestingChanges(repo, null, headRef, originRef);
  }

  static RevWalk getInterestingChanges(final Repository repo, @Nullable final AnyObjectId lastInterestingId, final String headRef, final String originRef) throws CoreException {
    // lastInterestingId replaces originRef as the stop point, and the walk still starts at
    // headRef.
    return getInterestingChanges(repo, null, lastInterestingId, headRef, originRef);
  }

  /**
   * start, if given, replaces the head commit, and finish, if given, replaces the origin commit;
   * both refs must resolve even when both overrides are given, or null is returned.
   */
  static RevWalk getInterestingChanges(final Repository repo, @Nullable final AnyObjectId start, @Nullable final AnyObjectId finish, final String headRef, final String originRef) throws CoreException {
    try {
      final ObjectId headId = repo.resolve(headRef);
      final ObjectId originId = repo.resolve(originRef);
      if (headId == null || originId == null) {
        return null;
      } else {
        final RevWalk walk = new RevWalk(repo);
        final RevCommit finishCommit;
        if (finish == null) {
          finishCommit = walk.parseCommit(originId);
        } else {
          finishCommit = walk.parseCommit(finish);
        }
        // Clears walk state left by parsing the finish commit before the start and uninteresting
        // marks are set.
        walk.reset();
        final RevCommit startCommit;
        if (start == null) {
          startCommit = walk.parseCommit(headId);
        } else {
          startCommit = walk.parseCommit(start);
        }
        if (startCommit == null) return null;
        walk.markStart(startCommit);
        if (finishCommit != null) {
          // Marking finish uninteresting hides it and all its ancestors. Example: head C3 with
          // parent C2 with parent C1, origin at C1, so the walk yields C3 and C2.
          walk.markUninteresting(finishCommit);
        }
        return walk;
      }
    } catch (IOException e) {
      throw new CoreException(Util.createStatus(e));
    }
  }

  /**
   * Insert "entries" records of specified "kind" into ref:SyncInfoTree result
   *
   * @param repoLocation repository location
   * @param folder selected resource to build tree for
   * @param result ref:SyncInfoTree result to be updated
   * @param kind   outgoing SyncInfo kind: addition, change or deletion
   * @param collection list of "entries" to be inserted into result
   * @return ref:result but modified
   * @throws CoreException a {@link CoreException} object is thrown in case of error
   */
  private SyncInfoTree fillInfoTree(final File repoLocation, final File folder, final SyncInfoTree result, final int kind, final Collection<GitDiffEntry> collection, final IProgressMonitor monitor) throws CoreException {
    // Adds one BaseSyncInfo per entry whose path lies under the folder and maps to a workspace
    // resource that is not ignored; every other entry is only logged.
    for (GitDiffEntry entry: collection) {
      final File file = new File(entry.getAbsolutePath());
      // A plain string prefix test on absolute paths decides whether the entry lies under the
      // folder.
      if (file.getAbsolutePath().startsWith(folder.getAbsolutePath())) {
        final IResource[] files = Util.findFiles(new String[]{file.getPath()}, monitor);
        // Only the first resource found for the path is used; a path with no resource, or one Team
        // hints as ignored, is left out.
        if (files.length > 0 && ! Team.isIgnoredHint(files[0])) {
          result.add(new BaseSyncInfo(files[0], kind, entry.getRevision(), getGUID(files[0])));
        } else {
          Debug.getInstance().log(Debug.DEBUG_VCS, String.format("Could not find resource for %s", file));
        }
      } else {
        Debug.getInstance().log(Debug.DEBUG_VCS_DETAIL, String.format("%s is not under %s", file, folder));
      }
    }
    return result;
  }

  /**
   * Build file unique ID (GUID) to be used inside of SyncInfo
   *
   * @param file a {@link IResource} target file
   * @return unique ID related to "file", or null if it cannot be built
   */
  String getGUID(final IResource file) {
    // The GUID is built from the remote commit and the repo-relative path; any missing piece gives
    // null instead of an exception.
    final GitProjectData projectData = GitProjectData.get(file.getProject());
    if (projectData == null) {
      Debug.getInstance().log(Debug.DEBUG_VCS, String.format("GitProjectData not found for %s", file));
      return null;
    }
    final RepositoryMapping mapping = projectData.getRepositoryMapping(file);
    if (mapping == null) {
      Debug.getInstance().log(Debug.DEBUG_VCS, String.format("RepositoryMapping not found for %s", file));
      return null;
    }
    final String relativePath = mapping.getRepoRelativePath(file);
    final Repository repo = mapping.getRepository();
    try {
      // The base is the commit of the remote ref, index 1, so every file in the same state of the
      // remote shares the same commit part of the id.
      final ObjectId baseCommit = repo.resolve(myWorkspace.getRefSpec(file.getProject(), false)[1]);
      if (baseCommit != null) {
        // Format: a scheme prefix, the remote commit's hex id, a double bar, then the
        // repo-relative path.
        return String.format("jetbrains.git://%s||%s", baseCommit.getName(), relativePath);
      } else {
        return null;
      }
    } catch (Exception e) {
      // Errors, including a failed ref lookup, are logged and give null so that building sync info
      // goes on.
      Debug.getInstance().log(Debug.DEBUG_VCS, String.format("Unexpected error for %s:\n%s", file, e));
      return null;
    }
  }

  @Override
  public void aboutToStart(@NotNull ITCRemoterunContext context, @NotNull IProgressMonitor monitor) throws TeamException {
  }

  @Override
  public IStatus validate(@NotNull ITCRemoterunContext context, @NotNull IProgressMonitor monitor) throws TeamException {
    // No checks are made here, so every context passes validation.
    return Status.OK_STATUS;
  }

  @Override
  public IStatus commit(@NotNull ITCRemoterunContext context, @NotNull String comment, @NotNull IProgressMonitor monitor) throws TeamException, ITCCommitter.ValidationException {
    try {
      final String localRef = (String) context.get(myLocalRefKey);
      final String remoteRef = (String) context.get(myRemoteRefKey);
      final String uri = (String) context.get(myUriKey);
      final String commitToPush = (String) context.get(myLastCommitKey);
      logDetail("Starting commit process");
      logDetail("LocalRef is " + localRef);
      logDetail("RemoteRef is " + remoteRef);
      logDetail("URI is " + uri);
      logDetail("CommitToPush is " + commitToPush);
      // All four keys missing means prepareContext never stored anything, and null is returned to
      // mean there is nothing to push.
      if (localRef == null && remoteRef == null && uri == null && commitToPush == null) {
        //NOTE: it is a case when nothing to push
        return null;
      }
      // Parsing the commit id in the local repository fails before any network access if the
      // stored id is not from this repository.
      final RevWalk validation = new RevWalk(myGitRepo);
      try {
        validation.parseCommit(ObjectId.fromString(commitToPush));
      } catch (Exception e) {
        throw new TeamException(Util.createStatus(String.format("Push failed: commit to push %s are not from repository %s", commitToPush, myGitRepo), Collections.singletonList(e)));
      } finally {
        GitUtils.release(validation);
      }
      // The forced refspec copies the remote's localRef into the local remoteRef, so remoteRef is
      // current before the push.
      fetch(uri, myGitRepo, localRef, remoteRef, monitor);

      logDetail("Fetch complete");

      // localRef is resolved in the local repository; a null result means there is no commit on
      // it, and the run is cancelled rather than failed.
      final ObjectId lastHeadCommitId = myGitRepo.resolve(localRef);
      if (lastHeadCommitId == null) {
        return Util.createStatus(IStatus.CANCEL, Messages.GitTeamProvider_no_commits_at_all_error_message);
      }
      logDetail("LastHeadCommitId is " + lastHeadCommitId);
      logDetail("LastRemoteHeadCommitId is " + myGitRepo.resolve(remoteRef));

      // The strategy gets both refs, the URI and the commit id, and does the push itself.
      final CompletePushStrategy pushStrategy = new CompletePushStrategy(myGitRepo, localRef, remoteRef, uri, commitToPush);
      logDetail("PushStrategy is " + pushStrategy);
      Debug.getInstance().log(Debug.DEBUG_VCS, String.format("using %s for pushing", pushStrategy.getClass().getSimpleName()));
      final PushResult pushResult = pushStrategy.push(comment, monitor);
      
      logDetail("Result of push is: " + pushResult);
      logDetail("Remote updates is: " + pushResult.getRemoteUpdates());
      
      final IStatus status = processResult(pushResult);
      logDetail("Calculated status: " + status);
      return status;
    } catch (TeamException e) {
      throw e;
    } catch (ITCCommitter.ValidationException e) {
      throw e;
    } catch (Exception e) {
      throw new TeamException(Util.createStatus(e));
    }
  }

  /**
   * Fetches objects and refs from remote repository to local one.
   *
   * @param targetUri URI of the remote repository
   * @param repo {@link org.eclipse.jgit.lib.Repository} instance to work with
   * @param localRef source side of the fetch refspec
   * @param remoteRef destination side of the fetch refspec
   * @return result of the fetch
   * @throws TeamException if the fetch fails for any reason
   */
  private FetchResult fetch(String targetUri, Repository repo, String localRef, String remoteRef, IProgressMonitor monitor) throws TeamException {
    // Opens a transport to the URI, applies the repository's remote config when there is one, and
    // runs a real fetch with a single forced refspec.
    try {
      final EclipseGitProgressTransformer gitSubMonitor = new EclipseGitProgressTransformer(monitor);
      // The leading plus allows a non-fast-forward update of the destination; for example
      // refs/heads/master and refs/remotes/origin/master give
      // +refs/heads/master:refs/remotes/origin/master.
      final RefSpec refSpec = new RefSpec(String.format("+%s:%s", localRef, remoteRef));
      logDetail("Fetching for refspec " + refSpec);
      final Transport transport = Transport.open(repo, targetUri);
      final RemoteConfig config = GitUtils.getConfig(repo);
      if (config != null) {
        transport.applyConfig(config);
      }
      transport.setDryRun(false);
      return transport.fetch(gitSubMonitor, Collections.singletonList(refSpec));
    } catch (Exception e) {
      throw new TeamException(Util.createStatus(e));
    }
  }

  /**
   * Helper method to convert "pushResult" into simple return type
   *
   * @param result contract result
   * @return production of processing "pushResult" according to pushing contract
   */
  static IStatus processResult(final PushResult result) {
    // MultiStatus takes the highest severity of its children, so one rejected update makes the
    // whole result an error; an empty update list gives OK with no children.
    final MultiStatus out = new MultiStatus("jetbrains.teamcity.core", IStatus.OK, Messages.GitTeamProvider_push_multistatus_header, null);
    for (RemoteRefUpdate refUpdate: result.getRemoteUpdates()) {
      final RemoteRefUpdate.Status status = refUpdate.getStatus();
      final String statusMessage;
      // The message pattern depends only on whether the remote sent a message for this update.
      if (refUpdate.getMessage() == null) {
        statusMessage = String.format(Messages.GitTeamProvider_push_ok_message_pattern, refUpdate, status);
      } else {
        statusMessage = String.format(Messages.GitTeamProvider_push_information_message_pattern, refUpdate, status, refUpdate.getMessage());
      }
      // OK maps to INFO, UP_TO_DATE to WARNING, and every other status, such as a rejection, to
      // ERROR.
      if (RemoteRefUpdate.Status.OK == status) {
        out.add(Util.createStatus(IStatus.INFO, statusMessage));
      } else if (RemoteRefUpdate.Status.UP_TO_DATE == status) {
        out.add(Util.createStatus(IStatus.WARNING, statusMessage));
      } else {
        out.add(Util.createStatus(IStatus.ERROR, statusMessage));
      }
      Debug.getInstance().log(Debug.DEBUG_VCS, statusMessage);
    }
    return out;
  }

  /**
   * Stores the information needed to push the commit into the context
   * @param context
   * @param latestCommit commit to be pushed
   * @deprecated
   */
  @Deprecated
  public void prepareContext(final ITCRemoterunContext context, final GitCommit latestCommit) {
    // The marker times the whole method and is reported even when storing fails.
    final Debug.TimestampMarker fullMarker = Debug.getInstance().createMarker(Debug.PERFORMANCE_VCS, String.format("%s.prepare()", getClass().getSimpleName()));
    //NOTE: keep information related to commit to be pushed
    try {
      // The push source and destination are the source and destination of the commit's own
      // refspec.
      final String localRef = latestCommit.getRefSpec().getSource();
      final String remoteRef = latestCommit.getRefSpec().getDestination();
      // The push URI is the url of the remote named origin in the repository config.
      final String uri = latestCommit.getGitRepo().getConfig().getString("remote", "origin", "url");
      // The keys are written one by one, commit id first, so a failure partway leaves the earlier
      // values in the context.
      context.put(myLastCommitKey, latestCommit.id());
      context.put(myLocalRefKey, localRef);
      context.put(myRemoteRefKey, remoteRef);
      context.put(myUriKey, uri);
      Debug.getInstance().log(Debug.DEBUG_VCS, String.format("Keep latest commit for push: ObjectId=%s, Source=%s, Destination=%s, UriIsh=%s", latestCommit.getCommit().getId(), localRef, remoteRef, uri));
    } catch (Exception e) {
      // Failures are only logged; commit later sees whatever keys were stored.
      Debug.getInstance().log(Debug.DEBUG_VCS, e);
    }
    fullMarker.report("");
  }

  /**
   * Retrieves all unique absolute paths of the given entries
   *
   * @param entries entries to be processed
   * @return all path for GitDiff.{added, changed or removed} entries
   */
  static String[] toPaths(final Collection<GitDiffEntry> entries) {
    // A HashSet removes duplicate paths, such as one file touched by several commits; the order of
    // the returned array is unspecified.
    final HashSet<String> out = new HashSet<String>(entries.size());
    for (final GitDiffEntry entry: entries) {
      out.add(entry.getAbsolutePath());
    }
    return out.toArray(new String[out.size()]);
  }

  /**
   * @param diff   {@link GitDiff} workflow-related object representation
   * @return list of {@link IResource} objects that are presented at calculated diff
   * @throws CoreException any fails interuputes workflow
   */
  static IResource[] toResource(final GitDiff diff) throws CoreException {
    // Merges the paths of all three sets, so a file that is both added and changed is looked up
    // once.
    final HashSet<String> all = new HashSet<String>();
    all.addAll(Arrays.asList(toPaths(diff.getAdded())));
    all.addAll(Arrays.asList(toPaths(diff.getChanged())));
    all.addAll(Arrays.asList(toPaths(diff.getRemoved())));
    return Util.findFiles(all.toArray(new String[all.size()]), Constants.NULL_PROGRESS_MONITOR);
  }

  private void logDetail(final @NotNull String message) {
    // Prefixing the instance's hashCode lets log lines from different providers be told apart.
    Debug.getInstance().log(Debug.DEBUG_VCS_DETAIL, new StringBuilder("GitTeamProvider@").append(hashCode()).append(": ").append(message).toString());
  }

  /**
   * The sync kind is fixed at construction instead of being computed by SyncInfo, and the remote
   * side is a RemoteResource carrying the revision and GUID.
   */
  class BaseSyncInfo extends SyncInfo implements ITCSyncInfo {

    private final int myKind;
    private final RemoteResource myRemoteResource;

    public BaseSyncInfo(IResource local, int kind, String revision, String guid) {
      // Base and remote variants are null; the outer class's comparator is used, which treats
      // nothing as equal and is two-way.
      super(local, null, null, GitTeamProvider. this.myComparator);
      myKind = kind;
      myRemoteResource = new RemoteResource(local, revision, guid);
    }

    @Override
    public int getKind() {
      return myKind;
    }

    public String getChangelist() {
      // All files are reported under one fixed default changelist.
      return "<Default>";
    }

    @Override
    public RemoteResource getRemoteResource() {
      return myRemoteResource;
    }

    public boolean isCopied() {
      return false;
    }

    @Override
    public URI getLocalURI() {
      // URI, remote id and revision are all taken from the RemoteResource built in the
      // constructor.
      return getRemoteResource().getLocalURI();
    }

    @Override
    public String getRemoteID() {
      return getRemoteResource().getRemoteID();
    }

    @Override
    public String getRevision() {
      return getRemoteResource().getRevision();
    }

    @Override
    public Date getRevisionDate(IProgressMonitor monitor) {
      // No revision date is given for Git entries.
      return null;
    }

  }

}
