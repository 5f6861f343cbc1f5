/*
 * Collects the entries that a change added, changed and removed as three sets. Callers fill them
 * through the getters, which return the live sets rather than copies. Because of GitDiffEntry
 * equality, a repeated path and revision counts once per set.
 */
package jetbrains.teamcity.vcs.git;

import java.util.Collection;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;

public class GitDiff {

	private final HashSet<GitDiffEntry> myAdded = new HashSet<GitDiffEntry>();
	private final HashSet<GitDiffEntry> myChanged = new HashSet<GitDiffEntry>();
	private final HashSet<GitDiffEntry> myRemoved = new HashSet<GitDiffEntry>();

	public GitDiff() {
	}

    /**
     * @return the added
     */
    public @NotNull
    Collection<GitDiffEntry> getAdded() {
		return myAdded;
	}
    
    /**
     * @return the changed
     */
    public @NotNull
    Collection<GitDiffEntry> getChanged() {
		return myChanged;
	}
    
    /**
     * @return the removed
     */
    public @NotNull
    Collection<GitDiffEntry> getRemoved() {
		return myRemoved;
	}
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return String.format( "added: %s\nchanged: %s\nremoved: %s", myAdded, myChanged, myRemoved );
    }

    /**
     * True only when all three sets are empty; one entry in any of them makes it false.
     */
    public boolean isEmpty() {
        if (myAdded.isEmpty() && myChanged.isEmpty() && myRemoved.isEmpty()) {
            return true;
        }
        return false;
    }
}
