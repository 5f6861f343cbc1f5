/*
 * Holds localized UI and error texts for the Git remote-run code, filled in by Eclipse NLS. When
 * the class loads, each public static String field receives the value whose key equals the field
 * name in the bundle named by BUNDLE_NAME. Fields ending in _pattern are used as String.format
 * templates, such as could_not_merge_pattern in PartialPushStrategy. A field and its properties
 * key must be renamed together, or the field no longer gets its text.
 */
package jetbrains.teamcity.vcs.git;

import org.eclipse.osgi.util.NLS;

@SuppressWarnings({"nls"})
public class Messages extends NLS
{
	// Base name of the properties file (messages.properties in this package) that NLS reads the
	// texts from.
	private final static String BUNDLE_NAME = "jetbrains.teamcity.vcs.git.messages"; //$NON-NLS-1$

	public static String CompletePushStrategy_chink_conflicting_error_message;
	public static String CompletePushStrategy_conflict_in_error_message;
	public static String CompletePushStrategy_conflicting_chunk_error_message;
	public static String CompletePushStrategy_could_not_merge_pattern;
	public static String CompletePushStrategy_merge_commit_pattern;
	public static String CompletePushStrategy_merge_failed_error_message;
	public static String GitChangeSetManager_git_commit_decorator_pattern;
	public static String GitChangeSetManager_wrong_refspec_error_message;
	public static String GitSubscriber_branch_switching_job_title;
	public static String GitSubscriber_could_not_initialize_error_message;
	public static String GitSubscriber_delayed_commit_multistatus_title;
	public static String GitSubscriber_diff_editor_remote_content_id;
	public static String GitSubscriber_diff_erditor_remote_content_id;
	public static String GitSubscriber_initialization_failed_error_message;
	public static String GitTeamProvider_no_commits_at_all_error_message;
	public static String GitTeamProvider_push_information_message_pattern;
	public static String GitTeamProvider_push_multistatus_header;
	public static String GitTeamProvider_push_ok_message_pattern;
	public static String GitTeamProvider_wrong_refspec_error_message;
	public static String GitWorkspaceProxy_cannot_access_to_implementation_error_message;
	public static String PartialPushStrategy_additional_merge_commit_pattern;

	// Runs at class initialization, so the fields are filled before any code can read them.
	static
	{
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	// Private, so the class is only a holder of static fields.
	private Messages()
	{
	}
}
