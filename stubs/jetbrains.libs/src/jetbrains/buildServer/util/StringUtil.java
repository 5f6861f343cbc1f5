// Stand-in for the maker's helper library: a small working replacement written from this plug-in's calls, not the real library.
package jetbrains.buildServer.util;

import org.jetbrains.annotations.Nullable;

/** String helpers. */
public class StringUtil {

  /** True for null, "" and text made only of whitespace. */
  public static boolean isEmptyOrSpaces(@Nullable String text) {
    return text == null || text.trim().isEmpty();
  }
}
