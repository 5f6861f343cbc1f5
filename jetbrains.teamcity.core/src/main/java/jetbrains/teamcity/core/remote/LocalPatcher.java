package jetbrains.teamcity.core.remote;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import jetbrains.buildServer.util.FileUtil;
import jetbrains.buildServer.vcs.patches.Patcher;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Applies a session's patch to the working files and records, before each file is touched, what
 * was there (its content, or its absence) in an undo patch next to the patch file
 * ({@code <patch>.undo}). The undo patch puts the files back, deleting those the patch created.
 */
public class LocalPatcher extends Patcher {

  private final File myUndoFile;
  private final Set<File> myRecorded = new HashSet<File>();
  private DataOutputStream myUndo;
  private boolean myClosed;

  public LocalPatcher(@NotNull final File baseDir, @NotNull final File patchFile) {
    super(baseDir, patchFile);
    myUndoFile = new File(patchFile.getPath() + ".undo"); //$NON-NLS-1$
  }

  @Override
  protected void applyEntry(@NotNull final File file, @Nullable final byte[] content) throws IOException {
    if (myClosed) {
      throw new IOException("The patcher is closed"); //$NON-NLS-1$
    }
    final File absolute = file.getAbsoluteFile();
    // only the state before the first change of a file is worth putting back
    if (!myRecorded.contains(absolute)) {
      if (myUndo == null) {
        myUndo = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(myUndoFile)));
      }
      writeEntry(myUndo, absolute.getPath(), absolute.isFile() ? Files.readAllBytes(absolute.toPath()) : null);
      myUndo.flush();
      myRecorded.add(absolute);
    }
    super.applyEntry(file, content);
  }

  /**
   * Ends the recording of the undo patch. The patcher cannot be applied afterwards, but its undo
   * patcher can still be created.
   */
  public void close() {
    myClosed = true;
    FileUtil.close(myUndo);
  }

  /**
   * A patcher that undoes what {@link #applyPatch()} did so far; closes this patcher first.
   */
  @NotNull
  public Patcher createUndoPatcher() throws IOException {
    close();
    if (myRecorded.isEmpty()) {
      // nothing was touched: an empty patch, replacing any left from an earlier patcher
      new FileOutputStream(myUndoFile).close();
    }
    return new Patcher(myBaseDir, myUndoFile);
  }
}
