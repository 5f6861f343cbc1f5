/*
 * Holds one path and revision pair as a value, with equality, hashing and text all built from both
 * fields so that entries can be kept in hash sets.
 */
package jetbrains.teamcity.vcs.git;

import org.jetbrains.annotations.NotNull;

public class GitDiffEntry {

    private final String myPath;
    private final String myRevision;

    public GitDiffEntry(final @NotNull String path, final @NotNull String revision ) {
        myPath = path;
        myRevision = revision;
    }
    
    public @NotNull
    String getAbsolutePath() {
        return myPath;
    }
    
    public @NotNull
    String getRevision() {
        return myRevision;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof GitDiffEntry)) {
            // Any other type falls back to Object identity, which is false for a different object.
            return super.equals(obj);
        }
        return myPath.equals(((GitDiffEntry)obj).myPath) && myRevision.equals(((GitDiffEntry)obj).myRevision);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Equal entries format to the same string, so their hashes match; path a with revision b
        // hashes as the text a.b.
        return String.format( "%s.%s", myPath, myRevision ).hashCode();
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return String.format( "%s:%s", myPath, myRevision );
    }
}
