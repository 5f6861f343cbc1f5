/*
 * Gives the preference page texts by key from a single resource bundle, read once at class
 * initialization.
 */
package jetbrains.teamcity.vcs.ui.preferences;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import jetbrains.teamcity.core.Debug;

public class Messages {

  private static final String BUNDLE_NAME = "jetbrains.teamcity.vcs.ui.preferences.messages";

  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

  private Messages() {
  }

  public static String getString(String key) {
    try {
      return RESOURCE_BUNDLE.getString(key);
    } catch (MissingResourceException e) {
      Debug.Category.DEBUG_UI.getLogger(BUNDLE_NAME).error(String.format("Missing resource \"%s\"", key));
      // A key absent from the bundle is logged as an error and shown as "!key!", for example
      // "!label!", so the page still renders.
      return '!' + key + '!';
    }
  }
}
