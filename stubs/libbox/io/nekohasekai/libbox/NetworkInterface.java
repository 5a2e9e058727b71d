// Stands in for libbox: an interface as the platform reports it.
package io.nekohasekai.libbox;

public final class NetworkInterface {
  public String name;
  public int index, mtu, type, flags;
  public boolean metered;
  public StringIterator addresses, dnsServer;

  public void setName(String name) {
    this.name = name;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public void setMTU(int mtu) {
    this.mtu = mtu;
  }

  public void setType(int type) {
    this.type = type;
  }

  public void setFlags(int flags) {
    this.flags = flags;
  }

  public void setMetered(boolean metered) {
    this.metered = metered;
  }

  public void setAddresses(StringIterator addresses) {
    this.addresses = addresses;
  }

  public void setDNSServer(StringIterator dnsServer) {
    this.dnsServer = dnsServer;
  }
}
