/*
 * Checks the Git subscriber against repositories that GitFixture builds. A project is shared and
 * local commits are made without pushing, and the test checks the outgoing sync infos, their
 * remote IDs and contents, and the commits the change set manager records. It also covers the
 * delayed commit that merges the remote branch and pushes. Tests that need the remote ahead of the
 * local branch commit and push from a second clone taken with f.other(). Each call to outgoing
 * refreshes the subscriber first, so it reflects the repository at the moment of the call.
 */
package jetbrains.teamcity.vcs.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import jetbrains.teamcity.core.remote.IRemoteRunSessionData;
import jetbrains.teamcity.core.remote.ITCResourceContentProvider;
import jetbrains.teamcity.core.remote.RemoteRunManager2;
import jetbrains.teamcity.vcs.ITCSyncInfo;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.synchronize.SyncInfoTree;
import org.junit.jupiter.api.Test;

public class GitSubscriberTest {

  /**
   * One monitor is shared by every call; nothing in these tests cancels it.
   */
  private static final NullProgressMonitor MONITOR = new NullProgressMonitor();

  /**
   * Refreshes through the fixture, then gathers every out-of-sync resource under the project at
   * infinite depth into a new tree, so each call sees the repository as it stands at that moment.
   */
  private static SyncInfo[] outgoing(final GitFixture f) throws Exception {
    final SyncInfoTree set = new SyncInfoTree();
    f.refresh().collectOutOfSync(new IResource[] { f.project }, IResource.DEPTH_INFINITE, set, MONITOR);
    return set.getSyncInfos();
  }

  /**
   * The change set manager is global, so only commits whose repository directory equals this
   * fixture's are kept; the result is the set of their commit IDs.
   */
  private static Set<String> pendingCommits(final GitFixture f) {
    return GitFixture.changeSetManager().getAllCommits().stream().filter(c -> c.getGitRepo().getDirectory().equals(f.repo.getDirectory()))
        .map(GitCommit::id).collect(Collectors.toSet());
  }

  @Test
  public void unpushedCommitsGiveOneOutgoingChangePerFileAndOneChangeSetPerCommit() throws Exception {
    // The share creates three files. The first commit edits a.txt and deletes b.txt (null
    // content), and the second edits a.txt again and adds src/c.txt; keep.txt is not committed.
    try (GitFixture f = new GitFixture().share("a.txt", "a0", "b.txt", "b0", "keep.txt", "k")) {
      final RevCommit first = f.commit("first", "a.txt", "a1", "b.txt", null);
      final RevCommit second = f.commit("second", "a.txt", "a2", "src/c.txt", "c2");
      // The origin's tracking ref still points at the shared state, and its commit ID forms the
      // start of every remote ID checked below.
      final String remote = f.repo.resolve("refs/remotes/origin/master").name();

      final Map<String, String> found = new TreeMap<String, String>(), ids = new TreeMap<String, String>();
      for (final SyncInfo info : outgoing(f)) {
        final ITCSyncInfo tc = (ITCSyncInfo) info;
        final ITCResourceContentProvider content = info.getAdapter(ITCResourceContentProvider.class);
        final String path = info.getLocal().getProjectRelativePath().toString();
        ids.put(path, tc.getRemoteID());
        // Each value packs kind, revision and content, so a.txt becomes the OUTGOING|CHANGE bit
        // value, then "@", the second commit's ID, ":" and "a2".
        found.put(path, info.getKind() + "@" + tc.getRevision() + ":" + new String(content.getContent().readAllBytes(), StandardCharsets.UTF_8));
      }
      // The revision is the newest unpushed commit touching the file: a.txt changed in both, so it
      // takes the second; b.txt was deleted in the first and has empty content; keep.txt never
      // changed in a commit, so it is absent.
      assertEquals(Map.of(
          "a.txt", (SyncInfo.OUTGOING | SyncInfo.CHANGE) + "@" + second.name() + ":a2",
          "b.txt", (SyncInfo.OUTGOING | SyncInfo.DELETION) + "@" + first.name() + ":",
          "src/c.txt", (SyncInfo.OUTGOING | SyncInfo.ADDITION) + "@" + second.name() + ":c2"), found);
      // A remote ID joins a prefix, the remote ref's commit ID, "||" and the path inside the
      // repository, where the project sits under proj/.
      found.keySet().forEach(path -> assertEquals("jetbrains.git://" + remote + "||proj/" + path, ids.get(path)));
      // There is one pending commit per unpushed commit.
      assertEquals(Set.of(first.name(), second.name()), pendingCommits(f));

      // an edit in the project schedules the subscriber's refresh
      final int[] scheduled = new int[1];
      // A one-element array lets the anonymous listener count into a value the method reads
      // afterwards, since a captured local must be effectively final.
      final IJobChangeListener listener = new JobChangeAdapter() {
        @Override
        public void scheduled(final IJobChangeEvent event) {
          scheduled[0]++;
        }
      };
      GitFixture.subscriber().getRefreshSchedule().addJobChangeListener(listener);
      try {
        f.project.getFile("keep.txt").setContents(new ByteArrayInputStream("k2".getBytes(StandardCharsets.UTF_8)), true, false, MONITOR);
      } finally {
        // The listener is removed in finally so a failing edit does not leave it on the shared
        // subscriber's schedule.
        GitFixture.subscriber().getRefreshSchedule().removeJobChangeListener(listener);
      }
      // Only checks that at least one scheduling happened, not how many.
      assertTrue(scheduled[0] > 0);

      // content the repository cannot give is an error, not an empty file
      final String blob = f.repo.resolve(second.name() + ":proj/a.txt").name();
      // A loose object lives under objects/, with the first two hex characters of its ID as the
      // directory and the rest as the file name; deleting it leaves that content unreadable.
      Files.delete(new File(f.repo.getDirectory(), "objects/" + blob.substring(0, 2) + "/" + blob.substring(2)).toPath());
      // outgoing refreshes again; get() fails the test if a.txt is no longer outgoing.
      final SyncInfo a = Arrays.stream(outgoing(f)).filter(info -> info.getLocal().getName().equals("a.txt")).findFirst().get();
      assertThrows(CoreException.class, () -> a.getAdapter(ITCResourceContentProvider.class).getContent());
    }
  }

  @Test
  public void delayedCommitMergesTheRemoteRefAndPushes() throws Exception {
    try (GitFixture f = new GitFixture().share("a.txt", "a0", "b.txt", "b0"); Git other = f.other()) {
      // The other clone changes b.txt and pushes, so origin's master moves ahead; the local commit
      // touches only a.txt, so the two merge without conflict.
      final RevCommit theirs = f.commit(other, "theirs", "b.txt", "b1");
      other.push().call();
      final RevCommit mine = f.commit("mine", "a.txt", "a1");

      final GitSubscriber subscriber = f.refresh();
      // Only the local commit is pending; the one fetched from the remote is not counted.
      assertEquals(Set.of(mine.name()), pendingCommits(f));
      final IRemoteRunSessionData session = RemoteRunManager2.create("remote run", outgoing(f), MONITOR);
      subscriber.doDelayedCommit(session, MONITOR);

      // Both commits must be reachable from origin's master, which shows the pushed head joins
      // both lines of history.
      try (Repository origin = Git.open(f.origin).getRepository(); RevWalk walk = new RevWalk(origin)) {
        final RevCommit master = walk.parseCommit(origin.resolve("refs/heads/master"));
        assertTrue(walk.isMergedInto(walk.parseCommit(mine), master));
        assertTrue(walk.isMergedInto(walk.parseCommit(theirs), master));
      }
      // After a refresh nothing is pending, since the local commit now reaches the origin.
      f.refresh();
      assertEquals(Set.of(), pendingCommits(f));
    }
  }

  @Test
  public void delayedCommitWithAConflictFailsNamingTheFile() throws Exception {
    try (GitFixture f = new GitFixture().share("a.txt", "a0"); Git other = f.other()) {
      // Both sides change a.txt to different text, so merging them must conflict.
      final RevCommit theirs = f.commit(other, "theirs", "a.txt", "theirs");
      other.push().call();
      f.commit("mine", "a.txt", "mine");

      final IRemoteRunSessionData session = RemoteRunManager2.create("remote run", outgoing(f), MONITOR);
      try {
        f.refresh().doDelayedCommit(session, MONITOR);
        // Reached only if doDelayedCommit returns normally.
        fail("pushed over a conflict");
      } catch (final TeamException e) {
        // The conflict line may sit in a child status, so the whole tree is flattened; the second
        // argument prints that text if the assertion fails.
        assertTrue(messages(e.getStatus()).contains("Conflict in proj/a.txt"), messages(e.getStatus()));
      }
      try (Repository origin = Git.open(f.origin).getRepository()) {
        // Origin's master is still at the other clone's commit, so nothing was pushed.
        assertEquals(theirs.getId(), origin.resolve("refs/heads/master"));
      }
    }
  }

  /**
   * Depth first, this joins a status message with those of all its descendants, one per line;
   * recursion stops at statuses without children.
   */
  private static String messages(final IStatus status) {
    final StringBuilder out = new StringBuilder(status.getMessage());
    for (final IStatus child : status.getChildren()) {
      out.append('\n').append(messages(child));
    }
    return out.toString();
  }
}
