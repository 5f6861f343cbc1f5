/*
 * Exercises the command-line subscriber against real git repositories. Each test first fills the
 * preference store with shell commands that list modified, new, deleted and conflicting files,
 * fetch a file's committed content, and add or commit files, then resets them afterwards. The
 * tests check the out-of-sync kinds, remote contents and delayed commit against git itself. They
 * also cover enablement by two preference flags, the preparing and running of project-level
 * commands, and the layout of sync bytes.
 */
package jetbrains.teamcity.vcs.generic;

import static jetbrains.teamcity.vcs.generic.GenericWorkspaceSubscriberTest.MONITOR;
import static jetbrains.teamcity.vcs.generic.GenericWorkspaceSubscriberTest.USE_GENERIC;
import static jetbrains.teamcity.vcs.generic.GenericWorkspaceSubscriberTest.createProject;
import static jetbrains.teamcity.vcs.generic.GenericWorkspaceSubscriberTest.exec;
import static jetbrains.teamcity.vcs.generic.GenericWorkspaceSubscriberTest.kinds;
import static jetbrains.teamcity.vcs.generic.GenericWorkspaceSubscriberTest.subscriber;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.jetbrains.teamcity.vcs.CommandLineArguments;
import com.jetbrains.teamcity.vcs.ETeamException;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.Constants;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.remote.IRemoteRunSessionData;
import jetbrains.teamcity.core.remote.RemoteRunManager2;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.team.core.subscribers.ISubscriberChangeEvent;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.synchronize.SyncInfoSet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class CommandLineWorkspaceSubscriberTest {
  /**
   * Together with USE_GENERIC this switches the command-line subscriber on; turning it off alone
   * removes the subscriber's roots.
   */
  private static final String USE_COMMANDLINE = "jetbrains.teamcity.remoterun.use.commandline";
  /**
   * Gates whether doDelayedCommit really commits; reset to false after each test.
   */
  private static final String ENABLE_COMMIT = "jetbrains.teamcity.remoterun.use.generic.enable.commit";
  // each file is listed by one command only: the subscriber keeps no order between two listings of a file
  private static final String[] COMMANDS = {"modified", "git status --porcelain | sed -n 's/^.M //p'", "new", "git ls-files --others --exclude-standard",
      "deleted", "git ls-files --deleted", "conflict", "git diff --name-only --diff-filter=U", "fetchcontent", "f() { git show \"HEAD:./${1##*/}\"; }; f",
      "add", "git add", "commit", "git commit -q -m {commit_message} --pathspec-from-file={file_list}"};

  private final IPreferenceStore myStore = Activator.getDefault().getPreferenceStore();
  /**
   * The registry's instance, so tests see the subscriber the program hands out; the enablement
   * test builds its own.
   */
  private final CommandLineWorkspaceSubscriber mySubscriber = subscriber(CommandLineWorkspaceSubscriber.class);
  private File myDir;
  private IProject myProject;

  @BeforeEach
  public void enable() throws Exception {
    // COMMANDS alternates key suffix and command, so the loop steps by two: i=0 stores the
    // modified command under "jetbrains.teamcity.vcs.generic.modified".
    for (int i = 0; i < COMMANDS.length; i += 2) {
      myStore.setValue("jetbrains.teamcity.vcs.generic." + COMMANDS[i], COMMANDS[i + 1]);
    }
    myStore.setValue(USE_GENERIC, true);
    myStore.setValue(USE_COMMANDLINE, true);
    myDir = Files.createTempDirectory("commandline").toFile();
  }

  @AfterEach
  public void disable() throws Exception {
    myStore.setValue(ENABLE_COMMIT, false);
    myStore.setValue(USE_COMMANDLINE, false);
    myStore.setValue(USE_GENERIC, false);
    // setToDefault, so later tests see the store's defaults rather than these git commands.
    for (int i = 0; i < COMMANDS.length; i += 2) {
      myStore.setToDefault("jetbrains.teamcity.vcs.generic." + COMMANDS[i]);
    }
    // The project lives inside myDir, so it is deleted first; myProject is null if a test failed
    // before creating it.
    GenericWorkspaceSubscriberTest.delete(myProject, myDir);
  }

  /** A project over a new git repository holding a.txt, b.txt, c.txt and the project file. */
  private IProject gitProject(String name) throws Exception {
    // Naming the branch makes the later checkout of main independent of git's configured default.
    exec(myDir, false, "git", "init", "-q", "-b", "main");
    exec(myDir, false, "git", "config", "user.name", "tester");
    exec(myDir, false, "git", "config", "user.email", "tester@localhost");
    for (String file : new String[] {"a", "b", "c"}) {
      write(file + ".txt", file + "\n");
    }
    // The project is created before the first commit, so the project file it writes is committed
    // with the text files.
    myProject = createProject(name, myDir);
    exec(myDir, false, "git", "add", "-A");
    exec(myDir, false, "git", "commit", "-q", "-m", "init");
    return myProject;
  }

  private void write(String path, String content) throws Exception {
    File file = new File(myDir, path);
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), content);
  }

  private SyncInfoSet refreshAndCollect() throws Exception {
    // The workspace must see edits made behind its back before the subscriber refreshes and
    // collects.
    myProject.refreshLocal(IResource.DEPTH_INFINITE, MONITOR);
    // Without this check, a project that is not a root would look like one with no changes.
    assertTrue(Arrays.asList(mySubscriber.roots()).contains(myProject));
    mySubscriber.refresh(new IResource[] {myProject}, IResource.DEPTH_INFINITE, MONITOR);
    SyncInfoSet set = new SyncInfoSet();
    mySubscriber.collectOutOfSync(new IResource[] {myProject}, IResource.DEPTH_INFINITE, set, MONITOR);
    return set;
  }

  @Test
  public void outgoingChangesAndRemoteContentComeFromTheCommands() throws Exception {
    gitProject("commandline-changes");
    exec(myDir, false, "git", "checkout", "-q", "-b", "other");
    write("a.txt", "theirs\n");
    exec(myDir, false, "git", "commit", "-q", "-am", "theirs");
    exec(myDir, false, "git", "checkout", "-q", "main");
    write("a.txt", "ours\n");
    exec(myDir, false, "git", "commit", "-q", "-am", "ours");
    // mayFail, since git merge exits non-zero when it stops on the a.txt conflict left by the ours
    // and theirs commits.
    exec(myDir, true, "git", "merge", "-q", "other");
    write("b.txt", "b2\n");
    new File(myDir, "c.txt").delete();
    write("sub/d.txt", "d\n");

    // One file per listing command: a.txt from conflict, b.txt from modified, c.txt from deleted,
    // and the untracked sub/d.txt from new.
    assertEquals(Map.of("a.txt", SyncInfo.CONFLICTING, "b.txt", SyncInfo.OUTGOING | SyncInfo.CHANGE, "c.txt", SyncInfo.OUTGOING | SyncInfo.DELETION,
        "sub/d.txt", SyncInfo.OUTGOING | SyncInfo.ADDITION), kinds(refreshAndCollect()));
    SyncInfo info = mySubscriber.getSyncInfo(myProject.getFile("b.txt"));
    // Remote content comes from the fetchcontent command showing HEAD, so b.txt's remote is the
    // committed "b\n", not "b2\n" on disk.
    assertEquals("b\n", new String(info.getRemote().getStorage(MONITOR).getContents().readAllBytes()));
  }

  @Test
  public void delayedCommitAppliesTheSessionsPatchAndCommitsOnlyWhenCommitIsOn() throws Exception {
    gitProject("commandline-commit");
    write("a.txt", "a2\n");
    write("n.txt", "n\n");
    IRemoteRunSessionData session = RemoteRunManager2.create("remote run fix", refreshAndCollect().getSyncInfos(), MONITOR);
    write("a.txt", "a3\n"); // edited again after the remote run started

    // With commit still off, nothing is committed: HEAD's history still counts one commit.
    mySubscriber.doDelayedCommit(session, MONITOR);
    assertEquals("1\n", exec(myDir, false, "git", "rev-list", "--count", "HEAD"));

    myStore.setValue(ENABLE_COMMIT, true);
    // With commit on, the recorded state is committed under the session's comment: a2, not the
    // later a3, plus the new n.txt.
    mySubscriber.doDelayedCommit(session, MONITOR);
    assertEquals("remote run fix\n", exec(myDir, false, "git", "log", "-1", "--format=%s"));
    assertEquals("a2\n", exec(myDir, false, "git", "show", "HEAD:a.txt"));
    assertEquals("n\n", exec(myDir, false, "git", "show", "HEAD:n.txt"));
    // the patch is rolled back: the later edit is back and stays uncommitted
    assertEquals(" M a.txt\n", exec(myDir, false, "git", "status", "--porcelain"));
    assertEquals("a3\n", Files.readString(new File(myDir, "a.txt").toPath()));
  }

  @Test
  public void enablementFollowsBothPreferences() throws Exception {
    myProject = createProject("commandline-enablement", myDir);
    CommandLineWorkspaceSubscriber subscriber = new CommandLineWorkspaceSubscriber(); // its roots are not built yet
    List<IStatus> errors = new CopyOnWriteArrayList<IStatus>();
    // Only ERROR statuses are kept, so warnings from switching the flags do not fail the test.
    ILogListener logListener = (status, plugin) -> {
      if (status.matches(IStatus.ERROR)) {
        errors.add(status);
      }
    };
    List<ISubscriberChangeEvent> events = new CopyOnWriteArrayList<ISubscriberChangeEvent>();
    subscriber.addListener(deltas -> events.addAll(Arrays.asList(deltas)));
    Platform.addLogListener(logListener);
    try {
      myStore.setValue(USE_GENERIC, false);
      // With USE_GENERIC off, the subscriber has no roots and no sync info, even for an open
      // project.
      assertEquals(0, subscriber.roots().length);
      assertNull(subscriber.getSyncInfo(myProject));
      myStore.setValue(USE_GENERIC, true);
      assertEquals(List.of(), errors);
      assertTrue(Arrays.asList(subscriber.roots()).contains(myProject));

      myStore.setValue(USE_COMMANDLINE, false);
      // Switching off USE_COMMANDLINE alone must send ROOT_REMOVED for the project and leave no
      // roots.
      assertTrue(events.stream().anyMatch(e -> e.getFlags() == ISubscriberChangeEvent.ROOT_REMOVED && e.getResource().equals(myProject)), events.toString());
      assertEquals(0, subscriber.roots().length);
    } finally {
      Platform.removeLogListener(logListener);
      subscriber.dispose();
    }
  }

  @Test
  public void projectCommandsListFileAndOutputPaths() throws Exception {
    CommandLineArguments args = new CommandLineArguments(List.of("x.txt", "sub/y.txt"));
    args.setComment("fix it");
    // {commit_message} becomes the quoted comment and {file_list} the relative list-file name
    // commit.lst.
    assertEquals("git commit -m \"fix it\" -F commit.lst", CommandFactory.prepare("git commit -m {commit_message} -F {file_list}", args));

    myProject = createProject("commandline-rules", myDir);
    myProject.setPersistentProperty(Constants.ProjectProps.CLTI_ENABLE_PROJECTS_PROPS_KEY, "true");
    myProject.setPersistentProperty(Constants.ProjectProps.CLTI_COMMIT_KEY, "cp {file_list} copied.lst");
    // "false" exits non-zero, so running the add command has to throw.
    myProject.setPersistentProperty(Constants.ProjectProps.CLTI_ADD_KEY, "false {file_list}");
    // relative, blank, absolute and outside lines
    myProject.setPersistentProperty(Constants.ProjectProps.CLTI_MODIFIED_KEY, "echo x.txt; echo; echo " + myDir + "/sub/y.txt; echo /elsewhere/z.txt");
    CommandFactory factory = new CommandFactory(myProject);
    File list = new File(myDir, "commit.lst");

    // The commit command copies the list it gets: copied.lst shows one relative path per line, in
    // argument order, and commit.lst is gone afterwards.
    factory.getCommitCommand().execute(myDir.getPath(), args);
    assertEquals("x.txt\nsub/y.txt\n", Files.readString(new File(myDir, "copied.lst").toPath()));
    assertFalse(list.exists());
    try {
      factory.getAddCommand().execute(myDir.getPath(), args);
      fail("a failing command throws");
    } catch (ETeamException e) {
      // The message begins with the prepared command in quotes.
      assertTrue(e.getMessage().startsWith("\"false commit.lst\": "), e.getMessage());
    }
    // The list file is removed even when the command fails.
    assertFalse(list.exists());

    Set<IFile> modified = new HashSet<IFile>(new CommandlineVCSRoot(myProject, factory).getModifiedResources(MONITOR));
    // Of the four lines the command prints, the relative one and the absolute one under myDir map
    // to project files; the blank line and the outside path are dropped.
    assertEquals(Set.of(myProject.getFile("x.txt"), myProject.getFile("sub/y.txt")), modified);
  }

  @Test
  public void syncBytesCarryTheKind() throws Exception {
    IFile file = createProject("commandline-bytes", myDir).getFile("x.txt");
    myProject = file.getProject();
    byte[] uri = file.getLocationURI().toString().getBytes();
    // The kind is a long in the first eight bytes, and the rest is the file's location URI.
    byte[] bytes = mySubscriber.createSyncBytes(file, SyncInfo.OUTGOING | SyncInfo.DELETION);
    assertEquals(SyncInfo.OUTGOING | SyncInfo.DELETION, Util.getLong(bytes, 0));
    assertArrayEquals(uri, Arrays.copyOfRange(bytes, 8, bytes.length));

    CommandlineResourceVariant remote = new CommandlineResourceVariant(file, bytes);
    assertEquals(SyncInfo.OUTGOING | SyncInfo.DELETION, new CommandlineSyncInfo(file, null, remote, mySubscriber.getResourceComparator()).getKind());
    // too few bytes, or no variant of this subscriber: in sync
    remote = new CommandlineResourceVariant(file, new byte[3]);
    assertEquals(SyncInfo.IN_SYNC, new CommandlineSyncInfo(file, null, remote, mySubscriber.getResourceComparator()).getKind());
    assertEquals(SyncInfo.IN_SYNC, new CommandlineSyncInfo(file, null, null, mySubscriber.getResourceComparator()).getKind());
  }
}
