// Stand-in for an SVN team provider: a small working replacement written from this plug-in's calls, not the real library.
package org.eclipse.team.svn.core;

import org.eclipse.team.core.RepositoryProvider;

/**
 * The SVN team provider: a project mapped to it (RepositoryProvider.map with ID) is shared with
 * Subversion; its working copy is read by the plug-in itself.
 */
public class SVNTeamProvider extends RepositoryProvider {

  public static final String ID = "org.eclipse.team.svn.core.svnnature";

  @Override
  public String getID() {
    return ID;
  }

  @Override
  public void configureProject() {
  }

  public void deconfigure() {
  }
}
