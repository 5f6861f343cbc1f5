package jetbrains.teamcity.vcs.git;

import org.eclipse.core.resources.IProject;
import org.jetbrains.annotations.NotNull;

/**
 * Contract for Git back ends. GitWorkspaceProxy instantiates each contribution to
 * EXTENSION_POINT_NAME and keeps one whose isAvailable() is true. getRefSpec returns a {local,
 * remote} pair.
 */
public interface IGitWorkspace {

	/**
	 * Contributions must declare a "class" attribute, which the proxy instantiates.
	 */
	String EXTENSION_POINT_NAME = "jetbrains.teamcity.vcs.git.gitWorkspace";

	/**
	 * Returns list of RefSpecs for Project. List contains two string for local
	 * and remote ref specified.
	 *
	 * @param prj - {@link IProject}
	 * @return array of string
	 */
	@NotNull public String[] getRefSpec(IProject prj);

	/**
	 * Returns list of RefSpecs for Project. List contains two string for local
	 * and remote ref specified.
	 *
	 * @param prj - {@link IProject}
	 * @return array of string
	 */
	@NotNull public String[] getRefSpec(IProject prj, boolean keepHead);

	/**
	 * Returns list of all local refs for Project.
	 *
	 * @return array of string
	 */
	@NotNull public String[] getAllLocalRefs(IProject prj);

	/**
	 * Returns list of all remote refs for Project.
	 *
	 * @return array of string
	 */
	@NotNull public String[] getAllRemoteRefs(IProject prj);

	/**
	 * Returns list of all local refs for Workspace.
	 *
	 * @return array of string
	 */
	@NotNull public String[] getAllLocalRefs();

	/**
	 * Returns list of all remote refs for Workspace.
	 *
	 * @return array of string
	 */
	@NotNull public String[] getAllRemoteRefs();

	/**
	 * Defines is implementation is available With this implementation or not.
	 *
	 * @return true, if implementation is available for this configuration
	 */
	public boolean isAvailable();

}
