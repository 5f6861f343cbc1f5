package jetbrains.teamcity.ui.preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * Head of a project property page: a check box that turns project-specific settings on, and a
 * link to the workspace preference page that holds the settings otherwise.
 */
public class ProjectSpecificControl {

  private final Button myCheckBox;
  private final Link myLink;

  /**
   * @param pageId id of the workspace preference page the link opens
   */
  public ProjectSpecificControl(final Composite parent, final String pageId) {
    final Composite composite = new Composite(parent, SWT.NONE);
    final GridLayout layout = new GridLayout(2, false);
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    composite.setLayout(layout);
    composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    myCheckBox = new Button(composite, SWT.CHECK);
    myCheckBox.setText("Enable project specific settings"); //$NON-NLS-1$
    myCheckBox.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false));
    myCheckBox.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent e) {
        updateLink();
      }
    });

    myLink = new Link(composite, SWT.NONE);
    myLink.setText("<a>Configure Workspace Settings...</a>"); //$NON-NLS-1$
    myLink.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
    myLink.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent e) {
        PreferencesUtil.createPreferenceDialogOn(myLink.getShell(), pageId, new String[] { pageId }, null).open();
      }
    });
    updateLink();
  }

  /**
   * The listener hears the check box being switched by the user.
   */
  public void addSelectionListener(final SelectionListener listener) {
    myCheckBox.addSelectionListener(listener);
  }

  /**
   * @return whether project-specific settings are on
   */
  public boolean isEnabled() {
    return myCheckBox.getSelection();
  }

  public void setEnabled(final boolean enabled) {
    myCheckBox.setSelection(enabled);
    updateLink();
  }

  private void updateLink() {
    // the workspace settings matter only while the project's own are off
    myLink.setEnabled(!myCheckBox.getSelection());
  }
}
