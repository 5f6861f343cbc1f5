// Stand-in for the maker's helper library: a small working replacement written from this plug-in's calls, not the real library.
package com.jetbrains.teamcity.resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Maps local files under a root folder to repository paths. The mapping file is a properties file,
 * by default {@value #MAPPING_FILE} in the root folder, with lines {@code local/prefix=repository/path}:
 * the local prefix is relative to the root with '/' separators (an empty one stands for the whole
 * root), and the longest prefix that covers a file wins. For example {@code src=trunk/app/src} maps
 * {@code <root>/src/a/X.java} to {@code trunk/app/src/a/X.java}. A missing file maps nothing.
 */
public class TCWorkspace {
  public static final String MAPPING_FILE = ".repository-mapping.properties";

  private final Path myRoot;
  private final Properties myMappings = new Properties();

  /** @param mappingFile the mapping file, or null for {@value #MAPPING_FILE} in the root */
  public TCWorkspace(@NotNull File root, @Nullable File mappingFile) {
    myRoot = root.getAbsoluteFile().toPath().normalize();
    File file = mappingFile != null ? mappingFile : new File(root, MAPPING_FILE);
    if (file.isFile()) {
      try (InputStream in = new FileInputStream(file)) {
        myMappings.load(in);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }

  /** The mapped resource, or null when the file is outside the root or not mapped. */
  @Nullable
  public ITCResource getTCResource(@NotNull File file) {
    Path path = file.getAbsoluteFile().toPath().normalize();
    if (!path.startsWith(myRoot)) {
      return null;
    }
    String relative = myRoot.relativize(path).toString().replace(File.separatorChar, '/');
    String bestKey = null;
    for (String key : myMappings.stringPropertyNames()) {
      String prefix = trimSlashes(key);
      boolean covers = prefix.isEmpty() || relative.equals(prefix) || relative.startsWith(prefix + "/");
      if (covers && (bestKey == null || prefix.length() > trimSlashes(bestKey).length())) {
        bestKey = key;
      }
    }
    if (bestKey == null) {
      return null;
    }
    String prefix = trimSlashes(bestKey);
    String rest = prefix.isEmpty() ? relative : relative.substring(prefix.length());
    rest = trimSlashes(rest);
    String target = myMappings.getProperty(bestKey).trim().replaceAll("/+$", "");
    final String repositoryPath = rest.isEmpty() ? target : target.isEmpty() ? rest : target + "/" + rest;
    return new ITCResource() {
      public String getRepositoryPath() {
        return repositoryPath;
      }
    };
  }

  @NotNull
  private static String trimSlashes(@NotNull String path) {
    return path.replaceAll("^/+|/+$", "");
  }
}
