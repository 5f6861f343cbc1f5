/*
 * Static helpers that build IStatus objects from throwables, pack longs into bytes big-endian, map
 * local file-system paths to workspace resources through location-URI lookups, group resources by
 * project and toggle read-only attributes. The lookups gather into LinkedHashSets, so results keep
 * first-seen order and each resource appears once even when several paths lead to it.
 */
package jetbrains.teamcity.core;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.teamcity.Activator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.resources.mapping.ResourceMappingContext;
import org.eclipse.core.resources.mapping.ResourceTraversal;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * Statuses, byte packing and the mapping between local file-system paths and workspace resources.
 */
public class Util {

  private Util() {
  }

  // ---- statuses

  /**
   * A CoreException keeps its own status; any other throwable becomes an ERROR status.
   */
  @NotNull
  public static IStatus createStatus(@NotNull final Throwable t) {
    // Keeping the exception's own status preserves its severity, plug-in id and children instead
    // of rewrapping it as a plain ERROR.
    if (t instanceof CoreException) {
      return ((CoreException) t).getStatus();
    }
    return createStatus(IStatus.ERROR, t);
  }

  @NotNull
  public static IStatus createStatus(final int severity, @NotNull final Throwable t) {
    // A throwable without a message falls back to toString, so a bare NullPointerException gives
    // "java.lang.NullPointerException".
    return new Status(severity, Activator.PLUGIN_ID, t.getMessage() != null ? t.getMessage() : t.toString(), t);
  }

  @NotNull
  public static IStatus createStatus(final int severity, final String message) {
    return new Status(severity, Activator.PLUGIN_ID, message);
  }

  /**
   * @return a MultiStatus with the message and one child status per throwable
   */
  @NotNull
  public static IStatus createStatus(final String message, @NotNull final List<Throwable> errors) {
    // The MultiStatus starts at OK and takes the highest severity of the children added; an empty
    // list leaves an OK status with just the message.
    final MultiStatus out = new MultiStatus(Activator.PLUGIN_ID, 0, message, null);
    for (final Throwable t : errors) {
      out.add(createStatus(t));
    }
    return out;
  }

  // ---- bytes

  /**
   * Reads 8 bytes at the offset as a big-endian long.
   */
  public static long getLong(@NotNull final byte[] bytes, final int offset) {
    long value = 0;
    // Each step shifts the value left one byte and ORs in the next; the mask stops a negative byte
    // from sign-extending over the upper bits. Bytes 00 00 00 00 00 00 01 02 give 0x0102 = 258.
    // The offset must leave 8 bytes, or the array access throws.
    for (int i = 0; i < 8; i++) {
      value = (value << 8) | (bytes[offset + i] & 0xFF);
    }
    return value;
  }

  /**
   * Writes the value big-endian into the 8 bytes at the offset.
   *
   * @return the same buffer
   */
  @NotNull
  public static byte[] putLong(@NotNull final byte[] bytes, final int offset, final long value) {
    for (int i = 0; i < 8; i++) {
      // For i = 0 the shift is 56, so the most significant byte is written first; the cast keeps
      // the low 8 bits. 258 writes 0x01 and 0x02 into the last two bytes and zeros before them,
      // which getLong reads back as 258.
      bytes[offset + i] = (byte) (value >>> (56 - 8 * i));
    }
    return bytes;
  }

  // ---- paths and resources

  /**
   * @return the workspace files at the given absolute local paths, whether or not they exist
   */
  @NotNull
  public static IFile[] findFiles(@NotNull final String[] paths, final IProgressMonitor monitor) throws CoreException {
    // Delegates to the collection overload and copies its ordered result into an array.
    final Collection<IFile> files = findFiles(Arrays.asList(paths), monitor);
    return files.toArray(new IFile[files.size()]);
  }

  @NotNull
  public static Collection<IFile> findFiles(@NotNull final Collection<String> paths, final IProgressMonitor monitor) throws CoreException {
    final IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
    final Set<IFile> out = new LinkedHashSet<IFile>();
    for (final String path : paths) {
      // A relative path resolves against the working directory. One location can map to several
      // files, for example through linked resources or nested projects; all are kept, without
      // checking that they exist.
      out.addAll(Arrays.asList(root.findFilesForLocationURI(new File(path).getAbsoluteFile().toURI())));
    }
    return out;
  }

  /**
   * @return the existing workspace files and containers at the given local files
   */
  @NotNull
  public static IResource[] findResources(@NotNull final File[] files, final IProgressMonitor monitor) throws CoreException {
    final IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
    final Set<IResource> out = new LinkedHashSet<IResource>();
    for (final File file : files) {
      final URI uri = file.getAbsoluteFile().toURI();
      final List<IResource> candidates = new ArrayList<IResource>();
      // A File may name a file or a directory, so both lookups are made; the existence check drops
      // handles that are not in the workspace, and a path outside every project adds nothing.
      candidates.addAll(Arrays.asList(root.findFilesForLocationURI(uri)));
      candidates.addAll(Arrays.asList(root.findContainersForLocationURI(uri)));
      for (final IResource resource : candidates) {
        if (resource.exists()) {
          out.add(resource);
        }
      }
    }
    return out.toArray(new IResource[out.size()]);
  }

  /**
   * @return the workspace resource at the local file (a container for a directory), preferring
   *         one that exists; null if the file lies outside the workspace
   */
  @Nullable
  public static IResource findMember(@NotNull final File file) {
    final IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
    final URI uri = file.getAbsoluteFile().toURI();
    // isDirectory is false for a missing path, so a missing directory is looked up as a file.
    final IResource[] found = file.isDirectory() ? root.findContainersForLocationURI(uri) : root.findFilesForLocationURI(uri);
    for (final IResource resource : found) {
      if (resource.exists()) {
        return resource;
      }
    }
    // With no existing match the first handle is returned even though it does not exist; only an
    // empty lookup gives null.
    return found.length > 0 ? found[0] : null;
  }

  @NotNull
  public static Collection<String> getPaths(@NotNull final Collection<File> files) {
    final List<String> out = new ArrayList<String>(files.size());
    for (final File file : files) {
      out.add(file.getAbsolutePath());
    }
    return out;
  }

  /**
   * Lines of a command's output: blank ones are dropped, relative ones resolved against the root.
   */
  @NotNull
  public static Collection<String> makeAbsolute(@NotNull final File root, @NotNull final String[] paths) {
    final List<String> out = new ArrayList<String>(paths.length);
    for (final String path : paths) {
      // Trimming also strips a trailing carriage return of CRLF output. With root /w, " src/A.java
      // " becomes /w/src/A.java, "/tmp/x" stays as it is and a blank line is skipped.
      final String trimmed = path.trim();
      if (trimmed.length() > 0) {
        final File file = new File(trimmed);
        out.add((file.isAbsolute() ? file : new File(root, trimmed)).getAbsolutePath());
      }
    }
    return out;
  }

  @NotNull
  public static String toNativePath(@NotNull final String path) {
    // Both separators are mapped to the platform's, so "a/b\c" becomes "a/b/c" on Unix and "a\b\c"
    // on Windows.
    return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
  }

  public static IPath getLocation(@NotNull final IResource resource) {
    final IPath location = resource.getLocation();
    // The raw location is the fallback when getLocation gives null; it may itself be null.
    return location != null ? location : resource.getRawLocation();
  }

  public static Version getBundleVersion(@NotNull final Bundle bundle) {
    return bundle.getVersion();
  }

  public static boolean isFolderOrProject(@NotNull final IResource resource) {
    // Files and the workspace root count as neither.
    return resource.getType() == IResource.FOLDER || resource.getType() == IResource.PROJECT;
  }

  @NotNull
  public static Collection<IProject> collectProjects(@NotNull final Collection<? extends IResource> resources) {
    final Set<IProject> out = new LinkedHashSet<IProject>();
    for (final IResource resource : resources) {
      // Null entries are skipped, and so is the workspace root, whose project is null; each
      // project appears once, in the order first met.
      if (resource != null && resource.getProject() != null) {
        out.add(resource.getProject());
      }
    }
    return out;
  }

  @NotNull
  public static IResource[] getResources(@NotNull final SyncInfo[] infos) {
    // The result has the same length and order as the infos.
    final IResource[] out = new IResource[infos.length];
    for (int i = 0; i < infos.length; i++) {
      out[i] = infos[i].getLocal();
    }
    return out;
  }

  @NotNull
  public static Map<IProject, Collection<IResource>> getResourceMap(@NotNull final IResource[] resources) {
    return getResourceMapByProjects(Arrays.asList(resources));
  }

  /**
   * Groups the resources by their project.
   */
  @NotNull
  public static Map<IProject, Collection<IResource>> getResourceMapByProjects(@NotNull final Collection<? extends IResource> resources) {
    // A HashMap keeps no project order; within a project the input order and any duplicates are
    // kept.
    final Map<IProject, Collection<IResource>> out = new HashMap<IProject, Collection<IResource>>();
    for (final IResource resource : resources) {
      Collection<IResource> members = out.get(resource.getProject());
      if (members == null) {
        members = new ArrayList<IResource>();
        out.put(resource.getProject(), members);
      }
      members.add(resource);
    }
    return out;
  }

  /**
   * The resources the mappings' traversals name, as they hand them out (members are not added).
   */
  @NotNull
  public static Collection<IResource> traverse(@NotNull final ResourceMapping[] mappings) throws CoreException {
    final Set<IResource> out = new LinkedHashSet<IResource>();
    for (final ResourceMapping mapping : mappings) {
      // A failing getTraversals throws out of the loop and discards the resources gathered so far.
      // Traversal depth is ignored, so a folder traversed to infinite depth appears only as the
      // folder.
      for (final ResourceTraversal traversal : mapping.getTraversals(ResourceMappingContext.LOCAL_CONTEXT, null)) {
        out.addAll(Arrays.asList(traversal.getResources()));
      }
    }
    return out;
  }

  /**
   * Sets or clears the read-only attribute of the existing resources.
   *
   * @return the resources whose attribute was changed
   */
  @NotNull
  public static Collection<IResource> setReadonly(@NotNull final Collection<? extends IResource> resources, final boolean readonly, final IProgressMonitor monitor) {
    final List<IResource> changed = new ArrayList<IResource>();
    for (final IResource resource : resources) {
      final ResourceAttributes attributes = resource.getResourceAttributes();
      // Resources without attributes and those already in the wanted state are left alone and not
      // reported as changed.
      if (attributes != null && attributes.isReadOnly() != readonly) {
        attributes.setReadOnly(readonly);
        try {
          resource.setResourceAttributes(attributes);
          changed.add(resource);
        } catch (final CoreException e) {
          // A failed update is logged only while the platform debug option is on; the resource
          // stays out of the result and the loop goes on.
          Debug.getInstance().log(Debug.DEBUG_PLATFORM, e);
        }
      }
    }
    return changed;
  }
}
