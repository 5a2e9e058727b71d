// Stands in for libbox: told of each change of the default interface.
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {
  void updateDefaultInterface(String interfaceName, int interfaceIndex);
}
