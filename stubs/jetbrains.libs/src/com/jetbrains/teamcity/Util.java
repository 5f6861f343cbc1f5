// Stand-in for the maker's helper library: a small working replacement written from this plug-in's calls, not the real library.
package com.jetbrains.teamcity;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** General helpers. */
public class Util {

  /** The elements found in both collections, once each, in the first one's order. */
  @NotNull
  public static <T> Collection<T> intersect(@NotNull Collection<T> first, @NotNull Collection<T> second) {
    Set<T> result = new LinkedHashSet<T>(first);
    result.retainAll(second);
    return result;
  }
}
