// Stands in for libbox: hands over a list one string at a time.
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

public class StringIterator {
  protected final Iterator<?> it;

  public StringIterator(List<?> list) {
    it = list.iterator();
  }

  public boolean hasNext() {
    return it.hasNext();
  }

  public String next_2() {
    return (String) it.next();
  }
}
