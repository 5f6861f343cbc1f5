// Stand-in for EGit: a small working replacement written from this plug-in's calls, not the real library.
package org.eclipse.egit.core.project;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.egit.core.GitProvider;
import org.eclipse.team.core.RepositoryProvider;

/**
 * Git data of a project shared with the Git team provider: the repository its location lies in.
 */
public class GitProjectData {

  private final IProject myProject;
  private final RepositoryMapping myMapping;

  private GitProjectData(IProject project) {
    myProject = project;
    myMapping = RepositoryMapping.find(project);
  }

  /**
   * Null unless the project is accessible and mapped to the Git team provider.
   */
  public static GitProjectData get(IProject project) {
    return RepositoryProvider.getProvider(project, GitProvider.ID) != null ? new GitProjectData(project) : null;
  }

  /**
   * The mapping of the project's repository for a resource of this project; null for resources of
   * other projects or when no repository contains the project.
   */
  public RepositoryMapping getRepositoryMapping(IResource resource) {
    return myProject.equals(resource.getProject()) ? myMapping : null;
  }
}
