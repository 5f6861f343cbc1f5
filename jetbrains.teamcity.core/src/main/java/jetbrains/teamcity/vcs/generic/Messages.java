/*
 * Holds localized strings: the static block has NLS fill each public static String field from the
 * matching key in the messages bundle of this package. The private constructor keeps the class
 * from being instantiated.
 */
package jetbrains.teamcity.vcs.generic;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    private static final String BUNDLE_NAME = "jetbrains.teamcity.vcs.generic.messages"; //$NON-NLS-1$

    public static String CommandLineWorkspaceSubscriber_apply_atch_step_name;
    public static String CommandLineWorkspaceSubscriber_commit_step_name;
    public static String CommandLineWorkspaceSubscriber_name;
    public static String CommandLineWorkspaceSubscriber_refresh_step_name;
    public static String CommandLineWorkspaceSubscriber_rollback_patch_step_name;
    public static String CommandLineWorkspaceSubscriber_synchronize_step_name;

    /**
     * Used as a String.format pattern whose %s receives the subscriber's simple class name.
     */
    public static String GenericWorkspaceSubscriber_delayed_commit_is_not_supported;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {
    }
}
