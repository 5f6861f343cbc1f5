/*
 * Wraps a native CVS SyncInfo so it also answers the TeamCity ITCSyncInfo queries. The remote
 * identity is built once, on first use, from the project's CVS URL, the project-relative path and
 * the local revision. The revision date is read from the base file's log entry and cached.
 */
package jetbrains.teamcity.vcs.cvs;

import java.net.URI;
import java.util.Date;

import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.remote.RemoteResource;
import jetbrains.teamcity.vcs.ITCSyncInfo;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.internal.ccvs.core.CVSException;
import org.eclipse.team.internal.ccvs.core.ILogEntry;
import org.eclipse.team.internal.ccvs.core.resources.RemoteFile;

class CVSSyncInfo extends org.eclipse.team.internal.ccvs.core.CVSSyncInfo implements ITCSyncInfo {

	private RemoteResource myRemoteResource;
	/**
	 * Marks that the first build attempt happened, so a project without a CVS URL is not retried
	 * and myRemoteResource stays null.
	 */
	private boolean created;
	private Date myRevisionDate;

	CVSSyncInfo(CVSSubscriber cvsSubscriber, SyncInfo delegate) throws TeamException {
		super( delegate.getLocal(), delegate.getBase(), delegate.getRemote(), cvsSubscriber.getNativeCVSSubscriber() );
		init();
	}

	public RemoteResource getRemoteResource() {
		if( !created ) {
			created = true;
			final String projectURL = CVSSubscriber.getURL( getLocal().getProject() );
			if( projectURL != null ) {
				final String relativePath = getLocal().getProjectRelativePath().toPortableString();
				final String url = projectURL + "/" + relativePath;
				final String revision = getLocalContentIdentifier();
				// A file with no local content identifier gets the revision "empty".
				myRemoteResource = new RemoteResource( getLocal(), revision == null ? "empty" : revision, url );
			}
		}
		return myRemoteResource;
	}

	public boolean isCopied() {
		return false;
	}

	public String getChangelist() {
		return null;
	}

	public URI getLocalURI() {
		return getRemoteResource().getLocalURI();
	}

	public String getRemoteID() {
		return getRemoteResource().getRemoteID();
	}

	public String getRevision() {
		return getRemoteResource().getRevision();
	}

	 public Date getRevisionDate(IProgressMonitor monitor) {
		 // Only a RemoteFile base is asked for a date. A CVSException is logged and leaves the
		 // field null, so a later call tries again.
		 if( myRevisionDate == null && getBase() instanceof RemoteFile ) {
			 try {
				 final ILogEntry logEntry = ((RemoteFile) getBase()).getLogEntry( monitor );
				 myRevisionDate = logEntry.getDate();
			 } catch( CVSException e ) {
				 Debug.getInstance().log( Debug.DEBUG_VCS, e );
			 }
		 }
		 return myRevisionDate;
	 }

}
