/*
 * A workspace preference page for the Git ref settings, backed by the plugin preference store
 * under three keys: the manual-mode flag, the local ref and the remote ref. When Git is available,
 * createContents builds a GitControl from the refs GitWorkspaceProxy reports and the stored
 * values; otherwise it shows a blank composite, and init's description tells the user Git was not
 * found. OK and Apply save through saveData, and Defaults pushes the store's default values into
 * the control.
 */
package jetbrains.teamcity.vcs.ui.preferences;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.vcs.git.GitWorkspaceProxy;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class GitPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
    public static final String PAGE_ID = "jetbrains.teamcity.ui.preferences.vcs.git";

    /**
     * Null when Git was unavailable at the time createContents ran.
     */
    protected GitControl myGitControl;
    
    @Override
    public void init(IWorkbench workbench) {
        // The description is null when Git is available, so no description text appears.
        setDescription(getPageDescription());
    }
    
    @Override
    protected Control createContents(Composite ancestor) {
        PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), "jetbrains.teamcity.help.vcs.git");
        // All reads and writes on this page go to the plugin's own store.
        setPreferenceStore(Activator.getDefault().getPreferenceStore());
        if (GitControl.isAvailable()) {
            String localRef = getPreferenceStore().getString("jetbrains.teamcity.vcs.git.localref");
            String remoteRef = getPreferenceStore().getString("jetbrains.teamcity.vcs.git.remoteref");
            myGitControl = new GitControl(ancestor, loadLocalRefs(), loadRemoteRefs(), localRef, remoteRef);
            // The constructor leaves neither radio selected; this call selects one and sets the
            // combos' enabled state to match.
            myGitControl.setEnableManualSetup(getPreferenceStore().getBoolean("jetbrains.teamcity.vcs.git.enable.refs.props"));
            return myGitControl.getControl();
        } else {
            return new Composite(ancestor, SWT.NONE);
        }
    }

    protected String [] loadRemoteRefs() {
        return GitWorkspaceProxy.getAllRemoteRefs();
    }

    protected String [] loadLocalRefs() {
        return GitWorkspaceProxy.getAllLocalRefs();
    }
    
    protected String getPageDescription() {
        if (!GitControl.isAvailable()) {
            return Messages.getString("GitPage.no.git.found.message");
        }
        return null;
    }

    private void saveData() {
        if (GitControl.isAvailable()) {
            boolean enableManualSetup = myGitControl.isEnableManualSetup();
            getPreferenceStore().setValue("jetbrains.teamcity.vcs.git.enable.refs.props", enableManualSetup);
            // The refs are written only in manual mode, so choosing the checked-out branch leaves
            // the previously saved refs in the store.
            if (enableManualSetup) {
                getPreferenceStore().setValue("jetbrains.teamcity.vcs.git.localref", myGitControl.getLocalRef());
                getPreferenceStore().setValue("jetbrains.teamcity.vcs.git.remoteref", myGitControl.getRemoteRef());
            }
        }   
    }
    
    @Override
    public boolean performOk() {
        saveData();
        // Always reports success; nothing in saveData signals a failure.
        return true;
    }
    
    @Override
    protected void performApply() {
        saveData();
        // The inherited performApply calls performOk, so the same values are written a second
        // time.
        super.performApply();
    }
    
    @Override
    protected void performDefaults() {
        // The control only exists when Git is available
        if (myGitControl != null) {
            // The setters ignore null; getDefaultString yields an empty string for a key that has
            // no registered default.
            myGitControl.setLocalRef(getPreferenceStore().getDefaultString("jetbrains.teamcity.vcs.git.localref"));
            myGitControl.setRemoteRef(getPreferenceStore().getDefaultString("jetbrains.teamcity.vcs.git.remoteref"));
            myGitControl.setEnableManualSetup(getPreferenceStore().getDefaultBoolean("jetbrains.teamcity.vcs.git.enable.refs.props"));
        }
        super.performDefaults();
    }
    
    /**
     * Gives the flag as the text "true" or "false".
     */
    protected String getPersistedEnableSettings() {
        return Boolean.toString(getPreferenceStore().getBoolean("jetbrains.teamcity.vcs.git.enable.refs.props"));
    }
    
    protected String getPersistedLocalRef() {
        // For a key with no stored value, getString on a JFace store returns that key's default.
        String storedValue = getPreferenceStore().getString("jetbrains.teamcity.vcs.git.localref");
        if (storedValue != null) {
            return storedValue;
        }
        return getPreferenceStore().getDefaultString("jetbrains.teamcity.vcs.git.localref");
    }

    protected String getPersistedRemoteRef() {
        String storedValue = getPreferenceStore().getString("jetbrains.teamcity.vcs.git.remoteref");
        if (storedValue != null) {
            return storedValue;
        }
        return getPreferenceStore().getDefaultString("jetbrains.teamcity.vcs.git.remoteref");
    }
}
