package jetbrains.teamcity.vcs.svn.standalone.util;

import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A tree in which each node is itself the map from key to child node and also holds one value.
 */
public abstract class TreeCache<K, V> {

  /** Represents root node */
  private final Node<K,V> myRootNode = new Node() {
    // The root is the only node with a null parent.
    public Node<K, V> getParent() {
      return null;
    }
  };

  /**
   * Invalidates the whole cache
   */
  public void clear() {
    // Only nulls values; every node stays in the tree, unlike trim.
    getRoot().invalidate(true);
  }

  /**
   * The main building block of trees represented with {@link TreeCache}
   *
   * @param <K> type of elements subnodes associated with
   * @param <V> type of the value associated with this node
   */
  public abstract class Node<K, V> extends ConcurrentHashMap<K, Node<K,V>> {

    /**
     * Accessed only through the synchronized getter and setter; the child map relies on
     * ConcurrentHashMap instead.
     */
    private V myValue;

    private Node() {
      myValue = null;
    }

    public Node(@Nullable V value) {
      myValue = value;
    }

    /**
     * Returns value associated with this node or <code>null</code> if cache value is invalidated
     *
     * @return value associated with this node or <code>null</code> if cache value is invalidated
     */
    @Nullable
    synchronized public V getValue() {
      return myValue;
    }

    /**
     * Sets value associated with this node
     *
     * @param value new value to set
     */
    synchronized public void setValue(@Nullable V value) {
      myValue = value;
    }

    /**
     * Invalidates value associated with this node
     */
    public void invalidate() {
      invalidate(false);
    }

    /**
     * Invalidates value associated with the undelying path
     *
     * @param recursively invalidate underlying entries
     */
    public void invalidate(boolean recursively) {
      // Nodes are kept, so a later put on the same path reuses them.
      setValue(null);
      if (recursively) {
        for (Node<K, V> node : values()) {
          node.invalidate(recursively);
        }
      }
    }

    /**
     * Remove all the information about the underlying path, including all the child nodes
     */
    public void trim() {
      setValue(null);
      // This is the map's clear, which drops every child node; it is not TreeCache.clear.
      clear();
    }

    @Nullable
    public abstract Node<K,V> getParent(); 
  }

  /**
   * Implementation of {@link Node} with an access to the parent node
   *
   * @param <K> type of elements subnodes associated with
   * @param <V> type of the value associated with this node
   */
  public class NodeImpl<K, V> extends Node<K, V> {

    /**
     * Set once at construction and kept even after the node is removed from its parent's map.
     */
    private final Node<K,V> myParent;

    public NodeImpl(@NotNull Node<K, V> parent) {
      this(parent, null);
    }

    public NodeImpl(@NotNull Node<K, V> parent, @Nullable V value) {
      super(value);

      myParent = parent;
    }

    @Nullable
    public Node<K, V> getParent() {
      return myParent;
    }
  }

  @NotNull
  Node<K, V> getRoot() {
    return myRootNode;
  }
}
