/*
 * An SWT widget group for choosing the local and remote Git refs used as a reference point; when
 * the Git integration is unavailable it is only an empty composite. Two radio buttons pick between
 * the checked-out branch and manually chosen refs, and updateState turns on the ref combos only
 * for manual mode, caching that result for isEnableManualSetup. Modify listeners copy each combo's
 * text into myLocalRef and myRemoteRef, so the getters always return the latest typed or selected
 * value. The constructor seeds those fields from the given defaults, and the setters update both
 * the field and its combo.
 */
package jetbrains.teamcity.vcs.ui.preferences;

import java.util.Arrays;
import java.util.Comparator;
import java.util.TreeSet;

import jetbrains.teamcity.vcs.git.GitWorkspaceProxy;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;

/**
 * Allow specify reference point for get diff with Team Server working tree. 
 *
 */
public class GitControl {
	private Combo myLocalRefCombo;
	private Combo myRemoteRefCombo;
	private Label myLocalRefLabel;
	private Label myRemoteRefLabel;
	private final Composite myControl;
	/**
	 * Current remote ref text; stays at the constructor default when Git is unavailable, because
	 * no combo exists to change it.
	 */
	private String myRemoteRef;
	private String myLocalRef;
	private Button myEnableManualSettings;
	/**
	 * Result of the last updateState call; false until one runs.
	 */
	private boolean isEnableSettings;
	private Button myUseBranchSettings;
	private Group myGroup;

	/**
	 * Asked each time rather than cached; the widgets exist only if this was true when the
	 * constructor ran.
	 */
	public static boolean isAvailable() {
		return GitWorkspaceProxy.isAvailable();
	}
	
	
	public GitControl(Composite ancestor, String[] localRefs, String[] remoteRefs, String localRefDefault, String remoteRefDefault) {
	    myControl = new Composite(ancestor, SWT.NONE);
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        myControl.setLayout(gridLayout);
        myControl.setLayoutData(new GridData(GridData.FILL_BOTH));

	    // Set before any widgets are built so the getters work even without Git, and loadData
	    // receives these defaults.
	    myLocalRef = localRefDefault;
	    myRemoteRef = remoteRefDefault;
	    
		if (isAvailable()) {
			// With Git, the zero-margin layout set above is replaced: only marginWidth stays zero,
			// and the layout data fills its cell without grabbing extra space the way FILL_BOTH
			// did.
			GridLayout layout = new GridLayout();
            layout.marginWidth = 0;
			layout.numColumns = 1;
			myControl.setLayout(layout);
			GridData data = new GridData();
			data.verticalAlignment = GridData.FILL;
			data.horizontalAlignment = GridData.FILL;
			myControl.setLayoutData(data);

			myGroup = new Group(myControl, SWT.SHADOW_NONE);
			myGroup.setText(Messages.getString("GitControl.group_label")); //$NON-NLS-1$
			myGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			GridLayout groupLayout = new GridLayout();
			myGroup.setLayout(groupLayout);
			
			// Both radios share the group as parent, so SWT keeps them mutually exclusive;
			// selecting either one changes the manual button's selection, which is why only that
			// button needs a listener.
			myUseBranchSettings = new Button(myGroup, SWT.RADIO);
			myUseBranchSettings.setText(Messages.getString("GitControl.checked_out_branch_choice"));
			
			myEnableManualSettings = new Button(myGroup, SWT.RADIO);
			myEnableManualSettings.setText(Messages.getString("GitControl.manual_branch_choice")); //$NON-NLS-1$
			myEnableManualSettings.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					updateState();
				}
				
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					updateState();
				}
			});
			
			myLocalRefLabel = new Label(myGroup, SWT.NONE);
			myLocalRefLabel.setText(Messages.getString("GitPage.local.ref.label"));
		
			myLocalRefCombo = new Combo(myGroup, SWT.DROP_DOWN);
			myLocalRefCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			// Also fires for setText calls from addRefs and setLocalRef, so the field follows
			// every change.
			myLocalRefCombo.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					myLocalRef = myLocalRefCombo.getText();
				}
			});
			
			myRemoteRefLabel = new Label(myGroup, SWT.NONE);
			myRemoteRefLabel.setText(Messages.getString("GitPage.remote.ref.label"));
			
			myRemoteRefCombo = new Combo(myGroup, SWT.DROP_DOWN);
			myRemoteRefCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			myRemoteRefCombo.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					myRemoteRef = myRemoteRefCombo.getText();
				}
			});
			
			loadData(localRefs, remoteRefs, myLocalRef, myRemoteRef);
			updateState();
		}
	}

    public Control getControl() {
        return myControl;
    }

    public String getRemoteRef() {
	    return myRemoteRef;
	}
	
	public String getLocalRef() {
	    return myLocalRef;
	}
	
	public void setRemoteRef(String ref) {
	    if (ref != null) {
	        myRemoteRef = ref;
	        if (isAvailable()) {
	            myRemoteRefCombo.setText(ref);
	        }
	    }
	}
	
	public void setLocalRef(String ref) {
	    if (ref != null) {
	        myLocalRef = ref;
	        if (isAvailable()) {
	            myLocalRefCombo.setText(ref);
	        }
	    }
	}
	
	/**
	 * Both ref arrays must be non-null; without Git nothing is added.
	 */
	protected void loadData(@NotNull String[] localRefs, @NotNull String[] remoteRefs, String localRefDefault, String remoteRefDefault) {
		if (isAvailable()) {
			addRefs(myLocalRefCombo, localRefs, localRefDefault);
			addRefs(myRemoteRefCombo, remoteRefs, remoteRefDefault);
		}
	}
	
	private void addRefs(Combo refCombo, @NotNull String[] refs, String defaultRef) {
		// The comparator orders strings the same way as natural ordering, and the set drops
		// duplicates; for example refs {"master", "dev", "master"} with default "main" give dev,
		// main, master. The default and every ref must be non-null, since compareTo is called on
		// them.
		TreeSet<String> sortedRefs = new TreeSet<String>(new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return o1.compareTo(o2);
			}
		});
		sortedRefs.add(defaultRef);
		sortedRefs.addAll(Arrays.asList(refs));
		for (String ref : sortedRefs) {
			// Blank entries are left out of the list; an empty default is therefore not listed,
			// but setText below still puts it in the text field.
			if (ref.trim().length() > 0) {
				refCombo.add(ref);
			}
		}
		// The combo is editable (DROP_DOWN), so this text may not match any listed item; setting
		// it fires the modify listener, which updates the field.
		refCombo.setText(defaultRef);
	}
	
	/**
	 * A null group means Git was unavailable at construction, so there is nothing to enable or
	 * disable.
	 */
	protected void setEnabled(boolean enable) {
		if (myGroup != null) {
			myGroup.setEnabled(enable);
			myEnableManualSettings.setEnabled(enable);
			myUseBranchSettings.setEnabled(enable);
			myLocalRefLabel.setEnabled(enable);
			myLocalRefCombo.setEnabled(enable);
			myRemoteRefLabel.setEnabled(enable);
			myRemoteRefCombo.setEnabled(enable);
			// Runs after re-enabling so the combos follow the radio choice again instead of
			// staying enabled while the branch option is selected.
			updateState();
		}
	}
	
	protected void updateState() {
		// Manual mode counts only when its radio is both selected and enabled, so
		// setEnabled(false) also makes isEnableManualSetup return false.
		isEnableSettings = myEnableManualSettings.getSelection() && myEnableManualSettings.isEnabled();
		myLocalRefLabel.setEnabled(isEnableSettings);
		myLocalRefCombo.setEnabled(isEnableSettings);
		myRemoteRefLabel.setEnabled(isEnableSettings);
		myRemoteRefCombo.setEnabled(isEnableSettings);
	}
	
	public boolean isEnableManualSetup() {
		return isEnableSettings;
	}
	
	public void setEnableManualSetup(boolean enabled){
		// setSelection fires no selection event, so both radios are set by hand and updateState is
		// called explicitly.
		myEnableManualSettings.setSelection(enabled);
		myUseBranchSettings.setSelection(!enabled);
		updateState();
	}
}
