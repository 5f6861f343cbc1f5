/*
 * Creates a workspace project with two files and records a remote run session over them. It then
 * changes the files on disk and checks two things: applying the session's patch restores the
 * recorded contents, and rolling it back brings back the later state. The project is deleted in a
 * finally block, so a failed assertion does not leave it in the workspace for other tests.
 */
package jetbrains.teamcity.core.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.variants.IResourceVariant;
import org.eclipse.team.core.variants.IResourceVariantComparator;
import org.junit.jupiter.api.Test;

public class RemoteRunSessionTest {

  /**
   * Reports every pair as different. The SyncInfo objects below pass null base and remote, so the
   * session is expected to take its paths from their local files.
   */
  private static final IResourceVariantComparator COMPARATOR = new IResourceVariantComparator() {
    public boolean compare(IResource local, IResourceVariant remote) { return false; }
    public boolean compare(IResourceVariant base, IResourceVariant remote) { return false; }
    public boolean isThreeWay() { return true; }
  };

  @Test
  public void sessionPatchIsAppliedToTheWorkingFilesAndRolledBack() throws Exception {
    final NullProgressMonitor monitor = new NullProgressMonitor();
    final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("session");
    project.create(monitor);
    project.open(monitor);
    try {
      final IFile changed = project.getFile("changed.txt");
      final IFile added = project.getFile("added.txt");
      changed.create(new ByteArrayInputStream("sent".getBytes()), true, monitor);
      added.create(new ByteArrayInputStream("new".getBytes()), true, monitor);
      final File changedFile = changed.getLocation().toFile();
      final File addedFile = added.getLocation().toFile();

      final IRemoteRunSessionData session = RemoteRunManager2.create("comment",
          new SyncInfo[] { new SyncInfo(changed, null, null, COMPARATOR), new SyncInfo(added, null, null, COMPARATOR) }, monitor);
      // The session holds the files' absolute locations on disk, not workspace-relative paths.
      assertEquals(Set.of(changedFile.getPath(), addedFile.getPath()), Set.copyOf(session.getPaths()));
      // Loading by id shows the session was stored, not just returned.
      assertNotNull(RemoteRunManager2.load(session.getId()));

      // the working files move on after the session was sent
      Files.writeString(changedFile.toPath(), "later");
      // With added.txt gone, the patch has to re-create a missing file, and the rollback has to
      // remove it again.
      Files.delete(addedFile.toPath());

      final LocalPatcher patcher = PatcherHelper.createPatcher(new File(""), session);
      patcher.applyPatch();
      assertEquals("sent", Files.readString(changedFile.toPath(), StandardCharsets.UTF_8));
      assertEquals("new", Files.readString(addedFile.toPath(), StandardCharsets.UTF_8));

      // Rollback returns each file to its state just before the patch: changed.txt to "later", and
      // added.txt to not existing.
      PatcherHelper.rollbackPatch(patcher);
      assertEquals("later", Files.readString(changedFile.toPath(), StandardCharsets.UTF_8));
      assertFalse(addedFile.exists());
    } finally {
      project.delete(true, true, monitor);
    }
  }
}
