/*
 * Adapts the Eclipse CVS workspace subscriber for TeamCity remote runs. Most Subscriber queries
 * are forwarded to the native CVS subscriber, sync info is wrapped in this package's CVSSyncInfo,
 * and native change events are fired again to this subscriber's own listeners. doDelayedCommit
 * drives a commit: it refreshes the listed files, validates their revisions and connects through
 * CVSCommitDataHelper, then applies the patch. For each CVS root it adds unversioned folders, adds
 * unversioned files and commits all files, and at the end it rolls back the patch, disconnects and
 * marks touched files dirty. revert replaces resources with their base revisions by running the
 * CVS replace action on the display thread and then waiting for a completion flag.
 */
package jetbrains.teamcity.vcs.cvs;

import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.remote.IRemoteRunSessionData;
import jetbrains.teamcity.core.remote.ITCRemoterunContext;
import jetbrains.teamcity.core.util.ResourcesHierarchicalList;
import jetbrains.teamcity.ui.UIUtil;
import jetbrains.teamcity.vcs.ITCCommitter;
import jetbrains.teamcity.vcs.ITCSyncInfo;

import org.eclipse.core.internal.resources.mapping.SimpleResourceMapping;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Display;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.subscribers.ISubscriberChangeEvent;
import org.eclipse.team.core.subscribers.ISubscriberChangeListener;
import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.synchronize.SyncInfoSet;
import org.eclipse.team.core.synchronize.SyncInfoTree;
import org.eclipse.team.core.variants.IResourceVariantComparator;
import org.eclipse.team.internal.ccvs.core.CVSException;
import org.eclipse.team.internal.ccvs.core.CVSProviderPlugin;
import org.eclipse.team.internal.ccvs.core.CVSTag;
import org.eclipse.team.internal.ccvs.core.CVSTeamProvider;
import org.eclipse.team.internal.ccvs.core.CVSWorkspaceSubscriber;
import org.eclipse.team.internal.ccvs.core.ICVSFile;
import org.eclipse.team.internal.ccvs.core.ICVSResource;
import org.eclipse.team.internal.ccvs.core.Policy;
import org.eclipse.team.internal.ccvs.core.client.Command;
import org.eclipse.team.internal.ccvs.core.client.Session;
import org.eclipse.team.internal.ccvs.core.resources.CVSWorkspaceRoot;
import org.eclipse.team.internal.ccvs.core.resources.EclipseFile;
import org.eclipse.team.internal.ccvs.core.resources.EclipseSynchronizer;
import org.eclipse.team.internal.ccvs.ui.actions.ReplaceWithLatestRevisionAction;
import org.eclipse.team.internal.ccvs.ui.operations.ReplaceOperation;
import org.jetbrains.annotations.NotNull;

public class CVSSubscriber extends Subscriber implements ITCCommitter, ISubscriberChangeListener {

    /**
     * Supplies the ordering for ResourcesHierarchicalList by comparing portable full-path strings.
     * A folder's path is a prefix of its children's paths, so it compares lower, e.g. /p/src
     * before /p/src/A.java.
     */
    static class CVSResourcesHierarchicalList extends ResourcesHierarchicalList<ICVSResource> {

		private static final long serialVersionUID = 1L;

		public CVSResourcesHierarchicalList ( Collection<ICVSResource> resources ) {
			super( resources );
		}

		@Override
        public int compare ( ICVSResource o1, ICVSResource o2 ) {
            // Plain String comparison is case-sensitive and goes by character code, so "/p/Z"
            // sorts before "/p/a", and "/p/a-b" sorts before "/p/a/b" because '-' is lower than
            // '/'.
            return o1.getIResource().getFullPath().toPortableString().compareTo( o2.getIResource().getFullPath().toPortableString() );
        }

    }


    /**
     * Registers with the native subscriber at construction so its change events reach
     * subscriberResourceChanged; dispose removes the registration.
     */
    protected CVSSubscriber() { 
        this.getNativeCVSSubscriber().addListener(this);
    }

	public String getName() {
		return "CVS";
	}

	public void dispose() {        
        // The null check lets dispose return quietly when the CVS plugin yields no workspace
        // subscriber.
        if ( this.getNativeCVSSubscriber() != null ){ 
         this.getNativeCVSSubscriber().removeListener( this );
        }
    }
    
    /**
     * Throws ValidationException when the path list is empty or validation is not OK. Any failure
     * during patching, adding or committing is rethrown as a TeamException.
     */
    public void doDelayedCommit ( IRemoteRunSessionData data, IProgressMonitor monitor ) throws ValidationException, TeamException  { 
    	Debug.TimestampMarker marker = Debug.getInstance().createMarker( Debug.PERFORMANCE_VCS,"CVSSubscriber.doDelayedCommit" );

        // An empty change set is rejected with a CANCEL status before any refresh or CVS
        // connection.
        if ( data.getPaths().isEmpty() ) throw new ValidationException( new Status( IStatus.CANCEL,"jetbrains.teamcity.core",0, Messages.getString("CVSSubscriber.empty.changeset"),null ) );
        
        // Refreshing first makes validateData compare against current remote revisions rather than
        // cached sync state.
        doRefresh( data, monitor );
        
        final CVSCommitDataHelper commitDataHelper = new CVSCommitDataHelper( data );
        
        Debug.TimestampMarker subMarker = marker.createChild();
        
        // Each phase (validation, connect, cleanup) gets its own 100-tick share of the caller's
        // monitor.
        IStatus validationStatus = validateData( commitDataHelper, Policy.subMonitorFor( monitor, 100 ));
        
        subMarker.report( MessageFormat.format( "{0} validated", new Object[] { commitDataHelper.getResources().size() } ) );
        
        // Any non-OK result, including the CANCEL entries for revision mismatches, aborts before a
        // connection is opened.
        if ( !validationStatus.isOK() )  throw new ValidationException( validationStatus );
        
        // connect sits outside the try, so if it throws, the finally block's rollback, disconnect
        // and markAsDirty do not run.
        commitDataHelper.connect( Policy.subMonitorFor( monitor, 100 ) );
        
        try {
            // Returning inside the try still runs the finally block, so a cancelled run rolls back
            // the patch and disconnects.
            if ( monitor.isCanceled() )  return;
            commitDataHelper.applyPatch();
            
            if ( monitor.isCanceled() )  return;
           
            subMarker = marker.createChild();
            
            int added = 0;
            int committed = 0;
            
            // iterate thru found CVS roots
            for(Iterator<CVSWorkspaceRoot> iter = commitDataHelper.roots().iterator(); iter.hasNext(); ) {
                CVSWorkspaceRoot root = iter.next();
                
                // Each root gets its own three lists, so one session only receives resources under
                // its own root.
                CVSResourcesHierarchicalList unversionedFolders = new CVSResourcesHierarchicalList( commitDataHelper.getUnversionedFolders( root ));
                CVSResourcesHierarchicalList unversionedFiles = new CVSResourcesHierarchicalList( commitDataHelper.getUnversionedFiles( root ));
                CVSResourcesHierarchicalList versionedFiles = new CVSResourcesHierarchicalList( commitDataHelper.getVersionedFiles( root ));
                
                // Roots with nothing to add or commit are skipped before a session is fetched for
                // them.
                if (  unversionedFolders.isEmpty() && unversionedFiles.isEmpty() && versionedFiles.isEmpty() ) continue;
                
                Session session = commitDataHelper.getSession( root );

                // Folders are added before the files they hold, since CVS cannot add a file inside
                // a directory that is not yet versioned.
                if( !unversionedFolders.isEmpty() ) { 
                		IStatus status = doAdd( monitor, unversionedFolders, session, data.getComment() );
                			// add unversioned Folders
                		handleStatus( status );
                		// added counts resources handed to cvs add, folders and files alike,
                		// across all roots.
                		added += unversionedFolders.size();
                }
                
                if( !unversionedFiles.isEmpty() ) { 
                	// add unversioned files
                	IStatus status = doAdd( monitor, unversionedFiles, session, data.getComment() );
                	handleStatus( status );
                	added += unversionedFiles.size();
                }
                
                // combine versioned and unversioned files
                versionedFiles.addAll( unversionedFiles );
                
                // After the merge the list holds previously versioned files plus the files just
                // added, because cvs add only schedules a file and the commit stores it. For
                // example, 2 changed files and 3 new ones give added 3 and one commit of 5.
                // Folders are not committed.
                if ( !versionedFiles.isEmpty() ) {
                	// commit everything
                	IStatus status = doCommit( monitor, versionedFiles, session, data.getComment() );
                	// handleStatus throws on ERROR severity, and the catch below wraps that throw
                	// again. Warnings are only logged, and the loop continues.
                	handleStatus( status );
                	committed += versionedFiles.size();
                }
            }
            
            subMarker.report( MessageFormat.format( "{0} added, {1} committed",
            		new Object[] { added, committed } ) );
        } catch ( Exception e) {
        	// Every exception is wrapped in a fresh TeamException, including a TeamException
        	// thrown by handleStatus, and the finally block still runs.
        	throw new TeamException( Util.createStatus( e ));
        } finally {
            monitor = Policy.subMonitorFor(monitor, 100);
            try {
                // Rollback runs before disconnect and markAsDirty, and if it throws, those two are
                // skipped. A CoreException here replaces any exception already leaving the try
                // block.
                commitDataHelper.rollbackPatch();
                commitDataHelper.disconnect( monitor );
                markAsDirty( commitDataHelper.getDirty(), monitor);
            } catch ( CoreException e ) {
                throw new TeamException( Util.createStatus( e ) );
            }
        }
        // Reached only when the try block finishes without an early return on cancellation.
        marker.report( MessageFormat.format( "Summary for {0}", new Object[] { data.getPaths().size() } ) );
    }



	/**
	 * Resolves the paths to workspace files and refreshes only their own sync state. A
	 * CoreException, which includes TeamException, becomes a ValidationException with CANCEL
	 * severity.
	 */
	private Collection<IFile> doRefresh(IRemoteRunSessionData data, IProgressMonitor monitor)
			throws ValidationException {
		try{
            Collection<IFile> files = Util.findFiles( data.getPaths(), monitor );
            
            // Only the listed files are refreshed, not their children.
            refresh( files.toArray(new IResource[files.size()]), IResource.DEPTH_ZERO, monitor );
            
            return files;
        }
        catch ( CoreException e ){ 
            throw new ValidationException( Util.createStatus( IStatus.CANCEL,e ));
        }
	}

    /**
     * Only EclipseFile instances are flagged as DIRTY in the CVS synchronizer; any other ICVSFile
     * in the collection is skipped.
     */
    private void markAsDirty ( Collection<ICVSFile> modified, IProgressMonitor monitor ) throws CVSException { 
        for(Iterator<ICVSFile> iter = modified.iterator(); iter.hasNext(); ) { 
            ICVSFile file = iter.next();
            if (file instanceof EclipseFile ) 
                EclipseSynchronizer.getInstance().setModified( (EclipseFile)file, ICVSFile.DIRTY );
        }
    }

    /**
	 * Throws on error statuses and logs any other non-OK status.
	 */
	protected void handleStatus(IStatus status) throws TeamException  {
		// matches(ERROR) is true for any status carrying ERROR severity, so a MultiStatus whose
		// worst child is an error throws, while one holding only WARNING or CANCEL children is
		// just logged.
		if ( status.matches( IStatus.ERROR ) ) 
			throw new TeamException(status);
		else if ( !status.isOK() ) 
			Activator.getDefault().getLog().log(status);
	}

	/**
     * Checks that the versioned files to commit are at the revisions the repository expects.
     */
    protected IStatus validateData( CVSCommitDataHelper commitDataHelper, IProgressMonitor monitor ) {
        
        // Gathers one child per mismatched or failing file, so every problem is reported together
        // rather than stopping at the first.
        final MultiStatus status = new MultiStatus( "jetbrains.teamcity.core",0,Messages.getString("CVSSubscriber.validation.status.title"),null );

        // iterate thru found CVS roots
        for(Iterator<CVSWorkspaceRoot> iter = commitDataHelper.roots().iterator(); iter.hasNext(); ) {
            CVSWorkspaceRoot root = iter.next();
            
            // Only versioned files are checked; unversioned ones have no base revision to compare.
            Collection<ICVSResource> versionedFiles = commitDataHelper.getVersionedFiles( root ); 
            
            for(Iterator<ICVSResource> iter2 = versionedFiles.iterator(); iter2.hasNext(); ) { 
                ICVSResource resource = iter2.next();
                try {
                    // Uses this subscriber's getSyncInfo, so the result is the wrapped
                    // CVSSyncInfo. When there is no info or no remote variant, the file is not
                    // checked.
                    SyncInfo info = getSyncInfo( resource.getIResource() );
                    
                    if ( info != null && info.getRemote() != null )  { 
                        String remoteRevision = info.getRemote().getContentIdentifier();
                        String currentRevision = resource.getSyncInfo().getRevision();
                        
                        String path = resource.getIResource().getRawLocation().toOSString();
                        
                        // For example, a local base of 1.4 against a remote of 1.5 adds a CANCEL
                        // entry naming the path, 1.5 and 1.4, which makes the overall status
                        // non-OK and stops the commit.
                        if( !currentRevision.equals( remoteRevision ) ) { 
                            String errorMessage = MessageFormat.format( Messages.getString("CVSSubscriber.validation.revision.wrong.message"),
                                    new Object[] { path, remoteRevision, currentRevision });
                            
                            status.add( Util.createStatus( IStatus.CANCEL,errorMessage ));
                        }
                    }
                }catch ( TeamException e){ 
                    // A TeamException does not stop the loop; its status joins the MultiStatus,
                    // whose severity is the highest of its children.
                    status.add( e.getStatus() );
                }
            }
        }
        return status;
    }


    /**
     * Looked up from the CVS plugin on every call rather than kept in a field.
     */
    CVSWorkspaceSubscriber getNativeCVSSubscriber(){ 
        return CVSProviderPlugin.getPlugin().getCVSWorkspaceSubscriber();
    }

    /* (non-Javadoc)
     * @see org.eclipse.team.core.subscribers.Subscriber#getResourceComparator()
     */
    public IResourceVariantComparator getResourceComparator() {
        return this.getNativeCVSSubscriber().getResourceComparator();
    }
 
    public String getResourceURI (
    		@NotNull IResource local,
			@NotNull IProgressMonitor monitor
	) throws TeamException {
    	final SyncInfo syncInfo = getSyncInfo( local );
    	if( syncInfo instanceof ITCSyncInfo ) {
    		return ((ITCSyncInfo)syncInfo).getRemoteID();
    	}
		return null;
    }

    /* (non-Javadoc)
     * @see org.eclipse.team.core.subscribers.Subscriber#getSyncInfo(org.eclipse.core.resources.IResource)
     */
    public SyncInfo getSyncInfo(IResource local) throws TeamException {
        SyncInfo info = this.getNativeCVSSubscriber().getSyncInfo( local );
        if ( info != null )  return new CVSSyncInfo( this, info );                
        return null;
    }

    /* (non-Javadoc)
     * @see org.eclipse.team.core.subscribers.Subscriber#isSupervised(org.eclipse.core.resources.IResource)
     */
    public boolean isSupervised(IResource resource) throws TeamException {
        // A null resource or an absent native subscriber answers false instead of throwing.
        if ( resource != null && this.getNativeCVSSubscriber() != null && this.getNativeCVSSubscriber().isSupervised( resource ) ) return true;
        return false;
    }

    /* (non-Javadoc)
     * @see org.eclipse.team.core.subscribers.Subscriber#collectOutOfSync(org.eclipse.core.resources.IResource[], int, org.eclipse.team.core.synchronize.SyncInfoSet, org.eclipse.core.runtime.IProgressMonitor)
     */
    public void collectOutOfSync(IResource[] resources, int depth, SyncInfoSet info,
            IProgressMonitor monitor) {
        // A null array means the whole set of roots known to the native subscriber.
        IResource[] targetResources = resources==null ? this.roots() : resources;
        super.collectOutOfSync( targetResources, depth, info, monitor );
        // Drops nodes whose direction is incoming, leaving local outgoing changes and conflicts
        // for the remote run.
        info.removeIncomingNodes();
    }

    /* (non-Javadoc)
     * @see org.eclipse.team.core.subscribers.Subscriber#members(org.eclipse.core.resources.IResource)
     */
    public IResource[] members(IResource resource) throws TeamException {
        return this.getNativeCVSSubscriber().members( resource );
    }
 

    /* (non-Javadoc)
     * @see org.eclipse.team.core.subscribers.Subscriber#refresh(org.eclipse.core.resources.IResource[], int, org.eclipse.core.runtime.IProgressMonitor)
     */
    public void refresh(IResource[] resources, int depth, IProgressMonitor monitor)
            throws TeamException {
    	Debug.TimestampMarker marker = Debug.getInstance().createMarker( Debug.PERFORMANCE_VCS, "CVSSubscriber.refresh" );
        this.getNativeCVSSubscriber().refresh( resources, depth, monitor );
        marker.report( MessageFormat.format( "Summary for {0} root(s)", new Object[] { resources.length }) );
    }


    /* (non-Javadoc)
     * @see org.eclipse.team.core.subscribers.Subscriber#roots()
     */
    public IResource[] roots() {
        return this.getNativeCVSSubscriber().roots();
    }

    static String getURL ( IProject project ) {
        // Looking up by the CVS type id returns only a CVS provider or null, which is why the cast
        // can be applied.
        CVSTeamProvider cvsProvider = (CVSTeamProvider)RepositoryProvider.getProvider(project, CVSProviderPlugin.getTypeId());
        
        if (cvsProvider != null) {  
          CVSWorkspaceRoot cvsRoot = cvsProvider.getCVSWorkspaceRoot();
          try { 
        	  String module = cvsRoot.getLocalRoot().getRepositoryRelativePath();
        	  String repository = cvsRoot.getRemoteLocation().toString(); 

        	  return "cvs://" + repository+"|"+module;
          } catch ( CVSException e ) { 
        	  Activator.getDefault().getLog().log( e.getStatus() );
        	  return null;
          }     
        }
        return null;
    }   
    
    /**
     * Runs cvs add on the root's session with no global or local options. The returned status is
     * passed to handleStatus by the caller.
     */
    private IStatus doAdd( IProgressMonitor monitor, CVSResourcesHierarchicalList unversioned, Session session, String keywordChangeComment ) throws CVSException { 
        ICVSResource[] resourcesToAdd = unversioned.toArray( new ICVSResource[unversioned.size()] );
        Debug.getInstance().log( Debug.DEBUG_VCS_DETAIL, String.format( "%s: adding resources: %s", getName(), Arrays.toString( resourcesToAdd ) ) );
        return Command.ADD.execute( 
                session,
                Command.NO_GLOBAL_OPTIONS,
                Command.NO_LOCAL_OPTIONS, 
                resourcesToAdd, 
                null,
                monitor 
        );
    }

    private IStatus doCommit ( IProgressMonitor monitor, CVSResourcesHierarchicalList versioned, Session session, String keywordChangeComment ) throws CVSException { 
        
        ICVSResource[] resourcesToCommit = versioned.toArray( new ICVSResource[versioned.size()] );
        Debug.getInstance().log( Debug.DEBUG_VCS_DETAIL, String.format( "%s: committing resources: %s", getName(), Arrays.toString( resourcesToCommit ) ) );
        
        // DO_NOT_RECURSE commits only the listed files and not the contents of any folder among
        // them. The commit message comes from the run's comment.
        return Command.COMMIT.execute( 
        		session,
                Command.NO_GLOBAL_OPTIONS, 
                new Command.LocalOption[] {
        			Command.DO_NOT_RECURSE, Command.makeArgumentOption( Command.MESSAGE_OPTION, keywordChangeComment ) 
        		}, 
        		resourcesToCommit, 
        		Collections.<String>emptySet(),
        		null,
        		monitor 
       );
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.team.core.subscribers.ISubscriberChangeListener#subscriberResourceChanged(org.eclipse.team.core.subscribers.ISubscriberChangeEvent[])
     */
    public void subscriberResourceChanged(ISubscriberChangeEvent[] deltas) {
        // Only non-empty batches are passed on to this subscriber's listeners.
        if ( deltas != null && deltas.length > 0 )
            this.fireTeamResourceChange( deltas );
    }

	@Override
	public String toString() {
		return getName();
	}

	/**
	 * CVS needs no preparation step, so this is empty.
	 */
	public void prepare(ITCRemoterunContext context, SyncInfoTree changes, IProgressMonitor monitor) throws TeamException {
	}
	
	/**
	 * Replaces each given resource with its CVS BASE revision, discarding local edits. The replace
	 * action runs through syncExec on the display thread, then this thread waits for the done
	 * flag.
	 */
	public void revert(final Collection<IResource> resources, final IProgressMonitor outerMonitor) throws TeamException {
		final Debug debug = Debug.getInstance();
		debug.log( Debug.DEBUG_VCS_DETAIL,
				String.format( "%s: Reverting %s", getName(), resources ) );
		
		final Debug.TimestampMarker marker = debug.createMarker( Debug.PERFORMANCE_VCS,
				String.format( "%s: Revert", getName() ) );

		// An array of length one lets the anonymous classes write the count back, since they can
		// only capture final locals. The operation runs as a job, so done is an AtomicBoolean that
		// the waiting thread is sure to see set.
		final AtomicBoolean done = new AtomicBoolean();
		final int[] reverted = new int[1];

		final ReplaceWithLatestRevisionAction action = new ReplaceWithLatestRevisionAction() {
			@Override
	    	protected ResourceMapping[] getCVSResourceMappings() {
				final ArrayList<ResourceMapping> out = new ArrayList<ResourceMapping>( resources.size() );
				for( IResource resource : resources ) {
					out.add( new SimpleResourceMapping( resource ) );
				}
				return out.toArray( new ResourceMapping[out.size()] );
			}

			@Override
			public boolean isEnabled() {
				// Reporting enabled unconditionally lets run proceed without any selection.
				return true;
			}
			
			@Override
			public void execute(IAction action)
					throws InterruptedException, InvocationTargetException
			{
				final ResourceMapping[] mappings = getCVSResourceMappings();
				// CVSTag.BASE restores the revision the local copy is based on, not the latest
				// revision in the repository.
				final ReplaceOperation op = new ReplaceOperation( getTargetPart(), mappings, CVSTag.BASE ) {
					@Override
					public void execute(IProgressMonitor monitor) throws CVSException, InterruptedException
					{
						// Setting done, however the commands end and even when there are none,
						// releases the wait loop below.
						try {
							super.execute( monitor );
						} finally {
							done.set( true );
						}
					}

					@Override
					protected IStatus executeCommand(Session session, CVSTeamProvider provider,
							ICVSResource[] resources, boolean recurse, IProgressMonitor monitor)
							throws CVSException, InterruptedException
					{
						// Passes outerMonitor instead of the operation's own monitor, so progress
						// and cancellation come from revert's caller.
						return super.executeCommand( session, provider, resources, recurse, outerMonitor );
					};
				};
				op.run();
				// Counts mappings, which equals resources.size(), not the number of files that
				// actually changed.
				reverted[0] = mappings.length;
			}
		};

		// The workbench shell's display provides the UI thread that the CVS action is run on.
		final Display display = UIUtil.getWorkbenchShell().getDisplay();
		display.syncExec( new Runnable() {
			public void run() {
				// The empty Action only fills the IAction argument that run requires.
				action.run( new Action() {} );
			}
		} );
		
		final Debug.TimestampMarker subMarker = debug.createMarker( Debug.DEBUG_VCS_DETAIL,
				String.format( "%s: Revert completed", getName() ) );
		int counter = 0;
		// Polls every 100 ms until the operation has run, so the caller does not rely on syncExec
		// returning only after the command ends. The 1,000,000 limit caps the wait at about
		// 100,000 s, roughly 27.8 hours.
		while( !done.get() && counter < 1000000 ) {
            try {
            		Thread.sleep( 100 );
				counter++;
            } catch ( InterruptedException e ) {
                // An interrupt ends the wait early. revert then returns normally and reports
                // whatever count reverted holds.
                break;
            }
        }
		// Each iteration is about 100 ms, e.g. 25 iterations mean roughly 2.5 s of waiting.
		subMarker.report( String.format( "waited %s iteration", counter ) );
		// Reports 0 if execute has not yet stored the mapping count.
		marker.report( String.format( "%s reverted", reverted[0] ) );
	}

}
