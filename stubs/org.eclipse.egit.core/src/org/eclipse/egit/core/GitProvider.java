// Stand-in for EGit: a small working replacement written from this plug-in's calls, not the real library.
package org.eclipse.egit.core;

import org.eclipse.team.core.RepositoryProvider;

/**
 * The Git team provider: a project mapped to it (RepositoryProvider.map with ID) is shared with Git.
 * Mapping and unmapping need no setup, the repository is found from the project's location.
 */
public class GitProvider extends RepositoryProvider {

  public static final String ID = "org.eclipse.egit.core.GitProvider";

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
