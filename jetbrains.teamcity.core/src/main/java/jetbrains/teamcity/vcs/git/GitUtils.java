/*
 * Gathers JGit helpers: reading a repository's first remote configuration, classifying how one
 * tree-walk entry differs across trees, and releasing a RevWalk through whichever of close or
 * release the loaded JGit provides.
 */
package jetbrains.teamcity.vcs.git;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.List;

import jetbrains.buildServer.util.ExceptionUtil;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.RemoteConfig;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GitUtils {

    /**
     * @param repo
     * @return the first remote configuration, or null if the repository has none
     */
    public static @Nullable
    RemoteConfig getConfig(final @NotNull Repository repo) throws URISyntaxException {
        List<RemoteConfig> configs = RemoteConfig.getAllRemoteConfigs(repo.getConfig());
        if (configs.isEmpty()) {
            return null;
        }
        // The first remote in the order getAllRemoteConfigs returns is used, and any others are
        // ignored.
        return configs.get(0);
    }
    
    /**
     * @param nTrees
     * @param tw
     * @return
     */
    public static @NotNull
    GitChangeType classifyChange(final int nTrees, final @NotNull TreeWalk tw) {
        // Tree 0 is compared against trees 1 to nTrees-1; with two trees, missing in 0 and present
        // in 1 gives DELETED, while present in 0 and missing in 1 gives ADDED.
        final FileMode mode0 = tw.getFileMode(0);
        if (FileMode.MISSING.equals(mode0)) {
            // If any other tree also lacks the path the entry is UNCHANGED; with nTrees of 1 the
            // loop is empty, so a missing path is DELETED.
            for (int i = 1; i < nTrees; i++) {
                if (FileMode.MISSING.equals(tw.getFileMode(i))) {
                    return GitChangeType.UNCHANGED;
                }
            }
            // file deleted
            return GitChangeType.DELETED;
        }
        boolean fileAdded = true;
        for (int i = 1; i < nTrees; i++) {
            if (!FileMode.MISSING.equals(tw.getFileMode(i))) {
                fileAdded = false;
                break;
            }
        }
        if (fileAdded) {
            return GitChangeType.ADDED;
        }
        // Reached only when some other tree has the path; MODIFIED means tree 0's object id
        // differs from that of every other tree.
        boolean fileModified = true;
        for (int i = 1; i < nTrees; i++) {
            if (tw.idEqual(0, i)) {
                fileModified = false;
                break;
            }
        }
        if (fileModified) {
            return GitChangeType.MODIFIED;
        }
        // check the mode
        int modeBits0 = mode0.getBits();
        boolean fileModeModified = true;
        for (int i = 1; i < nTrees; i++) {
            int modebits = tw.getFileMode(i).getBits();
            if (modebits == modeBits0) {
                fileModeModified = false;
                break;
            }
        }
        if (fileModeModified) {
            return GitChangeType.FILE_MODE_CHANGED;
        }
        return GitChangeType.UNCHANGED;
    }

    /**
     * Calls RevWalk#close(), or RevWalk#release() where close() is missing, via reflection.
     */
    public static void release( @NotNull RevWalk walk ) {
        Method method;
        try {
            // close is looked up first and release only when close is absent, so either JGit
            // variant works.
            method = RevWalk.class.getDeclaredMethod( "close" );
        } catch( NoSuchMethodException e ) {
            try {
                method = RevWalk.class.getDeclaredMethod( "release" );
            } catch (NoSuchMethodException cause) {
                throw new RuntimeException("RevWalk should have #close() or #release(). Report problem.");
            }
        }
        try {
            method.invoke( walk );
        } catch( InvocationTargetException e ) {
            // An exception thrown by close or release itself is rethrown from its cause rather
            // than wrapped in the reflection exception.
            ExceptionUtil.rethrowAsRuntimeException( e.getCause() );
        } catch( Throwable e ) {
            throw new RuntimeException( "Cannot release RevWalk: " + e.getMessage(), e );
        }
    }
}
