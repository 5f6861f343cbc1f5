// Stand-in for the maker's helper library: a small working replacement written from this plug-in's calls, not the real library.
package jetbrains.buildServer.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Stream helpers. */
public class TCStreamUtil {

  /** Copies all remaining bytes of the input to the output; closes neither. */
  public static void writeBinary(InputStream in, OutputStream out) throws IOException {
    in.transferTo(out);
  }
}
