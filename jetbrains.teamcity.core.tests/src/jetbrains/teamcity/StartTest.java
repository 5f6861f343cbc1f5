/*
 * Checks that the core bundle is active and wired up: the activator gives a preference store, the
 * provider's subscribers carry exactly the five expected simple class names, and the Git workspace
 * proxy reports itself available.
 */
package jetbrains.teamcity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.stream.Collectors;

import jetbrains.teamcity.vcs.git.GitWorkspaceProxy;

import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

public class StartTest {

  @Test
  public void bundleStartsAndHandsOutTheActiveProvidersSubscribers() {
    final Activator activator = Activator.getDefault();
    assertEquals(Bundle.ACTIVE, Platform.getBundle("jetbrains.teamcity.core").getState());
    assertTrue(activator.getPreferenceStore() != null);

    // Compares simple class names as a set, so the subscribers' order and packages do not matter,
    // but an extra or missing kind fails.
    final Set<String> subscribers = activator.getProvider().getSubscribers().stream()
        .map(s -> s.getClass().getSimpleName()).collect(Collectors.toSet());
    assertEquals(Set.of("GitSubscriber", "P4Subscriber", "SVNSubscriber", "GenericWorkspaceSubscriber",
        "CommandLineWorkspaceSubscriber"), subscribers);

    assertTrue(GitWorkspaceProxy.isAvailable(), "GitWorkspace is found through the extension point");
  }
}
