// Stands in for libbox.
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

public final class RoutePrefixIterator {
  private final Iterator<RoutePrefix> it;

  public RoutePrefixIterator(List<RoutePrefix> list) {
    it = list.iterator();
  }

  public boolean hasNext() {
    return it.hasNext();
  }

  public RoutePrefix next() {
    return it.next();
  }
}
