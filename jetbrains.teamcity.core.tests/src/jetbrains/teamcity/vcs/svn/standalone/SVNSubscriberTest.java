/*
 * Checks the standalone SVN subscriber: outgoing kinds, remote IDs and revisions, which files it
 * supervises, the delayed commit, revert, and credentials in Eclipse secure storage. setUp builds
 * a new repository, working copy and shared project for every test. tearDown deletes the project
 * and then the temporary tree. Workspace edits go through IFile calls, while repository-side
 * changes use the client manager directly.
 */
package jetbrains.teamcity.vcs.svn.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.remote.IRemoteRunSessionData;
import jetbrains.teamcity.core.remote.RemoteRunManager2;
import jetbrains.teamcity.vcs.ICredential;
import jetbrains.teamcity.vcs.ITCCommitter.ValidationException;
import jetbrains.teamcity.vcs.ITCSyncInfo;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.synchronize.SyncInfoSet;
import org.eclipse.team.svn.core.SVNTeamProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNRevisionProperty;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * The standalone SVN subscriber over a working copy of a file:// repository (r1 import of trunk,
 * r2 svn:ignore of *.tmp and .project on trunk), in a project shared with the SVN team provider.
 */
public class SVNSubscriberTest {

  private static final NullProgressMonitor NPM = new NullProgressMonitor();
  /**
   * The outgoing direction bit, combined below with the change kind bits.
   */
  private static final int OUT = SyncInfo.OUTGOING;

  /**
   * One client manager per test instance, disposed in tearDown.
   */
  private final SVNClientManager mySvn = SVNClientManager.newInstance();
  private File myTmp;
  private SVNURL myUrl;
  private IProject myProject;
  private SVNSubscriber mySubscriber;

  @BeforeEach
  public void setUp() throws Exception {
    myTmp = Files.createTempDirectory("svn-").toFile();
    final File src = new File(myTmp, "src");
    for (final String name : new String[] {"a.txt", "b.txt", "c.txt", "dir/d.txt"}) {
      // Each file holds the upper-cased letter before ".txt", so a.txt gets "A" and dir/d.txt gets
      // "D".
      write(new File(src, name), name.substring(name.length() - 5, name.length() - 4).toUpperCase());
    }
    // trunk is appended to the new repository's root URL, and the import below creates r1.
    myUrl = SVNRepositoryFactory.createLocalRepository(new File(myTmp, "repo"), true, false).appendPath("trunk", false);
    mySvn.getCommitClient().doImport(src, myUrl, "import", null, false, false, SVNDepth.INFINITY);
    final File wc = checkout("wc");
    // svn:ignore is set at empty depth on the working copy root only, and its commit makes r2.
    mySvn.getWCClient().doSetProperty(wc, "svn:ignore", SVNPropertyValue.create("*.tmp\n.project"), false, SVNDepth.EMPTY, null, null);
    mySvn.getCommitClient().doCommit(new File[] {wc}, false, "ignore", null, null, false, false, SVNDepth.EMPTY);
    // The update brings the whole working copy to r2 after the commit.
    mySvn.getUpdateClient().doUpdate(wc, SVNRevision.HEAD, SVNDepth.INFINITY, false, false);

    final IWorkspace ws = ResourcesPlugin.getWorkspace();
    myProject = ws.getRoot().getProject(myTmp.getName());
    final IProjectDescription description = ws.newProjectDescription(myProject.getName());
    // The project's location is the working copy itself, so workspace files are versioned files.
    description.setLocation(new Path(wc.getAbsolutePath()));
    myProject.create(description, NPM);
    myProject.open(NPM);
    RepositoryProvider.map(myProject, SVNTeamProvider.ID);
    // get() throws if no SVNSubscriber is registered.
    mySubscriber = (SVNSubscriber) Activator.getDefault().getProvider().getSubscribers().stream()
        .filter(s -> s instanceof SVNSubscriber).findFirst().get();
  }

  @AfterEach
  public void tearDown() throws Exception {
    myProject.delete(true, true, NPM);
    try (Stream<java.nio.file.Path> files = Files.walk(myTmp.toPath())) {
      // Reverse order deletes children before their parents, since File.delete cannot remove a
      // non-empty directory.
      files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
    }
    mySvn.dispose();
  }

  @Test
  public void reportsOutgoingChangesAndFollowsWorkspaceEdits() throws Exception {
    file("a.txt").setContents(stream("A2"), true, false, NPM);
    for (final String name : new String[] {"new.txt", "added.txt", "x.tmp", "x.o"}) {
      file(name).create(stream(name), true, NPM);
    }
    // Only added.txt is scheduled for addition; new.txt, x.tmp and x.o stay unversioned.
    mySvn.getWCClient().doAdd(file("added.txt").getLocation().toFile(), false, false, false, SVNDepth.EMPTY, false, false);
    file("c.txt").delete(true, true, NPM);
    mySubscriber.refresh(new IResource[] {myProject}, IResource.DEPTH_INFINITE, NPM);

    final Map<String, SyncInfo> out = outgoing();
    // Unversioned new.txt still counts as an addition, while x.tmp (matched by svn:ignore) and x.o
    // (a global ignore) are absent.
    assertEquals(Set.of("a.txt", "new.txt", "added.txt", "c.txt"), out.keySet());
    assertEquals(OUT | SyncInfo.CHANGE, out.get("a.txt").getKind());
    assertEquals(OUT | SyncInfo.ADDITION, out.get("new.txt").getKind());
    assertEquals(OUT | SyncInfo.ADDITION, out.get("added.txt").getKind());
    assertEquals(OUT | SyncInfo.DELETION, out.get("c.txt").getKind());
    final ITCSyncInfo a = (ITCSyncInfo) out.get("a.txt");
    final String uuid = SVNRepositoryFactory.create(myUrl).getRepositoryUUID(true);
    assertEquals("1", a.getRevision());
    assertEquals("svn://" + uuid + "|trunk/a.txt", a.getRemoteID());
    // a name is URI-encoded in the remote ID, as the repository path before it is
    file("new file%41.txt").create(stream("odd"), true, NPM);
    // The space becomes %20 and the percent sign %25.
    assertEquals("svn://" + uuid + "|trunk/new%20file%2541.txt", ((ITCSyncInfo) mySubscriber.getSyncInfo(file("new file%41.txt"))).getRemoteID());
    // The remote content is the base revision "A", not the edit.
    assertEquals("A", text(out.get("a.txt").getRemote().getStorage(NPM).getContents()));
    // A new file reports "empty" as its revision, and a deleted one keeps its base revision "1".
    assertEquals("empty", ((ITCSyncInfo) out.get("new.txt")).getRevision());
    assertEquals("1", ((ITCSyncInfo) out.get("c.txt")).getRevision());
    // admin files and global ignores are not supervised at all
    assertFalse(mySubscriber.isSupervised(myProject.getFolder(".svn")));
    assertFalse(mySubscriber.isSupervised(file("x.o")));
    assertTrue(mySubscriber.isSupervised(file("x.tmp")));  // (*.tmp: not one of the Team ignores that installed providers add)

    // an edit through the workspace reaches the state without a refresh
    file("b.txt").setContents(stream("B2"), true, false, NPM);
    // No refresh is called between the edit and this check.
    assertEquals(OUT | SyncInfo.CHANGE, mySubscriber.getSyncInfo(file("b.txt")).getKind());
  }

  @Test
  public void delayedCommitCommitsTheTestedPatchThenRestoresTheWorkspace() throws Exception {
    file("a.txt").setContents(stream("A2"), true, false, NPM);
    // The new folder and its file are created in the workspace but never added to SVN.
    myProject.getFolder("nd").create(true, true, NPM);
    file("nd/n.txt").create(stream("N"), true, NPM);
    file("c.txt").delete(true, true, NPM);
    mySubscriber.refresh(new IResource[] {myProject}, IResource.DEPTH_INFINITE, NPM);
    // The session captures a.txt as "A2".
    final IRemoteRunSessionData session = RemoteRunManager2.create("tested", outgoing().values().toArray(new SyncInfo[0]), NPM);
    // edited after the remote run: the tested content is what gets committed
    file("a.txt").setContents(stream("A3"), true, false, NPM);

    mySubscriber.doDelayedCommit(session, NPM);

    final SVNRepository repo = SVNRepositoryFactory.create(myUrl);
    // The delayed commit makes r3 with the session name as log message.
    assertEquals(3, repo.getLatestRevision());
    assertEquals("tested", repo.getRevisionPropertyValue(3, SVNRevisionProperty.LOG).getString());
    // The repository holds the tested "A2", the new folder's file, and no c.txt.
    assertEquals("A2", content(repo, "a.txt"));
    assertEquals("N", content(repo, "nd/n.txt"));
    assertEquals(SVNNodeKind.NONE, repo.checkPath("c.txt", -1));
    // The later edit survives in the workspace and still shows as outgoing, while the committed
    // new file is in sync.
    assertEquals("A3", text(file("a.txt").getContents()));
    assertEquals(OUT | SyncInfo.CHANGE, mySubscriber.getSyncInfo(file("a.txt")).getKind());
    assertEquals(SyncInfo.IN_SYNC, mySubscriber.getSyncInfo(file("nd/n.txt")).getKind());
  }

  @Test
  public void delayedCommitRefusesAnEmptyOrOutdatedSession() throws Exception {
    // A session with no changes is refused with a cancel status.
    ValidationException e = assertThrows(ValidationException.class,
        () -> mySubscriber.doDelayedCommit(RemoteRunManager2.create("empty", new SyncInfo[0], NPM), NPM));
    assertEquals(IStatus.CANCEL, e.getStatus().getSeverity());

    file("a.txt").setContents(stream("A2"), true, false, NPM);
    mySubscriber.refresh(new IResource[] {myProject}, IResource.DEPTH_INFINITE, NPM);
    final IRemoteRunSessionData session = RemoteRunManager2.create("late", outgoing().values().toArray(new SyncInfo[0]), NPM);
    // somebody else commits a.txt meanwhile (r3)
    final File other = checkout("other");
    write(new File(other, "a.txt"), "X");
    mySvn.getCommitClient().doCommit(new File[] {other}, false, "other", null, null, false, false, SVNDepth.INFINITY);

    e = assertThrows(ValidationException.class, () -> mySubscriber.doDelayedCommit(session, NPM));
    assertEquals(IStatus.CANCEL, e.getStatus().getSeverity());
    // The latest revision is still r3, so the refused session committed nothing.
    assertEquals(3, SVNRepositoryFactory.create(myUrl).getLatestRevision());
    // The local edit is kept as well.
    assertEquals("A2", text(file("a.txt").getContents()));
    // the validation's refresh asked the server: modified here and changed there is a conflict
    assertEquals(SyncInfo.CONFLICTING | SyncInfo.CHANGE, mySubscriber.getSyncInfo(file("a.txt")).getKind());
  }

  @Test
  public void revertRestoresTheBaseContent() throws Exception {
    file("a.txt").setContents(stream("A2"), true, false, NPM);
    // Only a.txt is reverted; the base text "A" returns and the file is in sync again.
    mySubscriber.revert(List.of(file("a.txt")), NPM);
    assertEquals("A", text(file("a.txt").getContents()));
    assertEquals(SyncInfo.IN_SYNC, mySubscriber.getSyncInfo(file("a.txt")).getKind());
  }

  @Test
  public void listsAndRemovesStoredCredentials() throws Exception {
    // Nodes under this root are realm, then auth kind, with the username and password stored as
    // values.
    final ISecurePreferences root = ModernEclipseSVNAuthenticationManager.KeyringAuthenticationProvider.getRootNode();
    store(root.node("realm one").node("svn.simple"), "u1", "p1");
    // The passphrase entry has an empty username.
    store(root.node("realm one").node("svn.ssl.client-passphrase"), "", "p2");
    store(root.node("realm two").node("svn.simple"), "u3", "p3");

    // describe turns each credential into location|auth|username|password, so the set compares
    // regardless of order.
    assertEquals(Set.of("realm one|svn.simple|u1|p1", "realm one|svn.ssl.client-passphrase||p2", "realm two|svn.simple|u3|p3"),
        describe(mySubscriber.getCredentials()));
    // The one credential with username u1 is removed, and the others stay.
    mySubscriber.remove(mySubscriber.getCredentials().stream().filter(c -> "u1".equals(c.getUsername())).findFirst().get());
    assertEquals(Set.of("realm one|svn.ssl.client-passphrase||p2", "realm two|svn.simple|u3|p3"), describe(mySubscriber.getCredentials()));
    mySubscriber.removeAll();
    assertTrue(mySubscriber.getCredentials().isEmpty());
    // removeAll also drops the realm nodes, leaving the root without children.
    assertEquals(0, root.childrenNames().length);
  }

  private static void store(final ISecurePreferences node, final String username, final String password) throws Exception {
    // Values are stored without encryption.
    node.put("username", username, false);
    node.put("password", password, false);
  }

  private static Set<String> describe(final Collection<ICredential> credentials) {
    return credentials.stream().map(c -> c.getLocation() + '|' + c.getAuth() + '|' + c.getUsername() + '|' + c.getPassword())
        .collect(Collectors.toSet());
  }

  private Map<String, SyncInfo> outgoing() {
    final SyncInfoSet set = new SyncInfoSet();
    mySubscriber.collectOutOfSync(new IResource[] {myProject}, IResource.DEPTH_INFINITE, set, NPM);
    // toMap would throw on a duplicate key; project-relative paths within one project are
    // distinct.
    return Stream.of(set.getSyncInfos()).collect(Collectors.toMap(i -> i.getLocal().getProjectRelativePath().toString(), i -> i));
  }

  private File checkout(final String name) throws Exception {
    final File dir = new File(myTmp, name);
    // Checks out trunk at HEAD into a folder of the temporary tree.
    mySvn.getUpdateClient().doCheckout(myUrl, dir, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, false);
    return dir;
  }

  private IFile file(final String path) {
    return myProject.getFile(path);
  }

  private static ByteArrayInputStream stream(final String text) {
    return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
  }

  private static String text(final InputStream in) throws Exception {
    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
  }

  private static void write(final File file, final String text) throws Exception {
    // Parent folders are created for nested paths such as dir/d.txt; the text is written as UTF-8.
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), text);
  }

  private static String content(final SVNRepository repo, final String path) throws Exception {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Revision -1 asks for the latest revision, and no properties are collected.
    repo.getFile(path, -1, null, out);
    return out.toString(StandardCharsets.UTF_8);
  }
}
