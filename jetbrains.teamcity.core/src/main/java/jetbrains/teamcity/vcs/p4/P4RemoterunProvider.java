/*
 * Serves remote runs from Perforce only when the installed Perforce plug-in bundle is older than
 * version 2008.2.0. Otherwise it stays inactive and its factory methods return null. The
 * subscriber and change-set manager are created lazily once and then shared. dispose releases
 * whichever of them exists.
 */
package jetbrains.teamcity.vcs.p4;

import com.perforce.team.core.PerforceProviderPlugin;

import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.remote.IRemoteRunProvider;

import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;
import org.jetbrains.annotations.NotNull;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * Remoterun provider for Perforce stuff
 */
public class P4RemoterunProvider implements IRemoteRunProvider {

	private P4Subscriber mySubscriber;
	private P4ChangeSetManager myChangesetManager;

	/**
	 * Set only by the constructor and stays false unless the version check passes.
	 */
	private boolean active;

	@SuppressWarnings({"ConstantConditions"})
	public P4RemoterunProvider() {
		try {
			Bundle bundle = PerforceProviderPlugin.getPlugin().getBundle();
			Version version = Util.getBundleVersion(bundle);
			Version highest = new Version(2008, 2, 0);
			if (version.compareTo(highest) < 0) {
				active = true;
				Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs/detail", String.format("Use %s for Perforce serving", getClass().getSimpleName()));
			} else {
				Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs/detail", String.format("Perforce %s cannot be served by %s", bundle.toString(), getClass().getSimpleName()));
			}
		} catch (Throwable t) {
			Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", t.getMessage());
		}
	}

	public boolean isActive() {
		return active;
	}

	public ActiveChangeSetManager createChangeSetManager(ActiveChangeSet defaultChangeset) {
		// Created on the first call only; later calls return the same manager and ignore the new
		// default set.
		if (myChangesetManager == null && isActive()) {
			myChangesetManager = new P4ChangeSetManager(getSubscriber(), defaultChangeset);
		}
		return myChangesetManager;
	}

	public void dispose() {
		if (myChangesetManager != null) {
			myChangesetManager.dispose();
		}
		if (mySubscriber != null) {
			mySubscriber.dispose();
		}
	}

	@NotNull
	public P4Subscriber getSubscriber() {
		// Created on the first call only when active, and the same instance is returned afterward.
		if (this.mySubscriber == null && isActive()) {
			this.mySubscriber = new P4Subscriber();
		}
		return mySubscriber;
	}
}
