package jetbrains.teamcity.vcs.svn.standalone;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.jetbrains.annotations.Nullable;

/**
 * SVN credentials kept in the Eclipse secure storage.
 */
public class ModernEclipseSVNAuthenticationManager {

  /**
   * Credentials live under the root node as realm / kind nodes, each holding "username" and
   * "password".
   */
  public static class KeyringAuthenticationProvider {

    private static final String ROOT_NODE_PATH = "/jetbrains.teamcity.core/svn.credentials";

    /**
     * Null when the default secure storage cannot be opened.
     */
    @Nullable
    public static ISecurePreferences getRootNode() {
      final ISecurePreferences storage = SecurePreferencesFactory.getDefault();
      return storage != null ? storage.node(ROOT_NODE_PATH) : null;
    }
  }
}
