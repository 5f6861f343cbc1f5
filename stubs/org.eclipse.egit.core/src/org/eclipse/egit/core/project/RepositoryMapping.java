// Stand-in for EGit: a small working replacement written from this plug-in's calls, not the real library.
package org.eclipse.egit.core.project;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

/**
 * Ties a project to the Git repository whose work tree contains it. Repositories are opened once per
 * git directory and shared by all mappings.
 */
public class RepositoryMapping {

  private static final Map<File, Repository> ourRepositories = new HashMap<File, Repository>();

  private final Repository myRepository;

  private RepositoryMapping(Repository repository) {
    myRepository = repository;
  }

  /**
   * Null when the project has no local location or no git directory is found at or above it.
   */
  static RepositoryMapping find(IProject project) {
    IPath location = project.getLocation();
    if (location == null) {
      return null;
    }
    FileRepositoryBuilder builder = new FileRepositoryBuilder().findGitDir(location.toFile());
    File gitDir = builder.getGitDir();
    if (gitDir == null) {
      return null;
    }
    synchronized (ourRepositories) {
      Repository repository = ourRepositories.get(gitDir);
      if (repository == null) {
        try {
          repository = builder.build();
        } catch (IOException e) {
          return null;
        }
        ourRepositories.put(gitDir, repository);
      }
      return new RepositoryMapping(repository);
    }
  }

  public Repository getRepository() {
    return myRepository;
  }

  public File getWorkTree() {
    return myRepository.getWorkTree();
  }

  /**
   * The resource's path inside the work tree with '/' separators, "" for the work tree itself, null
   * for a resource outside it.
   */
  public String getRepoRelativePath(IResource resource) {
    IPath location = resource.getLocation();
    IPath root = new Path(getWorkTree().getAbsolutePath());
    if (location == null || !root.isPrefixOf(location)) {
      return null;
    }
    return location.removeFirstSegments(root.segmentCount()).setDevice(null).toString();
  }
}
