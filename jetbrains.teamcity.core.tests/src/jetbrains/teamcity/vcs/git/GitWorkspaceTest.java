/*
 * Checks the order in which GitWorkspace.getRefSpec picks the local and remote refs for a project.
 * Project properties win when enabled; otherwise workspace preferences win when enabled; otherwise
 * the refs come from the repository's HEAD. The preference store is global, so the finally block
 * returns all three keys to their defaults whatever the outcome.
 */
package jetbrains.teamcity.vcs.git;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.Constants.ProjectProps;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.Test;

public class GitWorkspaceTest {

  /**
   * These are the refs expected when HEAD is on master and origin/master tracks it.
   */
  private static final String[] TRACKED = { "refs/heads/master", "refs/remotes/origin/master" };

  @Test
  public void refSpecComesFromProjectSettingsThenWorkspaceSettingsThenHead() throws Exception {
    final IPreferenceStore store = Activator.getDefault().getPreferenceStore();
    try (GitFixture f = new GitFixture().share("a.txt", "a")) {
      final IProject project = f.project;
      final GitWorkspace workspace = new GitWorkspace();
      // With false the local part is the branch's full ref, while the one-argument form gives
      // "HEAD" for it.
      assertArrayEquals(TRACKED, workspace.getRefSpec(project, false));
      assertArrayEquals(new String[] { "HEAD", TRACKED[1] }, workspace.getRefSpec(project));

      // The workspace refs below apply only once this switch is set.
      store.setValue("jetbrains.teamcity.vcs.git.enable.refs.props", true);
      store.setValue("jetbrains.teamcity.vcs.git.localref", "refs/heads/ws");
      store.setValue("jetbrains.teamcity.vcs.git.remoteref", "refs/remotes/origin/ws");
      assertArrayEquals(new String[] { "refs/heads/ws", "refs/remotes/origin/ws" }, workspace.getRefSpec(project));

      // Project refs need both switches on; "TRUE" in upper case is accepted for the second.
      project.setPersistentProperty(ProjectProps.GIT_ENABLE_PROJECT_PROPS, "true");
      project.setPersistentProperty(ProjectProps.GIT_ENABLE_REFS_SETTINGS, "TRUE");
      project.setPersistentProperty(ProjectProps.GIT_LOCAL_REF_KEY, "refs/heads/prj");
      project.setPersistentProperty(ProjectProps.GIT_REMOTE_REF_KEY, "refs/remotes/origin/prj");
      assertArrayEquals(new String[] { "refs/heads/prj", "refs/remotes/origin/prj" }, workspace.getRefSpec(project));
      // project settings lacking a ref fall back to HEAD, not to the workspace settings
      project.setPersistentProperty(ProjectProps.GIT_REMOTE_REF_KEY, null);
      assertArrayEquals(TRACKED, workspace.getRefSpec(project, false));
      // Clearing both switches sends the next checks back to HEAD.
      project.setPersistentProperty(ProjectProps.GIT_ENABLE_PROJECT_PROPS, null);
      store.setToDefault("jetbrains.teamcity.vcs.git.enable.refs.props");

      // a branch no remote branch matches; a detached HEAD at the pushed commit
      final RevCommit pushed = f.git.log().call().iterator().next();
      f.git.checkout().setCreateBranch(true).setName("topic").call();
      // On the new branch no remote branch matches, so the local part is HEAD and the remote part
      // comes in short form without the refs/ prefix.
      assertArrayEquals(new String[] { "HEAD", "remotes/origin/master" }, workspace.getRefSpec(project, false));
      f.git.checkout().setName(pushed.name()).call();
      // Detached at that commit, the remote part is the full origin/master ref again.
      assertArrayEquals(new String[] { "HEAD", TRACKED[1] }, workspace.getRefSpec(project, false));
    } finally {
      store.setToDefault("jetbrains.teamcity.vcs.git.enable.refs.props");
      store.setToDefault("jetbrains.teamcity.vcs.git.localref");
      store.setToDefault("jetbrains.teamcity.vcs.git.remoteref");
    }
  }
}
