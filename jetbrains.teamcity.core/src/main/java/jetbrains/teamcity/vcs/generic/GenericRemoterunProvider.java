/*
 * Remote-run provider that creates a single GenericWorkspaceSubscriber on first request and
 * disposes it in dispose(). It always reports itself active and supplies no change-set manager.
 */
package jetbrains.teamcity.vcs.generic;

import jetbrains.teamcity.core.remote.IRemoteRunProvider;

import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"RedundantIfStatement"})
public class GenericRemoterunProvider implements IRemoteRunProvider {

	private GenericWorkspaceSubscriber mySubscriber;

	public ActiveChangeSetManager createChangeSetManager(ActiveChangeSet defaultChangeset) {
		return null;
	}

	public void dispose() {
		// The subscriber is only disposed if getSubscriber() ever created it.
		if (mySubscriber != null) {
			mySubscriber.dispose();
		}
	}

	@NotNull
	public GenericWorkspaceSubscriber getSubscriber() {
		// Created lazily and then reused, so every caller shares one subscriber.
		if (mySubscriber == null) {
			mySubscriber = new GenericWorkspaceSubscriber();
		}
		return mySubscriber;
	}

	public boolean isActive() {
		return true;
	}
}
