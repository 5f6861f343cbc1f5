/*
 * Tests merge-conflict detection on real histories. Paths changed on both sides since the common
 * ancestor count as conflicts. Unrelated histories give null, and a fast-forward gives an empty
 * array. The common-parent search also runs over a 10,000-commit chain on a thread with a small
 * stack.
 */
package jetbrains.teamcity.vcs.git;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.TreeFormatter;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.junit.jupiter.api.Test;

public class GitMergerTest {

  @Test
  public void mergeConflictsArePathsChangedOnBothSidesSinceTheLatestCommonAncestor() throws Exception {
    try (GitFixture f = new GitFixture().share("a.txt", "a", "b.txt", "b", "c.txt", "c")) {
      f.step = 0; // commits made in one second must still be told apart
      f.git.branchCreate().setName("theirs").call();
      // mine changes a and b, while theirs changes a then c; only a is changed on both sides, so
      // it is the one conflict.
      final RevCommit mine = f.commit("mine", "a.txt", "mine", "b.txt", "mine");
      f.git.checkout().setName("theirs").call();
      final RevCommit theirs1 = f.commit("theirs 1", "a.txt", "theirs");
      final RevCommit theirs = f.commit("theirs 2", "c.txt", "theirs");
      // An orphan branch shares no ancestor with mine, hence null below.
      f.git.checkout().setOrphan(true).setName("unrelated").call();
      final RevCommit unrelated = f.commit("unrelated", "d.txt", "d");

      // Conflicts are absolute work-tree paths, not repository-relative ones.
      final String a = new File(f.repo.getWorkTree(), "proj/a.txt").getPath();
      assertArrayEquals(new String[] { a }, GitMerger.getMergeConflict(f.repo, mine, theirs, new NullProgressMonitor()));
      assertNull(GitMerger.getMergeConflict(f.repo, mine, unrelated, new NullProgressMonitor()));
      // a fast-forward: the older tip is the common ancestor itself
      assertArrayEquals(new String[0], GitMerger.getMergeConflict(f.repo, theirs1, theirs, new NullProgressMonitor()));
    }
  }

  @Test
  public void aLongHistoryIsWalkedWithoutRunningOutOfStack() throws Exception {
    try (GitFixture f = new GitFixture(); ObjectInserter inserter = f.repo.newObjectInserter(); RevWalk walk = new RevWalk(f.repo)) {
      // All commits share one empty tree; only the parent chain matters.
      final ObjectId tree = inserter.insert(new TreeFormatter());
      ObjectId tip = null;
      for (int i = 0; i < 10000; i++) {
        final CommitBuilder commit = new CommitBuilder();
        final PersonIdent ident = new PersonIdent("tester", "tester@example.com", 1500000000000L + i * 1000L, 0);
        commit.setTreeId(tree);
        if (tip != null) {
          commit.setParentId(tip);
        }
        commit.setAuthor(ident);
        commit.setCommitter(ident);
        commit.setMessage("commit " + i);
        tip = inserter.insert(commit);
      }
      inserter.flush();
      final RevCommit last = walk.parseCommit(tip);
      final ObjectId[] found = new ObjectId[1];
      final Throwable[] failure = new Throwable[1];
      // A 256 KB stack makes deep recursion show up as a StackOverflowError, which the catch
      // records in failure for the test thread.
      final Thread thread = new Thread(null, () -> {
        try {
          found[0] = GitMerger.findCommonParent(walk, last, walk.parseCommit(last.getParent(0)));
        } catch (Throwable e) {
          failure[0] = e;
        }
      }, "merge base", 256 * 1024);
      thread.start();
      thread.join();
      assertNull(failure[0]);
      // The parent is an ancestor of last, so it is the common parent itself.
      assertEquals(last.getParent(0), found[0]);
    }
  }
}
