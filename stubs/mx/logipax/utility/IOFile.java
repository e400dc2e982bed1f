// Stand-in for the maker's mx.logipax utility library.
package mx.logipax.utility;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class IOFile {
  public static void deleteAll(File file) {
    File[] files = file.listFiles();
    if (files != null) {
      for (int i = 0; i < files.length; i++) {
        deleteAll(files[i]);
      }
    }
    file.delete();
  }

  public static boolean create(byte[] data, File file) {
    try {
      Files.write(file.toPath(), data);
      return true;
    } catch (IOException ex) {
      return false;
    }
  }
}
