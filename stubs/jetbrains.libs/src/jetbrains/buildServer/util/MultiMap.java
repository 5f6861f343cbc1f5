// Stand-in for the maker's helper library: a small working replacement written from this plug-in's calls, not the real library.
package jetbrains.buildServer.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A map from a key to the list of values put under it, keys in insertion order. */
public class MultiMap<K, V> {
  private final Map<K, List<V>> myMap = new LinkedHashMap<K, List<V>>();

  public void putValue(K key, V value) {
    List<V> values = myMap.get(key);
    if (values == null) {
      values = new ArrayList<V>();
      myMap.put(key, values);
    }
    values.add(value);
  }

  public Set<Map.Entry<K, List<V>>> entrySet() {
    return myMap.entrySet();
  }
}
