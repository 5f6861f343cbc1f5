/*
 * UI tests for the workspace preference page and the project property page, which edit seven
 * command-line templates, and for CommandFactory, which runs whichever set applies. Each test
 * opens a dialog through Dialogs, types into the text fields in KEYS order, presses OK or Cancel,
 * and checks the preference store or the project's persistent properties. run then executes the
 * factory's commands. Every template is an echo, so the output shows which set was used. One
 * project is shared by the whole class, and after each test any open dialogs are closed and the
 * seven preferences reset to their defaults.
 */
package jetbrains.teamcity.vcs.ui.preferences;

import static jetbrains.teamcity.vcs.ui.preferences.Dialogs.button;
import static jetbrains.teamcity.vcs.ui.preferences.Dialogs.click;
import static jetbrains.teamcity.vcs.ui.preferences.Dialogs.find;
import static jetbrains.teamcity.vcs.ui.preferences.Dialogs.page;
import static jetbrains.teamcity.vcs.ui.preferences.Dialogs.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jetbrains.teamcity.vcs.CommandLineArguments;
import com.jetbrains.teamcity.vcs.ETeamException;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.Constants.ProjectProps;
import jetbrains.teamcity.vcs.generic.CommandFactory;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class CLTIPreferencePageTest {

  /** The seven templates in the order of the page's fields. */
  private static final String[] KEYS = { "new", "modified", "conflict", "deleted", "add", "commit", "fetchcontent" };
  /**
   * Project property keys, index for index with KEYS: field i of the property page is stored under
   * PROPS[i].
   */
  private static final QualifiedName[] PROPS = { ProjectProps.CLTI_NEW_KEY, ProjectProps.CLTI_MODIFIED_KEY,
      ProjectProps.CLTI_CONFLICT_KEY, ProjectProps.CLTI_DELETED_KEY, ProjectProps.CLTI_ADD_KEY,
      ProjectProps.CLTI_COMMIT_KEY, ProjectProps.CLTI_FETCH_CONTENT };
  private static final String PROPERTY_PAGE_ID = "jetbrains.teamcity.ui.properties.generic.teamprovider";

  /**
   * Created before all tests and deleted after them. Its persistent properties are not reset
   * between tests.
   */
  private static IProject project;

  @BeforeAll
  public static void createProject() throws Exception {
    project = ResourcesPlugin.getWorkspace().getRoot().getProject("commandpages");
    project.create(null);
    project.open(null);
  }

  @AfterAll
  public static void deleteProject() throws Exception {
    project.delete(true, true, null);
  }

  @AfterEach
  public void restorePreferences() {
    // Dialogs opens dialogs non-blocking, so a failed assertion leaves them open. They are closed
    // here before the store is reset.
    Dialogs.closeAll();
    for (final String key : KEYS) {
      // Each store key is this prefix plus a KEYS entry.
      store().setToDefault("jetbrains.teamcity.vcs.generic." + key);
    }
  }

  private static IPreferenceStore store() {
    return Activator.getDefault().getPreferenceStore();
  }

  /** What the factory's list command ("echo <name>") gives, and the content command's first word. */
  private static String run(final String expected) throws ETeamException {
    // Field 0 (new) and field 3 (deleted) are expected to each print one name, which the factory
    // returns as a path under the project root. For example, "echo w0" yields root/w0.
    final CommandFactory factory = new CommandFactory(project);
    final String root = project.getLocation().toOSString();
    assertEquals(Collections.singletonList(new File(root, expected + 0).getAbsolutePath()),
        factory.getNewCommand().execute(root, new CommandLineArguments()));
    assertEquals(Collections.singletonList(new File(root, expected + 3).getAbsolutePath()),
        factory.getDeletedCommand().execute(root, new CommandLineArguments()));
    // Field 6 is the content command, called with "a.txt". "echo w6" then prints "w6 a.txt", which
    // is returned trimmed for the caller to compare.
    return factory.getContentCommand().execute(root, new CommandLineArguments(Arrays.asList("a.txt"))).iterator().next().trim();
  }

  @Test
  public void preferencePageStoresTheSevenTemplatesThatCommandFactoryRuns() throws Exception {
    // The dialog opens without blocking, so the test goes on driving its widgets while it is
    // shown.
    PreferenceDialog dialog = Dialogs.preferences(CLTIPreferencePage.PAGE_ID);
    Control page = page(dialog);
    assertEquals(Messages.getString("CLTIPreferencePage.page.description"), ((PreferencePage) dialog.getSelectedPage()).getDescription());
    final List<String> texts = Dialogs.texts(page);
    // Six labels are shared with the generic team provider page. The seventh field's label, for
    // fetching remote content, is checked next.
    for (final String key : new String[] { "notadded", "modified", "conflict", "deleted", "add", "commit" }) {
      assertTrue(texts.contains(Messages.getString("GenericTeamProviderPage." + key + ".label")), key);
    }
    assertTrue(texts.containsAll(Arrays.asList(Messages.getString("CLTIPreferencePage.fetch_remote_content_label"),
        Messages.getString("GenericTeamProviderPage.commit_commands_group_description"),
        Messages.getString("GenericTeamProviderPage.content_command_description"))));
    assertEquals("jetbrains.teamcity.help.generic.teamprovider", Dialogs.help(page));

    // find returns fields in creation order, and the index-based writes and reads below rely on
    // that order matching KEYS.
    List<Text> fields = find(page, Text.class);
    assertEquals(KEYS.length, fields.size());
    for (int i = 0; i < KEYS.length; i++) {
      // The surrounding spaces check that the page trims each value before storing it.
      fields.get(i).setText(" echo w" + i + " ");
    }
    press(dialog, IDialogConstants.OK_ID);
    for (int i = 0; i < KEYS.length; i++) {
      assertEquals("echo w" + i, store().getString("jetbrains.teamcity.vcs.generic." + KEYS[i]), "stored trimmed");
    }
    assertEquals("w6 a.txt", run("w"));

    // Restore Defaults fills the fields with the default values; the store keeps its own until OK
    dialog = Dialogs.preferences(CLTIPreferencePage.PAGE_ID);
    page = page(dialog);
    fields = find(page, Text.class);
    // The reopened page shows the stored values; field 4 is the "add" template.
    assertEquals("echo w4", fields.get(4).getText());
    click(button(page, JFaceResources.getString("defaults")));
    for (int i = 0; i < KEYS.length; i++) {
      // Restore Defaults fills the fields with the store's default strings but leaves the stored
      // values alone.
      assertEquals(store().getDefaultString("jetbrains.teamcity.vcs.generic." + KEYS[i]), fields.get(i).getText());
    }
    press(dialog, IDialogConstants.CANCEL_ID);
    // After Cancel, the store still holds what the earlier OK saved.
    assertEquals("echo w4", store().getString("jetbrains.teamcity.vcs.generic.add"));
  }

  @Test
  public void propertyPageStoresTheProjectsTemplatesThatCommandFactoryPrefers() throws Exception {
    for (int i = 0; i < KEYS.length; i++) {
      // The workspace templates are set directly, so the property page has known values to show
      // and to fall back to.
      store().setValue("jetbrains.teamcity.vcs.generic." + KEYS[i], "echo w" + i);
    }
    PreferenceDialog dialog = Dialogs.properties(project, PROPERTY_PAGE_ID);
    Control page = page(dialog);
    assertTrue(Dialogs.texts(page).contains(Messages.getString("CLTIProjectPropertyPage.page.description")));
    assertEquals("jetbrains.teamcity.help.generic.teamprovider", Dialogs.help(page));
    List<Text> fields = find(page, Text.class);
    // With project settings off, the fields show the workspace commands and are disabled.
    assertEquals("echo w1", fields.get(1).getText(), "project settings off: the workspace's commands show");
    assertFalse(fields.get(1).isEnabled());

    // The check box is found by its literal text, not by a message key.
    click(button(page, "Enable project specific settings"));
    assertTrue(fields.get(1).isEnabled());
    for (int i = 0; i < KEYS.length; i++) {
      fields.get(i).setText("echo p" + i);
    }
    press(dialog, IDialogConstants.OK_ID);
    // OK stores the switch as the string "true" and each template under its PROPS key.
    assertEquals("true", project.getPersistentProperty(ProjectProps.CLTI_ENABLE_PROJECTS_PROPS_KEY));
    for (int i = 0; i < KEYS.length; i++) {
      assertEquals("echo p" + i, project.getPersistentProperty(PROPS[i]));
    }
    // With the switch on, the factory runs the project's templates.
    assertEquals("p6 a.txt", run("p"));

    // reopened it shows them; Restore Defaults takes the workspace's commands; turned off, the workspace's are run
    dialog = Dialogs.properties(project, PROPERTY_PAGE_ID);
    page = page(dialog);
    fields = find(page, Text.class);
    assertEquals("echo p2", fields.get(2).getText());
    // On this page, Restore Defaults fills the fields with the workspace commands, not with the
    // store's default strings.
    click(button(page, JFaceResources.getString("defaults")));
    assertEquals("echo w2", fields.get(2).getText());
    fields.get(2).setText("echo p2");
    // The field is typed back to "echo p2" before the switch is turned off. The property keeps
    // that value, but with the switch at "false" the factory runs the workspace templates again.
    click(button(page, "Enable project specific settings"));
    press(dialog, IDialogConstants.OK_ID);
    assertEquals("false", project.getPersistentProperty(ProjectProps.CLTI_ENABLE_PROJECTS_PROPS_KEY));
    assertEquals("echo p2", project.getPersistentProperty(ProjectProps.CLTI_CONFLICT_KEY));
    assertEquals("w6 a.txt", run("w"));
  }
}
