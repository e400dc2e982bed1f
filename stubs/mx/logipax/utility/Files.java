// Stand-in for the maker's mx.logipax utility library.
package mx.logipax.utility;

import java.io.File;
import java.io.IOException;

public class Files {
  public static byte[] getFile(File file) {
    try {
      return java.nio.file.Files.readAllBytes(file.toPath());
    } catch (IOException ex) {
      return null;
    }
  }
}
