package jetbrains.teamcity.core;

import com.intellij.openapi.diagnostic.Logger;

import jetbrains.teamcity.Activator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.jetbrains.annotations.NotNull;

/**
 * Debug tracing by category. A category is an Eclipse debug option of this plug-in (for example
 * "jetbrains.teamcity.core/debug/vcs"); messages of a category are written to the plug-in log only
 * while that option is "true".
 */
public class Debug {

  public static final String DEBUG_PLATFORM = Activator.PLUGIN_ID + "/debug/platform"; //$NON-NLS-1$
  public static final String DEBUG_UI = Activator.PLUGIN_ID + "/debug/ui"; //$NON-NLS-1$
  public static final String DEBUG_VCS = Activator.PLUGIN_ID + "/debug/vcs"; //$NON-NLS-1$
  public static final String DEBUG_VCS_DETAIL = Activator.PLUGIN_ID + "/debug/vcs/detail"; //$NON-NLS-1$
  public static final String PERFORMANCE_VCS = Activator.PLUGIN_ID + "/perfomance/vcs"; //$NON-NLS-1$

  private static final Debug ourInstance = new Debug();

  private Debug() {
  }

  public static Debug getInstance() {
    return ourInstance;
  }

  private static boolean isEnabled(@NotNull final String category) {
    return "true".equalsIgnoreCase(Platform.getDebugOption(category)); //$NON-NLS-1$
  }

  public void log(@NotNull final String category, final String message) {
    log(category, message, null);
  }

  public void log(@NotNull final String category, final Throwable t) {
    log(category, String.valueOf(t), t);
  }

  public void log(@NotNull final String category, final String message, final Throwable t) {
    if (isEnabled(category)) {
      Platform.getLog(Debug.class).log(new Status(IStatus.INFO, Activator.PLUGIN_ID, String.format("[%s] %s", category, message), t)); //$NON-NLS-1$
    }
  }

  @NotNull
  public TimestampMarker createMarker(@NotNull final String category, @NotNull final String name) {
    return new TimestampMarker(category, name);
  }

  /**
   * Measures the time from its creation to each report.
   */
  public class TimestampMarker {
    private final String myCategory;
    private final String myName;
    private final long myStart = System.currentTimeMillis();

    TimestampMarker(final String category, final String name) {
      myCategory = category;
      myName = name;
    }

    /**
     * @return a marker of the same category and name that starts now
     */
    @NotNull
    public TimestampMarker createChild() {
      return new TimestampMarker(myCategory, myName);
    }

    public void report(final String message) {
      log(myCategory, String.format("%s: %s (%d ms)", myName, message, System.currentTimeMillis() - myStart)); //$NON-NLS-1$
    }
  }

  /**
   * Categories that hand out named loggers.
   */
  public enum Category {
    DEBUG_UI(Debug.DEBUG_UI), DEBUG_VCS(Debug.DEBUG_VCS), DEBUG_VCS_DETAIL(Debug.DEBUG_VCS_DETAIL);

    private final String myOption;

    Category(final String option) {
      myOption = option;
    }

    @NotNull
    public Logger getLogger(@NotNull final Class<?> cls) {
      return getLogger(cls.getName());
    }

    @NotNull
    public Logger getLogger(@NotNull final String name) {
      return Logger.getInstance(myOption + "#" + name); //$NON-NLS-1$
    }
  }
}
