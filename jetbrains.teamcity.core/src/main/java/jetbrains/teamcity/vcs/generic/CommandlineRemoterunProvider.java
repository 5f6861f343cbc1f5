/*
 * Creates a single CommandLineWorkspaceSubscriber on the first getSubscriber call and, in dispose,
 * releases its listeners if it was created. The provider offers no change set manager and always
 * reports itself active.
 */
package jetbrains.teamcity.vcs.generic;

import jetbrains.teamcity.core.remote.IRemoteRunProvider;

import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;
import org.jetbrains.annotations.NotNull;

public class CommandlineRemoterunProvider implements IRemoteRunProvider {

  private CommandLineWorkspaceSubscriber mySubscriber;

  public ActiveChangeSetManager createChangeSetManager(ActiveChangeSet defaultChangeset) {
    return null;
  }

  public void dispose() {
    if (mySubscriber != null) {
      mySubscriber.dispose();
    }
  }

  @NotNull
  public CommandLineWorkspaceSubscriber getSubscriber() {
    if (mySubscriber == null) {
      mySubscriber = new CommandLineWorkspaceSubscriber();
    }
    
    return mySubscriber;
  }

  public boolean isActive() {
    return true;
  }
}
