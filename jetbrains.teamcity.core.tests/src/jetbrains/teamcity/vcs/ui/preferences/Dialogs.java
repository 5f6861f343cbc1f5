package jetbrains.teamcity.vcs.ui.preferences;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * Opens the workbench's preference and property dialogs on a page and works their widgets as a
 * person does. Runs in the UI thread.
 */
class Dialogs {

  static PreferenceDialog preferences(final String pageId) {
    return open(PreferencesUtil.createPreferenceDialogOn(null, pageId, new String[] { pageId }, null));
  }

  static PreferenceDialog properties(final IProject project, final String pageId) {
    return open(PreferencesUtil.createPropertyDialogOn(null, project, pageId, new String[] { pageId }, null));
  }

  private static PreferenceDialog open(final PreferenceDialog dialog) {
    dialog.setBlockOnOpen(false);
    dialog.open();
    return dialog;
  }

  static Control page(final PreferenceDialog dialog) {
    return ((PreferencePage) dialog.getSelectedPage()).getControl();
  }

  /** Presses a button of the dialog's button bar, e.g. IDialogConstants.OK_ID. */
  static void press(final PreferenceDialog dialog, final int buttonId) {
    for (final Button button : find(dialog.getShell(), Button.class)) {
      if (Integer.valueOf(buttonId).equals(button.getData())) {
        click(button);
        return;
      }
    }
  }

  static void closeAll() {
    for (final Shell shell : Display.getCurrent().getShells()) {
      if (shell.getData() instanceof Dialog) {
        ((Dialog) shell.getData()).close();
      }
    }
  }

  static Button button(final Control root, final String text) {
    for (final Button button : find(root, Button.class)) {
      if (text.equals(button.getText())) {
        return button;
      }
    }
    throw new AssertionError("no button " + text);
  }

  /** A click: a check box toggles, a radio button is chosen in its group; each changed button hears it. */
  static void click(final Button button) {
    if ((button.getStyle() & SWT.RADIO) != 0) {
      for (final Button radio : find(button.getParent(), Button.class)) {
        if ((radio.getStyle() & SWT.RADIO) != 0 && radio.getSelection() != (radio == button)) {
          radio.setSelection(radio == button);
          radio.notifyListeners(SWT.Selection, new Event());
        }
      }
      return;
    }
    if ((button.getStyle() & SWT.CHECK) != 0) {
      button.setSelection(!button.getSelection());
    }
    button.notifyListeners(SWT.Selection, new Event());
  }

  /** The texts of the labels, buttons and groups. */
  static List<String> texts(final Control root) {
    final List<String> texts = new ArrayList<String>();
    for (final Control control : find(root, Control.class)) {
      if (control instanceof Label) texts.add(((Label) control).getText());
      if (control instanceof Button) texts.add(((Button) control).getText());
      if (control instanceof Group) texts.add(((Group) control).getText());
    }
    return texts;
  }

  /** The help context id set on the control or the nearest of its parents. */
  static Object help(final Control control) {
    for (Control c = control; c != null; c = c.getParent()) {
      if (c.getData("org.eclipse.ui.help") != null) {
        return c.getData("org.eclipse.ui.help");
      }
    }
    return null;
  }

  /** The controls of the type under the root, in creation order. */
  static <T> List<T> find(final Control root, final Class<T> type) {
    final List<T> found = new ArrayList<T>();
    if (type.isInstance(root)) {
      found.add(type.cast(root));
    }
    if (root instanceof Composite) {
      for (final Control child : ((Composite) root).getChildren()) {
        found.addAll(find(child, type));
      }
    }
    return found;
  }
}
