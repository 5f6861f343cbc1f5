package jetbrains.teamcity.vcs.svn.standalone.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Stack;
import java.util.StringTokenizer;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PathBasedTreeCache<V> extends TreeCache<String, V> {

  public PathBasedTreeCache() {
  }

  /**
   * Creates any missing nodes along the path, so after a put every element of the path has a node,
   * even when the value is null.
   */
  public void put(@NotNull String abspath, @Nullable V value) {
    final Node<String, V> node = getNode(abspath);
    node.setValue(value);
  }

  @Nullable
  public V get(@NotNull String abspath) {
    // A read never adds nodes. A missing path gives null, just as a node whose value is null or
    // invalidated does.
    final Node<String, V> node = getNodeOrNull(abspath);
    return node != null ? node.getValue() : null;
  }

  /**
   * Removes value associated with the specified path.
   * If <code>recursively</code> argument is <code>true</code>, also removes all information associated with the underlying paths
   * (otherwise, only value associated with this path is removed, nodes associated with the children of the path are kept)
   *
   * @param abspath repository local absolute path
   * @param recursively remove underlying entries
   */
  public void invalidate(@NotNull String abspath, boolean recursively) {
    final Node<String, V> node = getNode(abspath);
    final Node<String, V> parent = node.getParent();

    // Recursive removal detaches the whole subtree from its parent. The root has no parent, so for
    // the root the values are only nulled and its children stay.
    if (recursively && parent != null) {
      // nodes are maps, so compare by identity rather than by map equality
      parent.values().removeIf(child -> child == node);
    } else {
      node.invalidate(recursively);
    }
  }

  /**
   * By the specified path creates and returns corresponding node.
   * If any of the elements in the path is missing, it's created.
   *
   * @param abspath repository local absolute path
   *
   * @return corresponding node, never <code>null</code>
   */
  @NotNull
  public Node<String, V> getNode(@NotNull String abspath) {
    final String path = getCanonicalPath(abspath);

    Node<String, V> node = getRoot();

    // For example, "/trunk/b" splits into "", "trunk" and "b". Empty parts are skipped, so both ""
    // and "/" resolve to the root.
    final String[] parts = path.split("/");

    for (String part : parts) {
      if (part.length() == 0) {
        // path /trunk/ == /trunk/.
        continue;
      }
      node = getSubnode(node, part);
    }

    return node;
  }

  /**
   * By the specified path returns corresponding node.
   *
   * @param abspath repository local absolute path
   *
   * @return corresponding node, or <code>null</code> if any of the elements in the path is missing
   */
  @Nullable
  public Node<String, V> getNodeOrNull(@NotNull String abspath) {
    final String path = getCanonicalPath(abspath);

    Node<String, V> node = getRoot();

    final String[] parts = path.split("/");

    for (String part : parts) {
      if (part.length() == 0) {
        // path /trunk/ == /trunk/.
        continue;
      }
      // Looks up without creating, so a miss leaves the tree unchanged.
      node = getSubnode(node, part, false);
      if (node == null) {
        return null;
      }
    }

    return node;
  }

  @Nullable
  public Node<String, V> getSubnode(@NotNull Node<String, V> parentNode, @NotNull String key, boolean create) {
    Node<String, V> sub  = parentNode.get(key);
    // Only creates the child when create is true; otherwise a missing child gives null. Of two
    // threads creating the same child, both get the one that was put first.
    if (sub == null && create) {
      Node<String, V> nsub = new NodeImpl<String,V>(parentNode);
      sub = parentNode.putIfAbsent(key, nsub);
      return sub != null ? sub : nsub;
    }
    return sub;
  }

  @NotNull
  public Node<String, V> getSubnode(@NotNull Node<String, V> parentNode, @NotNull String key) {
    return getSubnode(parentNode, key, true);
  }

  /**
   * Normalizes path, i.e. removes "." entries, substitutes the platform file separator with slash "/",
   * resolves symbolic ".." entry.
   * If any ".." entry points over the root ("..", "/..", "trunk/../.." and alike) <code>null</code> is returned.
   *
   * Note: path elements like "..." are <b>NOT</b> interpreted as ".." entries, required semantic is saved.
   *
   * @param path path to normalize
   *
   * @return canonical path or <code>null</code> if path can't be normalized (see details)
   */
  public static String getCanonicalPath(@NonNls String path) {
    // Null and empty input are returned unchanged.
    if (path == null || path.length() == 0) {
      return path;
    }
    path = path.replace(File.separatorChar, '/');
    final StringTokenizer tok = new StringTokenizer(path, "/");
    final Stack<String> stack = new Stack<String>();
    while (tok.hasMoreTokens()) {
      final String token = tok.nextToken();
      if ("..".equals(token)) {
        if (stack.isEmpty()) {
          // '..' points over the root
          return null;
        }
        stack.pop();
      } else if (token.length() != 0 && !".".equals(token)) {
        stack.push(token);
      }
    }
    // For example, "/trunk/./a/../b/" gives "/trunk/b". A leading slash is kept, a trailing one is
    // dropped, and "/" alone gives "/".
    final StringBuilder result = new StringBuilder(path.length());
    if (path.charAt(0) == '/') {
      result.append("/");
    }
    for (int i = 0; i < stack.size(); i++) {
      final String str = stack.get(i);
      if (i > 0) {
        result.append('/');
      }
      result.append(str);
    }
    return result.toString();
  }

  /**
   * Pre-order: the node's own value comes first, then each subtree. Null values are included, and
   * sibling order follows map iteration, which is not sorted.
   */
  public static <V> Collection<V> collectValuesRecursive(TreeCache<String, V>.Node<String, V> node) {
    Collection<V> list = new ArrayList();
    collectValuesRecursive(node, list);
    return list;
  }

  private static <V> void collectValuesRecursive(TreeCache<String, V>.Node<String, V> node, Collection<V> collection) {
    collection.add(node.getValue());
    for (TreeCache<String, V>.Node<String, V> vNode : node.values()) {
      collectValuesRecursive(vNode, collection);
    }

  }
}
