/*
 * Sync info whose kind is not computed from local, base and remote but read as a number from the
 * remote variant's bytes, with IN_SYNC as the fallback. The base it reports is always the remote,
 * and it has no changelist.
 */
package jetbrains.teamcity.vcs.generic;

import java.text.MessageFormat;
import java.util.Arrays;

import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;

import org.eclipse.core.resources.IResource;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.variants.IResourceVariant;
import org.eclipse.team.core.variants.IResourceVariantComparator;

public class CommandlineSyncInfo extends GenericSyncInfo {
	
	private final IResourceVariant myResourceVariant;

	public CommandlineSyncInfo(IResource local, IResourceVariant base, IResourceVariant remote, IResourceVariantComparator comparator) throws TeamException {
		super(local, base, remote, comparator);
		// Assigned before init() because init() calls calculateKind(), which reads this field;
		// with the order swapped the field would still be null there and the kind would come out
		// IN_SYNC.
		myResourceVariant = remote;
		init();
	}
	
	@Override
	public IResourceVariant getBase() {
		return getRemote();
	}
	
	/**
	 * Only a CommandlineResourceVariant carries a kind; any other variant type, or any error while
	 * reading the first long from its bytes, gives IN_SYNC.
	 */
	protected int calculateKind() throws TeamException {
		if (myResourceVariant instanceof CommandlineResourceVariant) {
			try {
				// the variant's bytes carry the sync kind
				return (int) Util.getLong(myResourceVariant.asBytes(), 0);
			} catch (Throwable t) {
				// Logs the local and remote and the raw byte array so that an unexpected encoding
				// can be seen.
				Debug.getInstance().log(Debug.DEBUG_VCS, MessageFormat.format("Unexpected error. local={0}, remote={1}, bytes={2}", getLocal(), getRemote(), Arrays.toString(getRemote().asBytes())));
				Debug.getInstance().log(Debug.DEBUG_VCS, t);
				return SyncInfo.IN_SYNC;
			}
		} else {
			return SyncInfo.IN_SYNC;
		}
	}

	@Override
	public String getChangelist() {
		return null;
	}
}
