/*
 * Tests PathBasedTreeCache, both its static path canonicalisation and its tree of values keyed by
 * slash-separated paths. The second test stores values at several depths and reads them back
 * through non-canonical paths. It then drops values one node at a time, by subtree, and all at
 * once.
 */
package jetbrains.teamcity.vcs.svn.standalone.util;

import static jetbrains.teamcity.vcs.svn.standalone.util.PathBasedTreeCache.getCanonicalPath;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

public class PathBasedTreeCacheTest {

  @Test
  public void pathsAreCanonical() {
    // "." segments, a ".." together with the segment before it, and a trailing slash are all
    // removed.
    assertEquals("/trunk/b", getCanonicalPath("/trunk/./a/../b/"));
    assertEquals("/", getCanonicalPath("/"));
    // Double slashes collapse, and "..." is kept as an ordinary name.
    assertEquals("a/...", getCanonicalPath("a//..."));
    // Climbing above the root yields null rather than a path.
    assertNull(getCanonicalPath("/trunk/../.."));
  }

  @Test
  public void valuesAreDroppedByNodeOrBySubtree() {
    final PathBasedTreeCache<String> cache = new PathBasedTreeCache<String>();
    cache.put("/wc", "wc");
    cache.put("/wc/a", "a");
    cache.put("/wc/a/f", "f");
    cache.put("/wc/b/", "b");
    assertEquals("f", cache.get("/wc/./a//f"));
    // The get on a missing path creates no node, since getNodeOrNull finds none afterwards.
    assertNull(cache.get("/wc/x/y"));
    assertNull(cache.getNodeOrNull("/wc/x"));
    // The null comes from the root node, which nothing put a value into. The set ignores
    // duplicates, so it proves only which values occur.
    assertEquals(new HashSet<String>(Arrays.asList(null, "wc", "a", "f", "b")),
        new HashSet<String>(PathBasedTreeCache.collectValuesRecursive(cache.getNode("/"))));

    // With false, only the value at "/wc/a" goes and its child keeps "f". With true, the whole
    // subtree under "/wc/a" is removed while the parent and sibling keep their values.
    cache.invalidate("/wc/a", false);
    assertNull(cache.get("/wc/a"));
    assertEquals("f", cache.get("/wc/a/f"));
    cache.invalidate("/wc/a", true);
    assertNull(cache.getNodeOrNull("/wc/a/f"));
    assertEquals(Set.of("wc", "b"), Set.copyOf(Arrays.asList(cache.get("/wc"), cache.get("/wc/b"))));

    cache.clear();
    assertNull(cache.get("/wc"));
    assertNull(cache.get("/wc/b"));
  }
}
