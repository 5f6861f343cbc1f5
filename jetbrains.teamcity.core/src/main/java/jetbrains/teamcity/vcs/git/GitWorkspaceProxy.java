/*
 * Static facade that finds an IGitWorkspace implementation through the Eclipse extension registry,
 * under IGitWorkspace.EXTENSION_POINT_NAME, and forwards ref queries to it. The implementation is
 * looked up lazily on the first call and cached in a static field. Until one is found, every call
 * scans the registry again. The forwarding methods dereference the lookup result directly, so
 * callers check isAvailable first; with no implementation they would fail with a
 * NullPointerException.
 */
package jetbrains.teamcity.vcs.git;

import jetbrains.teamcity.core.Debug;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.jetbrains.annotations.NotNull;

public class GitWorkspaceProxy {
	/**
	 * Stays null until an extension that reports itself available is instantiated; after that it
	 * is never reset.
	 */
	private static IGitWorkspace myImplementor;

	private static IGitWorkspace getWorkspaceImplementor() {
		if (myImplementor == null) {
			final IExtensionRegistry reg = Platform.getExtensionRegistry();
			final IConfigurationElement[] extensions = reg.getConfigurationElementsFor(IGitWorkspace.EXTENSION_POINT_NAME);
			if (extensions != null) {
				// The loop does not stop at a match, so if several extensions are available, the
				// last one scanned is kept.
				for (final IConfigurationElement ext : extensions) {
					try {
						final Object instance = ext.createExecutableExtension("class"); //$NON-NLS-1$
						if (instance instanceof IGitWorkspace && ((IGitWorkspace) instance).isAvailable()) {
							myImplementor = (IGitWorkspace) instance;
							Debug.getInstance().log(Debug.DEBUG_VCS, String.format("%s Workspace activated", instance.getClass().getName())); //$NON-NLS-1$
						} else {
							Debug.getInstance().log(Debug.DEBUG_VCS, String.format("No %s support", instance.getClass().getName())); //$NON-NLS-1$
						}
					} catch (Throwable e) {
						Debug.getInstance().log(Debug.DEBUG_VCS, String.format("No %s support", ext.getAttribute("class"))); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}
		}
		return myImplementor;
	}

	/**
	 * Calling this also triggers and caches the lookup.
	 */
	public static boolean isAvailable() {
		if (getWorkspaceImplementor() != null) {
			return true;
		}
		return false;
	}

	@SuppressWarnings("null") @NotNull public static String[] getRefSpec(final @NotNull IProject project) {
		// Uses the single-argument overload, which GitWorkspace maps to keepHead = true.
		return getWorkspaceImplementor().getRefSpec(project);
	}

	@SuppressWarnings("null") @NotNull public static String[] getAllLocalRefs(final @NotNull IProject project) {
		return getWorkspaceImplementor().getAllLocalRefs(project);
	}

	@SuppressWarnings("null") @NotNull public static String[] getAllRemoteRefs(final @NotNull IProject project) {
		return getWorkspaceImplementor().getAllRemoteRefs(project);
	}

	@SuppressWarnings("null") @NotNull public static String[] getAllLocalRefs() {
		return getWorkspaceImplementor().getAllLocalRefs();
	}

	@SuppressWarnings("null") @NotNull public static String[] getAllRemoteRefs() {
		return getWorkspaceImplementor().getAllRemoteRefs();
	}

}
