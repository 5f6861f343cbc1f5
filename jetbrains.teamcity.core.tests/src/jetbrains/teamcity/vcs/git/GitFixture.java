/*
 * Builds throwaway Git data for tests: a temp folder holding a bare origin and a JGit clone, plus
 * a workspace project over the clone's proj folder, mapped to the EGit provider once share is
 * called. Commits go through one helper that writes or removes files under proj/ and stamps them
 * from an advancing clock. Once the project exists, the helper also refreshes it and waits for the
 * synchronize jobs the edit started. close waits for pending synchronize jobs, then deletes the
 * project and the folder, so the fixture suits try-with-resources.
 */
package jetbrains.teamcity.vcs.git;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.TimeZone;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.vcs.TCWorkspaceChangeSetManager;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.egit.core.GitProvider;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.util.FileUtils;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.ui.synchronize.ISynchronizeManager;

/**
 * Test data: a bare origin repository, a clone of it whose master is pushed there, and a workspace
 * project over the clone's "proj" folder, shared with Git.
 */
class GitFixture implements AutoCloseable {

  final File dir;
  final File origin;
  final Git git;
  final Repository repo;
  IProject project;
  /**
   * The commit clock in epoch millis; each commit first adds step, and a step of 0 stamps every
   * commit with the same time.
   */
  long time = 1500000000000L;
  long step = 60000;

  GitFixture() throws Exception {
    // Resolved through getCanonicalFile, so paths built from dir are in their resolved form.
    dir = Files.createTempDirectory("git").toFile().getCanonicalFile();
    origin = new File(dir, "origin.git");
    Git.init().setBare(true).setDirectory(origin).call().close();
    git = Git.cloneRepository().setURI(origin.toURI().toString()).setDirectory(new File(dir, "work")).call();
    repo = git.getRepository();
  }

  /** Commits the pushed first state and makes the project over it. */
  GitFixture share(final String... pathsAndContents) throws Exception {
    commit("initial", pathsAndContents);
    git.push().call();
    final IWorkspace workspace = ResourcesPlugin.getWorkspace();
    // The temp folder's unique name keeps fixtures apart in the workspace.
    project = workspace.getRoot().getProject("git-" + dir.getName());
    final IProjectDescription description = workspace.newProjectDescription(project.getName());
    description.setLocation(new Path(new File(repo.getWorkTree(), "proj").getPath()));
    project.create(description, null);
    project.open(null);
    RepositoryProvider.map(project, GitProvider.ID);
    return this;
  }

  /** Writes (or, for a null content, deletes) files under proj/ and commits them. */
  RevCommit commit(final String message, final String... pathsAndContents) throws Exception {
    return commit(git, message, pathsAndContents);
  }

  RevCommit commit(final Git git, final String message, final String... pathsAndContents) throws Exception {
    // Path and content alternate: ("a.txt", "x", "b.txt", null) writes a.txt and removes b.txt.
    for (int i = 0; i < pathsAndContents.length; i += 2) {
      final String path = "proj/" + pathsAndContents[i];
      final File file = new File(git.getRepository().getWorkTree(), path);
      if (pathsAndContents[i + 1] == null) {
        // A null content removes the file from the index and the work tree.
        git.rm().addFilepattern(path).call();
      } else {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), pathsAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
        git.add().addFilepattern(path).call();
      }
    }
    final PersonIdent ident = new PersonIdent("tester", "tester@example.com", new Date(time += step), TimeZone.getTimeZone("UTC"));
    final CommitCommand commit = git.commit().setMessage(message).setAuthor(ident).setCommitter(ident);
    final RevCommit out = commit.call();
    // share's first commit comes before the project exists, so it skips the refresh.
    if (project != null) {
      project.refreshLocal(IResource.DEPTH_INFINITE, null);
      Job.getJobManager().join(ISynchronizeManager.FAMILY_SYNCHRONIZE_OPERATION, null); // the refresh the edit started
    }
    return out;
  }

  /** A second clone of the origin, as another developer's. */
  Git other() throws Exception {
    return Git.cloneRepository().setURI(origin.toURI().toString()).setDirectory(new File(dir, "other")).call();
  }

  static GitSubscriber subscriber() {
    for (final Object subscriber : Activator.getDefault().getProvider().getSubscribers()) {
      if (subscriber instanceof GitSubscriber) {
        return (GitSubscriber) subscriber;
      }
    }
    throw new AssertionError("no Git subscriber");
  }

  static GitChangeSetManager changeSetManager() {
    // The provider's change set manager must be a TCWorkspaceChangeSetManager, or the cast throws.
    for (final Object manager : ((TCWorkspaceChangeSetManager) Activator.getDefault().getProvider().getChangeSetManager()).managers()) {
      if (manager instanceof GitChangeSetManager) {
        return (GitChangeSetManager) manager;
      }
    }
    throw new AssertionError("no Git change set manager");
  }

  /** Refreshes the subscriber and waits for its refresh job. */
  GitSubscriber refresh() throws Exception {
    final GitSubscriber subscriber = subscriber();
    subscriber.refresh(new IResource[] { project }, IResource.DEPTH_INFINITE, new NullProgressMonitor());
    // Waiting for every synchronize job means the subscriber has settled when returned.
    Job.getJobManager().join(ISynchronizeManager.FAMILY_SYNCHRONIZE_OPERATION, null);
    return subscriber;
  }

  @Override
  public void close() throws Exception {
    if (project != null) {
      Job.getJobManager().join(ISynchronizeManager.FAMILY_SYNCHRONIZE_OPERATION, null); // refreshes the refs' changes started
      // The files stay here; the whole temp folder is deleted below.
      project.delete(false, true, null);
    }
    git.close();
    FileUtils.delete(dir, FileUtils.RECURSIVE | FileUtils.RETRY);
  }
}
