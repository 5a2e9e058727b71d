// Stands in for libbox: what it hands to openTun, set by whoever plays libbox.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

public final class TunOptions {
  public int mtu;
  public boolean autoRoute;
  /** Null when no mode is set. */
  public String dnsMode;
  public final List<RoutePrefix> inet4Address = new ArrayList<>(), inet6Address = new ArrayList<>(),
      inet4RouteAddress = new ArrayList<>(), inet6RouteAddress = new ArrayList<>();
  public final List<String> dnsServerAddress = new ArrayList<>(), includePackage = new ArrayList<>(),
      excludePackage = new ArrayList<>();

  public int getMTU() {
    return mtu;
  }

  public boolean getAutoRoute() {
    return autoRoute;
  }

  public StringBox getDNSMode() {
    return dnsMode == null ? null : new StringBox(dnsMode);
  }

  public RoutePrefixIterator getInet4Address() {
    return new RoutePrefixIterator(inet4Address);
  }

  public RoutePrefixIterator getInet6Address() {
    return new RoutePrefixIterator(inet6Address);
  }

  public RoutePrefixIterator getInet4RouteAddress() {
    return new RoutePrefixIterator(inet4RouteAddress);
  }

  public RoutePrefixIterator getInet6RouteAddress() {
    return new RoutePrefixIterator(inet6RouteAddress);
  }

  public StringIterator getDNSServerAddress() {
    return new StringIterator(dnsServerAddress);
  }

  public StringIterator getIncludePackage() {
    return new StringIterator(includePackage);
  }

  public StringIterator getExcludePackage() {
    return new StringIterator(excludePackage);
  }
}
