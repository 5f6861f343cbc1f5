package jetbrains.teamcity.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class UIUtil {

  private UIUtil() {
  }

  /**
   * Creates a label that wraps its text at the width of a grid-layout parent.
   */
  public static Label createWrappingLabel(final Composite parent, final String text, final int style) {
    final Label label = new Label(parent, style | SWT.WRAP);
    label.setText(text);
    final GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
    // without a width hint the label asks for one line as long as its text
    data.widthHint = 300;
    label.setLayoutData(data);
    return label;
  }
}
