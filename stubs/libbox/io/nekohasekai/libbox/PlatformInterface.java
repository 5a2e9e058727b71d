// Stands in for libbox: what it calls on the platform.
package io.nekohasekai.libbox;

public interface PlatformInterface {
  void autoDetectInterfaceControl(int fd);

  LocalDNSTransport localDNSTransport();

  boolean useProcFS();

  ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort,
      String destinationAddress, int destinationPort) throws Exception;

  boolean usePlatformAutoDetectInterfaceControl();

  boolean underNetworkExtension();

  boolean includeAllNetworks();

  void clearDNSCache();

  NetworkInterfaceIterator getInterfaces();

  void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener);

  void registerMyInterface(String name);

  void closeNeighborMonitor(NeighborUpdateListener listener);

  void startDefaultInterfaceMonitor(InterfaceUpdateListener listener);

  void startNeighborMonitor(NeighborUpdateListener listener);

  int openTun(TunOptions options) throws Exception;

  void sendNotification(Notification notification);

  String tailscaleHostname();

  boolean usePlatformShell();

  PlatformUser lookupUser(String username) throws Exception;

  void checkPlatformShell();

  ShellSession openShellSession(PlatformUser user, String command, StringIterator arguments,
      String environment, int columns, int rows) throws Exception;

  String lookupSFTPServer() throws Exception;

  String readSystemSSHHostKey() throws Exception;

  WIFIState readWIFIState();
}
