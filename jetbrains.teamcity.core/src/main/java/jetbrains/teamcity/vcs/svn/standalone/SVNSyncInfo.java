/*
 * Describes one local resource's SVN state for synchronization, deriving the sync kind from a
 * Status and exposing revision and remote details through ITCSyncInfo. Base and remote variants
 * are built from the same slash-separated local path, and getRemote returns the base, so both
 * sides report the same variant; the Manager backs the variants and supplies the remote ID.
 */
package jetbrains.teamcity.vcs.svn.standalone;

import java.io.File;
import java.net.URI;
import java.util.Date;

import jetbrains.teamcity.core.remote.RemoteResource;
import jetbrains.teamcity.vcs.ITCSyncInfo;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.variants.IResourceVariant;
import org.eclipse.team.core.variants.IResourceVariantComparator;
import org.jetbrains.annotations.NotNull;

public class SVNSyncInfo extends SyncInfo implements ITCSyncInfo {
	@NotNull private final Status myStatus;
	@NotNull private final Manager myManager;
	@NotNull private final RemoteResource myRemoteResource;


	public SVNSyncInfo(@NotNull IResource local, @NotNull Status status, 
			@NotNull IResourceVariantComparator comparator, @NotNull Manager manager) {
		super(local,
		    	new SVNResourceVariant(local.getLocation().toOSString().replace(File.separatorChar, '/'), 0, manager),
		    	    new SVNResourceVariant(local.getLocation().toOSString().replace(File.separatorChar, '/'), 0, manager),
		    	    	comparator);
		myStatus = status;
		myManager = manager;
		// Built last because getRevision and getRemoteID read myStatus and myManager, which must
		// already be set.
		myRemoteResource = new RemoteResource(getLocal(), getRevision(), getRemoteID());
	}


	
	protected int calculateKind() throws TeamException {
	    byte kind = getChangeKind(myStatus);
	    // Ignored or in-sync entries give 0. Any other change kind is combined with CONFLICTING or
	    // OUTGOING.
	    return (!myStatus.isIgnored() && kind != 0) ? (myStatus.isConflicting() ? CONFLICTING : OUTGOING) | kind : 0;
	  }

	  /**
	   * Checks run in order, so an unversioned or deleted status wins over added, modified or
	   * copied flags; with no flag set it yields IN_SYNC, which calculateKind treats as no change.
	   */
	  private byte getChangeKind(Status status) {
	    if (status.isUnversioned()) {
		    return ADDITION;
	    } else if (status.isDeleted()) {
		    return DELETION;
	    } else if (status.isAdded()) {
		    return ADDITION;
	    } else if (status.isReplaced() || status.isModified()) {
		    return CHANGE;
	    } else if (status.isCopied()) {
		    return ADDITION;
	    }
	    
	    return IN_SYNC;
	  }

	@Override
	public IResourceVariant getRemote() {
		return super.getBase();
	}

	public String getLocalContentIdentifier() {
		return "Working";
	}

	public RemoteResource getRemoteResource() {
		return myRemoteResource;
	}

	public boolean isCopied() {
		return myStatus.isCopied();
	}

	public String getChangelist() {
		return null;
	}

	public String getRemoteID() {
		return myManager.getCache().getRemoteID(getLocal());
	}

	public String getRevision() {
		// A revision of -1 means no known revision and is reported as the text empty.
		long revision = myStatus.getRevision();
		return revision != -1L ? String.valueOf(revision) : "empty";
	}

	public URI getLocalURI() {
		return getLocal().getLocationURI();
	}

	public Date getRevisionDate(IProgressMonitor pm) {
		return myStatus.getRevisionDate();
	}

}
