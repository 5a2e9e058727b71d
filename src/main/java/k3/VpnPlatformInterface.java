/*
 * Adapts libbox's platform callbacks to an Android VpnService. It protects outbound sockets from
 * the tunnel and builds libbox's interface list by matching ConnectivityManager networks to
 * java.net interfaces by name. It creates the TUN device through VpnService.Builder from libbox's
 * TunOptions. Default-interface monitoring is shared with Platform through its static listener
 * field: startDefaultInterfaceMonitor sets it and closeDefaultInterfaceMonitor clears it. openTun
 * records the descriptor on the service and marks that service as YohoVpnService.active. Shell,
 * SSH, user lookup and connection-owner features throw exceptions, while DNS transport,
 * notifications and Wi-Fi state are null or no-ops.
 */
package k3;

import A0.Lambda;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;

import c1.LibboxIterator;

import com.yohomobile.yohovpn.vpn.YohoVpnService;

import io.nekohasekai.libbox.ConnectionOwner;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.LocalDNSTransport;
import io.nekohasekai.libbox.NeighborUpdateListener;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.Notification;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.libbox.PlatformUser;
import io.nekohasekai.libbox.RoutePrefix;
import io.nekohasekai.libbox.RoutePrefixIterator;
import io.nekohasekai.libbox.ShellSession;
import io.nekohasekai.libbox.StringBox;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.TunOptions;
import io.nekohasekai.libbox.WIFIState;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;

/** [PlatformInterface] implementation — hands libbox what it needs from Android. */
public final class VpnPlatformInterface implements PlatformInterface {

  /**
   * The owning VPN service, used for socket protection, VPN consent checks, building the tunnel
   * and as the logging context.
   */
  public final YohoVpnService service;

  /** Lazily resolved connectivity manager used by [getInterfaces]. */
  public final Lazy connectivityLazy;

  /**
   * Set on the first autoDetectInterfaceControl call so that the outbound-dial log line is
   * normally written once; volatile because libbox may call in from other threads.
   */
  public volatile boolean outboundDialStarted = false;

  public VpnPlatformInterface(YohoVpnService service) {
    this.service = service;
    // The connectivity manager is not resolved here; the Lazy yields it on the first getValue in
    // getInterfaces.
    this.connectivityLazy = LazyKt.lazy(new Lambda(8, this));
  }

  @Override
  public void autoDetectInterfaceControl(int fd) {
    if (!outboundDialStarted) {
      outboundDialStarted = true;
      Platform.log(service, "autoDetectInterfaceControl first (outbound dial began)");
    }
    // VpnService.protect routes this socket outside the tunnel, so libbox's own outbound traffic
    // does not loop back into the TUN it serves.
    service.protect(fd);
  }

  @Override
  public LocalDNSTransport localDNSTransport() {
    // No platform DNS transport is provided.
    return null;
  }

  @Override
  public boolean useProcFS() {
    // procfs is used only below Android 10 (API 29).
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
  }

  @Override
  public ConnectionOwner findConnectionOwner(
      int ipProtocol,
      String sourceAddress,
      int sourcePort,
      String destinationAddress,
      int destinationPort) throws Exception {
    // Any connection-owner lookup by libbox fails with this exception, so no per-app owner is ever
    // attributed.
    throw new Exception("findConnectionOwner unsupported");
  }

  @Override
  public boolean usePlatformAutoDetectInterfaceControl() {
    // Returning true makes libbox rely on autoDetectInterfaceControl above to bind and protect its
    // sockets.
    return true;
  }

  @Override
  public boolean underNetworkExtension() {
    return false;
  }

  @Override
  public boolean includeAllNetworks() {
    return false;
  }

  @Override
  public void clearDNSCache() {
    // No-op.
  }

  @Override
  public NetworkInterfaceIterator getInterfaces() {
    // Builds libbox interface records only for Android networks that have link properties,
    // capabilities, an interface name and a java.net interface with that same name; everything
    // else is dropped silently.
    Platform.log(service, "getInterfaces begin");
    List<io.nekohasekai.libbox.NetworkInterface> out = new ArrayList<>();
    ConnectivityManager cm = (ConnectivityManager) connectivityLazy.getValue();
    // Without a connectivity manager an empty iterator is returned, and libbox sees zero
    // interfaces.
    if (cm == null) {
      Platform.log(service, "getInterfaces end (" + out.size() + " ifaces)");
      return new LibboxIterator(2, out);
    }

    List<NetworkInterface> javaIfaces;
    try {
      javaIfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
    } catch (Throwable t) {
      // If enumeration fails, the empty list makes every network fail the name match below, so the
      // result is empty.
      javaIfaces = EmptyList.INSTANCE;
    }

    Network[] networks;
    try {
      networks = cm.getAllNetworks();
    } catch (Throwable t) {
      // A failed network query is treated as no networks at all, giving the same empty result.
      networks = new Network[0];
    }

    for (Network network : networks) {
      try {
        LinkProperties linkProperties = cm.getLinkProperties(network);
        if (linkProperties == null) continue;
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
        if (capabilities == null) continue;
        String iface = linkProperties.getInterfaceName();
        if (iface == null) continue;

        // Find the Java interface with the same name; skip the network if there is none.
        boolean hasAddress = false;
        NetworkInterface java_iface = null;
        for (NetworkInterface ni : javaIfaces) {
          if (Intrinsics.areEqual(ni.getName(), iface)) {
            hasAddress = true;
            java_iface = ni;
            break;
          }
        }
        // A network whose interface is absent from java.net enumeration is skipped, because its
        // index, MTU and addresses come only from that object.
        if (!hasAddress || java_iface == null) continue;

        io.nekohasekai.libbox.NetworkInterface nif =
            new io.nekohasekai.libbox.NetworkInterface();
        nif.setName(iface);
        nif.setIndex(java_iface.getIndex());
        // If getMTU throws, the failure marker is mapped to 0 below, so libbox receives MTU 0
        // rather than an error.
        Object mtuCall;
         try {
           mtuCall = java_iface.getMTU();
         } catch (Throwable t) {
           mtuCall = ResultKt.createFailure(t);
         }
         Object mtu = (mtuCall instanceof Result.Failure) ? 0 : mtuCall;
         nif.setMTU(mtu instanceof Integer ? (Integer) mtu : 0);

        List<String> addresses = new ArrayList<>();
        for (InterfaceAddress address : java_iface.getInterfaceAddresses()) {
          String addr;
          InetAddress addrValue = address.getAddress();
          // IPv6 addresses are rebuilt from raw bytes, which drops the scope suffix, so
          // "fe80::1%wlan0" is reported as "fe80::1".
          if (addrValue instanceof Inet6Address) {
            Object v6 = null;
            try {
              v6 = InetAddress.getByAddress(((Inet6Address) addrValue).getAddress())
                      .getHostAddress();
            } catch (Throwable t) {
              v6 = ResultKt.createFailure(t);
            }
            addr = (v6 instanceof Result.Failure) ? null : (String) v6;
          } else {
            addr = addrValue.getHostAddress();
          }
          String full = (addr == null) ? null : addr + "/" + address.getNetworkPrefixLength();
          if (full != null) addresses.add(full);
        }
        nif.setAddresses(new LibboxIterator(3, addresses));
        // No DNS servers are ever reported for an interface.
        nif.setDNSServer(new LibboxIterator(3, EmptyList.INSTANCE));

        // libbox interface types: 0 Wi-Fi, 1 cellular, 2 ethernet, 3 other.
        int type;
        // Transports are checked in a fixed order, so a network reporting both Wi-Fi and cellular
        // is typed 0.
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
          type = 0;
        else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
          type = 1;
        else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
          type = 2;
        else type = 3;
        nif.setType(type);

        int flags = 0;
        // UP and RUNNING are set only when the network has the INTERNET capability, whatever the
        // kernel state of the interface.
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
          flags |= OsConstants.IFF_UP | OsConstants.IFF_RUNNING;
        if (java_iface.isLoopback()) flags |= OsConstants.IFF_LOOPBACK;
        if (java_iface.isPointToPoint()) flags |= OsConstants.IFF_POINTOPOINT;
        if (java_iface.supportsMulticast()) flags |= OsConstants.IFF_MULTICAST;
        nif.setFlags(flags);
        // A network is metered unless it explicitly has NOT_METERED.
        nif.setMetered(
            !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));

        out.add(nif);
      } catch (Throwable t) {
        // Skip this interface on any per-network exception; don't abort.
      }
    }
    Platform.log(service, "getInterfaces end (" + out.size() + " ifaces)");
    return new LibboxIterator(2, out);
  }

  @Override
  public void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
    // The listener argument is ignored; the shared static field is cleared, and Platform reads
    // that field when reporting.
    Platform.defaultInterfaceListener = null;
  }

  @Override
  public void registerMyInterface(String name) {
    // No-op.
  }

  @Override
  public void closeNeighborMonitor(NeighborUpdateListener listener) {
    // No-op: neighbor monitoring is not implemented.
  }

  @Override
  public void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
    Platform.log(service, "startDefaultInterfaceMonitor");
    // The listener is stored in Platform's static field before an immediate default-interface
    // report is requested.
    Platform.defaultInterfaceListener = listener;
    Platform.reportDefaultInterface();
  }

  @Override
  public void startNeighborMonitor(NeighborUpdateListener listener) {
    // No-op: paired with closeNeighborMonitor.
  }

  @Override
  public int openTun(TunOptions options) throws Exception {
    Platform.log(service, "openTun called");
    // Only the raw fd goes to libbox; the ParcelFileDescriptor itself stays referenced through
    // service.tun.
    return establishTun(service, options).getFd();
  }

  private static ParcelFileDescriptor establishTun(YohoVpnService service, TunOptions options)
      throws Exception {
    Platform.log(service, "establishTun begin");
    // VpnService.prepare returns an Intent when the user has not granted VPN consent, so any
    // non-null result aborts before the builder is created.
    if (VpnService.prepare(service) != null) {
      throw new Exception("android: missing VPN permission");
    }
    // Builder is an inner class of VpnService, so it must be created against the service instance.
    VpnService.Builder builder = service.new Builder();
    builder.setSession("Yoho VPN");
    builder.setMtu(options.getMTU());
    // Blocking mode makes reads and writes on the TUN descriptor wait rather than return
    // immediately.
    builder.setBlocking(true);

    Platform.log(service, "establishTun mtu=" + options.getMTU()
            + " autoRoute=" + options.getAutoRoute());

    // Interface addresses are added whether or not auto-route is on; routes, DNS and per-app rules
    // are added only when it is.
    RoutePrefixIterator inet4 = options.getInet4Address();
    while (inet4.hasNext()) {
      RoutePrefix p = inet4.next();
      builder.addAddress(p.address(), p.prefix());
    }
    RoutePrefixIterator inet6 = options.getInet6Address();
    while (inet6.hasNext()) {
      RoutePrefix p = inet6.next();
      builder.addAddress(p.address(), p.prefix());
    }

    if (options.getAutoRoute()) {
      RoutePrefixIterator r4 = options.getInet4RouteAddress();
      boolean hasRoutes4 = false;
      while (r4.hasNext()) {
        RoutePrefix p = r4.next();
        builder.addRoute(p.address(), p.prefix());
        hasRoutes4 = true;
      }
      if (!hasRoutes4) builder.addRoute("0.0.0.0", 0);

      RoutePrefixIterator r6 = options.getInet6RouteAddress();
      boolean hasRoutes6 = false;
      while (r6.hasNext()) {
        RoutePrefix p = r6.next();
        builder.addRoute(p.address(), p.prefix());
        hasRoutes6 = true;
      }
      // The same fallback for IPv6: an empty route list yields ::/0.
      if (!hasRoutes6) builder.addRoute("::", 0);

      // Only the exact value "disabled" skips DNS servers; a null box, null value or exception
      // leaves DNS enabled.
      String dnsMode = null;
      try {
        StringBox dnsModeBox = options.getDNSMode();
        dnsMode = dnsModeBox != null ? dnsModeBox.getValue() : null;
      } catch (Throwable t) {
        dnsMode = null;
      }
      if (!Intrinsics.areEqual(dnsMode, "disabled")) {
        try {
          StringIterator dnsServerIter = options.getDNSServerAddress();
          while (dnsServerIter.hasNext()) {
            builder.addDnsServer(dnsServerIter.next_2());
          }
        } catch (Throwable t) {
          // ignore
        }
      }

      StringIterator allow = options.getIncludePackage();
      while (allow.hasNext()) {
        // Per-package failures are swallowed, such as an uninstalled package, or mixing allowed
        // and disallowed lists, which the builder rejects, so one bad entry never aborts the
        // tunnel.
        try { builder.addAllowedApplication(allow.next_2()); } catch (Throwable t) {}
      }
      StringIterator deny = options.getExcludePackage();
      while (deny.hasNext()) {
        try { builder.addDisallowedApplication(deny.next_2()); } catch (Throwable t) {}
      }
    }

    // establish returns null when the app is not, or no longer, prepared for VPN, which is turned
    // into an exception here.
    ParcelFileDescriptor pfd = builder.establish();
    if (pfd == null) {
      throw new Exception("VpnService.Builder.establish() returned null (consent revoked?)");
    }
    // The descriptor is kept on the service and the service is published as the active instance,
    // so other code can reach the open tunnel.
    service.tun = pfd;
    YohoVpnService.active = service;
    Platform.log(service, "establishTun ok fd=" + pfd.getFd());
    return pfd;
  }

  @Override
  public void sendNotification(Notification notification) {
    // No-op.
  }

  /** Reports the platform hostname; always an empty string. */
  @Override
  public String tailscaleHostname() {
    return "";
  }

  @Override
  public boolean usePlatformShell() {
    return false;
  }

  @Override
  public PlatformUser lookupUser(String username) throws Exception {
    // User lookup and all the shell, SFTP and SSH-key calls below fail with the same generic
    // exception.
    throw new Exception("unsupported");
  }

  @Override
  public void checkPlatformShell() {
    // No-op.
  }

  @Override
  public ShellSession openShellSession(
      PlatformUser user,
      String command,
      StringIterator arguments,
      String environment,
      int columns,
      int rows) throws Exception {
    throw new Exception("unsupported");
  }

  @Override
  public String lookupSFTPServer() throws Exception {
    throw new Exception("unsupported");
  }

  @Override
  public String readSystemSSHHostKey() throws Exception {
    throw new Exception("unsupported");
  }

  @Override
  public WIFIState readWIFIState() {
    // Wi-Fi state is not reported.
    return null;
  }
}
