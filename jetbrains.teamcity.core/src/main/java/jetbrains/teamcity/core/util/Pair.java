/*
 * Holds two values that may be null, with value equality: equals compares each part null-safely,
 * and hashCode is built so equal pairs hash alike.
 */
package jetbrains.teamcity.core.util;

/**
 * Two values; equal pairs have equal parts, so a pair can be a map key.
 */
public class Pair<A, B> {

  public final A first;
  public final B second;

  public Pair(final A first, final B second) {
    this.first = first;
    this.second = second;
  }

  public static <A, B> Pair<A, B> create(final A first, final B second) {
    return new Pair<A, B>(first, second);
  }

  @Override
  public boolean equals(final Object o) {
    // This also rejects null and ignores type arguments.
    if (!(o instanceof Pair)) {
      return false;
    }
    final Pair<?, ?> other = (Pair<?, ?>) o;
    return same(first, other.first) && same(second, other.second);
  }

  private static boolean same(final Object a, final Object b) {
    return a == null ? b == null : a.equals(b);
  }

  @Override
  public int hashCode() {
    // Example: part hashes 1 and 2 give 31*1+2 = 33; a null part counts as 0.
    return 31 * (first == null ? 0 : first.hashCode()) + (second == null ? 0 : second.hashCode());
  }

  @Override
  public String toString() {
    return "<" + first + ", " + second + ">"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }
}
