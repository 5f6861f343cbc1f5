/*
 * UI tests for the workspace Git preference page and the project Git property page. Both pages
 * choose between following the checked-out branch and a manually entered local and remote ref. The
 * tests also check GitWorkspaceProxy.getRefSpec, which returns the pair the project uses. Before
 * all tests, a temporary repository is built with JGit and imported as a project shared through
 * EGit. Each test opens a page through Dialogs, switches the choice, edits the two combos and
 * presses OK. It then checks the preference store or the project's persistent properties, and the
 * resulting ref spec. After each test, open dialogs are closed and the three preference keys
 * reset.
 */
package jetbrains.teamcity.vcs.ui.preferences;

import static jetbrains.teamcity.vcs.ui.preferences.Dialogs.button;
import static jetbrains.teamcity.vcs.ui.preferences.Dialogs.click;
import static jetbrains.teamcity.vcs.ui.preferences.Dialogs.find;
import static jetbrains.teamcity.vcs.ui.preferences.Dialogs.page;
import static jetbrains.teamcity.vcs.ui.preferences.Dialogs.press;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.Constants.ProjectProps;
import jetbrains.teamcity.vcs.git.GitWorkspaceProxy;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.egit.core.GitProvider;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.team.core.RepositoryProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class GitPreferencePageTest {

  /**
   * This key and the next two are the store keys the preference page writes: the manual-choice
   * switch and the two refs.
   */
  private static final String ENABLE = "jetbrains.teamcity.vcs.git.enable.refs.props";
  private static final String LOCAL = "jetbrains.teamcity.vcs.git.localref";
  private static final String REMOTE = "jetbrains.teamcity.vcs.git.remoteref";
  /**
   * The manual pair used by both tests: local branch dev and its remote-tracking ref.
   */
  private static final String[] DEV = { "refs/heads/dev", "refs/remotes/origin/dev" };
  /**
   * The ref spec expected while following the checked-out branch: HEAD paired with origin's
   * master.
   */
  private static final String[] CHECKED_OUT = { "HEAD", "refs/remotes/origin/master" };

  private static IProject project;

  /** A repository on master with a branch dev, both known on the remote origin; the project shares it. */
  @BeforeAll
  public static void shareGitProject() throws Exception {
    // The repository lives in a temporary directory outside the workspace, and the project
    // description points at it.
    final File dir = Files.createTempDirectory("gitpages").toFile();
    try (Git git = Git.init().setDirectory(dir).call()) {
      Files.writeString(new File(dir, "a.txt").toPath(), "a");
      git.add().addFilepattern("a.txt").call();
      final RevCommit commit = git.commit().setMessage("first").call();
      git.branchCreate().setName("dev").call();
      // No remote is configured. The remote-tracking refs are written directly, pointing at the
      // first commit, so the pages have origin refs to list.
      for (final String ref : new String[] { "refs/remotes/origin/master", "refs/remotes/origin/dev" }) {
        final RefUpdate update = git.getRepository().updateRef(ref);
        update.setNewObjectId(commit);
        // Result NEW confirms that each ref did not exist before.
        assertEquals(RefUpdate.Result.NEW, update.update());
      }
    }
    project = ResourcesPlugin.getWorkspace().getRoot().getProject("gitpages");
    final IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription("gitpages");
    description.setLocation(new Path(dir.getAbsolutePath()));
    project.create(description, null);
    project.open(null);
    // Shares the project through the EGit provider, connecting it to the repository built above.
    RepositoryProvider.map(project, GitProvider.ID);
  }

  @AfterAll
  public static void deleteProject() throws Exception {
    project.delete(true, true, null);
  }

  @AfterEach
  public void restorePreferences() {
    Dialogs.closeAll();
    final IPreferenceStore store = Activator.getDefault().getPreferenceStore();
    for (final String key : new String[] { ENABLE, LOCAL, REMOTE }) {
      store.setToDefault(key);
    }
  }

  @Test
  public void preferencePageListsTheRefsAndStoresManualRefsThatGitWorkspaceFollows() {
    final IPreferenceStore store = Activator.getDefault().getPreferenceStore();
    PreferenceDialog dialog = Dialogs.preferences(GitPreferencePage.PAGE_ID);
    Control page = page(dialog);
    assertTrue(Dialogs.texts(page).containsAll(Arrays.asList(Messages.getString("GitControl.group_label"),
        Messages.getString("GitControl.checked_out_branch_choice"), Messages.getString("GitControl.manual_branch_choice"),
        Messages.getString("GitPage.local.ref.label"), Messages.getString("GitPage.remote.ref.label"))));
    assertEquals("jetbrains.teamcity.help.vcs.git", Dialogs.help(page));
    // The first combo lists local names such as HEAD, dev and master. The second lists
    // remote-tracking short names such as origin/dev.
    List<Combo> combos = find(page, Combo.class);
    assertTrue(Arrays.asList(combos.get(0).getItems()).containsAll(Arrays.asList("HEAD", "dev", "master")));
    assertTrue(Arrays.asList(combos.get(1).getItems()).containsAll(Arrays.asList("origin/dev", "origin/master")));
    // The checked-out choice is the default, so the local combo starts disabled.
    assertFalse(combos.get(0).isEnabled(), "the checked out branch is the default choice");

    // This is a radio button: Dialogs.click selects it, deselects the other radios in its group,
    // and fires a selection event on each one it changed.
    click(button(page, Messages.getString("GitControl.manual_branch_choice")));
    // Full ref names can be typed in, not just the short names the combos list.
    combos.get(0).setText(DEV[0]);
    combos.get(1).setText(DEV[1]);
    press(dialog, IDialogConstants.OK_ID);
    assertTrue(store.getBoolean(ENABLE));
    assertEquals(DEV[0], store.getString(LOCAL));
    assertEquals(DEV[1], store.getString(REMOTE));
    // With the switch on, getRefSpec returns the stored pair.
    assertArrayEquals(DEV, GitWorkspaceProxy.getRefSpec(project));

    // back to the checked out branch: the refs stay stored, but GitWorkspace follows HEAD again
    dialog = Dialogs.preferences(GitPreferencePage.PAGE_ID);
    page = page(dialog);
    assertEquals(DEV[0], find(page, Combo.class).get(0).getText());
    // Going back to the checked-out choice clears only the switch. The refs stay stored, and
    // getRefSpec returns CHECKED_OUT.
    click(button(page, Messages.getString("GitControl.checked_out_branch_choice")));
    press(dialog, IDialogConstants.OK_ID);
    assertFalse(store.getBoolean(ENABLE));
    assertEquals(DEV[0], store.getString(LOCAL));
    assertArrayEquals(CHECKED_OUT, GitWorkspaceProxy.getRefSpec(project));
  }

  @Test
  public void propertyPageStoresTheProjectsRefsAndClearsThemWhenTurnedOff() throws Exception {
    final IPreferenceStore store = Activator.getDefault().getPreferenceStore();
    // A workspace local ref is set so that Restore Defaults on the property page later shows a
    // known value.
    store.setValue(LOCAL, "refs/heads/master");
    PreferenceDialog dialog = Dialogs.properties(project, "jetbrains.teamcity.ui.properties.vcs.git");
    Control page = page(dialog);
    assertEquals("jetbrains.teamcity.help.vcs.git", Dialogs.help(page));
    List<Combo> combos = find(page, Combo.class);
    // With no project settings, the combos show the project's current spec, which is the
    // checked-out pair.
    assertEquals(CHECKED_OUT[0], combos.get(0).getText(), "the page shows the project's ref spec");
    assertEquals(CHECKED_OUT[1], combos.get(1).getText());
    // The manual choice stays disabled until project-specific settings are enabled.
    assertFalse(button(page, Messages.getString("GitControl.manual_branch_choice")).isEnabled());

    click(button(page, "Enable project specific settings"));
    click(button(page, Messages.getString("GitControl.manual_branch_choice")));
    assertTrue(combos.get(0).isEnabled());
    combos.get(0).setText(DEV[0]);
    combos.get(1).setText(DEV[1]);
    press(dialog, IDialogConstants.OK_ID);
    // The project-settings switch, the manual-ref switch, the local ref and the remote ref. The
    // expected values below follow the same order.
    final QualifiedName[] props = { ProjectProps.GIT_ENABLE_PROJECT_PROPS, ProjectProps.GIT_ENABLE_REFS_SETTINGS,
        ProjectProps.GIT_LOCAL_REF_KEY, ProjectProps.GIT_REMOTE_REF_KEY };
    for (int i = 0; i < props.length; i++) {
      assertEquals(new String[] { "true", "true", DEV[0], DEV[1] }[i], project.getPersistentProperty(props[i]));
    }
    assertArrayEquals(DEV, GitWorkspaceProxy.getRefSpec(project));

    // reopened it shows them; Restore Defaults takes the workspace refs; turned off, all four are cleared
    dialog = Dialogs.properties(project, "jetbrains.teamcity.ui.properties.vcs.git");
    page = page(dialog);
    combos = find(page, Combo.class);
    assertEquals(DEV[1], combos.get(1).getText());
    // Restore Defaults fills the combos from the workspace preferences, so the local combo shows
    // the ref stored at the start of this test.
    click(button(page, JFaceResources.getString("defaults")));
    assertEquals("refs/heads/master", combos.get(0).getText());
    // Turning project settings off and pressing OK removes all four properties rather than storing
    // "false".
    click(button(page, "Enable project specific settings"));
    press(dialog, IDialogConstants.OK_ID);
    for (final QualifiedName prop : props) {
      assertNull(project.getPersistentProperty(prop));
    }
    // With no project properties, getRefSpec returns to the checked-out pair.
    assertArrayEquals(CHECKED_OUT, GitWorkspaceProxy.getRefSpec(project));
  }
}
