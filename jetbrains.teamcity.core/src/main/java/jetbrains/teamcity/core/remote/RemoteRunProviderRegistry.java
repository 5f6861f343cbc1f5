/*
 * Keeps the remote-run providers that report themselves active, in the order the constructor lists
 * them, and hands out their subscribers in that same order. getChangeSetManager builds one
 * workspace change set manager over this list on first use, under the instance lock. dispose
 * closes that manager first, then each provider, and empties the list.
 */
package jetbrains.teamcity.core.remote;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import jetbrains.teamcity.vcs.TCWorkspaceChangeSetManager;
import jetbrains.teamcity.vcs.generic.CommandlineRemoterunProvider;
import jetbrains.teamcity.vcs.generic.GenericRemoterunProvider;
import jetbrains.teamcity.vcs.git.GitRemoterunProvider;
import jetbrains.teamcity.vcs.p4.P4RemoterunProvider;
import jetbrains.teamcity.vcs.svn.standalone.SVNStandaloneRemoteRunProvider;

import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;
import org.jetbrains.annotations.NotNull;

/**
 * Holds the active remote-run providers. The generic provider comes before the command-line one,
 * whose subscriber asks the generic subscriber which projects are already served.
 */
@SuppressWarnings("restriction")
public class RemoteRunProviderRegistry {

  private final List<IRemoteRunProvider> myProviders = new ArrayList<IRemoteRunProvider>();
  private TCWorkspaceChangeSetManager myChangeSetManager;

  public RemoteRunProviderRegistry() {
    // each provider checks by itself whether its VCS plug-in is installed
    final IRemoteRunProvider[] all = {new GitRemoterunProvider(), new P4RemoterunProvider(),
        new SVNStandaloneRemoteRunProvider(), new GenericRemoterunProvider(), new CommandlineRemoterunProvider()};
    // An inactive provider is dropped here, so no other method ever sees it.
    for (final IRemoteRunProvider provider : all) {
      if (provider.isActive()) {
        myProviders.add(provider);
      }
    }
  }

  @NotNull
  public Collection<IRemoteRunProvider> getProviders() {
    // The view is read-only but live, so it reads empty after dispose clears the list.
    return Collections.unmodifiableList(myProviders);
  }

  /**
   * @return the subscribers of the active providers, in provider order
   */
  @NotNull
  public Collection<Subscriber> getSubscribers() {
    final List<Subscriber> out = new ArrayList<Subscriber>();
    for (final IRemoteRunProvider provider : myProviders) {
      final Subscriber subscriber = provider.getSubscriber();
      // A provider with no subscriber is skipped, so this list can be shorter than the provider
      // list.
      if (subscriber != null) {
        out.add(subscriber);
      }
    }
    return out;
  }

  @NotNull
  public synchronized ActiveChangeSetManager getChangeSetManager() {
    // Built at most once until dispose; synchronized so concurrent first calls share one manager.
    if (myChangeSetManager == null) {
      myChangeSetManager = new TCWorkspaceChangeSetManager(myProviders);
    }
    return myChangeSetManager;
  }

  public synchronized void dispose() {
    if (myChangeSetManager != null) {
      myChangeSetManager.dispose();
      // Cleared so a second dispose does not dispose the manager again; a later call builds a
      // fresh manager over the empty provider list.
      myChangeSetManager = null;
    }
    for (final IRemoteRunProvider provider : myProviders) {
      provider.dispose();
    }
    myProviders.clear();
  }
}
