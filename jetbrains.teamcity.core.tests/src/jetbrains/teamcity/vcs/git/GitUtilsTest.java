/*
 * Checks GitUtils.classifyChange by writing blobs and trees straight into the fixture's object
 * store and walking them together, with the commit's tree first and its parents after. The tree
 * helper builds a tree from name, mode and id triples. The classify helper feeds any number of
 * trees to one TreeWalk and passes the tree count along with the walk, giving one change type per
 * path.
 */
package jetbrains.teamcity.vcs.git;

import static jetbrains.teamcity.vcs.git.GitChangeType.ADDED;
import static jetbrains.teamcity.vcs.git.GitChangeType.DELETED;
import static jetbrains.teamcity.vcs.git.GitChangeType.FILE_MODE_CHANGED;
import static jetbrains.teamcity.vcs.git.GitChangeType.MODIFIED;
import static jetbrains.teamcity.vcs.git.GitChangeType.UNCHANGED;
import static org.eclipse.jgit.lib.FileMode.EXECUTABLE_FILE;
import static org.eclipse.jgit.lib.FileMode.REGULAR_FILE;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.TreeFormatter;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.junit.jupiter.api.Test;

public class GitUtilsTest {

  @Test
  public void classifyChangeComparesTheCommitsTreeWithItsParents() throws Exception {
    try (GitFixture f = new GitFixture(); ObjectInserter in = f.repo.newObjectInserter()) {
      // Two blobs, x and y, let entries differ in content or match.
      final ObjectId x = in.insert(Constants.OBJ_BLOB, "x".getBytes()), y = in.insert(Constants.OBJ_BLOB, "y".getBytes());
      final ObjectId commit = tree(in, "added", REGULAR_FILE, x, "changed", REGULAR_FILE, y, "mode", EXECUTABLE_FILE, x, "same", REGULAR_FILE, x);
      // Against a single parent, both "deleted" and "gone" are missing from the commit and so are
      // DELETED, while "mode" keeps blob x but switches from regular to executable, giving
      // FILE_MODE_CHANGED.
      final ObjectId parent = tree(in, "changed", REGULAR_FILE, x, "deleted", REGULAR_FILE, x, "gone", REGULAR_FILE, x, "mode", REGULAR_FILE, x, "same", REGULAR_FILE, x);
      assertEquals(Map.of("added", ADDED, "changed", MODIFIED, "deleted", DELETED, "gone", DELETED, "mode", FILE_MODE_CHANGED, "same", UNCHANGED),
          classify(f, commit, parent));

      // a merge: a file like one of its parents is unchanged, one missing in a parent is not deleted
      final ObjectId other = tree(in, "added", REGULAR_FILE, y, "changed", REGULAR_FILE, y, "deleted", REGULAR_FILE, y);
      // "added" is missing in the first parent and holds y rather than x in the second, so it is
      // MODIFIED. "changed" matches the second parent, so it is UNCHANGED. "gone" is missing from
      // both the commit and the second parent, so it is UNCHANGED. "deleted" exists in both
      // parents but not in the commit, so it stays DELETED.
      assertEquals(Map.of("added", MODIFIED, "changed", UNCHANGED, "deleted", DELETED, "gone", UNCHANGED, "mode", FILE_MODE_CHANGED, "same", UNCHANGED),
          classify(f, commit, parent, other));
    }
  }

  /**
   * Entries must come in name, mode, id triples; they are appended in the order given, and every
   * caller lists names alphabetically.
   */
  private static ObjectId tree(final ObjectInserter in, final Object... entries) throws Exception {
    final TreeFormatter tree = new TreeFormatter();
    for (int i = 0; i < entries.length; i += 3) {
      tree.append((String) entries[i], (FileMode) entries[i + 1], (ObjectId) entries[i + 2]);
    }
    return in.insert(tree);
  }

  private static Map<String, GitChangeType> classify(final GitFixture f, final ObjectId... trees) throws Exception {
    final Map<String, GitChangeType> out = new HashMap<String, GitChangeType>();
    // The trees are flat, so a non-recursive walk visits every file; next() stops at each path
    // present in any of the trees.
    try (TreeWalk walk = new TreeWalk(f.repo)) {
      for (final ObjectId tree : trees) {
        walk.addTree(tree);
      }
      while (walk.next()) {
        out.put(walk.getPathString(), GitUtils.classifyChange(trees.length, walk));
      }
    }
    return out;
  }
}
