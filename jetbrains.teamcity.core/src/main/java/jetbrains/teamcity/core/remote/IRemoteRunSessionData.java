package jetbrains.teamcity.core.remote;

import java.io.File;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A remote-run session as the committers see it: its comment, the changed local files with the
 * versions they were based on, and the patch that holds their contents.
 */
public interface IRemoteRunSessionData {

  /** The id that {@link RemoteRunManager2#load(String)} takes. */
  @NotNull
  String getId();

  @NotNull
  String getComment();

  /** Absolute local paths of the changed files. */
  @NotNull
  Collection<String> getPaths();

  /** The version the path was based on (as its sync info gave it), or null when unknown. */
  @Nullable
  String getVersion(@NotNull String path);

  /** The patch file, in the format of {@link jetbrains.buildServer.vcs.patches.Patcher}. */
  @NotNull
  File getFile();

  /** {@link #getPaths()} as files. */
  @NotNull
  File[] toPaths();
}
