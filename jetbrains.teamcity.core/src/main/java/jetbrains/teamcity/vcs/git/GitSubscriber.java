/*
 * Connects Eclipse Team's three-way synchronization to the Git repositories of workspace projects,
 * so outgoing changes can be collected and a remote run prepared. One shared subscriber tracks
 * root projects that have a Git team provider. It caches one GitTeamProvider per pair of
 * repository directory and project, with a refs listener for each. A single background job
 * refreshes the remote tree and reloads commits whenever refs or the two ref preferences change.
 * The remote tree asks providers for status and builds variants that are serialized into the
 * synchronizer's byte store; collectOutOfSync walks commits after the newest local one per
 * repository, and prepare reuses it before handing that commit to each matching provider.
 */
package jetbrains.teamcity.vcs.git;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import jetbrains.buildServer.util.FileUtil;
import jetbrains.buildServer.util.MultiMap;
import jetbrains.buildServer.util.TCStreamUtil;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.ProjectStateDispatcher;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.remote.IRemoteRunSessionData;
import jetbrains.teamcity.core.remote.ITCRemoterunContext;
import jetbrains.teamcity.core.remote.ITCResourceContentProvider;
import jetbrains.teamcity.core.remote.RemoteResource;
import jetbrains.teamcity.core.remote.RemoteRunManager2;
import jetbrains.teamcity.core.util.Pair;
import jetbrains.teamcity.vcs.ITCCommitter;
import jetbrains.teamcity.vcs.ITCSyncInfo;
import jetbrains.teamcity.vcs.TCWorkspaceChangeSetManager;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.egit.core.GitProvider;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jgit.events.ListenerHandle;
import org.eclipse.jgit.events.RefsChangedEvent;
import org.eclipse.jgit.events.RefsChangedListener;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.team.core.ITeamStatus;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.TeamStatus;
import org.eclipse.team.core.synchronize.FastSyncInfoFilter;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.synchronize.SyncInfoSet;
import org.eclipse.team.core.synchronize.SyncInfoTree;
import org.eclipse.team.core.variants.CachedResourceVariant;
import org.eclipse.team.core.variants.IResourceVariant;
import org.eclipse.team.core.variants.IResourceVariantComparator;
import org.eclipse.team.core.variants.ThreeWayRemoteTree;
import org.eclipse.team.core.variants.ThreeWaySubscriber;
import org.eclipse.team.core.variants.ThreeWaySynchronizer;
import org.eclipse.team.internal.core.IRepositoryProviderListener;
import org.eclipse.team.internal.core.RepositoryProviderManager;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;
import org.eclipse.team.ui.synchronize.ISynchronizeManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Normally reached through getInstance. dispose unregisters every listener, cancels the job and
 * clears the shared instance, so the next getInstance call builds a fresh subscriber.
 */
@SuppressWarnings("restriction")
public class GitSubscriber extends ThreeWaySubscriber implements ITCCommitter, ProjectStateDispatcher.IProjectStateChangedListener, IPropertyChangeListener {

  /**
   * Sync direction is decided by the kind bits stored in GitRemoteResource rather than by
   * comparing content. Local and base count as equal when the remote variant has no outgoing bit.
   * Base and remote count as equal when the remote has no incoming bit.
   */
  private final IResourceVariantComparator myComparator = new IResourceVariantComparator() {

    public boolean compare(final IResource local, final IResourceVariant base){

      // A failed tree lookup yields null, and the local resource is then reported as differing
      // from its base.
      final GitRemoteResource remote = getRemote(local);
      if(remote != null && !remote.hasOutgoingChange()) {
        return true;
      }

      return false;
    }

    public boolean compare(final IResourceVariant base, final IResourceVariant remote) {
      // Every remote variant handed to this comparator comes from GitRemoteTree, which only
      // creates GitRemoteResource or its folder subclass.
      final GitRemoteResource gitRemote = (GitRemoteResource)remote;
      return !gitRemote.hasIncomingChange();
    }

    public boolean isThreeWay() {
      return true;
    }

    private GitRemoteResource getRemote(final IResource local) {

      try {
        return (GitRemoteResource) getRemoteTree().getResourceVariant(local);
      }
      catch (final TeamException e) {
        Debug.getInstance().log(Debug.DEBUG_VCS, e);
      }

      return null;
    }
  };

  static final String NAME = "Git"; //$NON-NLS-0$

  /**
   * Formats to "workspace-sync-Git"; it is the local name of the QualifiedName that keys the
   * synchronizer's persistent byte store.
   */
  private static final String SYNCHRONIZER_ID = String.format("workspace-sync-%s", NAME); //$NON-NLS-0$

  private static GitSubscriber ourInstance;

  /**
   * Synchronized so concurrent first callers share one instance; dispose sets it back to null.
   */
  public static synchronized GitSubscriber getInstance(){

    if(ourInstance == null) {
      GitProvider.getAllProviderTypeIds();
      ourInstance = new GitSubscriber();
    }
    return ourInstance;
  }

  /**
   * Null until roots() or addRoot first runs. addRoot and removeRoot always assign a new array
   * instead of editing this one, so an array already returned to a caller does not change under
   * it.
   */
  private IResource[] myRoots;
  private final GitRemoteTree myRemoteTree;

  /**
   * Supplies the ref spec pairs: entry 0 and entry 1 are passed to the interesting-changes walk,
   * and entry 1 is shown as the remote content identifier.
   */
  private final GitWorkspace myGitWorkspace = new GitWorkspace();

  /**
   * Chains to the private constructor, which builds the remote tree and registers the state and
   * preference listeners. It then adds a provider-mapping listener and creates the refresh job.
   */
  public GitSubscriber(){

    this(new ThreeWaySynchronizer( new QualifiedName("jetbrains.teamcity.core", SYNCHRONIZER_ID))); //$NON-NLS-0$

    // Keeps the roots in step with provider mapping. On mapping, a root is added only when
    // getTeamProvider finds a Git repository for the project, and that call also creates and
    // caches the provider. On unmapping, the project is removed whatever provider it had.
    RepositoryProviderManager.getInstance().addListener(new IRepositoryProviderListener(){

      public void providerMapped(final RepositoryProvider provider){

        final IProject project = provider.getProject();

        // Exceptions are logged here and do not propagate back into the provider manager's
        // notification.
        SafeRunnable.run(new ISafeRunnable(){

          public void handleException(final Throwable exception){
            Debug.getInstance().log(Debug.DEBUG_VCS, exception);
          }

          public void run() throws Exception{

            final GitTeamProvider providerModel = getTeamProvider(project);

            if(providerModel != null) {
              addRoot(project);
            }
          }
        });
      }

      public void providerUnmapped(final IProject project){

        SafeRunner.run(new ISafeRunnable(){

          public void run() throws Exception{
            removeRoot(project);
          }

          public void handleException(final Throwable exception){
            Debug.getInstance().log(Debug.DEBUG_VCS, exception);
          }
        });
      }
    });

    // Refreshes the remote tree for all roots at infinite depth, then reinitializes the Git change
    // sets. Any exception becomes the job's error status. It is scheduled from refresh(), from
    // propertyChange and from each repository's refs listener.
    myRefreshSchedule = new Job(Messages.GitSubscriber_branch_switching_job_title){

      @Override
      protected IStatus run(IProgressMonitor monitor){

        // Each step below reports under its own child marker. The job-wide marker reports in
        // finally, so timing is logged even when a step throws.
        Debug.TimestampMarker fullmarker = Debug.getInstance().createMarker(Debug.PERFORMANCE_VCS, "Git Refresh Job"); //$NON-NLS-0$

        try{
          getRemoteTree().refresh(roots(), IResource.DEPTH_INFINITE, monitor);

          Debug.TimestampMarker refreshMarker = fullmarker.createChild();
          refreshMarker.report(String.format("%d roots refreshed", roots().length)); //$NON-NLS-0$

          Debug.TimestampMarker loadCommits = fullmarker.createChild();
          getChangeSetManager().initializeSets();
          loadCommits.report("commits loaded"); //$NON-NLS-0$
        }
        catch(Exception ex){ return Util.createStatus(ex); }
        finally{
          fullmarker.report(""); //$NON-NLS-0$
        }

        return Status.OK_STATUS;
      }

      // Also reports membership in the synchronize-operation family, so code that waits on or
      // cancels that family includes this job.
      @Override
      public boolean belongsTo(final Object family){

        if(!ISynchronizeManager.FAMILY_SYNCHRONIZE_OPERATION.equals(family)
          && !super.belongsTo(family)) { return false; }

        return true;
      }
    };
  }

  private GitSubscriber(ThreeWaySynchronizer synchronizer){

    super(synchronizer);

    myRemoteTree = new GitRemoteTree(this);
    ProjectStateDispatcher.getInstance().addListener(this);
    Activator.getDefault().getPreferenceStore().addPropertyChangeListener(this);
  }

  /**
   * Listeners are removed and the job cancelled before the caches are emptied, so no refresh can
   * start from a listener during teardown. Both maps are cleared under the same lock that
   * getTeamProvider uses to fill them.
   */
  public void dispose(){

    Activator.getDefault().getPreferenceStore().removePropertyChangeListener(this);
    ProjectStateDispatcher.getInstance().removeListener(this);
    myRefreshSchedule.cancel();

    synchronized(this){
      for(final Map.Entry<Pair<File, IProject>, GitTeamProvider> entry : myProviderCache.entrySet()){
        entry.getValue().dispose();
        // The refs-listener map has the same keys as the provider cache, because getTeamProvider
        // puts into both for each new key.
        myRefsListeners.get(entry.getKey()).remove();
      }
      myProviderCache.clear();
      myRefsListeners.clear();
    }

    ourInstance = null;
  }

  /**
   * Only the local-ref and remote-ref preferences trigger a refresh; every other preference change
   * is ignored.
   */
  public void propertyChange(final PropertyChangeEvent event){

    if("jetbrains.teamcity.vcs.git.localref".equals(event.getProperty()) //$NON-NLS-0$
      || "jetbrains.teamcity.vcs.git.remoteref".equals(event.getProperty())) { //$NON-NLS-0$
      myRefreshSchedule.schedule();
    }
  }

  public Job getRefreshSchedule(){
    return myRefreshSchedule;
  }

  @Override
  protected ThreeWayRemoteTree createRemoteTree() {
    return myRemoteTree;
  }

  /**
   * Every base variant rebuilt from stored bytes is a GitLocalResource over the local resource.
   * The bytes are not read.
   */
  @Override
  public IResourceVariant getResourceVariant(final IResource resource, final byte[] bytes) throws TeamException {
    return new GitLocalResource(resource);
  }

  @Override
  public String getName(){
    return NAME;
  }

  /**
   * On the first call, every workspace project with a Git team provider is added through initRoot.
   * Once addRoot has run from any path, myRoots is non-null and this scan is skipped. Shares the
   * instance lock with addRoot, removeRoot and getTeamProvider.
   */
  @Override
  public synchronized IResource[] roots(){

    if(myRoots == null) {
      IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();

      for (IProject project : projects) {
        final ITCTeamProvider provider = getTeamProvider(project);

        if(provider != null) {
          initRoot(project);
        }
      }

      // to avoid init in other calls once again
      if(myRoots == null) {
        // With no Git projects, the empty array marks the scan as done, so later calls return it
        // without scanning again.
        myRoots = new IResource[0];
      }
    }

    return myRoots;
  }

  /**
   * A failure for one project is logged and does not stop the scan of the remaining projects.
   */
  private void initRoot(final IProject project){
    try{
      addRoot(project);
    }
    catch(Exception e){
      Debug.getInstance().log(Debug.DEBUG_VCS, String.format("Could not initialize \"%s\": %s", project, e.getMessage())); //$NON-NLS-0$
      Debug.getInstance().log(Debug.DEBUG_VCS, e);
    }
  }

  /**
   * Commits touching the resources are grouped by repository, and the newest commit of each group
   * is found. Then, for each project involved, the commits reached from that newest commit are
   * walked. Every file in each walked commit that the change set manager knows is added with the
   * kind recorded for it in that commit.
   */
  @Override
  public void collectOutOfSync(
    final IResource[] resources,
    final int depth,
    final @NotNull SyncInfoSet set,
    final IProgressMonitor monitor){

    logDetail("Collection out of sync"); //$NON-NLS-0$
    logDetail(new StringBuilder("Resources: ").append(Arrays.toString(resources)).toString()); //$NON-NLS-0$
    logDetail(new StringBuilder("Depth : ").append(depth).toString()); //$NON-NLS-0$
    logDetail(new StringBuilder("SyncInfoSet : ").append(set).toString()); //$NON-NLS-0$

    // Batched input; endInput sits in finally so the set is always closed. Any exception is logged
    // and added to the set as its error, leaving it partly filled.
    set.beginInput();

    try{
      //collecting first changed commits for resources
      final Collection<GitCommit> gitCommits = getCommits(true, resources);
      logDetail(new StringBuilder("Found commits: ").append(gitCommits).toString()); //$NON-NLS-0$

      // A RevWalk runs inside a single repository, so the commits are processed one repository at
      // a time.
      final MultiMap<Repository, GitCommit> splitted = splitByRepositories(gitCommits);

      for(Map.Entry<Repository, List<GitCommit>> entry : splitted.entrySet()){
        final Repository repository = entry.getKey();
        final Collection<GitCommit> commits = entry.getValue();

        logDetail(new StringBuilder("Processing for repo: ").append(entry).toString()); //$NON-NLS-0$
        logDetail(new StringBuilder("Commits: ").append(commits).toString()); //$NON-NLS-0$

        //getting latest locally changed commit
        final GitCommit latest = getLatestCommit(commits);

        logDetail(new StringBuilder("Latest commit is: ").append(latest).toString()); //$NON-NLS-0$

        if(latest == null) {
          Debug.getInstance().log(Debug.DEBUG_VCS, String.format("Could not get latest commit from \"%s\"", commits.toString())); //$NON-NLS-0$
          continue;
        }

        final ObjectId id = latest.getCommit().getId();

        logDetail(new StringBuilder("ObjectId for latest commit: ").append(id).toString()); //$NON-NLS-0$

        // collecting resources affected in the changes
        final HashSet<IProject> projects = new HashSet<IProject>();
        projects.addAll(Util.collectProjects(Arrays.asList(resources)));
        projects.addAll(Util.collectProjects(Arrays.asList(latest.getResources())));

        logDetail(new StringBuilder("Collected projects for resources: ").append(projects).toString()); //$NON-NLS-0$

        // collecting interesting changes after the latest local commit
        for(IProject project : projects){
          logDetail(new StringBuilder("Collecting in project: ").append(project).toString()); //$NON-NLS-0$

          // The returned array must hold at least two entries; entries 0 and 1 are passed as the
          // last two arguments of the walk.
          final String[] refSpec = myGitWorkspace.getRefSpec(project, false);
          logDetail(new StringBuilder("RefSpec: ").append(Arrays.toString(refSpec)).toString()); //$NON-NLS-0$

          final RevWalk walk = GitTeamProvider.getInterestingChanges(
            repository,
            id,
            null,
            refSpec[0],
            refSpec[1]
          );

          // A missing walk skips only this project; the other projects and repositories are still
          // processed.
          if(walk == null) {
            Debug.getInstance().log(Debug.DEBUG_VCS, String.format("Could not get RewWalk for \"%s\" in repo \"%s\"", id, entry)); //$NON-NLS-0$
            continue;
          }

          // Reverse order makes the walk go from older to newer commits, so files are added in
          // commit order.
          walk.sort(RevSort.REVERSE);

          try{
            // fetching interesting locally registered commits
            for(RevCommit commit : walk){

              final String name = commit.name();
              // Commits the walk reaches that are not registered in the change set manager are
              // logged and skipped.
              final GitCommit gitCommit = getChangeSetManager().find(name);

              if(gitCommit == null) {
                Debug.getInstance().log(Debug.DEBUG_VCS, String.format("Could not get \"%s\" GitCommit", name)); //$NON-NLS-0$
                continue;
              }

              //collecting the resources
              final GitCommitResourceMapping mapping = gitCommit.getGitCommitResourceMapping();

              for(final IResource wrapper : Util.traverse(new ResourceMapping[]{mapping})){

                // Only files are processed
                if(IResource.FILE == wrapper.getType()){

                  // fetching SyncInfo for the resource
                  final GitSyncInfo info = (GitSyncInfo)getSyncInfo(wrapper);

                  if(info != null) {
                    // setting a kind according to data in the commit
                    final int kind = gitCommit.getKind(wrapper.getFullPath());
                    info.setKind(kind);

                    // adding configured SyncInfo describing current remote state of the resource
                    set.add(info);
                  }
                }
              }
            }
          }
          finally{
            // Runs even when the iteration throws, so every walk is released.
            GitUtils.release(walk);
          }
        }
      }

      logDetail("Collecting out of sync done"); //$NON-NLS-0$
    }
    catch(Exception e){
      Debug.getInstance().log(Debug.DEBUG_VCS, e);
      set.addError(new TeamStatus(IStatus.ERROR, "jetbrains.teamcity.core", ITeamStatus.RESOURCE_SYNC_INFO_ERROR, String.valueOf(e.getMessage()), e, null)); //$NON-NLS-0$
    }
    finally{
      set.endInput(monitor);
    }
  }

  @NotNull
  private MultiMap<Repository, GitCommit> splitByRepositories(@NotNull final Collection<GitCommit> commits){
    final MultiMap<Repository, GitCommit> map = new MultiMap<Repository, GitCommit>();

    for(GitCommit commit : commits){
      map.putValue(commit.getGitRepo(), commit);
    }

    return map;
  }

  /**
   * Prefixes each message with this instance's hash code, so lines from different subscriber
   * instances can be told apart in the detail log.
   */
  private void logDetail(@NotNull final String message){
    Debug.getInstance().log(
      Debug.DEBUG_VCS_DETAIL,
      new StringBuilder("GitSubscriber@").append(hashCode()).append(": ").append(message).toString() //$NON-NLS-0$
    );
  }

  @NotNull
  private Collection<GitCommit> getCommits(
    final boolean includeAllIfNothingFound,
    final @NotNull IResource... resources) throws TeamException {

    final HashSet<GitCommit> commits = new HashSet<GitCommit>();

    for(final IResource resource : resources){

      if(resource != null && isSupervised(resource)){

        // fetching commits affecting the resource and adding them to the list
        for(final GitCommit commit : getChangeSetManager().getAllCommits()){
          final IResource[] commitResources = commit.getResources();

          if(commitResources != null){
            for(final IResource commitResource : commitResources){
              if(resource.equals(commitResource)) {
                commits.add(commit);
                break;
              }
            }
          }
        }
      }
    }

    // collectOutOfSync passes true and gets every commit when nothing matched; prepare passes
    // false and gets an empty result instead.
    if(includeAllIfNothingFound && commits.isEmpty()){
      final List<GitCommit> all = getChangeSetManager().getAllCommits();
      commits.addAll(all);
    }

    return commits;
  }

  @Nullable
  GitCommit getLatestCommit(final @NotNull Collection<GitCommit> gitCommits) throws TeamException{

    if(!gitCommits.isEmpty()){
      try{
        GitCommit latestCommit = null;
        Date newest = new Date(0);

        for(final GitCommit gitCommit : gitCommits){

          final Date when = gitCommit.getDate();

          if(when.after(newest)){
            newest = when;
            latestCommit = gitCommit;
          }
        }

        return latestCommit;
      }
      catch(Exception e){ throw new TeamException(Util.createStatus(e)); }
    }

    return null;
  }

  /**
   * Prefers the remote ID carried by the sync info. If it is null, empty or only whitespace, the
   * project provider's GUID for the resource is used instead.
   */
  public String getResourceURI(final @NotNull IResource local, final @NotNull IProgressMonitor monitor) throws TeamException{

    final SyncInfo syncInfo = getSyncInfo(local);

    String remoteId = null;

    if(syncInfo instanceof ITCSyncInfo){
      remoteId = ((ITCSyncInfo)syncInfo).getRemoteID();
    }

    if(remoteId == null || remoteId.trim().length() == 0){
      remoteId = getTeamProvider(local.getProject()).getGUID(local);
    }

    return remoteId;
  }

  /**
   * Every sync info this subscriber produces is a GitSyncInfo sharing myComparator, so its kind
   * follows the stored direction bits.
   */
  @Override
  protected SyncInfo getSyncInfo(final IResource local, final IResourceVariant base, final IResourceVariant remote) throws TeamException{
    return new GitSyncInfo(local, base, remote, myComparator);
  }

  @Override
  public void refresh(final IResource[] resources, final int depth, final IProgressMonitor monitor) throws TeamException{

    myRefreshSchedule.setProgressGroup(monitor, IProgressMonitor.UNKNOWN);
    myRefreshSchedule.schedule();
  }

  @Nullable
  private synchronized GitTeamProvider getTeamProvider(final @NotNull IProject project){

    final Repository repository = GitWorkspace.getRepository(project);

    if(repository == null) { return null; }

    final Pair<File, IProject> key = Pair.create(repository.getDirectory(), project);

    if(myProviderCache.containsKey(key)) { return myProviderCache.get(key); }

    try{
      final GitTeamProvider provider = new GitTeamProvider(project, repository);
      myRefsListeners.put(key, provider.getGitRepo().getListenerList().addRefsChangedListener(new RefsChangedListener(){

        public void onRefsChanged(RefsChangedEvent event){

          // The listener list belongs to the provider's repository, but only events for the
          // repository that was resolved here schedule a refresh.
          if(repository.equals(event.getRepository())) {
            myRefreshSchedule.schedule();
          }
        }
      }));

      // Cached only after the refs listener is registered, which keeps both maps on the same keys.
      myProviderCache.put(key, provider);

      return provider;
    }
    catch(final IllegalArgumentException e){
      final String initErrorDescription = String.format(Messages.GitSubscriber_initialization_failed_error_message, getName(), project.getName());
      final IStatus initializationStatus = Util.createStatus(initErrorDescription, Collections.singletonList(e));
      Activator.getDefault().getLog().log(initializationStatus);
    }

    return null;
  }

  /**
   * Both maps are read and written only while holding the instance lock: in getTeamProvider,
   * dispose and doDelayedCommit.
   */
  private final HashMap<Pair<File, IProject>, GitTeamProvider> myProviderCache = new HashMap<Pair<File, IProject>, GitTeamProvider>();
  private final HashMap<Pair<File, IProject>, ListenerHandle> myRefsListeners = new HashMap<Pair<File, IProject>, ListenerHandle>();

  private Job myRefreshSchedule;

  /**
   * Filled lazily by getChangeSetManager.
   */
  private GitChangeSetManager myManager;

  public IStatus validate(final ITCRemoterunContext context, final IProgressMonitor monitor) throws TeamException {

    return Status.OK_STATUS;
  }

  /**
   * Loads the remote-run context by session id and commits through every cached provider with the
   * session comment, collecting each returned status. If any status is an error, the whole summary
   * is thrown as a TeamException; otherwise the summary is logged. Validation and team exceptions
   * pass through unchanged, and any other exception is wrapped.
   */
  public void doDelayedCommit(final @NotNull IRemoteRunSessionData sessionData, final @NotNull IProgressMonitor monitor) throws ValidationException, TeamException {

    final MultiStatus summary = new MultiStatus("jetbrains.teamcity.core", 0, Messages.GitSubscriber_delayed_commit_multistatus_title, null); //$NON-NLS-0$

    try{
      final ITCRemoterunContext context = RemoteRunManager2.load(sessionData.getId());

      final ArrayList<ITCTeamProvider> providers;
      // The providers are copied under the lock so that the slow commits run without holding it,
      // and so that cache changes during the loop cannot disturb the iteration.
      synchronized(this){ providers = new ArrayList<ITCTeamProvider>(myProviderCache.values()); }

      for(final ITCTeamProvider provider : providers){

        final IStatus commitStatus = provider.commit(context, sessionData.getComment(), monitor);

        if(commitStatus != null) {
          summary.add(commitStatus);
        }
      }
    }
    catch(final ValidationException e) { throw e; }
    catch(final TeamException e) { throw e; }
    catch(final Exception e){ throw new TeamException(Util.createStatus(e)); }

    // A MultiStatus takes the highest severity of its children, so a single failed provider makes
    // the whole delayed commit fail.
    if(summary.matches(IStatus.ERROR)) { throw new TeamException(summary); }

    Activator.getDefault().getLog().log(summary);
  }

  public void projectClosed(final IProject... projects){
    for(final IProject project : projects){
      removeRoot(project);
    }
  }

  /**
   * Only projects that resolve to a Git team provider become roots, which mirrors the
   * provider-mapping listener.
   */
  public void projectOpened(final IProject... projects){

    for(final IProject project : projects){

      final ITCTeamProvider provider = getTeamProvider(project);

      if(provider != null) {
        addRoot(project);
      }
    }
  }

  /**
   * Copy-on-write through a set: duplicates collapse, so adding an existing root P1 to [P1] leaves
   * one entry. The array order is not kept.
   */
  protected synchronized void addRoot(final IProject project){

    if(myRoots == null) {
      myRoots = new IResource[0];
    }

    final HashSet<IResource> out = new HashSet<IResource>(myRoots.length + 1);
    out.addAll(Arrays.asList(myRoots));
    out.add(project);

    myRoots = out.toArray(new IResource[out.size()]);
  }

  /**
   * A no-op before any roots exist; removing a project that is not a root leaves the same members
   * in a new array.
   */
  protected synchronized void removeRoot(final IProject project){

    if(myRoots != null){
      final HashSet<IResource> out = new HashSet<IResource>(myRoots.length);
      out.addAll(Arrays.asList(myRoots));
      out.remove(project);

      myRoots = out.toArray(new IResource[out.size()]);
    }
  }

  /**
   * Remote variants are rebuilt from the subscriber's byte store, and fresh ones are fetched from
   * the team providers.
   */
  class GitRemoteTree extends ThreeWayRemoteTree{

    @Override
    public IResourceVariant getResourceVariant(final IResource resource) throws TeamException{

      // When nothing is stored for the resource, the bytes are null and the variant keeps its
      // defaults: IN_SYNC, with an empty revision and GUID.
      final byte[] remoteBytes = getByteStore().getBytes(resource);

      if(resource instanceof IContainer){
        return new GitRemoteFolder(resource, remoteBytes);
      }
      else{
        return new GitRemoteResource(resource, remoteBytes);
      }
    }

    public GitRemoteTree(GitSubscriber subscriber){
      super(subscriber);
    }

    @Override
    protected IResourceVariant[] fetchMembers(final IResourceVariant variant, final IProgressMonitor progress) throws TeamException{

      if(variant instanceof GitRemoteFolder){
        final GitRemoteFolder remoteFolder = (GitRemoteFolder)variant;
        return remoteFolder.members();
      }

      return new IResourceVariant[0];
    }

    @Override
    protected IResourceVariant fetchVariant(final IResource resource, final int depth, final IProgressMonitor monitor) throws TeamException{

      final ITCTeamProvider provider = getTeamProvider(resource.getProject());

      if(isSupervised(resource) && provider != null){
        if(resource instanceof IContainer){

          final SyncInfoTree tree = provider.tree((IContainer)resource, depth, monitor);

          if(tree != null) {
            adjustTree((IContainer)resource, tree, monitor);
            return createVariantTree((IContainer)resource, tree);
          }
        }
        else{
          final SyncInfo info = provider.status((IFile)resource, monitor);

          return new GitRemoteResource(
            resource,
            info.getKind(),
            getRevision(info),
            getGUID(info));
        }
      }

      return null;
    }

    // Adds every folder between the collected files and the root to the tree,
    // so that the kinds of these folders can be resolved as well
    private void adjustTree(final IContainer root, final SyncInfoTree tree, final IProgressMonitor monitor){

      tree.beginInput();

      try{
        // collecting nodes with IContainer locals
        final SyncInfo[] folderNodes = tree.getNodes(new FastSyncInfoFilter(){

          @Override
          public boolean select(final SyncInfo info){
            return info.getLocal() instanceof IContainer;
          }
        });

        // here all folders in the set are collected, thus,
        // not to add ones which are already there
        final HashSet<IResource> folders = new HashSet<IResource>(Arrays.asList(Util.getResources(folderNodes)));

        // collecting files in the set
        final SyncInfo[] filesNodes = tree.getNodes(new FastSyncInfoFilter(){

          @Override
          public boolean select(final SyncInfo info){

            if(info.getLocal().getType() == IResource.FILE) { return true; }

            return false;
          }
        });

        // cycle through all existing files and fetching appropriate folders
        // into the set up to the root one
        for(final SyncInfo info : filesNodes){
          final IResource file = info.getLocal();
          IContainer parent = file.getParent();

          while(!root.equals(parent) && parent != null){

            // if this folder is not yet added, add a dummy sync info for
            // it
            if(!folders.contains(parent)){
              folders.add(parent);

              tree.add(new DummySyncInfo(parent, SyncInfo.IN_SYNC));
            }
            parent = parent.getParent();
          }
        }
      }
      finally{
        tree.endInput(monitor);
      }
    }

    private IResourceVariant createVariantTree(final IContainer resource, final SyncInfoTree tree){

      GitRemoteFolder gitFolder = new GitRemoteFolder(resource);

      final SyncInfo[] children = tree.getSyncInfos(resource, IResource.DEPTH_ONE);
      for(final SyncInfo child : children){
        final IResource local = child.getLocal();

        if(!resource.equals(local)){

          final GitRemoteResource gitMember;

          if(local instanceof IFile) {
            gitMember = new GitRemoteResource(local, child.getKind(), getRevision(child), getGUID(child));
          }
          else {
            // The cast holds because createVariantTree always returns a GitRemoteFolder.
            gitMember = (GitRemoteResource)createVariantTree((IContainer)local, tree);
          }

          gitFolder.add(gitMember);
        }
      }

      return gitFolder;
    }

    /**
     * Null when the sync info is not an ITCSyncInfo or carries no remote ID.
     */
    private String getGUID(final SyncInfo child){

      if(child instanceof ITCSyncInfo){
        String remoteID = ((ITCSyncInfo)child).getRemoteID();

        if(remoteID != null) { return remoteID; }
      }

      return null;
    }

    private String getRevision(final SyncInfo child){

      if(child instanceof ITCSyncInfo){
        String revision = ((ITCSyncInfo)child).getRevision();

        if(revision != null) { return revision; }
      }

      return null;
    }
  }

  /**
   * Stored layout: 8 bytes of kind, then the revision bytes, then the GUID with each '/' written
   * as '!'. Example: 8 kind bytes, 40 revision bytes and "a!b" read back as GUID "a/b".
   */
  class GitRemoteResource extends GitLocalResource{

    public GitRemoteResource(final IResource resource, final byte[] bytes){
      super(resource);

      // Input shorter than 48 bytes, or null input, is not parsed at all, and the defaults IN_SYNC
      // with an empty revision and GUID remain.
      if(bytes != null && bytes.length >= 48){
        int offset = 0;

        // The kind is stored as a long and narrowed to int on reading.
        kind = (int)Util.getLong(bytes, offset);
        offset += 8;

        byte[] revisionBuffer = new byte[40];
        System.arraycopy(bytes, offset, revisionBuffer, 0, revisionBuffer.length);
        offset += revisionBuffer.length;

        myRevision = new String(revisionBuffer);

        // Everything after byte 48 is the GUID; exactly 48 bytes gives an empty GUID.
        byte[] guidBuffer = new byte[bytes.length - offset];
        System.arraycopy(bytes, offset, guidBuffer, 0, guidBuffer.length);

        myGUID = decode(new String(guidBuffer));
      }
    }

    public GitRemoteResource(final IResource resource, final int kind, final String revision, final String guid){
      super(resource);
      this.kind = kind;
      myRevision = revision;
      myGUID = guid;
    }

    @Override
    public String getContentIdentifier(){
      return Messages.GitSubscriber_diff_editor_remote_content_id;
    }

    @Override
    public byte[] asBytes(){
      int offset = 0;

      byte[] guid = encode(myGUID).getBytes();
      byte[] revision = myRevision.getBytes();

      final byte[] buffer = Util.putLong(new byte[8 + revision.length + guid.length], offset, kind);
      offset += 8;

      System.arraycopy(revision, 0, buffer, offset, revision.length);
      offset += revision.length;

      System.arraycopy(guid, 0, buffer, offset, guid.length);

      return buffer;
    }

    /**
     * Replaces the slashes of the GUID before it is stored in the byte cache.
     */
    private String encode(final String guid){
      return guid.replace("/", "!"); //$NON-NLS-0$
    }

    /**
     * Reverses encode, so a GUID that contained '!' before encoding comes back with '/' there
     * instead.
     */
    private String decode(final String string){
      return string.replace("!", "/"); //$NON-NLS-0$
    }

    private int kind = SyncInfo.IN_SYNC;

    public boolean hasOutgoingChange(){
      // Example with the SyncInfo constants: for kind OUTGOING|CHANGE = 4|3 = 7, 7 & 12 & 4 = 4
      // gives an outgoing change, and 7 & 12 & 8 = 0 gives no incoming one. A CONFLICTING kind
      // sets both bits.
      return (kind & SyncInfo.DIRECTION_MASK & SyncInfo.OUTGOING) != 0;
    }

    public boolean hasIncomingChange(){
      return (kind & SyncInfo.DIRECTION_MASK & SyncInfo.INCOMING) != 0;
    }

    private String myGUID = "";
    private String myRevision = "";

    public String getGUID(){
      return myGUID;
    }

    public String getRevision(){
      return myRevision;
    }
  }

  /**
   * Members are kept in a set, and members() returns a new array each time, which is what
   * fetchMembers hands to the tree.
   */
  class GitRemoteFolder extends GitRemoteResource{

    public GitRemoteFolder(IResource resource){
      super(resource, new byte[0]);
    }

    public GitRemoteFolder(final IResource resource, final byte[] bytes){
      super(resource, bytes);
    }

    private final HashSet<GitRemoteResource> members = new HashSet<GitRemoteResource>();

    public GitRemoteResource[] members(){
      return members.toArray(new GitRemoteResource[members.size()]);
    }

    public void add(final GitRemoteResource member){
      members.add(member);
    }
  }

  /**
   * Cached variant whose contents come from the project provider's fetchRemoteContent. The cache
   * entry is keyed by the resource's file-system location in portable form. Without a provider,
   * the contents are never set.
   */
  class GitLocalResource extends CachedResourceVariant{

    private final boolean isContainer;

    public GitLocalResource(final IResource resource){
      this.isContainer = resource instanceof IContainer;
      myResource = resource;
    }

    @Override
    protected void fetchContents(final IProgressMonitor monitor) throws TeamException{

      final ITCTeamProvider provider = getTeamProvider(myResource.getProject());

      if(provider != null){
        final InputStream remoteContent = provider.fetchRemoteContent(myResource);
        setContents(remoteContent, monitor);
      }
    }

    @Override
    protected String getCacheId(){
      return "jetbrains.teamcity.core"; //$NON-NLS-0$
    }

    @Override
    protected String getCachePath(){
      return myResource.getLocation().toPortableString();
    }

    public byte[] asBytes(){
      // only differentiate the cache entries
      return String.format("Local: %s", getCachePath()).getBytes(); //$NON-NLS-0$
    }

    /**
     * With a provider, the identifier is ref spec entry 1 in parentheses, for example X becomes
     * "(X)". Without a provider it falls back to the literal "origin".
     */
    public String getContentIdentifier(){

      final ITCTeamProvider provider = getTeamProvider(myResource.getProject());

      if(provider != null) { return String.format("(%s)", myGitWorkspace.getRefSpec(myResource.getProject(), false)[1]); } //$NON-NLS-0$

      return "origin"; //$NON-NLS-0$
    }

    public String getName(){
      return myResource.getName();
    }

    public boolean isContainer(){
      return isContainer;
    }

    private final IResource myResource;

    public IResource getResource(){
      return myResource;
    }
  }

  /**
   * Reads a file's content at one revision into memory as soon as it is constructed. Any read
   * failure is kept and rethrown by getContent. For non-file resources nothing is loaded.
   */
  class GitCommitContentProvider implements ITCResourceContentProvider{
    private byte[] myBytes;
    private CoreException myError;
    private final IResource myResource;

    private final String myRevision;

    GitCommitContentProvider(final IResource resource, final String revision){
      Assert.isNotNull(resource);

      myResource = resource;
      myRevision = revision;

      load();
    }

    private void load(){

      // loading data for files only
      if(IResource.FILE == getType()){
        // Reached only for files of a Git project; the assert records that a provider exists for
        // them.
        final GitTeamProvider provider = getTeamProvider(myResource.getProject());
        assert provider != null;

        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        InputStream stream = null;

        try{
          stream = new BufferedInputStream(provider.fetchLocalContent(myResource, myRevision));
          TCStreamUtil.writeBinary(stream, bos);
        }
        catch(Exception e){
          Debug.getInstance().log(Debug.DEBUG_VCS, e);
          myError = new CoreException(Util.createStatus(e));
        }
        finally{
          FileUtil.close(stream);
        }

        // Whatever was read before a failure is still kept, but getContent throws the stored error
        // first.
        myBytes = bos.toByteArray();
      }
    }

    public InputStream getContent() throws CoreException{
      // Content that could not be read is an error, not an empty file.
      if(myError != null) { throw myError; }
      return new ByteArrayInputStream(myBytes);
    }

    /**
     * Absolute path, a colon, then the revision, so one file at two revisions gets two distinct
     * ids.
     */
    @NotNull
    public String getContentId(){
      return String.format(
        "%s:%s", //$NON-NLS-0$
        Util.getLocation(myResource).toFile().getAbsolutePath(),
        myRevision
      );
    }

    public int getType(){
      return myResource.getType();
    }

    public long length(){
      return myBytes.length;
    }
  }

  /**
   * Copies the kind, GUID and revision from a GitRemoteResource. setKind can later replace the
   * kind, and a GitCommit adapted from the local resource replaces the revision. Adapts to
   * ITCResourceContentProvider as itself, so the content methods go through a content provider
   * created on first use.
   */
  class GitSyncInfo extends SyncInfo implements ITCSyncInfo, ITCResourceContentProvider{

    @Override
    public Object getAdapter(Class adapter){

      if(ITCResourceContentProvider.class == adapter) { return this; }

      return super.getAdapter(adapter);
    }

    public GitSyncInfo(
      final IResource local,
      final IResourceVariant base,
      final IResourceVariant remote,
      final IResourceVariantComparator comparator){
      super(local, base, remote, comparator);

      if(remote instanceof GitRemoteResource){
        final GitRemoteResource remoteResource = (GitRemoteResource)remote;
        myGUID = remoteResource.getGUID();
        myRevision = remoteResource.getRevision();

        // getKind returns this field instead of the kind SyncInfo computes. When the remote is not
        // a GitRemoteResource it stays 0, which is IN_SYNC.
        myKind = remoteResource.kind;
      }

      // A commit adapted from the local resource takes precedence, so content is read at that
      // commit's id rather than the stored revision.
      final GitCommit gitCommit = (GitCommit)local.getAdapter(ActiveChangeSet.class);
      if(gitCommit != null) {
        myRevision = gitCommit.id();
      }
    }

    private RemoteResource myRemoteResource;
    private String myGUID;
    private String myRevision;
    private GitCommitContentProvider myContentProvider;

    @Override
    public int getKind(){
      return myKind;
    }

    void setKind(int kind){
      myKind = kind;
    }

    // do we really need a single default changeset there??
    public String getChangelist(){
      return "<Default>"; //$NON-NLS-0$
    }

    public URI getLocalURI(){
      return getRemoteResource().getLocalURI();
    }

    public String getRemoteID(){
      return getRemoteResource().getRemoteID();
    }

    public String getRevision(){
      return getRemoteResource().getRevision();
    }

    public Date getRevisionDate(IProgressMonitor monitor){
      return null;
    }

    /**
     * Built once from the local resource, revision and GUID. The URI, remote ID and revision
     * getters all read through it, so it reflects the values present at the first call.
     */
    public RemoteResource getRemoteResource(){

      if(myRemoteResource == null){
        myRemoteResource = new RemoteResource(getLocal(), myRevision, myGUID);
      }

      return myRemoteResource;
    }

    public boolean isCopied(){
      return false;
    }

    public InputStream getContent() throws CoreException{
      return getContentProvider().getContent();
    }

    @NotNull
    public String getContentId(){
      return getContentProvider().getContentId();
    }

    public int getType(){
      return getContentProvider().getType();
    }

    public long length(){
      return getContentProvider().length();
    }

    /**
     * The first content call creates the provider, which loads the bytes at the revision current
     * at that moment; later calls reuse it.
     */
    GitCommitContentProvider getContentProvider(){

      if(myContentProvider == null){
        myContentProvider = new GitCommitContentProvider(getLocal(), myRevision);
      }

      return myContentProvider;
    }

    private int myKind;
  }

  /**
   * Sync info with a fixed kind and no base or remote. adjustTree uses it to place intermediate
   * folders as IN_SYNC.
   */
  class DummySyncInfo extends SyncInfo{

    private final int myKind;

    public DummySyncInfo(final IResource local, final int kind){
      super(local, null, null, myComparator);
      myKind = kind;
    }

    @Override
    public int getKind(){
      return myKind;
    }
  }

  /**
   * Within one input batch, every Git-supervised entry is taken out of the changes and refilled
   * through collectOutOfSync from commit data. Then, for each repository of the commits touching
   * those resources, the newest commit is handed to every project provider on that same
   * repository. An empty selection returns before any batch starts.
   */
  public void prepare(ITCRemoterunContext context, SyncInfoTree changes, IProgressMonitor monitor) throws TeamException{

    final IResource[] chosen = changes.getResources();

    if(chosen == null || chosen.length == 0) { return; }

    changes.beginInput();

    try{
      // filtering only resources under Git control
      final HashSet<IResource> gitedResources = new HashSet<IResource>();

      for(final SyncInfo info : changes.getSyncInfos()){
        final IResource local = info.getLocal();

        // Entries not under Git control stay in the changes untouched.
        if(isSupervised(info.getLocal())){
          changes.remove(local);
          gitedResources.add(local);
        }
      }

      if(!gitedResources.isEmpty()){
        final IResource[] array = gitedResources.toArray(new IResource[gitedResources.size()]);

        collectOutOfSync(array, IResource.DEPTH_INFINITE, changes, monitor);

        // A failed collection must not leave the Git entries silently out of the changes.
        if(changes.getErrors().length > 0) { throw new TeamException(changes.getErrors()[0]); }

        // If the collection produced no entries, no provider context is prepared.
        if(!changes.isEmpty()){
          // False here means no fallback to every commit, so only commits that actually touch the
          // selected resources count.
          final Collection<GitCommit> allCommits = getCommits(false, array);
          final MultiMap<Repository, GitCommit> splitByRepositories = splitByRepositories(allCommits);

          for(Map.Entry<Repository, List<GitCommit>> entry : splitByRepositories.entrySet()){
            final Repository repository = entry.getKey();
            final Collection<GitCommit> commits = entry.getValue();

            logDetail(new StringBuilder("Processing for repo: ").append(entry).toString()); //$NON-NLS-0$
            logDetail(new StringBuilder("Commits: ").append(commits).toString()); //$NON-NLS-0$

            final GitCommit latest = getLatestCommit(commits);
            logDetail(new StringBuilder("Latest commit is: ").append(latest).toString()); //$NON-NLS-0$

            if(latest == null) { continue; }

            // determining which projects to cover
            final HashSet<IProject> projects = new HashSet<IProject>();

            // Projects come from every commit in the group, not only the newest one; resources
            // without a project are skipped.
            for(GitCommit commit : commits){
              for(IResource resource : commit.getResources()){
                final IProject project = resource.getProject();
                if(project != null) {
                  projects.add(project);
                }
              }
            }

            logDetail(new StringBuilder("Collected projects for resources: ").append(projects).toString()); //$NON-NLS-0$

            for(IProject project : projects){
              logDetail(new StringBuilder("Project: ").append(project).toString()); //$NON-NLS-0$

              final GitTeamProvider provider = getTeamProvider(project);

              if(provider == null){
                logDetail(new StringBuilder("Provider for project ").append(project).append(" is null!").toString()); //$NON-NLS-0$
                continue;
              }
              else if(!repository.equals(provider.getGitRepo())){
                logDetail(
                  new StringBuilder("Repository for changes ").append(commits)
                    .append(" does not match repository in provider ")
                    .append(provider)
                    .toString());
                continue;
              }

              logDetail(new StringBuilder("Preparing context in provider ").append(provider).toString()); //$NON-NLS-0$
              // Every matching project receives the same newest commit of its repository.
              provider.prepareContext(context, latest);
            }
          }
        }
      }
    }
    finally{
      changes.endInput(monitor);
    }
  }

  @Override
  public String toString(){
    return getName();
  }

  /**
   * Looks up the first GitChangeSetManager among the workspace managers and keeps it. If none is
   * found, the field stays null and the lookup is repeated on the next call.
   */
  private GitChangeSetManager getChangeSetManager(){

    if(myManager == null){
      final TCWorkspaceChangeSetManager wsChangeSetManager = (TCWorkspaceChangeSetManager)Activator.getDefault().getProvider().getChangeSetManager();

      for(final ActiveChangeSetManager manager : wsChangeSetManager.managers()){

        if(manager instanceof GitChangeSetManager){
          myManager = (GitChangeSetManager)manager;
          break;
        }
      }
    }

    return myManager;
  }

  public void revert(Collection<IResource> resources, IProgressMonitor monitor) throws TeamException {
  }
}
