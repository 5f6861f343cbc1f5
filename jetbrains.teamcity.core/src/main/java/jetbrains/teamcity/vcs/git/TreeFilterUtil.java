/*
 * Combines JGit tree filters into one filter with AND or OR semantics. The varargs overloads wrap
 * their array in a list and delegate to the collection overloads. Those overloads reject an empty
 * input with IllegalArgumentException and pass a single filter through unchanged.
 */
package jetbrains.teamcity.vcs.git;

import java.util.Arrays;
import java.util.Collection;

import org.eclipse.jgit.treewalk.filter.AndTreeFilter;
import org.eclipse.jgit.treewalk.filter.OrTreeFilter;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.jetbrains.annotations.NotNull;

public class TreeFilterUtil {
  /**
   * The exception message used by both collection overloads when they receive no filters.
   */
  public static final String AT_LEAST_ONE_FILTER_NEEDED = "At least one filter needed";

  @NotNull
  public static TreeFilter createAndFilter(@NotNull final Collection<TreeFilter> filters) {
    final int size = filters.size();
    if (filters.isEmpty())
      throw new IllegalArgumentException(AT_LEAST_ONE_FILTER_NEEDED);

    // a single filter is returned as is, since the combined filters need at least two
    if (size == 1) {
      return filters.iterator().next();
    }

    return AndTreeFilter.create(filters);
  }

  @NotNull
  public static TreeFilter createOrFilter(@NotNull final Collection<TreeFilter> filters) {
    final int size = filters.size();
    if (filters.isEmpty())
      throw new IllegalArgumentException(AT_LEAST_ONE_FILTER_NEEDED);

    // This is the same single-filter shortcut as in createAndFilter.
    if (size == 1) {
      return filters.iterator().next();
    }

    return OrTreeFilter.create(filters);
  }

  @NotNull
  public static TreeFilter createAndFilter(@NotNull final TreeFilter... filters) {
    // A call with no arguments gives an empty list, so it throws IllegalArgumentException.
    return createAndFilter(Arrays.asList(filters));
  }

  @NotNull
  public static TreeFilter createOrFilter(@NotNull final TreeFilter... filters) {
    return createOrFilter(Arrays.asList(filters));
  }

}
