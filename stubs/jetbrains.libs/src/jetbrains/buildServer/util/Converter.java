// Stand-in for the maker's helper library: a small working replacement written from this plug-in's calls, not the real library.
package jetbrains.buildServer.util;

import org.jetbrains.annotations.NotNull;

/** Makes an R from an S. */
public interface Converter<R, S> {
  R createFrom(@NotNull S source);
}
