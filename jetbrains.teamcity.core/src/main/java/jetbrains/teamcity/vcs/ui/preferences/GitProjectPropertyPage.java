/*
 * Lets a user give one Eclipse project its own Git ref settings, kept as persistent properties on
 * that IProject. setElement must run first, because every read and write goes through myProject.
 * createContents builds a project-specific checkbox and, through the superclass, the Git controls
 * (myGitControl), only when GitControl is available. It then fills them from the stored flags and
 * the repository's ref spec. performOk writes or clears four properties, and the getPersisted*
 * overrides read them back, falling back to the inherited values when a property is absent or
 * unreadable.
 */
package jetbrains.teamcity.vcs.ui.preferences;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.Constants;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.ui.preferences.ProjectSpecificControl;
import jetbrains.teamcity.vcs.git.GitWorkspaceProxy;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbenchPropertyPage;

public class GitProjectPropertyPage extends GitPreferencePage implements IWorkbenchPropertyPage 
{
	/**
	 * Null when the element given to setElement does not adapt to IProject; the methods that write
	 * or load settings check for this first.
	 */
	private IProject myProject;
	/**
	 * Created only when GitControl is available. isProjectSpecificEnabled dereferences it, so
	 * callers stay behind the same availability check.
	 */
	private ProjectSpecificControl myPrjSpecControl;

	public IAdaptable getElement() 
	{
		return myProject;
	}

	public void setElement(IAdaptable element) 
	{
	    myProject = element.getAdapter(IProject.class);
	}

	
	@Override
	protected void performApply() 
	{
		// Apply and OK store the same way. A false result is dropped here, but the error message
		// set by performOk still shows.
		performOk();
	}

	@Override
	protected void performDefaults() 
	{
		if(GitControl.isAvailable())
		{
			if(myProject != null)
			{
				if(isProjectSpecificEnabled()){
					// Only the refs are reset, from the preference-store keys. The checkbox and
					// the manual-setup flag keep their current state.
					myGitControl.setLocalRef(getPreferenceStore().getString("jetbrains.teamcity.vcs.git.localref")); //$NON-NLS-1$
					myGitControl.setRemoteRef(getPreferenceStore().getString("jetbrains.teamcity.vcs.git.remoteref")); //$NON-NLS-1$
				}
			}	
		}
	}

	@Override
	protected String[] loadRemoteRefs()
	{
	    return GitWorkspaceProxy.getAllRemoteRefs(myProject);
	}
	
	@Override
	protected String[] loadLocalRefs() 
	{
	    return GitWorkspaceProxy.getAllLocalRefs(myProject);
	}
	
	@Override
	public boolean performOk() 
	{
		if(GitControl.isAvailable())
		{
			if(myProject != null)
			{
				try 
				{

					boolean enabled = isProjectSpecificEnabled();

					// When enabled, all four values are written. Otherwise each is set to null,
					// which removes the property, so the getPersisted* overrides fall back to the
					// superclass.
					if(enabled)
					{
						// Stored as "true", which Boolean.valueOf in setupData reads back as true.
						myProject.setPersistentProperty(Constants.ProjectProps.GIT_ENABLE_PROJECT_PROPS, Boolean.toString(enabled));
						myProject.setPersistentProperty(Constants.ProjectProps.GIT_ENABLE_REFS_SETTINGS, Boolean.toString(myGitControl.isEnableManualSetup()));
						myProject.setPersistentProperty(Constants.ProjectProps.GIT_LOCAL_REF_KEY, myGitControl.getLocalRef());
						myProject.setPersistentProperty(Constants.ProjectProps.GIT_REMOTE_REF_KEY, myGitControl.getRemoteRef());
					}
					else
					{
						myProject.setPersistentProperty(Constants.ProjectProps.GIT_ENABLE_PROJECT_PROPS, null);
						myProject.setPersistentProperty(Constants.ProjectProps.GIT_ENABLE_REFS_SETTINGS, null);
						myProject.setPersistentProperty(Constants.ProjectProps.GIT_LOCAL_REF_KEY, null);
						myProject.setPersistentProperty(Constants.ProjectProps.GIT_REMOTE_REF_KEY, null);
					}

					notifyProjectChanged(myProject);
				} 
				catch (CoreException e) 
				{
					Debug.getInstance().log(Debug.DEBUG_PLATFORM, e);
					// The page stays open and tells why, so the settings are not lost unnoticed.
					setErrorMessage(e.getMessage());
					return false;
				}
			}
		}
		return true;
	}
	
	private void notifyProjectChanged(IProject project) {
    }

    @Override
	protected Control createContents(Composite ancestor)
	{	
		Composite pageComposite = new Composite(ancestor, SWT.NONE);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		pageComposite.setLayout(gridLayout);

		if(GitControl.isAvailable())
		{
			// Order matters: super.createContents creates myGitControl, and setupData needs both
			// it and this checkbox, so it must come last.
			myPrjSpecControl = new ProjectSpecificControl(pageComposite, "jetbrains.teamcity.ui.preferences.vcs.git"); //$NON-NLS-1$

			myPrjSpecControl.addSelectionListener(new SelectionListener(){
				public void widgetDefaultSelected(SelectionEvent e) {
					widgetSelected(e);}

				public void widgetSelected(SelectionEvent e) {
					// Ticking or clearing the checkbox turns the Git controls on or off to match.
					setProjectSpecificEnabled(myPrjSpecControl.isEnabled());
				}});

			super.createContents(pageComposite);
			setupData();
		}
		else
		{
			Label descriptionLabel = new Label(pageComposite, SWT.NONE);
			descriptionLabel.setText(getPageDescription());
		}
		return pageComposite;
	}

	private void setupData()
	{
		// Settings are loaded only for an open, existing project.
		if(myProject != null && myProject.isAccessible())
		{
		    try 
            {
				// An absent property gives Boolean.valueOf(null) == false, so a project with no
				// saved settings starts with project-specific settings off.
				Boolean projectSpecificEnabled = Boolean.valueOf(myProject.getPersistentProperty(Constants.ProjectProps.GIT_ENABLE_PROJECT_PROPS));
				Boolean manualSetupEnabledSetting = Boolean.valueOf(getPersistedEnableSettings());

                       myGitControl.setEnableManualSetup(manualSetupEnabledSetting);
                       // The refs shown come from the repository's ref spec, not from the stored
                       // ref properties.
                       setupProjectRefs();
     

				// Sets the checkbox, then applies the same enabled state to the Git controls as a
				// click would through the listener.
				myPrjSpecControl.setEnabled(projectSpecificEnabled);
				setProjectSpecificEnabled(projectSpecificEnabled);
            } 
		    catch (CoreException e) 
            {
		        // On failure the controls keep whatever state super.createContents gave them.
		        Debug.getInstance().log(Debug.DEBUG_PLATFORM, e);
            }
		}
	}

	private void setupProjectRefs()
	    throws CoreException
	{
	    // spec[0] is the local ref and spec[1] the remote ref. For example, {"a","b"} on project
	    // "p" logs "Set RefSpec('a:b') as 'p' preferences".
	    String[] spec = GitWorkspaceProxy.getRefSpec(myProject);
	    Debug.getInstance().log(
	            Debug.DEBUG_UI, 
	            String.format("Set RefSpec('%s:%s') as '%s' preferences", spec[0], spec[1], myProject.getName()));
	    myGitControl.setLocalRef(spec[0]);
	    myGitControl.setRemoteRef(spec[1]);
	}
	
	private void setProjectSpecificEnabled(boolean enable)
	{
	    myGitControl.setEnabled(enable);
	}
	
	private boolean isProjectSpecificEnabled()
	{
		return myPrjSpecControl.isEnabled();
	}
	
	@Override
	protected String getPersistedEnableSettings() 
	{
		try {
			// Null means the value was never saved or was cleared by performOk, so the inherited
			// value applies. A read error is logged and falls back the same way.
			String storedValue = myProject.getPersistentProperty(Constants.ProjectProps.GIT_ENABLE_REFS_SETTINGS);
			if (storedValue != null) {
				return storedValue;
			}else {
				return super.getPersistedEnableSettings();
			}
		} catch (CoreException e) {
			Activator.getDefault().getLog().log(e.getStatus());
			return super.getPersistedEnableSettings();
		}
	}
	
		@Override
	protected String getPersistedLocalRef() 
	{
		try {
			// Same fallback rule as the enable setting, for the local ref.
			String storedValue = myProject.getPersistentProperty(Constants.ProjectProps.GIT_LOCAL_REF_KEY);
			if (storedValue != null) {
				return storedValue;
			}else {
				return super.getPersistedLocalRef();
			}
		} catch (CoreException e) {
			Activator.getDefault().getLog().log(e.getStatus());
			return super.getPersistedLocalRef();
		}
	}

	@Override
	protected String getPersistedRemoteRef() 
	{
		try {
			// Same fallback rule, for the remote ref.
			String storedValue = myProject.getPersistentProperty(Constants.ProjectProps.GIT_REMOTE_REF_KEY);
			if (storedValue != null) {
				return storedValue;
			}else {
				return super.getPersistedRemoteRef();
			}
		} catch (CoreException e) {
			Activator.getDefault().getLog().log(e.getStatus());
			return super.getPersistedRemoteRef();
		}
	}
}
