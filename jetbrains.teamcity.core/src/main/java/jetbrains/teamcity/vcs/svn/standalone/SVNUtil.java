/*
 * Static helpers that tie Eclipse workspace resources to SVNKit working-copy operations.
 * Predicates classify resources by name and parent: whether a project has one of two SVN team
 * providers, and whether a file is an admin-area entries or property file. Status queries go
 * through the Manager's SVNKit clients; the walking variant wraps the caller's ISVNStatusCallback
 * so each SVNStatus is mapped back to a workspace resource before being forwarded, then passed on
 * to an optional raw handler. Other helpers build a repository-based remote ID, read base
 * contents, percent-decode strings and turn shell-style ignore masks into regex Patterns.
 */
package jetbrains.teamcity.vcs.svn.standalone;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import jetbrains.teamcity.core.Debug;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.Team;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;
import org.tmatesoft.svn.core.internal.util.SVNURLUtil;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.wc.ISVNStatusHandler;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNStatus;
import org.tmatesoft.svn.core.wc.SVNStatusClient;
import org.tmatesoft.svn.core.wc.SVNStatusType;
import org.tmatesoft.svn.core.wc.SVNWCClient;

public class SVNUtil {
  /**
   * Nature IDs looked up through RepositoryProvider; a project counts as shared when either one is
   * mapped to it.
   */
  private static final String SUBCLIPSE_PROVIDER_ID = "org.tigris.subversion.subclipse.core.svnnature";
  private static final String SUBVERSIVE_PROVIDER_ID = "org.eclipse.team.svn.core.svnnature";

  /**
   * Names inside the admin directory: the entries file, the directory property file and the
   * per-file property subdirectory.
   */
  private static final String ENTRIES_FILE_NAME = "entries";
  private static final String DIR_PROPS_FILE_NAME = "dir-props";
  private static final String FILE_PROPS_DIR_NAME = "props";

  private SVNUtil() {
  }

  /**
   * Null or inaccessible projects give false before any provider lookup.
   */
  public static boolean isProjectShared(final @Nullable IProject project) {
    return project != null && project.isAccessible() &&
           (RepositoryProvider.getProvider(project, SUBCLIPSE_PROVIDER_ID) != null ||
            RepositoryProvider.getProvider(project, SUBVERSIVE_PROVIDER_ID) != null);

  }

  public static boolean isAdminDirectoryName(final @Nullable String name){
    // Compared with the admin directory name SVNKit reports, not a fixed literal; null gives
    // false.
    return name != null && name.equals(SVNFileUtil.getAdminDirectoryName());
  }

  /**
   * True only for a file named entries whose direct parent is the admin directory; a folder of
   * that name, or a file deeper in the admin tree, gives false.
   */
  public static boolean isEntriesFile(final @NotNull IResource resource) {
    if (resource.getType() != IResource.FILE) {
      return false;
    }
    if (!ENTRIES_FILE_NAME.equals(resource.getName())) {
      return false;
    }
    IContainer parent = resource.getParent();
    return parent != null && isAdminDirectoryName(parent.getName());
  }


  /**
   * Looks only at the direct parent, so a file in a subfolder of the admin directory gives false;
   * isSVNPrivatePath checks every segment instead.
   */
  public static boolean isInAdminDirectory(@NotNull IResource resource) {
    IContainer parent = resource.getParent();
    return parent != null && isAdminDirectoryName(parent.getName());
  }

  /**
   * Example: for segments src, <admin>, x the second segment matches and the loop returns true; a
   * path with no segments gives false.
   */
  public static boolean isSVNPrivatePath(@NotNull IPath path) {
    for(int i = 0; i < path.segmentCount(); i++) {
      String segment = path.segment(i);
      if (isAdminDirectoryName(segment)) {
        return true;
      }
    }
    return false;
  }

  @Nullable
  static String getRemoteIDImpl(@NotNull final IResource resource, @NotNull Manager manager) {
    SVNInfo info = null;

    File file = resource.getLocation().toFile();
    String loppedPath = null;

    while(info == null && file != null) {
      info = manager.getCache().getInfo(file);
      if (info == null) {
        // Names are prepended. Example: for a/b/c.txt where only a has info, the value goes c.txt,
        // then b/c.txt, and the walk stops at a.
        // Names are URI-encoded, as the repository path they are appended to is.
        if (loppedPath == null) { // if still don't know repository path, take the name of the source file
          loppedPath = SVNEncodingUtil.uriEncode(file.getName());
        } else {
          loppedPath = SVNEncodingUtil.uriEncode(file.getName()) + '/' + loppedPath;
        }
        file = file.getParentFile();
      }
    }
    // Reached when getParentFile ran out at the file system root without the cache knowing any
    // level.
    if (info == null) {
      return null;
    }

    // The path of the info's URL below the repository root, so the ID does not depend on the host
    // part of the URL.
    String repositoryPath = SVNURLUtil.getRelativeURL(info.getRepositoryRootURL(), info.getURL(), true);
    String uuid = info.getRepositoryUUID();

    loppedPath = loppedPath != null ? "/" + loppedPath : "";
    return "svn://" + uuid + '|' + repositoryPath + loppedPath;
  }

  /**
   * Same shape as isEntriesFile: a file named dir-props directly inside the admin directory.
   */
  public static boolean isDirPropertiesFile(@NotNull IResource resource) {
    if (resource.getType() != IResource.FILE) {
      return false;
    }
    if (!DIR_PROPS_FILE_NAME.equals(resource.getName())) {
      return false;
    }
    IContainer parent = resource.getParent();
    return parent != null && (isAdminDirectoryName(parent.getName()));
  }

  /**
   * Matches a file of any name whose parent is the props folder and whose grandparent is the admin
   * directory, e.g. <admin>/props/x.
   */
  public static boolean isFilePropertiesFile(@NotNull IResource resource) {
    if (resource.getType() != IResource.FILE) {
      return false;
    }
    IContainer parent = resource.getParent();
    if (parent != null && FILE_PROPS_DIR_NAME.equals(parent.getName())) {
      IContainer grandParent = parent.getParent();
      return grandParent != null && isAdminDirectoryName(grandParent.getName());
    }
    return false;
  }

  /**
   * Runs an SVNKit status walk from the resource's absolute file at HEAD, with infinite depth when
   * recursive and empty depth otherwise; remote decides whether the server is contacted. The flags
   * after remote ask for every item, leave out ignored ones and skip parent externals, with no
   * changelist filter. An SVNException ends the walk and goes to callback.cannotCollectStatus
   * rather than being thrown.
   */
  public static void status(@NotNull final IResource resource,
                            final boolean recursive,
                            @NotNull final ISVNStatusCallback callback,
                            final boolean remote,
                            @Nullable final ISVNStatusHandler userCallback,
                            @NotNull final Manager manager) {

    final File file = resource.getLocation().toFile().getAbsoluteFile();
    try {
      final SVNStatusClient client = manager.getSVNClientManager().getStatusClient();
      client.doStatus(file, SVNRevision.HEAD, SVNDepth.getInfinityOrEmptyDepth(recursive), remote, true,
                      false, false, new StatusCallbackWrapper(callback, userCallback), null);
    } catch (SVNException e) {
      callback.cannotCollectStatus(resource, e);
    }
  }

  /**
   * Adapter handed to SVNKit: turns each SVNStatus into resource-level values for the
   * ISVNStatusCallback, then forwards the untouched status to the optional raw handler.
   */
  private static class StatusCallbackWrapper implements ISVNStatusHandler {

    private final ISVNStatusCallback myDelegate;
    private final ISVNStatusHandler myUserCallback;


    public StatusCallbackWrapper(final @NotNull ISVNStatusCallback delegate, final @Nullable ISVNStatusHandler userCallback) {
      myDelegate = delegate;
      myUserCallback = userCallback;
    }

    /**
     * The date falls back from committed date to working contents date to the current time, so the
     * delegate never receives null.
     */
    public void handleStatus(final SVNStatus status) throws SVNException {
      Date lastChangeDate = status.getCommittedDate();
      if (lastChangeDate == null) {
        lastChangeDate = status.getWorkingContentsDate();
      }
      if (lastChangeDate == null) {
        lastChangeDate = new Date();
      }
      Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs/detail", String.format("Status for file %s: Local:  node&content %s, props %s",
                    status.getFile().getName(), status.getCombinedNodeAndContentsStatus(), status.getPropertiesStatus()));
      SVNStatusType localStatus = status.getCombinedNodeAndContentsStatus();
      SVNStatusType remoteStatus = status.getCombinedRemoteNodeAndContentsStatus();

      File file = status.getFile();
      final IPath location = new Path(file.getAbsolutePath());

      // Null when the path maps to no workspace resource; such statuses skip the delegate but
      // still reach the user callback.
      IResource resource = getResourceFor(location, status.getKind());

      SVNRevision localRevision = status.getRevision();
      SVNRevision remoteRevision = status.getRemoteRevision();
      SVNRevision committedRevision = status.getCommittedRevision();
      if (resource != null) {
        myDelegate.handleResourceStatus(localStatus, remoteStatus, resource,
                localRevision, remoteRevision, committedRevision,
                lastChangeDate, status.isCopied());
      }
      // Runs for every status, including those without a matching resource.
      if (myUserCallback != null) {
        myUserCallback.handleStatus(status);
      }
    }
  }


  /**
   * Local-only shorthand with remote set to false.
   */
  public static @Nullable SVNStatus getStatus(@NotNull final IResource resource,
                                              @NotNull final Manager manager) {
    return getStatus(resource, false, manager);
  }

  public static @Nullable SVNStatus getStatus(@NotNull final IResource resource,
                                              final boolean remote,
                                              @NotNull final Manager manager) {
    final IPath location = resource.getLocation();
    // Resources with no file-system location yield null without calling SVNKit.
    if (location == null) return null;
    final File file = location.toFile().getAbsoluteFile();
    return getStatus(file, remote, manager);
  }

  /** Obtains the status only for a path existing in the user's machine, no need to go to the server */
  public static @Nullable SVNStatus getStatus(@NotNull final File file,
                                              @NotNull final Manager manager) {
    return getStatus(file, false, manager);

  }
  /**
   * Obtains the status only for a local path existing in the user's machine
   * @param remote if true, status comparison will go to the server:
   *               "Allows to detect changes made in the repository without actually
   *                updating the local copy. If set to <span class="javakeyword">true</span>,
   *                the client will contact the repository to acquire additional information like
   *                the out-of-dateness of file system items and the latest revision available in the repository."
   */
  public static @Nullable SVNStatus getStatus(@NotNull final File file,
                                              final boolean remote,
                                              @NotNull final Manager manager) {
    // Single-item status for the file; any SVNException ends in null.
    try {
      final SVNStatusClient client = manager.getSVNClientManager().getStatusClient();
      return client.doStatus(file, remote);
    } catch (SVNException e) {
      // The not-a-working-copy error is not logged for a file that exists; any other error, or
      // that error for a missing file, is logged.
      if (e.getErrorMessage().getErrorCode() != SVNErrorCode.WC_NOT_WORKING_COPY || !file.exists()) {
        Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", e);
      }
    }
    return null;
  }


  /**
   * Reads the pristine BASE text of the file into memory; on SVNException it logs and returns an
   * empty array, so a failure looks like an empty file to callers.
   */
  public static @NotNull byte[] getBaseContents(@NotNull String fileName, @NotNull Manager manager) {
    try {
      final SVNWCClient wcClient = manager.getSVNClientManager().getWCClient();
      final ByteArrayOutputStream dst = new ByteArrayOutputStream();
      wcClient.doGetFileContents(new File(fileName), SVNRevision.WORKING, SVNRevision.BASE, false, dst);
      return dst.toByteArray();
    } catch (SVNException e) {
      Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", e);
    }
    return new byte[0];
  }


  /**
   * Picks a file or container handle for a location from the SVN node kind; both lookups run first
   * and either may be null outside the workspace. For kinds other than FILE and DIR, a phantom
   * container is kept if its phantom members can be listed; otherwise a file handle is chosen only
   * when it exists and its location is a regular file, else the container.
   */
  private static @Nullable IResource getResourceFor(@NotNull IPath location, final SVNNodeKind kind) {
    final IContainer container = ResourcesPlugin.getWorkspace().getRoot().getContainerForLocation(location);
    final IFile file = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(location);
    if (kind == SVNNodeKind.FILE) {
      return file;
    } else if (kind == SVNNodeKind.DIR) {
      return container;
    } else if (container != null && container.isPhantom()) {
      try {
        // Listing members with INCLUDE_PHANTOMS serves as a probe: if it throws CoreException the
        // file handle is returned instead.
        container.members(IContainer.INCLUDE_PHANTOMS);
        return container;
      } catch (CoreException e) {
        return file;
      }
    } else {
      if (file != null && file.exists() && file.getLocation().toFile().isFile()) {
        return file;
      }
      return container;
    }
  }


  /**
   * Turns %XX escapes into bytes and reads the whole byte sequence as UTF-8, so a multi-byte
   * escape such as %C3%A9 becomes one character. An escape with a non-hex digit, e.g. %G1, is
   * copied as text. If nothing was decoded the input object itself is returned.
   */
  static @NotNull String uriDecode(@NotNull String src) {

    boolean decoded = false;
    final int length = src.length();
    final ByteArrayOutputStream bos = new ByteArrayOutputStream(length);
    int i = 0;
    while(i < length) {
      // Both hex digits must lie inside the string.
      if (src.charAt(i) == '%' && i + 2 < length && isHexDigit(src.charAt(i+1)) && isHexDigit(src.charAt((i+2)))) {
        // Example: %2F gives 2 * 16 + 15 = 47, the slash byte.
        bos.write(hexValue(src.charAt(i+1)) * 16 + hexValue(src.charAt(i+2)));
        decoded = true;
        i += 3;
      } else {
        // Any other character is kept as its UTF-8 bytes, a surrogate pair as one character.
        final int next = i + Character.charCount(src.codePointAt(i));
        final byte[] bytes = src.substring(i, next).getBytes(StandardCharsets.UTF_8);
        bos.write(bytes, 0, bytes.length);
        i = next;
      }
    }
    if (!decoded) return src;
    else {
      try {
        final String decodedString = new String(bos.toByteArray(), "UTF-8");
        return decodedString != null ? decodedString : src;
      }
      catch (UnsupportedEncodingException e) {
        return src;
      }
    }
  }

  private static boolean isHexDigit(final char ch) {
    // Accepts letters A to F in either case and any character Character.isDigit accepts.
    return Character.isDigit(ch) || Character.toUpperCase(ch) >= 'A' && Character.toUpperCase(ch) <= 'F';
  }

  /**
   * Example: 'c' upper-cases to 'C' and gives 12; callers check isHexDigit first.
   */
  private static int hexValue(char ch) {
    if (Character.isDigit(ch))  return ch - '0';
    ch = Character.toUpperCase(ch);
    return ch - 'A' + 10;
  }


  /**
   * The workspace root always counts as ignored; otherwise Team's ignore list or the Manager's
   * global hint decides.
   */
  public static boolean isIgnoredHint(@NotNull final IResource resource, @NotNull final Manager manager) {
    return resource.getType() == IResource.ROOT ||
           (Team.isIgnoredHint(resource) || manager.isGlobalIgnoreHint(resource));
  }


  /**
   * An empty array returns the shared immutable empty set, so callers must not add to the result;
   * a mask that does not compile contributes null.
   */
  public static @NotNull Set<Pattern> calculateIgnorePatterns(final @NotNull String[] ignore) {
    if (ignore.length == 0) return Collections.emptySet();
    final Set<Pattern> result = new HashSet<Pattern>(ignore.length);
    for (String pattern : ignore) {
      result.add(compileNamePattern(pattern));
    }
    return result;
  }

  /**
   * Translates a shell-style mask into a regex: * becomes .*, ? becomes ., the listed
   * metacharacters are escaped and everything else, including [ and ], is copied. Example: *.class
   * becomes .*\.class. No anchors are added, so matches() needs the whole name to fit while find()
   * accepts any substring. Returns null when the result is not a valid regex.
   */
  public static @Nullable Pattern compileNamePattern(@NotNull final String ignoring) {
    final StringBuilder buffer = new StringBuilder();
    for(int i = 0; i < ignoring.length(); i++) {
      char ch = ignoring.charAt(i);
      switch (ch) {
        case '.': case '$': case '|': case '+': case '(': case ')':  case '{': case '}': case '^':  case '<': case '>': case '!': case '\\':
          buffer.append("\\");
          buffer.append(ch);
          break;

        case '?':
            buffer.append(".");
          break;

        case '*':
          buffer.append(".*");
          break;

        default:
          buffer.append(ch);
          break;
            
      }
    }
    try {
      return Pattern.compile(buffer.toString());
    } catch (PatternSyntaxException e) {
      return null;
    }    
  }

}
