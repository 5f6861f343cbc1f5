// Stand-in for the maker's helper library: a small working replacement written from this plug-in's calls, not the real library.
package jetbrains.buildServer.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** File helpers. */
public class FileUtil {

  /** Deletes a file, or a folder with everything in it. Returns whether it is gone. */
  public static boolean delete(@NotNull File file) {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        delete(child);
      }
    }
    return file.delete() || !file.exists();
  }

  /** Writes the text in the platform charset, replacing the file's content. */
  public static void writeFile(@NotNull File file, @NotNull String text) throws IOException {
    Files.write(file.toPath(), text.getBytes());
  }

  /** Closes quietly; null is allowed. */
  public static void close(@Nullable Closeable stream) {
    if (stream != null) {
      try {
        stream.close();
      } catch (IOException e) {
        // nothing to do
      }
    }
  }

  /** Turns every backslash into '/'. */
  @NotNull
  public static String normalizeSeparator(@NotNull String path) {
    return path.replace('\\', '/');
  }
}
