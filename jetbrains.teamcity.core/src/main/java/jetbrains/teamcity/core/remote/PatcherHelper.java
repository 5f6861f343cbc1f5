package jetbrains.teamcity.core.remote;

import java.io.File;
import java.io.IOException;

import jetbrains.teamcity.core.Util;

import org.eclipse.core.runtime.CoreException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates the patchers of remote-run sessions and rolls them back.
 */
public class PatcherHelper {

  private PatcherHelper() {
  }

  /**
   * A patcher of the session's patch file; relative paths in the patch resolve against baseDir.
   */
  @NotNull
  public static LocalPatcher createPatcher(@NotNull final File baseDir, @NotNull final IRemoteRunSessionData session) {
    return new LocalPatcher(baseDir, session.getFile());
  }

  /**
   * Closes the patcher and puts back what it changed. Null (no patcher was created) does nothing.
   */
  public static void rollbackPatch(@Nullable final LocalPatcher patcher) throws CoreException {
    if (patcher == null) {
      return;
    }
    try {
      patcher.createUndoPatcher().applyPatch();
    } catch (final IOException e) {
      throw new CoreException(Util.createStatus(e));
    }
  }
}
