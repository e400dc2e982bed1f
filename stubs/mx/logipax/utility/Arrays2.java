// Stand-in for the maker's mx.logipax utility library.
package mx.logipax.utility;

public class Arrays2 {
  public static String[] append(String[] array, String item) {
    String[] response = java.util.Arrays.copyOf(array, array.length + 1);
    response[array.length] = item;
    return response;
  }
}
