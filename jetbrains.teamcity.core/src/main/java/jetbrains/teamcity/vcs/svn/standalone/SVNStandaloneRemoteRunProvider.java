/*
 * Supplies the SVN subscriber for remote runs by creating a Manager on first request and disposing
 * it on demand; no change set manager is offered.
 */
package jetbrains.teamcity.vcs.svn.standalone;

import jetbrains.teamcity.core.remote.IRemoteRunProvider;

import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;
import org.jetbrains.annotations.NotNull;

public class SVNStandaloneRemoteRunProvider implements IRemoteRunProvider {

	private Manager myManager;
	
	
	public ActiveChangeSetManager createChangeSetManager(ActiveChangeSet defaultChangeset) {
		return null;
	}


	public void dispose() {
		if (myManager != null) {
			myManager.dispose();
		}
		myManager = null;
	}

	
	/**
	 * Recreates the Manager lazily after dispose(), so a later call gets a fresh subscriber.
	 */
	public @NotNull Subscriber getSubscriber() {
		if (myManager == null) {
			myManager = new Manager();
		}
		return myManager.getSubscriber();
	}


	public boolean isActive() {
		return true;
	}
}
