/*
 * Checks how Status.MS turns SVN status types into its own states, and how SVNSyncInfo turns each
 * state into a SyncInfo kind and a revision string. The first part calls MS.fromSVNStatusType
 * directly. The second part creates a workspace project and a Manager, and builds SVNSyncInfo
 * objects for one file path through the info helper. A finally block disposes the Manager and
 * deletes the project.
 */
package jetbrains.teamcity.vcs.svn.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import jetbrains.teamcity.vcs.svn.standalone.Status.MS;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.junit.jupiter.api.Test;
import org.tmatesoft.svn.core.wc.SVNStatusType;

public class SVNSyncInfoTest {

  @Test
  public void svnStatusesMapToStatesAndStatesToSyncKinds() throws Exception {
    // The second argument is a copied flag. With it false, a missing working file maps to DELETED.
    assertEquals(MS.DELETED, MS.fromSVNStatusType(SVNStatusType.STATUS_MISSING, false));
    assertEquals(MS.ADDED, MS.fromSVNStatusType(SVNStatusType.STATUS_ADDED, true));
    // An otherwise normal status with the copied flag set maps to COPIED.
    assertEquals(MS.COPIED, MS.fromSVNStatusType(SVNStatusType.STATUS_NORMAL, true));
    // A conflicted status maps to NONE. In this test a conflict reaches the sync kind only through
    // Status's separate conflicting flag, as the MODIFIED case below checks.
    assertEquals(MS.NONE, MS.fromSVNStatusType(SVNStatusType.STATUS_CONFLICTED, false));
    assertEquals(MS.IGNORED, MS.fromSVNStatusType(SVNStatusType.STATUS_IGNORED, false));

    final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("SVNSyncInfoTest");
    project.create(null);
    project.open(null);
    // The Manager supplies the subscriber whose resource comparator each SVNSyncInfo takes. It is
    // disposed in finally even when an assertion fails.
    final Manager manager = new Manager();
    try {
      final IFile file = project.getFile("f.txt");
      final int out = SyncInfo.OUTGOING;
      // A kind is a bit mask that combines a direction with a change type. An unversioned file and
      // a copied one both read as OUTGOING | ADDITION.
      assertEquals(out | SyncInfo.ADDITION, info(file, MS.UNVERSIONED, false, manager).getKind());
      assertEquals(out | SyncInfo.ADDITION, info(file, MS.COPIED, false, manager).getKind());
      assertEquals(out | SyncInfo.DELETION, info(file, MS.DELETED, false, manager).getKind());
      assertEquals(out | SyncInfo.CHANGE, info(file, MS.REPLACED, false, manager).getKind());
      // With conflicting set, the direction becomes CONFLICTING instead of OUTGOING.
      assertEquals(SyncInfo.CONFLICTING | SyncInfo.CHANGE, info(file, MS.MODIFIED, true, manager).getKind());
      assertEquals(SyncInfo.IN_SYNC, info(file, MS.IGNORED, false, manager).getKind());
      // NONE stays IN_SYNC even when conflicting is true.
      assertEquals(SyncInfo.IN_SYNC, info(file, MS.NONE, true, manager).getKind());
      // The revision is the number 12 that info puts into every Status, read back as a string.
      assertEquals("12", ((SVNSyncInfo) info(file, MS.MODIFIED, false, manager)).getRevision());
      // Status.UNVERSIONED_STATUS is used without init(), and its revision is expected to read
      // "empty".
      assertEquals("empty", new SVNSyncInfo(file, Status.UNVERSIONED_STATUS,
          manager.getSubscriber().getResourceComparator(), manager).getRevision());
    } finally {
      manager.dispose();
      project.delete(true, true, new NullProgressMonitor());
    }
  }

  /**
   * Builds a Status with revision 12 and the current date, setting the copied flag only for
   * COPIED. It calls init() before returning, so the callers read kinds only from initialised
   * infos.
   */
  private static SyncInfo info(final IFile file, final MS state, final boolean conflicting, final Manager manager) throws Exception {
    final SVNSyncInfo info = new SVNSyncInfo(file, new Status(state, conflicting, 12, new Date(), state == MS.COPIED), manager.getSubscriber()
        .getResourceComparator(), manager);
    info.init();
    return info;
  }
}
