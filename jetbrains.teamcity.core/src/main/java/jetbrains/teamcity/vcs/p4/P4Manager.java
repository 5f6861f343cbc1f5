/*
 * Tracks Perforce files from file-state events, keyed by the OS location of their workspace file.
 * A file with a pending action goes into one map, and a file whose action became null goes into
 * the reverted map. After each batch, P4Subscriber is told which resources changed. Lookups read
 * the maps under the myActionsCache lock and then re-stat the file through its connection outside
 * the lock. If the stat fails or returns nothing, the cached entry is kept. Static helpers check
 * project sharing, build base storage from the depot file, and bring project connections online.
 * The constructor registers the listener and dispose removes it.
 */
package jetbrains.teamcity.vcs.p4;

import com.perforce.p4api.ConnectionCache;
import com.perforce.p4api.ConnectionParameters;
import com.perforce.p4api.IPerforceConnection;
import com.perforce.p4api.IPerforceFile;
import com.perforce.p4api.IPerforceFileStateChangeListener;
import com.perforce.p4api.PerforceException;
import com.perforce.p4api.PerforceFileAccess;
import com.perforce.team.core.PerforceProviderPlugin;
import com.perforce.team.core.PerforceTeamProvider;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;

/**
 * Keeps a shared mapping {Path, Perforce file} updated from Perforce file state events.
 */
class P4Manager implements IPerforceFileStateChangeListener {

	/**
	 * The Perforce provider id
	 */
	private static final String P4_PROVIDER_ID = "com.perforce.team.core.PerforceTeamProvider"; //$NON-NLS-1$

	/**
	 * Returns true only for a non-null, accessible project mapped to the Perforce provider id; a
	 * null or closed project gives false.
	 */
	public static boolean isProjectShared(IProject project) {
		if (project != null) {
			if (project.isAccessible()) {
				RepositoryProvider provider = RepositoryProvider.getProvider(project, P4_PROVIDER_ID);
				return provider != null;
			}
		}
		return false;
	}

	/**
	 * Notified once at the end of every handled event batch.
	 */
	private final P4Subscriber mySubscriber;

	P4Manager(P4Subscriber subscriber) {
		mySubscriber = subscriber;
		PerforceFileAccess.addPerforceFileStateChangeListener(this);

	}

	void dispose() {
		PerforceFileAccess.removePerforceFileStateChangeListener(this);
	}

	/**
	 * Returns null when the resource has no path or is not cached; otherwise returns a fresh stat
	 * result, or the cached entry if the stat is unavailable.
	 */
	public IPerforceFile getPerforceFile(IResource resource) {
		String path = PerforceProviderPlugin.getResourcePath(resource);
		if (path != null) {
			IPerforceFile file;
			// Both maps are guarded by the monitor of myActionsCache.
			synchronized (myActionsCache) {
				file = myActionsCache.get(path);
			}
			if (file != null) {
				IPerforceConnection connection = file.getPerforceConnection();
				if (connection != null && connection.getFileAccess() != null) {
					try {
						// The activator is passed as source, and this class's listener ignores
						// events carrying that source.
						IPerforceFile[] files = connection.getFileAccess().statFiles(Activator.getDefault(), new String[]{file.getClientPath()}, false);
						if (files != null && files.length > 0) {
							file = files[0];
						}
					} catch (PerforceException ignored) {
					}
				}
			}
			return file;
		}
		return null;
	}

	/**
	 * Works like getPerforceFile, but reads myRevertedFiles, which holds files whose last event
	 * carried no action.
	 */
	public IPerforceFile getRevertedFile(IResource resource) {
		String path = PerforceProviderPlugin.getResourcePath(resource);
		if (path != null) {
			IPerforceFile file;
			synchronized (myActionsCache) {
				file = myRevertedFiles.get(path);
			}
			if (file != null) {
				IPerforceConnection connection = file.getPerforceConnection();
				if (connection != null && connection.getFileAccess() != null) {
					try {
						IPerforceFile[] files = connection.getFileAccess().statFiles(Activator.getDefault(), new String[]{file.getClientPath()}, false);
						if (files != null && files.length > 0) {
							file = files[0];
						}
					} catch (PerforceException ignored) {
					}
				}
			}
			return file;
		}
		return null;
	}

	/**
	 * Collects the direct children of parent that contain or are cached deletes. For example, with
	 * parent "src", a deleted "src/C.java" adds file C.java, and a deleted "src/a/B.java" becomes
	 * "a/B.java" (two segments), which adds folder "a". The set keeps each folder only once.
	 */
	public Collection<IResource> getDeletedFiles(IResource parent) {
		Collection<IResource> result = new HashSet<IResource>();

		IPath parentPath = parent.getProjectRelativePath();

		Collection<IPerforceFile> p4files;
		synchronized (myActionsCache) {
			// A snapshot is taken under the lock, so mapping files to workspace resources does not
			// hold the lock.
			p4files = new ArrayList<IPerforceFile>(myActionsCache.values());
		}
		for (Iterator<IPerforceFile> iterator = p4files.iterator(); iterator.hasNext();) {
			IPerforceFile file = iterator.next();
			if ("delete".equals(file.getAction())) {

				IFile[] files = PerforceProviderPlugin.getWorkspaceResources(new IPerforceFile[]{file});
				for (int j = 0; j < files.length; j++) {
					IFile workspaceFile = files[j];
					IPath childPath = workspaceFile.getProjectRelativePath();
					if (parentPath.isPrefixOf(childPath)) {
						// remove parent segments
						childPath = childPath.removeFirstSegments(parentPath.segmentCount());
						if (childPath.segmentCount() == 1) {
							result.add(workspaceFile);
						} else {
							// add the direct child
							IContainer container = ((IContainer) parent).getFolder(Path.fromPortableString(childPath.segment(0)));
							if (container != null) {
								result.add(container);
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Paths of files with a pending action. Only the event handler writes the two maps, and it
	 * puts a path in one map while removing it from the other, so a path is never in both.
	 */
	private final Map<String, IPerforceFile> myActionsCache = new HashMap<String, IPerforceFile>();
	private final Map<String, IPerforceFile> myRevertedFiles = new HashMap<String, IPerforceFile>();

	/**
	 * Returns null without a connection or file access; otherwise reads the local copy of the
	 * depot file and is named by the client path.
	 */
	public static IStorage getBaseStorage(IPerforceFile file) {
		IPerforceConnection connection = file.getPerforceConnection();
		if (connection != null) {
			PerforceFileAccess fileAccess = connection.getFileAccess();
			if (fileAccess != null) {
				File depotFile = fileAccess.getDepotFile(file.getDepotPath());
				return new P4BaseStorage(file.getClientPath(), depotFile);
			}
		}
		return null;
	}

	public void perforceFileStateChanged(Object source, IPerforceFile[] p4files) {
		if (source == Activator.getDefault()) {
			return;
		}
		//noinspection deprecation
		if (source instanceof ILabelDecorator) {
			return;
		}
		Collection<IResource> paths = new HashSet<IResource>();
		// A null array counts as empty, and the subscriber is still notified with no resources.
		for (int i = 0; p4files != null && i < p4files.length; i++) {
			try {
				String path = p4files[i].getClientPath();
				String action = p4files[i].getAction();
				IFile[] files = PerforceProviderPlugin.getWorkspaceResources(new IPerforceFile[]{p4files[i]});
				// The cache key is the workspace file's OS location; files with no workspace
				// location are only logged at INFO level and are not cached.
				if (files != null && files.length > 0 && files[0] != null && files[0].getLocation() != null) {
					path = files[0].getLocation().toOSString();
					if (path != null) {
						synchronized (myActionsCache) {
							// A null action means the file is no longer open, so it moves to the
							// reverted map; any action moves it back into the actions map.
							if (action == null) {
								myActionsCache.remove(path);
								myRevertedFiles.put(path, p4files[i]);
							} else {
								myActionsCache.put(path, p4files[i]);
								myRevertedFiles.remove(path);
							}
						}
						paths.add(files[0]);
					}
				} else {
					Activator.getDefault().getLog().log(new Status(IStatus.INFO, "jetbrains.teamcity.core", 1,
							MessageFormat.format(Messages.getString("P4Manager.could.not.find.local.resource.error.message"), path, ResourcesPlugin.getWorkspace().getRoot().getLocation()), null));
				}
			} catch (Throwable e) {
				Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "jetbrains.teamcity.core", 1,
						MessageFormat.format(Messages.getString("P4Manager.wrong.perforce.resources.error.message"), Arrays.toString(p4files)), e));
			}
		}

		// The subscriber is called after the maps are updated, so its lookups already see the new
		// state.
		mySubscriber.stateChanged(paths.toArray(new IResource[paths.size()]));
	}

	/**
	 * Ensure that any connections associated with the projects of the given resources are online.
	 *
	 * @param resources the resources whose projects are checked.
	 * @param monitor a progress monitor or <code>null</code>
	 * @throws TeamException if one or more connections could not be opened
	 */
	public static void ensureConnected(Collection<IResource> resources, IProgressMonitor monitor) throws TeamException {

		Debug.TimestampMarker fullMarker = Debug.getInstance().createMarker("jetbrains.teamcity.core/perfomance/vcs", "P4Subscriber.ensureConnected");
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}

		Debug.TimestampMarker projectCollectorMarker = fullMarker.createChild();
		monitor.subTask(Messages.getString("P4Manager.collecting.projects.task.name"));

		// Collects distinct projects in the order their resources appear; contains makes this
		// linear in the project count for each resource.
		ArrayList<IProject> projects = new ArrayList<IProject>();// collect project for mapped files
		for (IResource resource : resources) {
			if (!projects.contains(resource.getProject())) {
				projects.add(resource.getProject());
			}
		}

		// Progress adds 10 units for collecting projects and 10 more for each project visited.
		monitor.worked(10);
		projectCollectorMarker.report(MessageFormat.format("{0} resource(s) visited, {1} project(s) collected", resources.size(), projects.size()));
		// Cancelling here returns without trying any connection and without error.
		if (monitor.isCanceled()) {
			return;
		}
		// Errors from each project are collected here; isOK stays true until a child status is
		// added.
		MultiStatus status = new MultiStatus("jetbrains.teamcity.core", IStatus.ERROR, Messages.getString("P4Manager.connection.open.error.message"), null);
		Debug.TimestampMarker openConnectionMarker = fullMarker.createChild();

		int openedConnections = 0;
		for (IProject project : projects) {
			// Cancelling stops later projects, but errors collected so far are still thrown.
			if (monitor.isCanceled()) {
				break;
			}
			monitor.subTask(MessageFormat.format(Messages.getString("P4Manager.connection.task.pattern"), project.getFullPath().toOSString()));
			PerforceTeamProvider provider = PerforceProviderPlugin.getPerforceProviderFor(project);
			if (provider != null) {
				try {
					ConnectionParameters params = provider.getProjectProperties(false);
					IPerforceConnection connection = ConnectionCache.defaultCache.getConnection(params);
					// Only connections that are neither offline nor connected are opened and have
					// their opened files refreshed; only those are counted.
					if (!connection.isOffline() && !connection.isConnected()) {
						connection.tryConnect();
						monitor.subTask(MessageFormat.format(Messages.getString("P4Manager.refreshing.task.pattern"), project.getFullPath().toOSString()));
						connection.getFileAccess().refreshOpenedFiles(false);
						openedConnections++;
					}
				} catch (Exception e) {
					status.add(Util.createStatus(e));
				}
			}
			monitor.worked(10);
		}

		openConnectionMarker.report(MessageFormat.format("{0} connection(s) opened", openedConnections));
		fullMarker.report(MessageFormat.format("Summary for {0} root(s)", resources.size()));
		// Throws after all projects are tried, so one failing project does not block the rest.
		if (!status.isOK()) {
			throw new TeamException(status);
		}

	}
}
