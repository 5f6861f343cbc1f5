package jetbrains.teamcity.vcs.svn.standalone;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.team.core.variants.IResourceVariant;
import org.jetbrains.annotations.NotNull;

/**
 * The BASE (pristine) copy of a working copy file, read through SVNKit when its contents are asked
 * for.
 */
public class SVNResourceVariant implements IResourceVariant {

  @NotNull private final String myPath;
  private final int myRevision;
  @NotNull private final Manager myManager;

  /**
   * @param path the local path of the file, with '/' separators
   * @param revision the revision of the variant, 0 when not known
   */
  public SVNResourceVariant(@NotNull final String path, final int revision, @NotNull final Manager manager) {
    myPath = path;
    myRevision = revision;
    myManager = manager;
  }

  public String getName() {
    return new Path(myPath).lastSegment();
  }

  public boolean isContainer() {
    return new File(myPath).isDirectory();
  }

  public IStorage getStorage(final IProgressMonitor monitor) {
    return new BaseStorage();
  }

  public String getContentIdentifier() {
    return myRevision > 0 ? String.valueOf(myRevision) : "Base";
  }

  public byte[] asBytes() {
    return (myPath + '@' + myRevision).getBytes(StandardCharsets.UTF_8);
  }

  private class BaseStorage extends PlatformObject implements IStorage {

    public InputStream getContents() {
      return new ByteArrayInputStream(SVNUtil.getBaseContents(myPath, myManager));
    }

    public IPath getFullPath() {
      return new Path(myPath);
    }

    public String getName() {
      return SVNResourceVariant.this.getName();
    }

    public boolean isReadOnly() {
      return true;
    }
  }
}
