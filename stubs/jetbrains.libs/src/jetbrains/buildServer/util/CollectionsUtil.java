// Stand-in for the maker's helper library: a small working replacement written from this plug-in's calls, not the real library.
package jetbrains.buildServer.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Collection helpers. */
public class CollectionsUtil {

  /** A new list of the non-null elements, in order. */
  @NotNull
  public static <T> List<T> filterNulls(@NotNull Collection<T> source) {
    List<T> result = new ArrayList<T>(source.size());
    for (T element : source) {
      if (element != null) {
        result.add(element);
      }
    }
    return result;
  }

  /** A new list with the converter applied to each element, in order. */
  @NotNull
  public static <R, S> List<R> convertCollection(@NotNull Collection<? extends S> source, @NotNull Converter<R, S> converter) {
    List<R> result = new ArrayList<R>(source.size());
    for (S element : source) {
      result.add(converter.createFrom(element));
    }
    return result;
  }
}
