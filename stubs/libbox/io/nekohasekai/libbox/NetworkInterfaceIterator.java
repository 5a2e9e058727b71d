// Stands in for libbox.
package io.nekohasekai.libbox;

public interface NetworkInterfaceIterator {
  boolean hasNext();

  NetworkInterface next();
}
