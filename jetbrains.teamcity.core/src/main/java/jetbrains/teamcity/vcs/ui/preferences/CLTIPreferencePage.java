/*
 * Workbench preference page that edits seven command strings kept in the plugin's preference store
 * under "jetbrains.teamcity.vcs.generic.*" keys. createContents builds the nested CLIControl,
 * binds the page to the Activator's store and fills the fields with stored values. performDefaults
 * refills the fields from the store's defaults without saving them. performOk and performApply
 * write the trimmed field texts back to the store. The getPersisted methods read the store
 * directly, so they report the last saved state and ignore unsaved edits in the fields.
 */
package jetbrains.teamcity.vcs.ui.preferences;

import jetbrains.teamcity.Activator;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class CLTIPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

  public static final String PAGE_ID = "jetbrains.teamcity.ui.preferences.generic.teamprovider";
  /**
   * Null until createContents runs. loadData, loadDefaultData and saveData all dereference it, so
   * they need the page contents to exist first.
   */
  protected CLIControl myCLIControl;


  /**
   * Only the description is set here; the preference store is bound later, in createContents.
   */
  public void init(final IWorkbench workbench) {
    setDescription(Messages.getString("CLTIPreferencePage.page.description"));
  }

  /**
   * Two-column grid of label and text rows, owned by a composite placed under the given parent.
   * Its only links to the page are setData for filling the fields and the getters for reading them
   * back.
   */
  public static class CLIControl {
    private final Composite myComposite;

    private final Text myNewCommand;
    private final Text myModifiedCommand;
    private final Text myConflictCommand;
    private final Text myDeletedCommand;

    private final Label myAddCommandLabel;
    private final Text myAddCommand;

    private final Label myCommitCommandLabel;
    private final Text myCommitCommand;

    private final Text myFetchContentCommand;
    private final Label myFetchContentLabel;
    private final Label myContentDescription;
    private final Label myCommitDescription;
    private final Label myConflictedCommandLabel;
    private final Label myModifiedCommandLabel;
    private final Label myNewCommandLabel;
    private final Label myDeletedCommandLabel;

    /**
     * Every field is final, so all widgets are created here. GridLayout fills cells left to right,
     * so the order of creation fixes each widget's row and column.
     */
    public CLIControl(final Composite ancestor) {


      GridLayout layout = new GridLayout();
      layout.numColumns = 2;
      layout.marginHeight = 0;
      // Zero margins keep the rows flush with the page composite, which also has zero margins.
      layout.marginWidth = 0;


      myComposite = new Composite(ancestor, SWT.NONE);
      myComposite.setLayout(layout);
      // FILL_BOTH lets the composite take all the space its parent's grid offers.
      GridData data = new GridData(GridData.FILL_BOTH);
      myComposite.setLayoutData(data);

      // Each row is a label in column one followed by its text field in column two.
      myNewCommandLabel = new Label(myComposite, SWT.NONE);
      myNewCommandLabel.setText(Messages.getString("GenericTeamProviderPage.notadded.label"));
      myNewCommand = new Text(myComposite, SWT.SINGLE | SWT.BORDER);
      // FILL_HORIZONTAL lets the text field widen with the page while the label keeps its
      // preferred width.
      myNewCommand.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

      myModifiedCommandLabel = new Label(myComposite, SWT.NONE);
      myModifiedCommandLabel.setText(Messages.getString("GenericTeamProviderPage.modified.label"));
      myModifiedCommand = new Text(myComposite, SWT.SINGLE | SWT.BORDER);
      myModifiedCommand.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

      myConflictedCommandLabel = new Label(myComposite, SWT.NONE);
      myConflictedCommandLabel.setText(Messages.getString("GenericTeamProviderPage.conflict.label"));
      myConflictCommand = new Text(myComposite, SWT.SINGLE | SWT.BORDER);
      myConflictCommand.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

      myDeletedCommandLabel = new Label(myComposite, SWT.NONE);
      myDeletedCommandLabel.setText(Messages.getString("GenericTeamProviderPage.deleted.label"));
      myDeletedCommand = new Text(myComposite, SWT.SINGLE | SWT.BORDER);
      myDeletedCommand.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));


      // Two empty labels fill both cells of one row, which leaves a blank line before the commit
      // description.
      new Label(myComposite, SWT.NONE);
      new Label(myComposite, SWT.NONE);

      myCommitDescription = new Label(myComposite, SWT.WRAP);
      myCommitDescription.setText(Messages.getString("GenericTeamProviderPage.commit_commands_group_description"));
      GridData layoutData = new GridData();
      // A span of 2 gives the description a whole row, so the next label starts again in column
      // one.
      layoutData.horizontalSpan = 2;
      myCommitDescription.setLayoutData(layoutData);

      // The add and commit rows form the group that the description above introduces.
      myAddCommandLabel = new Label(myComposite, SWT.NONE);
      myAddCommandLabel.setText(Messages.getString("GenericTeamProviderPage.add.label"));
      myAddCommand = new Text(myComposite, SWT.SINGLE | SWT.BORDER);
      myAddCommand.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

      myCommitCommandLabel = new Label(myComposite, SWT.NONE);
      myCommitCommandLabel.setText(Messages.getString("GenericTeamProviderPage.commit.label"));
      myCommitCommand = new Text(myComposite, SWT.SINGLE | SWT.BORDER);
      myCommitCommand.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));


      // This is the same empty spacer row, placed before the content description.
      new Label(myComposite, SWT.NONE);
      new Label(myComposite, SWT.NONE);

      myContentDescription = new Label(myComposite, SWT.WRAP);
      myContentDescription.setText(Messages.getString("GenericTeamProviderPage.content_command_description"));
      // A layout data object of its own: SWT caches sizes in it for the control it lays out.
      GridData contentLayoutData = new GridData();
      contentLayoutData.horizontalSpan = 2;
      myContentDescription.setLayoutData(contentLayoutData);

      // The fetch-content row is the last one in the grid.
      myFetchContentLabel = new Label(myComposite, SWT.NONE);
      myFetchContentLabel.setText(Messages.getString("CLTIPreferencePage.fetch_remote_content_label"));
      myFetchContentCommand = new Text(myComposite, SWT.SINGLE | SWT.BORDER);
      myFetchContentCommand.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));


    }

    /**
     * Arguments map by position in this order: new, modified, conflict, deleted, add, commit,
     * fetch content. That order differs from the field declarations. SWT's Text.setText rejects
     * null with IllegalArgumentException, so every argument must be non-null.
     */
    public void setData(final String newCommand,
                        final String modifiedCommand,
                        final String conflictCommand,
                        final String deletedCommand,
                        final String addCommand,
                        final String commitCommand, final String fetchContentCommand) {

      myNewCommand.setText(newCommand);
      myModifiedCommand.setText(modifiedCommand);
      myConflictCommand.setText(conflictCommand);
      myDeletedCommand.setText(deletedCommand);

      myAddCommand.setText(addCommand);
      myCommitCommand.setText(commitCommand);

      myFetchContentCommand.setText(fetchContentCommand);
    }

    public Control getControl() {
      return myComposite;
    }

    /**
     * Toggles every text field and every labelled widget, including both descriptions, so the
     * whole control greys out together. The four empty spacer labels are left as they are.
     */
    public void setEnabled(boolean enable) {
      myNewCommand.setEnabled(enable);
      myModifiedCommand.setEnabled(enable);
      myConflictCommand.setEnabled(enable);
      myDeletedCommand.setEnabled(enable);

      myAddCommand.setEnabled(enable);
      myCommitCommand.setEnabled(enable);

      myFetchContentCommand.setEnabled(enable);

      myAddCommandLabel.setEnabled(enable);
      myCommitCommandLabel.setEnabled(enable);

      myFetchContentLabel.setEnabled(enable);

      myContentDescription.setEnabled(enable);
      myCommitDescription.setEnabled(enable);
      myConflictedCommandLabel.setEnabled(enable);
      myModifiedCommandLabel.setEnabled(enable);
      myNewCommandLabel.setEnabled(enable);
      myDeletedCommandLabel.setEnabled(enable);
    }

    /**
     * The getters read the live widget text and trim it, so "  svn rm " is returned as "svn rm".
     * They need the widgets to be undisposed.
     */
    public String getDeletedCommand() {
      return myDeletedCommand.getText().trim();
    }

    public String getConflictedCommand() {
      return myConflictCommand.getText().trim();
    }

    public String getModifiedCommand() {
      return myModifiedCommand.getText().trim();
    }

    public String getNewCommand() {
      return myNewCommand.getText().trim();
    }

    public String getAddCommand() {
      return myAddCommand.getText().trim();
    }

    public String getCommitCommand() {
      return myCommitCommand.getText().trim();
    }

    public String getFetchContentCommand() {
      return myFetchContentCommand.getText().trim();
    }

  }

  /**
   * The page composite is one column with zero margins and holds only the CLIControl.
   */
  protected Control createContents(final Composite ancestor) {
    Composite pageComposite = new Composite(ancestor, SWT.NONE);
    GridLayout layout = new GridLayout();
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    pageComposite.setLayout(layout);

    myCLIControl = new CLIControl(pageComposite);

    // Attaches the help context to the page's own control.
    PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), "jetbrains.teamcity.help.generic.teamprovider");

    // loadData below reads through getPreferenceStore(), so the store must be bound before it
    // runs.
    setPreferenceStore(Activator.getDefault().getPreferenceStore());

    loadData();

    return pageComposite;
  }


  protected void doTests() {

  }

  private void loadData() {
    // Reads the current stored values in the same order that setData expects.
    myCLIControl.setData(getPreferenceStore().getString("jetbrains.teamcity.vcs.generic.new"),
                         getPreferenceStore().getString("jetbrains.teamcity.vcs.generic.modified"),
                         getPreferenceStore().getString("jetbrains.teamcity.vcs.generic.conflict"),
                         getPreferenceStore().getString("jetbrains.teamcity.vcs.generic.deleted"),
                         getPreferenceStore().getString("jetbrains.teamcity.vcs.generic.add"),
                         getPreferenceStore().getString("jetbrains.teamcity.vcs.generic.commit"),
                         getPreferenceStore().getString("jetbrains.teamcity.vcs.generic.fetchcontent"));
  }

  private void loadDefaultData() {
    // Reads the store's default values instead. Nothing is written until Apply or OK calls
    // saveData.
    myCLIControl.setData(getPreferenceStore().getDefaultString("jetbrains.teamcity.vcs.generic.new"),
                         getPreferenceStore().getDefaultString("jetbrains.teamcity.vcs.generic.modified"),
                         getPreferenceStore().getDefaultString("jetbrains.teamcity.vcs.generic.conflict"),
                         getPreferenceStore().getDefaultString("jetbrains.teamcity.vcs.generic.deleted"),
                         getPreferenceStore().getDefaultString("jetbrains.teamcity.vcs.generic.add"),
                         getPreferenceStore().getDefaultString("jetbrains.teamcity.vcs.generic.commit"),
                         getPreferenceStore().getDefaultString("jetbrains.teamcity.vcs.generic.fetchcontent"));
  }


  /**
   * Writes each field's trimmed text under its own key. Each key is separate, so the order of the
   * writes does not matter.
   */
  private void saveData() {
    getPreferenceStore().setValue("jetbrains.teamcity.vcs.generic.deleted", myCLIControl.getDeletedCommand());
    getPreferenceStore().setValue("jetbrains.teamcity.vcs.generic.conflict", myCLIControl.getConflictedCommand());
    getPreferenceStore().setValue("jetbrains.teamcity.vcs.generic.modified", myCLIControl.getModifiedCommand());
    getPreferenceStore().setValue("jetbrains.teamcity.vcs.generic.new", myCLIControl.getNewCommand());
    getPreferenceStore().setValue("jetbrains.teamcity.vcs.generic.add", myCLIControl.getAddCommand());
    getPreferenceStore().setValue("jetbrains.teamcity.vcs.generic.commit", myCLIControl.getCommitCommand());
    getPreferenceStore().setValue("jetbrains.teamcity.vcs.generic.fetchcontent", myCLIControl.getFetchContentCommand());
  }


  /**
   * Saves the fields and returns true, which lets the dialog close.
   */
  public boolean performOk() {
    saveData();

    return true;
  }

  @Override
  protected void performApply() {
    // The fields are saved before the base class runs its apply handling.
    saveData();
    super.performApply();
  }

  @Override
  protected void performDefaults() {
    // Fills the fields with defaults first, then lets the base class do its own default handling.
    loadDefaultData();
    super.performDefaults();
  }

  /**
   * Returns the stored value when it is non-null, otherwise the store's default for the same key.
   * It reads the store, not the text field. Each getPersisted method below follows this same
   * pattern for its own key.
   */
  protected String getPersistedNewCommand() {
    final String storedValue = getPreferenceStore().getString("jetbrains.teamcity.vcs.generic.new");
    if (storedValue != null) return storedValue;
    return getPreferenceStore().getDefaultString("jetbrains.teamcity.vcs.generic.new");
  }

  /**
   * The same pattern as above, for the modified-files key.
   */
  protected String getPersistedModifiedCommand() {
    final String storedValue = getPreferenceStore().getString("jetbrains.teamcity.vcs.generic.modified");
    if (storedValue != null) return storedValue;
    return getPreferenceStore().getDefaultString("jetbrains.teamcity.vcs.generic.modified");
  }

  /**
   * The same pattern as above, for the conflict key.
   */
  protected String getPersistedConflictCommand() {
    final String storedValue = getPreferenceStore().getString("jetbrains.teamcity.vcs.generic.conflict");
    if (storedValue != null) return storedValue;
    return getPreferenceStore().getDefaultString("jetbrains.teamcity.vcs.generic.conflict");
  }

  /**
   * The same pattern as above, for the deleted-files key.
   */
  protected String getPersistedDeletedCommand() {
    final String storedValue = getPreferenceStore().getString("jetbrains.teamcity.vcs.generic.deleted");
    if (storedValue != null) return storedValue;
    return getPreferenceStore().getDefaultString("jetbrains.teamcity.vcs.generic.deleted");
  }

  /**
   * The same pattern as above, for the add key.
   */
  protected String getPersistedAddCommand() {
    final String storedValue = getPreferenceStore().getString("jetbrains.teamcity.vcs.generic.add");
    if (storedValue != null) return storedValue;
    return getPreferenceStore().getDefaultString("jetbrains.teamcity.vcs.generic.add");
  }

  /**
   * The same pattern as above, for the commit key.
   */
  protected String getPersistedCommitCommand() {
    final String storedValue = getPreferenceStore().getString("jetbrains.teamcity.vcs.generic.commit");
    if (storedValue != null) return storedValue;
    return getPreferenceStore().getDefaultString("jetbrains.teamcity.vcs.generic.commit");
  }

  /**
   * The same pattern as above, for the fetch-content key.
   */
  protected String getPersistedContentCommand() {
    final String storedValue = getPreferenceStore().getString("jetbrains.teamcity.vcs.generic.fetchcontent");
    if (storedValue != null) return storedValue;
    return getPreferenceStore().getDefaultString("jetbrains.teamcity.vcs.generic.fetchcontent");
  }


}
