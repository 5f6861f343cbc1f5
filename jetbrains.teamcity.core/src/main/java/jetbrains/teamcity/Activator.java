package jetbrains.teamcity;

import jetbrains.teamcity.core.remote.RemoteRunProviderRegistry;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.jetbrains.annotations.NotNull;
import org.osgi.framework.BundleContext;

/**
 * Plug-in activator: gives the preference store, the log and the registry of remote-run providers.
 */
public class Activator extends AbstractUIPlugin {

  public static final String PLUGIN_ID = "jetbrains.teamcity.core"; //$NON-NLS-1$

  private static Activator ourPlugin;

  private RemoteRunProviderRegistry myProvider;

  @Override
  public void start(final BundleContext context) throws Exception {
    super.start(context);
    ourPlugin = this;
  }

  @Override
  public void stop(final BundleContext context) throws Exception {
    synchronized (this) {
      if (myProvider != null) {
        myProvider.dispose();
        myProvider = null;
      }
    }
    ourPlugin = null;
    super.stop(context);
  }

  public static Activator getDefault() {
    return ourPlugin;
  }

  /**
   * The registry is created on first use, so the providers and their subscribers start only when
   * somebody asks for them.
   */
  @NotNull
  public synchronized RemoteRunProviderRegistry getProvider() {
    if (myProvider == null) {
      myProvider = new RemoteRunProviderRegistry();
    }
    return myProvider;
  }
}
