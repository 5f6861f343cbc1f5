package jetbrains.teamcity.core.remote;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import jetbrains.teamcity.core.Debug;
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
    for (int i = 0; i < 5; i++) {
      try {
        final IRemoteRunProvider provider = create(i);
        if (provider.isActive()) {
          myProviders.add(provider);
        }
      } catch (LinkageError e) {
        // the provider's VCS plug-in is not installed
        Debug.getInstance().log(Debug.DEBUG_VCS, e);
      }
    }
  }

  private static IRemoteRunProvider create(final int index) {
    switch (index) {
      case 0: return new GitRemoterunProvider();
      case 1: return new P4RemoterunProvider();
      case 2: return new SVNStandaloneRemoteRunProvider();
      case 3: return new GenericRemoterunProvider();
      default: return new CommandlineRemoterunProvider();
    }
  }

  @NotNull
  public Collection<IRemoteRunProvider> getProviders() {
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
      if (subscriber != null) {
        out.add(subscriber);
      }
    }
    return out;
  }

  @NotNull
  public synchronized ActiveChangeSetManager getChangeSetManager() {
    if (myChangeSetManager == null) {
      myChangeSetManager = new TCWorkspaceChangeSetManager(myProviders);
    }
    return myChangeSetManager;
  }

  public synchronized void dispose() {
    if (myChangeSetManager != null) {
      myChangeSetManager.dispose();
      myChangeSetManager = null;
    }
    for (final IRemoteRunProvider provider : myProviders) {
      provider.dispose();
    }
    myProviders.clear();
  }
}
