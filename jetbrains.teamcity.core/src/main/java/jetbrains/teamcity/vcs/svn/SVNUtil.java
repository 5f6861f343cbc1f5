/*
 * Finds the name of Subversion's working-copy admin directory once, caches it, and tests directory
 * names against it.
 */
package jetbrains.teamcity.vcs.svn;

import jetbrains.teamcity.core.ReflectionUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SVNUtil {
  /**
   * Stays null until the first call to getAdminDirectoryName, then holds the resolved or fallback
   * name.
   */
  private static String ourAdminDirectoryName;

  public static boolean isAdminDirectoryName(@Nullable final String name) {
    // The match is exact and case-sensitive, and null gives false.
    return name != null && name.equals(getAdminDirectoryName());
  }

  @NotNull
  public static String getAdminDirectoryName() {
    if (ourAdminDirectoryName == null) {
      // SVNKit may be absent, so it is looked up reflectively with ".svn" as fallback
      try {
        ourAdminDirectoryName =
          ReflectionUtil.invoke(Class.forName("org.tmatesoft.svn.core.internal.wc.SVNFileUtil"), null, String.class,
                                         "getAdminDirectoryName", new Object[0]);
      } catch (Throwable e) {
        // Catching Throwable covers both a missing class and a failing call. The fallback is
        // cached too, so the lookup is not tried again.
        ourAdminDirectoryName = ".svn";
      }
    }
    return ourAdminDirectoryName;
  }
}
