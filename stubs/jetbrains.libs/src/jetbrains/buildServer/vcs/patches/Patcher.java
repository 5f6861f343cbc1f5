// Stand-in for the maker's helper library: a small working replacement written from this plug-in's calls, not the real library.
package jetbrains.buildServer.vcs.patches;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Applies a patch file to files under a base folder.
 *
 * Patch format (this stand-in's own): a DataOutputStream sequence of entries up to the end of the
 * file, each one {@code writeUTF(path)}, {@code writeByte(kind)} ({@link #CONTENT} or
 * {@link #DELETE}) and, for CONTENT only, {@code writeInt(length)} followed by the bytes. A CONTENT
 * entry replaces (or creates) the file, a DELETE entry removes it. Absolute paths are used as they
 * are; relative ones are resolved against the base folder.
 */
public class Patcher {
  public static final byte CONTENT = 0;
  public static final byte DELETE = 1;

  protected final File myBaseDir;
  protected final File myPatchFile;

  public Patcher(@NotNull File baseDir, @NotNull File patchFile) {
    myBaseDir = baseDir;
    myPatchFile = patchFile;
  }

  /** Writes one entry; null content writes a DELETE entry. */
  public static void writeEntry(@NotNull DataOutputStream out, @NotNull String path, @Nullable byte[] content) throws IOException {
    out.writeUTF(path);
    out.writeByte(content == null ? DELETE : CONTENT);
    if (content != null) {
      out.writeInt(content.length);
      out.write(content);
    }
  }

  /** Applies every entry of the patch file in order. */
  public void applyPatch() throws IOException {
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(myPatchFile)))) {
      while (true) {
        String path;
        try {
          path = in.readUTF();
        } catch (EOFException end) {
          return;
        }
        byte[] content = null;
        if (in.readByte() == CONTENT) {
          content = new byte[in.readInt()];
          in.readFully(content);
        }
        applyEntry(resolve(path), content);
      }
    }
  }

  /** Replaces the file's content, creating missing folders, or deletes it when content is null. */
  protected void applyEntry(@NotNull File file, @Nullable byte[] content) throws IOException {
    if (content == null) {
      Files.deleteIfExists(file.toPath());
    } else {
      file.getAbsoluteFile().getParentFile().mkdirs();
      Files.write(file.toPath(), content);
    }
  }

  @NotNull
  protected File resolve(@NotNull String path) {
    File file = new File(path);
    return file.isAbsolute() ? file : new File(myBaseDir.getAbsoluteFile(), path);
  }
}
