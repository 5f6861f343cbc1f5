/*
 * Sync info that wraps the sync info of another subscriber, copying its local, base, remote and
 * comparator and taking its kind from it. A package-private constructor without a wrapped info
 * lets subclasses keep the kind that SyncInfo computes itself. The repository mapping of the local
 * resource is looked up through TCWorkspace on the first request and cached. The URI, remote ID
 * and revision all come from that cached RemoteResource and are null when the path is not mapped.
 * The changelist is "<Default>", the local content identifier is "Local", nothing is reported as
 * copied and there is no revision date.
 */
package jetbrains.teamcity.vcs.generic;

import com.jetbrains.teamcity.resources.ITCResource;
import com.jetbrains.teamcity.resources.TCWorkspace;

import java.net.URI;
import java.util.Date;

import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.remote.RemoteResource;
import jetbrains.teamcity.vcs.ITCSyncInfo;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.variants.IResourceVariant;
import org.eclipse.team.core.variants.IResourceVariantComparator;

public class GenericSyncInfo extends SyncInfo implements ITCSyncInfo {
	private SyncInfo myRawInfo;
	private boolean created = false;
	private RemoteResource myRemoteResource;
	
	public GenericSyncInfo(SyncInfo rawInfo) throws TeamException {
		super(rawInfo.getLocal(), rawInfo.getBase(), rawInfo.getRemote(), rawInfo.getComparator());
		myRawInfo = rawInfo;
	}
	
	public int getKind() {
		// myRawInfo is null only when the subclass constructor was used; then super.getKind()
		// returns the kind set by init().
		if (myRawInfo != null) {
			return myRawInfo.getKind();
		} else {
			return super.getKind();
		}
	}
	
	GenericSyncInfo(IResource local, IResourceVariant base, IResourceVariant remote, IResourceVariantComparator comparator) {
		super(local, base, remote, comparator);
	}
	
	public String getChangelist() {
		return "<Default>";
	}
	public String getLocalContentIdentifier() {
		return "Local";
	}
	public RemoteResource getRemoteResource() {
		// The flag is set before the lookup, so an unmapped path (null result), and likewise a
		// lookup that throws, is never looked up again.
		if (! created) {
			created = true;
			// The workspace is rooted at the project's location, and the resource is looked up by
			// the local file's location inside it.
			TCWorkspace workspace = new TCWorkspace(Util.getLocation(getLocal().getProject()).toFile(), null);
			ITCResource resource = workspace.getTCResource(Util.getLocation(getLocal()).toFile());
			if (resource != null) {
				// The revision is a fixed placeholder text, and getRevision() returns exactly that
				// text.
				myRemoteResource = new RemoteResource(getLocal(), "<version is not supported yet>", resource.getRepositoryPath());
				Debug.getInstance().log(Debug.DEBUG_VCS_DETAIL, String.format("Path \"%s\" is mapped to \"%s\"", getLocal(), resource.getRepositoryPath()));
			} else {
				Debug.getInstance().log(Debug.DEBUG_VCS_DETAIL, String.format("Path \"%s\" is not shared with TC", getLocal()));
			}
		}
		return myRemoteResource;
	}

	public boolean isCopied() {
		return false;
	}

	public URI getLocalURI() {
		// Calling getRemoteResource() twice costs only one lookup, because the result is cached
		// after the first call.
		return getRemoteResource() != null ? getRemoteResource().getLocalURI() : null;
	}

	public String getRemoteID() {
		return getRemoteResource() != null ? getRemoteResource().getRemoteID() : null;
	}

	public String getRevision() {
		return getRemoteResource() != null ? getRemoteResource().getRevision() : null;
	}

	public Date getRevisionDate(IProgressMonitor monitor) {
		return null;
	}
}
