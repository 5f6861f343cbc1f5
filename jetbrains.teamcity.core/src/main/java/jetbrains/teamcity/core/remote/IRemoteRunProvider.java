package jetbrains.teamcity.core.remote;

import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;

/**
 * One version-control system a remote run can collect local changes from.
 */
@SuppressWarnings("restriction")
public interface IRemoteRunProvider {

  /**
   * @return whether the VCS support this provider needs is present
   */
  boolean isActive();

  /**
   * @return the subscriber that reports the local changes, or null if the provider has none
   */
  Subscriber getSubscriber();

  /**
   * @param defaultChangeset the workspace's default change set
   * @return the provider's change set manager, or null if it groups no changes
   */
  ActiveChangeSetManager createChangeSetManager(ActiveChangeSet defaultChangeset);

  void dispose();
}
