/*
 * Unchecked exception that carries only a message.
 */
package jetbrains.teamcity.vcs.svn;

public class WCUpgradeRequiredException extends RuntimeException {
  public WCUpgradeRequiredException(final String msg) {
    super(msg);
  }
}
