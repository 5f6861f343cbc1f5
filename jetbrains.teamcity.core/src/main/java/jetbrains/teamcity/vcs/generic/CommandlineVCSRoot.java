/*
 * Runs external VCS commands from a command factory against one root resource and turns their
 * output into workspace files. Each of the four status queries (modified, new, deleted, conflict)
 * runs its command once, with the root's location as the working directory, and keeps the result
 * as a set for the life of this object. Output lines become files by resolving relative paths
 * against the root and asking the workspace which files sit at that location. Add and commit pass
 * the resources' OS paths, without duplicates, to the factory's commands. The progress monitors
 * are accepted but not used.
 */
package jetbrains.teamcity.vcs.generic;

import com.jetbrains.teamcity.vcs.CommandLineArguments;
import com.jetbrains.teamcity.vcs.ETeamException;
import com.jetbrains.teamcity.vcs.IVCSCommand;
import com.jetbrains.teamcity.vcs.IVCSCommandFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.jetbrains.annotations.NotNull;

public class CommandlineVCSRoot {
	private final IResource myRoot;
	private final IVCSCommandFactory myFactory;
	private HashSet<IFile> myModified;
	private HashSet<IFile> myNew;
	private HashSet<IFile> myDeleted;
	private HashSet<IFile> myConflict;

	CommandlineVCSRoot(IResource root, IVCSCommandFactory factory) {
		myRoot = root;
		myFactory = factory;
	}
	
	Collection<IFile> getModifiedResources(IProgressMonitor monitor) throws ETeamException {
		// Filled on the first call and never reset, so later calls return that first result even
		// if the files have changed since.
		if (myModified == null) {
			myModified = new HashSet<IFile>(executeStatusCommand(myFactory.getModifiedCommand(), monitor));
		}
		return myModified;
	}

	Collection<IFile> getNewResources(IProgressMonitor monitor) throws ETeamException {
		if (myNew == null) {
			myNew = new HashSet<IFile>(executeStatusCommand(myFactory.getNewCommand(), monitor));
		}
		return myNew;
	}

	Collection<IFile> getDeletedResources(IProgressMonitor monitor) throws ETeamException {
		if (myDeleted == null) {
			myDeleted = new HashSet<IFile>(executeStatusCommand(myFactory.getDeletedCommand(), monitor));
		}
		return myDeleted;
	}

	Collection<IFile> getConflictResources(IProgressMonitor monitor) throws ETeamException {
		if (myConflict == null) {
			myConflict = new HashSet<IFile>(executeStatusCommand(myFactory.getConflictCommand(), monitor));
		}
		return myConflict;
	}
	
	String getRemoteContent(IResource resource, IProgressMonitor monitor) throws ETeamException {
		// The content command runs in the file's parent directory with the file's full OS path as
		// its only argument.
		String path = resource.getLocation().toOSString();
		Collection<String> out = myFactory.getContentCommand().execute(resource.getParent().getLocation().toOSString(), new CommandLineArguments(Collections.singletonList(path)));
		// Only the first output element is returned; for output ["a", "b"] the result is "a", and
		// empty output gives null.
		return out.isEmpty() ? null : out.iterator().next();
	}
	
	void add(Collection<? extends IResource> resources, IProgressMonitor monitor) throws ETeamException {
		// Runs in the root's directory with one argument per distinct resource location.
		myFactory.getAddCommand().execute(myRoot.getLocation().toOSString(), new CommandLineArguments(makeStrings(resources)));
	}
	
	void commit(Collection<? extends IResource> resources, String comment, IProgressMonitor monitor) throws ETeamException {
		CommandLineArguments arguments = new CommandLineArguments(makeStrings(resources));
		// The commit comment travels with the path arguments in the same CommandLineArguments.
		arguments.setComment(comment);
		myFactory.getCommitCommand().execute(myRoot.getLocation().toOSString(), arguments);
	}

	private Collection<IFile> executeStatusCommand(@NotNull IVCSCommand command, IProgressMonitor monitor) throws ETeamException {
		// A status command runs only when the root is a container; a file root gives an empty
		// result without running anything.
		if (myRoot instanceof IContainer) {
			Collection<String> out = command.execute(myRoot.getLocation().toOSString(), new CommandLineArguments());
			return makeResources(myRoot, out);
		} else {
			return Collections.emptyList();
		}
	}

	private Collection<IFile> makeResources(IResource root, Collection<String> paths) {
		HashSet<IFile> resources = new HashSet<IFile>(paths.size());
		for (String element : paths) {
			IPath path = Path.fromOSString(element);
			// A relative output line is joined to the root's location; with the root at /ws/p,
			// "src/A.java" becomes /ws/p/src/A.java.
			if (path.isAbsolute() == false) {
				path = Path.fromOSString(root.getLocation().toOSString() + File.separator + element);
			}
			// A location can match several workspace files or none, so every match is added and
			// lines outside the workspace are dropped.
			IFile[] iFiles = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocation(path);
			resources.addAll(Arrays.asList(iFiles));
		}
		return resources;
	}

	private ArrayList<String> makeStrings(Collection<? extends IResource> resources) {
		ArrayList<String> result = new ArrayList<String>(resources.size());
		for (IResource element : resources) {
			String osString = element.getLocation().toOSString();
			// Keeps the first occurrence of each location in its original order, so a resource
			// listed twice is passed to the command once.
			if (result.contains(osString) == false) {
				result.add(osString);
			}
		}
		return result;
	}
}
