package jetbrains.teamcity.vcs.git;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.Test;

public class GitMergerTest {

  @Test
  public void mergeConflictsArePathsChangedOnBothSidesSinceTheLatestCommonAncestor() throws Exception {
    try (GitFixture f = new GitFixture().share("a.txt", "a", "b.txt", "b", "c.txt", "c")) {
      f.step = 0; // commits made in one second must still be told apart
      f.git.branchCreate().setName("theirs").call();
      final RevCommit mine = f.commit("mine", "a.txt", "mine", "b.txt", "mine");
      f.git.checkout().setName("theirs").call();
      f.commit("theirs 1", "a.txt", "theirs");
      final RevCommit theirs = f.commit("theirs 2", "c.txt", "theirs");
      f.git.checkout().setOrphan(true).setName("unrelated").call();
      final RevCommit unrelated = f.commit("unrelated", "d.txt", "d");

      final String a = new File(f.repo.getWorkTree(), "proj/a.txt").getPath();
      assertArrayEquals(new String[] { a }, GitMerger.getMergeConflict(f.repo, mine, theirs, new NullProgressMonitor()));
      assertNull(GitMerger.getMergeConflict(f.repo, mine, unrelated, new NullProgressMonitor()));
    }
  }
}
