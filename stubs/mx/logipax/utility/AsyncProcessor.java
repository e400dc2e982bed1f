// Stand-in for the maker's mx.logipax utility library.
package mx.logipax.utility;

public class AsyncProcessor {
  public void dispose() {
  }
}
