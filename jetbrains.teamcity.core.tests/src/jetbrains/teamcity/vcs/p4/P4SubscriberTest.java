/*
 * Tests the P4 subscriber and change set manager against a depot that lives in a new temporary
 * directory used as the project's port. setUp picks the plug-in's P4 subscriber and change set
 * manager, shares a new project, and submits revision 1 of four files. Each test then opens files
 * through the file access API and checks outgoing kinds, the change sets, the delayed commit,
 * revert and the P4Manager cache. The change set manager is shared, so tearDown takes this
 * project's resources out of its sets before deleting the project and the depot.
 */
package jetbrains.teamcity.vcs.p4;

import static org.eclipse.team.core.synchronize.SyncInfo.ADDITION;
import static org.eclipse.team.core.synchronize.SyncInfo.CHANGE;
import static org.eclipse.team.core.synchronize.SyncInfo.DELETION;
import static org.eclipse.team.core.synchronize.SyncInfo.OUTGOING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.perforce.p4api.ConnectionCache;
import com.perforce.p4api.IChangelist;
import com.perforce.p4api.IPerforceConnection;
import com.perforce.p4api.IPerforceFile;
import com.perforce.p4api.IPerforceJob;
import com.perforce.p4api.PerforceFileAccess;
import com.perforce.team.core.PerforceProviderPlugin;
import com.perforce.team.core.PerforceTeamProvider;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import jetbrains.buildServer.util.FileUtil;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.remote.IRemoteRunSessionData;
import jetbrains.teamcity.core.remote.RemoteRunManager2;
import jetbrains.teamcity.vcs.ITCCommitter.ValidationException;
import jetbrains.teamcity.vcs.TCWorkspaceChangeSetManager;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.synchronize.SyncInfoSet;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ChangeSet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

@SuppressWarnings("restriction")
public class P4SubscriberTest {

  private static final NullProgressMonitor PM = new NullProgressMonitor();

  /**
   * Taken from the plug-in's subscribers in setUp.
   */
  private P4Subscriber mySubscriber;
  /**
   * The P4 delegate of the workspace change set manager, shared across tests.
   */
  private P4ChangeSetManager myChangeSets;
  /**
   * A temporary directory that serves as the depot and as the project's port.
   */
  private File myDepot;
  /**
   * Named after the depot directory, so each test gets a project of its own.
   */
  private IProject myProject;
  private IPerforceConnection myConnection;

  @BeforeEach
  void setUp() throws Exception {
    // If more than one P4Subscriber were registered, the last one found would be kept.
    for (Subscriber subscriber : Activator.getDefault().getProvider().getSubscribers()) {
      if (subscriber instanceof P4Subscriber) {
        mySubscriber = (P4Subscriber) subscriber;
      }
    }
    // get() throws if no P4 manager is registered among the delegates.
    myChangeSets = (P4ChangeSetManager) ((TCWorkspaceChangeSetManager) Activator.getDefault().getProvider().getChangeSetManager())
        .managers().stream().filter(m -> m instanceof P4ChangeSetManager).findFirst().get();
    myDepot = Files.createTempDirectory("depot").toFile();
    myProject = ResourcesPlugin.getWorkspace().getRoot().getProject("p4-" + myDepot.getName());
    myProject.create(PM);
    myProject.open(PM);
    // The depot directory stands as the port, and the connection obtained below uses the project's
    // properties.
    myProject.setPersistentProperty(PerforceTeamProvider.PORT, myDepot.getPath());
    RepositoryProvider.map(myProject, PerforceTeamProvider.ID);
    myConnection = ConnectionCache.defaultCache.getConnection(PerforceProviderPlugin.getPerforceProviderFor(myProject).getProjectProperties(false));
    // revision 1 of each file in the depot
    for (String name : List.of("a.txt", "b.txt", "c.txt", "sub/dir/e.txt")) {
      // Each file holds its first character followed by "1", so sub/dir/e.txt holds "s1".
      write(name, name.charAt(0) + "1");
      files().openFiles(0, "add", path(name));
    }
    // Files opened with change number 0 sit in this default changelist, and submitting it creates
    // revision 1 of all four.
    IChangelist change = myConnection.getChangelistAccess().getDefaultChange();
    change.submit("initial", change.getFiles(), new IPerforceJob[0], false);
  }

  @AfterEach
  void tearDown() throws Exception {
    // Numbered changelist sets are removed whole; the other sets, such as the default one, are
    // shared, so only this project's resources come out of them.
    for (ChangeSet set : myChangeSets.getSets()) {
      if (set instanceof P4ChangeSetManager.P4ChangeSet) {
        myChangeSets.remove(set);
      } else {
        for (IResource resource : set.getResources()) {
          if (resource.getProject().equals(myProject)) {
            ((ActiveChangeSet) set).remove(resource);
          }
        }
      }
    }
    // The project is deleted together with its contents, and then the depot directory is removed.
    myProject.delete(true, true, PM);
    FileUtil.delete(myDepot);
  }

  @Test
  public void outgoingChangesOfOpenedFilesAndOneChangeSetPerPendingChangelist() throws Exception {
    IChangelist fix = openChanges();
    // Refreshing first makes the collected infos reflect the opens done just above.
    mySubscriber.refresh(mySubscriber.roots(), IResource.DEPTH_INFINITE, PM);
    SyncInfoSet set = outgoing();

    Map<String, Integer> kinds = new HashMap<String, Integer>();
    for (SyncInfo info : set.getSyncInfos()) {
      kinds.put(info.getLocal().getProjectRelativePath().toString(), info.getKind());
    }
    // c.txt and sub/dir/e.txt were never opened, so they do not appear.
    assertEquals(Map.of("a.txt", OUTGOING | CHANGE, "b.txt", OUTGOING | DELETION, "d.txt", OUTGOING | ADDITION), kinds);
    // An edited file reports its have revision, while an added one reports "empty".
    assertEquals("1", ((P4SyncInfo) set.getSyncInfo(file("a.txt"))).getRevision());
    assertEquals("empty", ((P4SyncInfo) set.getSyncInfo(file("d.txt"))).getRevision());
    // the base content is the have revision in the depot
    SyncInfo edited = set.getSyncInfo(file("a.txt"));
    // The base content is the have revision from the depot, not the edited text.
    assertEquals("a1", new String(edited.getBase().getStorage(PM).getContents().readAllBytes()));

    // Only the fix changelist yields a numbered set, named "Change " followed by its ID.
    List<ChangeSet> numbered = Arrays.stream(myChangeSets.getSets()).filter(s -> s instanceof P4ChangeSetManager.P4ChangeSet).collect(Collectors.toList());
    assertEquals(1, numbered.size());
    ActiveChangeSet fixSet = (ActiveChangeSet) numbered.get(0);
    assertEquals("Change " + fix.getID(), fixSet.getName());
    assertEquals("Fix the parser", fixSet.getComment());
    assertEquals(Set.of(file("a.txt")), Set.of(fixSet.getResources()));
    // Files in the default changelist land in the default set, and the file from the fix
    // changelist does not.
    List<IResource> inDefault = Arrays.asList(myChangeSets.getDefaultSet().getResources());
    assertTrue(inDefault.containsAll(List.of(file("b.txt"), file("d.txt"))) && !inDefault.contains(file("a.txt")), inDefault.toString());
  }

  @Test
  public void delayedCommitSubmitsTheTestedContentsAndReopensFilesChangedSince() throws Exception {
    IChangelist fix = openChanges();
    // The session captures a.txt as "a2".
    IRemoteRunSessionData session = RemoteRunManager2.create("Remote run: parser", outgoing().getSyncInfos(), PM);
    // the user goes on editing a.txt while the remote run runs
    write("a.txt", "a3");
    // A timestamp later than the session file's marks a.txt as edited after the remote run.
    file("a.txt").setLocalTimeStamp(session.getFile().lastModified() + 1000);

    mySubscriber.doDelayedCommit(session, PM);

    // a.txt is submitted as revision 2 with the tested "a2", then opened for edit again in the fix
    // changelist, and the local file keeps "a3".
    IPerforceFile a = stat("a.txt");
    assertEquals("2", a.getHeadRev());
    assertEquals("2", a.getHaveRev());
    assertEquals("a2", new String(Files.readAllBytes(files().getDepotFile(a.getDepotPath()).toPath())));
    assertEquals("edit", a.getAction());
    assertEquals(fix.getID(), a.getChange());
    assertEquals("a3", read("a.txt"));
    // d.txt is submitted as revision 1 and not reopened.
    IPerforceFile d = stat("d.txt");
    assertEquals("1", d.getHaveRev());
    assertNull(d.getAction());
    assertEquals("d1", read("d.txt"));
    // b.txt is deleted at head revision 2, so there is no have revision and no file on disk.
    IPerforceFile b = stat("b.txt");
    assertEquals("2", b.getHeadRev());
    assertNull(b.getHaveRev());
    assertNull(b.getAction());
    assertFalse(file("b.txt").exists());
    // depot.properties in the depot directory holds submitted data, and the session name must
    // appear among its values.
    Properties depot = new Properties();
    try (FileInputStream in = new FileInputStream(new File(myDepot, "depot.properties"))) {
      depot.load(in);
    }
    assertTrue(depot.containsValue("Remote run: parser"));
  }

  @Test
  public void staleRevisionOrEmptySessionEndsInValidationExceptionAndSubmitsNothing() throws Exception {
    write("a.txt", "a2");
    // a.txt is opened for edit in the default changelist at revision 1.
    files().openFiles(0, "edit", path("a.txt"));
    IRemoteRunSessionData session = RemoteRunManager2.create("stale", outgoing().getSyncInfos(), PM);
    // a.txt is submitted meanwhile and opened again, so the session's revision 1 is stale
    IChangelist change = myConnection.getChangelistAccess().getDefaultChange();
    change.submit("meanwhile", change.getFiles(), new IPerforceJob[0], true);
    write("a.txt", "a3");

    // doDelayedCommit refuses the session with a cancel status, and its message starts with the
    // file's path followed by " needs a merge".
    ValidationException e = assertThrows(ValidationException.class, () -> mySubscriber.doDelayedCommit(session, PM));
    assertEquals(IStatus.CANCEL, e.getStatus().getSeverity());
    assertTrue(e.getMessage().startsWith(path("a.txt") + " needs a merge"), e.getMessage());
    // Nothing was submitted: the head is still 2, a.txt is still open for edit and keeps "a3".
    assertEquals("2", stat("a.txt").getHeadRev());
    assertEquals("edit", stat("a.txt").getAction());
    assertEquals("a3", read("a.txt"));

    // A session with no changes is also refused with a cancel status.
    IRemoteRunSessionData empty = RemoteRunManager2.create("empty", new SyncInfo[0], PM);
    assertEquals(IStatus.CANCEL, assertThrows(ValidationException.class, () -> mySubscriber.doDelayedCommit(empty, PM)).getStatus().getSeverity());
  }

  @Test
  public void revertGivesOpenedFilesTheirHaveRevisionBack() throws Exception {
    openChanges();
    // The list covers one file of each kind: edit, delete and add.
    mySubscriber.revert(List.<IResource>of(file("a.txt"), file("b.txt"), file("d.txt")), PM);

    assertEquals("a1", read("a.txt"));
    assertEquals("b1", read("b.txt"));
    // Reverting the add leaves d.txt on disk with its content.
    assertEquals("d1", read("d.txt"));
    // nothing is opened any more
    assertEquals(0, outgoing().size());
    // The default changelist is empty afterwards.
    assertEquals(0, myConnection.getChangelistAccess().getDefaultChange().getFiles().length);
  }

  @Test
  public void changelistLookupAndTheManagersCacheOfOpenedAndRevertedFiles() throws Exception {
    IChangelist fix = openChanges();
    // A file in a numbered changelist maps to that changelist; one in the default changelist maps
    // to number 0.
    assertEquals(fix.getChangeNumber(), P4Subscriber.getChangeList(stat("a.txt")).getChangeNumber());
    assertEquals(0, P4Subscriber.getChangeList(stat("d.txt")).getChangeNumber());

    // a manager learns of files only from events not raised by this plug-in
    P4Manager manager = new P4Manager(mySubscriber);
    try {
      // A stat raised with the plug-in as its source is ignored, so the manager caches nothing.
      files().statFiles(Activator.getDefault(), new String[] {path("a.txt")}, true);
      assertNull(manager.getPerforceFile(file("a.txt")));
      // With the test as source, the manager records the stat results.
      files().statFiles(this, new String[] {path("a.txt"), path("b.txt"), path("d.txt")}, true);
      assertEquals("edit", manager.getPerforceFile(file("a.txt")).getAction());
      // cached files are read afresh
      myConnection.getChangelistAccess().getDefaultChange().reopenFiles(new String[] {path("a.txt")});
      // After reopening into the default changelist, the manager reports "default", so it does not
      // return the stale cached entry.
      assertEquals("default", manager.getPerforceFile(file("a.txt")).getChange());
      // The project itself is not a file, so there is no entry for it.
      assertNull(manager.getPerforceFile(myProject));
      // a closed file moves to the reverted ones
      files().revertFiles(new String[] {path("d.txt")});
      assertNull(manager.getPerforceFile(file("d.txt")));
      assertNotNull(manager.getRevertedFile(file("d.txt")));
      // files opened for delete show as the direct children of a container
      files().openFiles(0, "delete", path("sub/dir/e.txt"));
      // The project's direct children are b.txt and the folder sub that leads to e.txt.
      assertEquals(Set.of(file("b.txt"), myProject.getFolder("sub")), Set.copyOf(manager.getDeletedFiles(myProject)));
      // Under sub the direct child on the way to e.txt is sub/dir.
      assertEquals(Set.of(myProject.getFolder("sub/dir")), Set.copyOf(manager.getDeletedFiles(myProject.getFolder("sub"))));
    } finally {
      // The manager is disposed whatever the assertions do.
      manager.dispose();
    }
  }

  /** Opens a.txt for edit in a new changelist, b.txt for delete and the new d.txt for add in the default one. */
  private IChangelist openChanges() throws Exception {
    // The new changelist holds a.txt, and b.txt and d.txt go to the default one via change number
    // 0.
    IChangelist fix = myConnection.getChangelistAccess().createChangelist("Fix the parser");
    write("a.txt", "a2");
    files().openFiles(fix.getChangeNumber(), "edit", path("a.txt"));
    files().openFiles(0, "delete", path("b.txt"));
    write("d.txt", "d1");
    files().openFiles(0, "add", path("d.txt"));
    // A final workspace refresh after the open calls.
    myProject.refreshLocal(IResource.DEPTH_INFINITE, PM);
    return fix;
  }

  private SyncInfoSet outgoing() {
    SyncInfoSet set = new SyncInfoSet();
    // Gathers out-of-sync resources from the subscriber without calling refresh itself, so callers
    // refresh when they need current state.
    mySubscriber.collectOutOfSync(null, IResource.DEPTH_INFINITE, set, PM);
    return set;
  }

  private PerforceFileAccess files() {
    return myConnection.getFileAccess();
  }

  private IPerforceFile stat(String name) throws Exception {
    // The test is the event source here, so P4Manager instances treat these stats as outside
    // events, as the cache test shows.
    return files().statFiles(this, new String[] {path(name)}, false)[0];
  }

  private IFile file(String name) {
    return myProject.getFile(name);
  }

  private String path(String name) {
    // The file API is given local OS paths resolved from the project location.
    return file(name).getLocation().toOSString();
  }

  private void write(String name, String text) throws Exception {
    File file = new File(path(name));
    // Parent folders are created for nested names such as sub/dir/e.txt.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes());
    // A refresh keeps workspace resources in line with the disk after each write.
    myProject.refreshLocal(IResource.DEPTH_INFINITE, PM);
  }

  private String read(String name) throws Exception {
    // Bytes are decoded with the default charset, the same one write uses to encode them.
    return new String(Files.readAllBytes(new File(path(name)).toPath()));
  }
}
