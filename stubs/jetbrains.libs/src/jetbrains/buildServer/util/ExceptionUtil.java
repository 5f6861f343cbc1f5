// Stand-in for the maker's helper library: a small working replacement written from this plug-in's calls, not the real library.
package jetbrains.buildServer.util;

/** Exception helpers. */
public class ExceptionUtil {

  /** Throws the given throwable unchecked: runtime exceptions and errors as they are, others wrapped. */
  public static void rethrowAsRuntimeException(Throwable t) {
    if (t instanceof RuntimeException) {
      throw (RuntimeException) t;
    }
    if (t instanceof Error) {
      throw (Error) t;
    }
    throw new RuntimeException(t);
  }
}
