package jetbrains.teamcity.vcs.p4;

import java.text.MessageFormat;

import org.jetbrains.annotations.NotNull;

public class P4SyncInfo {
  public static final String EMPTY_CHANGE_LIST = "<Default>";

  // undoes the Perforce escaping of special characters in depot paths
  private static String decode(@NotNull String depoPath) {
    // "%25" is replaced last so an escaped percent is not decoded twice: "%2540" becomes "%40",
    // not "@".
    return depoPath.replace("%40", "@").replace("%23", "#").replace("%2A", "*").replace("%25", "%");
  }

  public static String getId(final String port, final String depoPath) {
    return MessageFormat.format("perforce://{0}://{1}", new Object[] { port, decode(depoPath) });
  }
}
