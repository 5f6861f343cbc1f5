/*
 * Works out, for an Eclipse project shared with Git through EGit, a pair of refs (local first,
 * remote second) and lists the local and remote branch refs of one project or of the whole
 * workspace. getRefSpec checks per-project persistent properties first, then workspace
 * preferences, and finally inspects the repository's HEAD. When that fails it logs the error and
 * falls back to HEAD with remotes/origin/master. The listing methods gather names into hash sets,
 * so duplicates collapse and the order is not kept. No state is held between calls; each call
 * reads settings and repository data again.
 */
package jetbrains.teamcity.vcs.git;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.Constants;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.egit.core.project.GitProjectData;
import org.eclipse.egit.core.project.RepositoryMapping;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GitWorkspace implements IGitWorkspace {

	/**
	 * Remote ref returned second when no remote branch can be matched to HEAD or when detection
	 * fails.
	 */
	private static final String REMOTES_ORIGIN_MASTER_DEFAULT = "remotes/origin/master";

	/**
	 * Returns EGit Repository object from specified Eclipse Project
	 *
	 * @param project
	 * @return {@link Repository} object
	 */
	public static @Nullable
	Repository getRepository(final @NotNull IProject project) {
		// Null comes back when the project has no Git project data or no repository mapping, so
		// every caller checks the result before using it.
		final GitProjectData gpd = GitProjectData.get(project);
		if (gpd != null) {
			RepositoryMapping rpm = gpd.getRepositoryMapping(project);
			if (rpm != null) {
				return rpm.getRepository();
			}
		}
		return null;
	}

	private static boolean useWorkspaceSettings() {
		// Workspace-wide switch for the ref preferences; an unset boolean in the preference store
		// reads as false.
		return Activator.getDefault().getPreferenceStore().getBoolean("jetbrains.teamcity.vcs.git.enable.refs.props"); //$NON-NLS-1$
	}

	/**
	 * Returns list of RefSpecs for Git implementation. List contains two string
	 * for local and remote ref specified in GIT_LOCAL_REF_KEY and
	 * GIT_REMOTE_REF_KEY
	 *
	 * @param prj - {@link IProject}
	 * @return array of string
	 */
	@SuppressWarnings("null") @Override @NotNull public String[] getRefSpec(final IProject prj) {
		// Passing keepHead as true means a symbolic HEAD is reported as "HEAD" rather than as the
		// branch it points to.
		return getRefSpec(prj, true);
	}

	/**
	 * Project properties win only when both are set; if either is missing, the code skips the
	 * workspace preferences (because of the else-if) and goes straight to HEAD detection.
	 */
	@SuppressWarnings("null") @Override @NotNull
	public String[] getRefSpec(final IProject prj, final boolean keepHead) {
		final Repository repo = getRepository(prj);
		try {
			if (useProjectSettings(prj)) {
				final String prjLocalRef = prj.getPersistentProperty(Constants.ProjectProps.GIT_LOCAL_REF_KEY);
				final String prjRemoteRef = prj.getPersistentProperty(Constants.ProjectProps.GIT_REMOTE_REF_KEY);
				if (prjLocalRef != null && prjRemoteRef != null) {
					return new String[] { prjLocalRef, prjRemoteRef };
				}
			} else if (useWorkspaceSettings()) {
				final String workspaceLocalRef = Activator.getDefault().getPreferenceStore()
						.getString("jetbrains.teamcity.vcs.git.localref"); //$NON-NLS-1$
				final String workspaceRemoteRef = Activator.getDefault().getPreferenceStore()
						.getString("jetbrains.teamcity.vcs.git.remoteref"); //$NON-NLS-1$
				if (workspaceLocalRef != null && workspaceRemoteRef != null) {
					return new String[] { workspaceLocalRef, workspaceRemoteRef };
				}
			}
			if (repo != null && repo.getRefDatabase() != null) {
				final Ref checkedOutHeadRef = repo.getRef("HEAD"); //$NON-NLS-1$
				if (checkedOutHeadRef != null) {
					if (checkedOutHeadRef.isSymbolic()) {
						// Symbolic HEAD: for HEAD -> refs/heads/feature the local name is
						// "feature", and the first remote ref that strips to the same name wins.
						// For refs/remotes/origin/feature the result is {"HEAD",
						// "refs/remotes/origin/feature"}, or {"refs/heads/feature", ...} when
						// keepHead is false. A ref such as refs/remotes/upstream/feature is not
						// stripped and so never matches.
						final String localBranchName = getBranchName(checkedOutHeadRef.getTarget().getName());
						for (final Map.Entry<String, Ref> refsEntry : repo.getRefDatabase()
								.getRefs("refs/remotes/").entrySet()) { //$NON-NLS-1$
							final String remoteBranchName = getBranchName(refsEntry.getValue().getName());
							if (localBranchName.equals(remoteBranchName)) {
								return new String[] {
										(keepHead) ? checkedOutHeadRef.getName() : checkedOutHeadRef.getTarget()
												.getName(), refsEntry.getValue().getName() };
							}
						}
					} else {
						// Detached HEAD: the first remote ref (in map order) whose commit id
						// equals HEAD's is paired with it.
						for (final Map.Entry<String, Ref> refsEntry : repo.getRefDatabase()
								.getRefs("refs/remotes/").entrySet()) {
							if (refsEntry.getValue().getObjectId().equals(checkedOutHeadRef.getObjectId())) {
								return new String[] { checkedOutHeadRef.getName(), refsEntry.getValue().getName() };
							}
						}
					}
					// HEAD resolved, but no remote ref matched, so the HEAD name is paired with
					// the default remote.
					return new String[] { checkedOutHeadRef.getName(), REMOTES_ORIGIN_MASTER_DEFAULT };
				}
			}
		} catch (Exception e) {
			// Any failure is only logged; control then reaches the generic default below.
			Activator.getDefault().getLog().log(Util.createStatus(e));
		}
		Debug.getInstance().log(Debug.DEBUG_VCS, String.format("Could not detect RefSpec for '%s'. Return default one", prj)); //$NON-NLS-1$
		return new String[] { "HEAD", REMOTES_ORIGIN_MASTER_DEFAULT }; //$NON-NLS-1$
	}

	private static @NotNull
	String getBranchName(final @NotNull String fullpath) {
		// Strips only "refs/heads/" and "refs/remotes/origin/", so "refs/heads/dev" and
		// "refs/remotes/origin/dev" both give "dev". Any other ref is returned unchanged.
		if (fullpath.startsWith("refs/heads/")) { //$NON-NLS-1$
			return fullpath.substring("refs/heads/".length(), fullpath.length()); //$NON-NLS-1$
		} else if (fullpath.startsWith("refs/remotes/origin/")) { //$NON-NLS-1$
			return fullpath.substring("refs/remotes/origin/".length(), fullpath.length()); //$NON-NLS-1$
		} else {
			return fullpath;
		}
	}

	private static boolean useProjectSettings(final IProject prj) {
		try {
			// Both properties must parse as "true"; an unset property is null, which parses as
			// false.
			if (!Boolean.parseBoolean(prj.getPersistentProperty(Constants.ProjectProps.GIT_ENABLE_PROJECT_PROPS))
					|| !Boolean.parseBoolean(prj.getPersistentProperty(Constants.ProjectProps.GIT_ENABLE_REFS_SETTINGS))) {
				return false;
			}
			return true;
		} catch (CoreException e) {
			// If a property cannot be read, project settings count as disabled.
			return false;
		}
	}

	@Override
	@SuppressWarnings("null")
	@NotNull
	public String[] getAllLocalRefs() {
		// Union over every project in the workspace; a project without a repository still adds
		// "HEAD".
		final HashSet<String> all = new HashSet<String>();
		for (final IProject prj : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			all.addAll(Arrays.asList(getAllLocalRefs(prj)));
		}
		return all.toArray(new String[all.size()]);
	}

	@Override
	@SuppressWarnings("null")
	@NotNull
	public String[] getAllRemoteRefs() {
		final HashSet<String> all = new HashSet<String>();
		for (final IProject prj : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			all.addAll(Arrays.asList(getAllRemoteRefs(prj)));
		}
		return all.toArray(new String[all.size()]);
	}

	@SuppressWarnings("null") @Override @NotNull
	public String[] getAllLocalRefs(final IProject prj) {
		final HashSet<String> refs = new HashSet<String>();
		// "HEAD" is always listed, even when the project has no repository or reading refs fails.
		refs.add("HEAD"); //$NON-NLS-1$
		try {
			final Repository repo = getRepository(prj);
			if (repo != null && repo.getRefDatabase() != null) {
				for (final Map.Entry<String, Ref> refsEntry : repo.getRefDatabase().getRefs("refs/heads/").entrySet()) { //$NON-NLS-1$
					// Keys are ref names with the "refs/heads/" prefix removed (e.g. "master"),
					// unlike the full names getRefSpec returns.
					refs.add(refsEntry.getKey());
				}
			}
		} catch (Exception e) {
			Activator.getDefault().getLog().log(Util.createStatus(e));
		}
		return refs.toArray(new String[refs.size()]);
	}

	@Override
	@SuppressWarnings("null")
	@NotNull
	public String[] getAllRemoteRefs(final IProject prj) {
		final HashSet<String> refs = new HashSet<String>();
		try {
			final Repository repo = getRepository(prj);
			if (repo != null && repo.getRefDatabase() != null) {
				for (final Map.Entry<String, Ref> refsEntry : repo.getRefDatabase().getRefs("refs/remotes/").entrySet()) { //$NON-NLS-1$
					// Keys have "refs/remotes/" removed, e.g. "origin/master".
					refs.add(refsEntry.getKey());
				}
			}
		} catch (Exception e) {
			Activator.getDefault().getLog().log(Util.createStatus(e));
		}
		return refs.toArray(new String[refs.size()]);
	}

	@Override public boolean isAvailable() {
		// Availability is left to GitRemoterunProvider.
		return GitRemoterunProvider.isAvailable();
	}
}
