/*
 * A project property page that lets a user give one project its own seven command lines for the
 * generic command-line VCS integration, kept as persistent properties on the project resource. The
 * workbench calls setElement first, which adapts the selected element to an IProject;
 * createContents then builds a toggle, a description label and the inherited command editor, and
 * setupData fills them from the project. The toggle's state drives whether the label and editor
 * are enabled. performOk writes the flag and all seven commands back, and performApply shares that
 * path. The getPersisted overrides read a project property and fall back to the inherited value
 * when it is missing or unreadable.
 */
package jetbrains.teamcity.vcs.ui.preferences;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.Constants;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.ui.UIUtil;
import jetbrains.teamcity.ui.preferences.ProjectSpecificControl;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbenchPropertyPage;

public class CLTIProjectPropertyPage extends CLTIPreferencePage implements IWorkbenchPropertyPage {
	/**
	 * Null until setElement runs, and stays null if the element does not adapt to IProject; the
	 * save and load paths check for that, but the getPersisted overrides dereference it directly.
	 */
	private IProject myProject;
	private Label myDescriptionLabel;
	/**
	 * Its isEnabled state is the on/off switch for project-specific commands, read through
	 * isProjectSpecificEnabled.
	 */
	private ProjectSpecificControl myPrjSpecControl;
	
	public CLTIProjectPropertyPage() {
	}
	
	public IAdaptable getElement() {
		return myProject;
	}


	public void setElement(IAdaptable element) {
		// getAdapter returns null for elements that are not projects, which makes every save and
		// load branch below skip its work.
		myProject = element.getAdapter(IProject.class);
	}
	
	
	@Override
	protected void performApply() {
		// Apply and OK share one write path, so Apply also persists at once and reports a failed
		// write the same way.
		performOk();
	}
	
	@Override
	protected void performDefaults() {
		// Only acts while the override is on; getString returns the current workspace-wide command
		// values from the plugin store set in createContents, not the store's built-in defaults.
		if (myProject != null && isProjectSpecificEnabled()) {
			myCLIControl.setData(getPreferenceStore().getString("jetbrains.teamcity.vcs.generic.new"),
					getPreferenceStore().getString("jetbrains.teamcity.vcs.generic.modified"),
					getPreferenceStore().getString("jetbrains.teamcity.vcs.generic.conflict"),
					getPreferenceStore().getString("jetbrains.teamcity.vcs.generic.deleted"),
					getPreferenceStore().getString("jetbrains.teamcity.vcs.generic.add"),
					getPreferenceStore().getString("jetbrains.teamcity.vcs.generic.commit"),
					getPreferenceStore().getString("jetbrains.teamcity.vcs.generic.fetchcontent"));
		}
	}
	
	@Override
	public boolean performOk() {
		// A closed or deleted project cannot hold persistent properties, so nothing is written and
		// the page still closes by returning true.
		if (myProject != null && myProject.isAccessible()) {
			try {
				// The flag is saved as "true" or "false", and the commands are saved even when it
				// is off, so the user's entries survive switching the override off and on.
				boolean enabled = isProjectSpecificEnabled();				
				myProject.setPersistentProperty(Constants.ProjectProps.CLTI_ENABLE_PROJECTS_PROPS_KEY, Boolean.toString(enabled));
				myProject.setPersistentProperty(Constants.ProjectProps.CLTI_NEW_KEY, myCLIControl.getNewCommand());
				myProject.setPersistentProperty(Constants.ProjectProps.CLTI_MODIFIED_KEY, myCLIControl.getModifiedCommand());
				myProject.setPersistentProperty(Constants.ProjectProps.CLTI_CONFLICT_KEY, myCLIControl.getConflictedCommand());
				myProject.setPersistentProperty(Constants.ProjectProps.CLTI_DELETED_KEY, myCLIControl.getDeletedCommand());
				myProject.setPersistentProperty(Constants.ProjectProps.CLTI_ADD_KEY, myCLIControl.getAddCommand());
				myProject.setPersistentProperty(Constants.ProjectProps.CLTI_COMMIT_KEY, myCLIControl.getCommitCommand());
				myProject.setPersistentProperty(Constants.ProjectProps.CLTI_FETCH_CONTENT, myCLIControl.getFetchContentCommand());
			} catch (CoreException e) {
				// A failed write is logged, and the page stays open and tells why.
				Debug.getInstance().log(Debug.DEBUG_PLATFORM, e);
				setErrorMessage(e.getMessage());
				return false;
			}
		}
		return true;
	}
	
	@Override
	protected Control createContents(Composite ancestor) {
		// performDefaults reads the workspace-wide command values from this store.
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		
		// Outer composite
		Composite pageComposite = new Composite(ancestor, SWT.NONE);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight= 0;
		gridLayout.marginWidth= 0;		
		pageComposite.setLayout(gridLayout);
		pageComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// Created first so the toggle sits above the description and the command editor in the
		// one-column layout.
		myPrjSpecControl = new ProjectSpecificControl(pageComposite, "jetbrains.teamcity.ui.preferences.generic.teamprovider");
		myPrjSpecControl.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				setProjectSpecificEnabled(myPrjSpecControl.isEnabled());
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});
		
		myDescriptionLabel = UIUtil.createWrappingLabel(pageComposite, Messages.getString("CLTIProjectPropertyPage.page.description"), SWT.NONE);
		
		// The inherited editor (myCLIControl) is built inside this composite and must exist before
		// setupData fills it.
		Control content = super.createContents(pageComposite);
		content.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		// Runs last because it uses both the toggle and the inherited editor.
		setupData();
		
		return pageComposite;
	}
	
    private void setupData() {
    	if (myProject  != null && myProject.isAccessible()) {
			try {
				// Boolean.valueOf gives false for null or any text other than "true" in any case,
				// so a project that was never saved starts with the override off; for example null
				// gives false and "TRUE" gives true.
				Boolean specificEnabled = Boolean.valueOf(myProject.getPersistentProperty(Constants.ProjectProps.CLTI_ENABLE_PROJECTS_PROPS_KEY));
				// When off, the editor keeps whatever values the inherited page put in it.
				if (specificEnabled) {
					myCLIControl.setData(getPersistedNewCommand(), 
							getPersistedModifiedCommand(),
							getPersistedConflictCommand(),
							getPersistedDeletedCommand(),
							getPersistedAddCommand(),
							getPersistedCommitCommand(),
							getPersistedContentCommand());
				}
				myPrjSpecControl.setEnabled(specificEnabled);
				setProjectSpecificEnabled(specificEnabled);
			} catch (CoreException e) {
				// On a read failure the toggle and editor keep their initial states.
				Debug.getInstance().log(Debug.DEBUG_PLATFORM, e);
			}
		}
    }
	
    /**
     * The toggle itself is left active so the user can always switch back.
     */
    private void setProjectSpecificEnabled(boolean enable) {
    	myDescriptionLabel.setEnabled(enable);
		myCLIControl.setEnabled(enable);
    }
    
    
    private boolean isProjectSpecificEnabled() {
    	return myPrjSpecControl.isEnabled();
    }
 

	/**
	 * The project value wins; a null (never stored) value or a CoreException falls back to the
	 * inherited value, so an unsaved project shows the workspace command. The five getters that
	 * follow use the same pattern with their own keys.
	 */
	@Override
    protected String getPersistedNewCommand() {
        try {
            String storedValue = myProject.getPersistentProperty(Constants.ProjectProps.CLTI_NEW_KEY);
            if (storedValue != null) {
                return storedValue;
            }
        } catch (CoreException e) {
            Activator.getDefault().getLog().log(e.getStatus());
        }
        return super.getPersistedNewCommand();
    }

    @Override
    protected String getPersistedModifiedCommand() {
        try {
            String storedValue = myProject.getPersistentProperty(Constants.ProjectProps.CLTI_MODIFIED_KEY);
            if (storedValue != null) {
                return storedValue;
            }
        } catch (CoreException e) {
         Activator.getDefault().getLog().log(e.getStatus());
        }
        return super.getPersistedModifiedCommand(); 
    }
    
    
    @Override
    protected String getPersistedConflictCommand() {
    	try {
    		String storedValue = myProject.getPersistentProperty(Constants.ProjectProps.CLTI_CONFLICT_KEY);
    		if (storedValue != null) {
    			return storedValue;
    		}
    	} catch (CoreException e) {
    		Activator.getDefault().getLog().log(e.getStatus());
    	}
    	return super.getPersistedConflictCommand();
    }
    
    @Override
    protected String getPersistedDeletedCommand() {
    	try {
    		String storedValue = myProject.getPersistentProperty(Constants.ProjectProps.CLTI_DELETED_KEY);
    		if (storedValue != null) {
    			return storedValue;
    		}
    	} catch (CoreException e) {
    		Activator.getDefault().getLog().log(e.getStatus());
    	}
    	return super.getPersistedDeletedCommand();
    }
    
    @Override
    protected String getPersistedAddCommand() {
    	try {
    		String storedValue = myProject.getPersistentProperty(Constants.ProjectProps.CLTI_ADD_KEY);
    		if (storedValue != null) {
    			return storedValue;
    		}
    	} catch (CoreException e) {
    		Activator.getDefault().getLog().log(e.getStatus());
    	}
    	return super.getPersistedAddCommand();
    }
    
    @Override
    protected String getPersistedCommitCommand() {
    	try {
    		String storedValue = myProject.getPersistentProperty(Constants.ProjectProps.CLTI_COMMIT_KEY);
    		if (storedValue != null) {
    			return storedValue;
    		}
    	} catch (CoreException e) {
    		Activator.getDefault().getLog().log(e.getStatus());
    	}
    	return super.getPersistedCommitCommand();
    }
    
    /**
     * Same fallback, for the fetch-content command key.
     */
    @Override
    protected String getPersistedContentCommand() {
    	try {
    		String storedValue = myProject.getPersistentProperty(Constants.ProjectProps.CLTI_FETCH_CONTENT);
    		if (storedValue != null) {
    			return storedValue;
    		}
    	} catch (CoreException e) {
    		Activator.getDefault().getLog().log(e.getStatus());
    	}
    	return super.getPersistedContentCommand();
    }
}
