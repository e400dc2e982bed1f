// Stand-in for the maker's mx.logipax utility library.
package mx.logipax.utility;

public class Strings {
  public static int getInt(String text) {
    try {
      return Integer.parseInt(text.trim());
    } catch (NumberFormatException ex) {
      return 0;
    }
  }
}
