/*
 * Stands for the depot side of a workspace resource in Team synchronization. Its contents come
 * only from getStorage, which builds read-only base storage from the Perforce file. Cache entries
 * are keyed by the resource's location URI.
 */
package jetbrains.teamcity.vcs.p4;

import com.perforce.p4api.IPerforceFile;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.variants.CachedResourceVariant;

public class P4ResourceVariant extends CachedResourceVariant {

	private final IResource myResource;
	private final IPerforceFile myFile;

	public P4ResourceVariant(IResource resource, IPerforceFile file) {
		myResource = resource;
		myFile = file;
	}

	protected void fetchContents(IProgressMonitor monitor) throws TeamException {
		// no content fetched here currently
	}

	/**
	 * The same cache id is shared by every variant.
	 */
	protected String getCacheId() {
		return "jetbrains.teamcity.core";
	}

	protected String getCachePath() {
		return myResource.getLocationURI().toString();
	}

	public byte[] asBytes() {
		return null;
	}

	public IStorage getStorage(IProgressMonitor monitor) throws TeamException {
		// A variant built without a Perforce file has no storage.
		if (myFile != null) {
			return P4Manager.getBaseStorage(myFile);
		}
		return null;
	}

	public String getContentIdentifier() {
		// Every variant reports the same constant identifier, whatever its revision.
		return "Depot";
	}

	public String getName() {
		return myResource.getName();
	}

	public boolean isContainer() {
		return false;  // todo: ability to state container (directory or something) or not
	}
}
