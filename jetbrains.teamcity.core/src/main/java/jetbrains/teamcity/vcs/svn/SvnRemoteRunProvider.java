/*
 * Abstract base for Subversion remote-run providers. It reports the fixed VCS type "SVN" and, by
 * default, only logs a working-copy-upgrade exception at debug level.
 */
package jetbrains.teamcity.vcs.svn;

import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.remote.IRemoteRunProvider;
import jetbrains.teamcity.core.remote.VcsTypeAware;

public abstract class SvnRemoteRunProvider implements IRemoteRunProvider, VcsTypeAware {
  public void processWCUpgradeRequired(final WCUpgradeRequiredException e) {
    Debug.Category.DEBUG_VCS.getLogger(getClass()).debug(e);
  }

  public final String getVcsType() {
    return "SVN";
  }
}
