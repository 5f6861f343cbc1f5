/*
 * Offers the Git remote-run provider only when the EGit plug-in can be loaded at version 2.0.0 or
 * later, checking this once and caching the answer. The subscriber and the change set manager are
 * created lazily on first request while the provider is active, kept for later calls, and disposed
 * together by dispose.
 */
package jetbrains.teamcity.vcs.git;

import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.remote.IRemoteRunProvider;

import org.eclipse.egit.core.Activator;
import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;
import org.jetbrains.annotations.NotNull;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public class GitRemoterunProvider implements IRemoteRunProvider {

    private GitSubscriber mySubscriber;
    private GitChangeSetManager myChangesetManager;

    public GitRemoterunProvider() {
    }

    /* (non-Javadoc)
     * @see jetbrains.teamcity.core.remote.IRemoteRunProvider#createChangeSetManager(org.eclipse.team.internal.core.subscribers.ActiveChangeSet)
     */
    @Override
    public ActiveChangeSetManager createChangeSetManager(ActiveChangeSet defaultChangeset) {
        // The manager is created only once, so a default change set passed on a later call is
        // ignored.
        if (myChangesetManager == null && isActive()) {
            myChangesetManager = new GitChangeSetManager(getSubscriber(), defaultChangeset);
        }
        return myChangesetManager;
    }

    /* (non-Javadoc)
     * @see jetbrains.teamcity.core.remote.IRemoteRunProvider#dispose()
     */
    @Override
    public void dispose() {
        if (myChangesetManager != null) {
            myChangesetManager.dispose();
        }
        if (mySubscriber != null) {
            mySubscriber.dispose();
        }
    }

    /* (non-Javadoc)
     * @see jetbrains.teamcity.core.remote.IRemoteRunProvider#getSubscriber()
     */
    @Override
    public @NotNull
    Subscriber getSubscriber() {
        if (mySubscriber == null && isActive()) {
            mySubscriber = GitSubscriber.getInstance();
        }
        return mySubscriber;
    }

    /**
     * Null until the first isAvailable call; after that it holds the answer, negative ones
     * included, for every instance for the rest of the class's life.
     */
    private static Boolean active;

    public static boolean isAvailable() {
        if (active == null) {
            try {
                // Referring to the EGit Activator class raises an error when the plug-in is
                // missing, and the Throwable catch turns that into false.
                Class<Activator> requiredClass = Activator.class;
                Debug.getInstance().log(Debug.DEBUG_VCS_DETAIL,
                    String.format("%s: Required class found: %s", GitRemoterunProvider.class.getName(), requiredClass.getName()));

                Bundle bundle = Activator.getDefault().getBundle();
                Version version = Util.getBundleVersion(bundle);
                Version lowest = new Version(2, 0, 0);
                // For example 2.0.0 or 3.1.0 passes, while 1.3.0 compares lower and fails.
                active = (version.compareTo(lowest) >= 0);
            } catch (Throwable t) {
                active = false;
            }
        }
        return active;
    }

    /* (non-Javadoc)
     * @see jetbrains.teamcity.core.remote.IRemoteRunProvider#isActive()
     */
    @Override
    public boolean isActive() {
        return isAvailable();
    }

}
