/*
 * Checks the app's VpnPlatformInterface on Robolectric, each test with a fresh YohoVpnService,
 * whose creation registers the default-network callback, and a platform over it. Networks get
 * interfaces and capabilities through ConnectivityManager's shadow; tun options go in as
 * TunOptions and are read back from ShadowVpnBuilder's last established builder.
 */
package k3;

import static android.net.NetworkCapabilities.*;
import static android.system.OsConstants.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import com.yohomobile.yohovpn.vpn.YohoVpnService;
import io.nekohasekai.libbox.*;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import shadows.*;

@RunWith(RobolectricTestRunner.class)
public class VpnPlatformInterfaceTest {
  private final YohoVpnService service =
      Robolectric.buildService(YohoVpnService.class).create().get();
  private final VpnPlatformInterface platform = new VpnPlatformInterface(service);
  private final ConnectivityManager cm = service.getSystemService(ConnectivityManager.class);
  /**
   * Reported indexes come from the host's java.net interfaces, so expectations use lo's real
   * index; a host without lo gets null here and fails construction.
   */
  private final int loIndex = java.net.NetworkInterface.getByName("lo").getIndex();

  /**
   * Declared so the field initializer's checked SocketException from getByName is allowed.
   */
  public VpnPlatformInterfaceTest() throws Exception {}

  /** Gives Robolectric's network netId (0 mobile, the default; 1 Wi-Fi) an interface. */
  static Network network(
      ConnectivityManager cm, int netId, String iface, int transport, int... capabilities) {
    // Networks are equal by netId, so reusing a netId replaces that network's interface and
    // capabilities.
    Network network = ShadowNetwork.newInstance(netId);
    LinkProperties properties = new LinkProperties();
    properties.setInterfaceName(iface);
    NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    shadowOf(caps).addTransportType(transport);
    for (int capability : capabilities) shadowOf(caps).addCapability(capability);
    shadowOf(cm).setLinkProperties(network, properties);
    shadowOf(cm).setNetworkCapabilities(network, caps);
    return network;
  }

  static List<String> drain(StringIterator strings) {
    List<String> out = new ArrayList<>();
    while (strings.hasNext()) out.add(strings.next_2());
    return out;
  }

  static List<NetworkInterface> drain(NetworkInterfaceIterator ifaces) {
    List<NetworkInterface> out = new ArrayList<>();
    while (ifaces.hasNext()) out.add(ifaces.next());
    return out;
  }

  @Test
  public void getInterfacesMatchesNetworksToThisMachinesInterfaces() {
    assertEquals(List.of(), drain(platform.getInterfaces())); // no link properties yet
    network(cm, 0, "lo", TRANSPORT_CELLULAR);
    network(cm, 1, "nosuch0", TRANSPORT_WIFI);
    List<NetworkInterface> found = drain(platform.getInterfaces());
    assertEquals(1, found.size());
    NetworkInterface lo = found.get(0);
    // Cellular gives type 1; lacking the internet capability, flags hold only IFF_LOOPBACK; with
    // NOT_METERED absent, metered is true.
    assertEquals("lo " + loIndex + " 1 " + IFF_LOOPBACK + " true", describe(lo));
    assertTrue(lo.mtu > 0);
    String addresses = drain(lo.addresses).toString();
    assertTrue(addresses, addresses.contains("127.0.0.1/8") && !addresses.contains("%"));

    // Now netId 1 also sits on lo, with internet and not-metered capabilities, so it is listed
    // second.
    network(cm, 1, "lo", TRANSPORT_WIFI, NET_CAPABILITY_INTERNET, NET_CAPABILITY_NOT_METERED);
    NetworkInterface wifi = drain(platform.getInterfaces()).get(1);
    // Wi-Fi gives type 0; the internet capability adds IFF_UP and IFF_RUNNING; NOT_METERED makes
    // metered false.
    assertEquals("lo " + loIndex + " 0 " + (IFF_UP | IFF_RUNNING | IFF_LOOPBACK) + " false", describe(wifi));
  }

  static String describe(NetworkInterface i) {
    return i.name + " " + i.index + " " + i.type + " " + i.flags + " " + i.metered;
  }

  @Test
  public void defaultInterfaceMonitorReportsUntilClosed() {
    Network mobile = network(cm, 0, "lo", TRANSPORT_CELLULAR);
    List<String> reports = new ArrayList<>();
    InterfaceUpdateListener listener = (name, index) -> reports.add(name + " " + index);
    platform.startDefaultInterfaceMonitor(listener);
    // With no active network info, the onLost callbacks that follow find no default and report an
    // empty name with -1.
    shadowOf(cm).setActiveNetworkInfo(null);
    shadowOf(cm).getNetworkCallbacks().forEach(callback -> callback.onLost(mobile));
    platform.closeDefaultInterfaceMonitor(listener);
    shadowOf(cm).getNetworkCallbacks().forEach(callback -> callback.onAvailable(mobile));
    assertEquals(List.of("lo " + loIndex, " -1"), reports);
  }

  @Test
  public void fixedPlatformAnswers() {
    assertFalse(platform.useProcFS());
    assertTrue(platform.usePlatformAutoDetectInterfaceControl());
    assertThrows(Exception.class, () -> platform.findConnectionOwner(6, "", 1, "", 2));
    assertThrows(Exception.class, () -> platform.lookupUser("root"));
    assertThrows(Exception.class, platform::lookupSFTPServer);
  }

  @Test
  public void autoDetectInterfaceControlProtectsEachDescriptor() {
    // Plain numbers do: the shadowed protect records each in call order without touching a
    // descriptor.
    platform.autoDetectInterfaceControl(7);
    platform.autoDetectInterfaceControl(9);
    assertEquals(List.of(7, 9), Shadow.<ShadowProtectingVpnService>extract(service).protectedFds);
  }

  /**
   * autoRoute decides whether the routes, DNS server and packages reach the builder, as
   * openTunEstablishesWhatItIsAsked shows.
   */
  static TunOptions options(boolean autoRoute) {
    TunOptions options = new TunOptions();
    options.mtu = 1400;
    options.autoRoute = autoRoute;
    options.inet4Address.add(new RoutePrefix("172.19.0.1", 30));
    options.inet6Address.add(new RoutePrefix("fdfe::1", 126));
    options.dnsServerAddress.add("172.19.0.2");
    // not.installed is unknown to the PackageManager, so the builder's package check rejects it
    // and only the app stays allowed.
    options.includePackage.addAll(List.of("com.yohomobile.yohovpn", "not.installed"));
    return options;
  }

  /**
   * Runs MTU and the list toStrings together, e.g. "1400 [a/30][r/0][dns][pkg]"; null means no
   * allowed list was set.
   */
  static String established() {
    ShadowVpnBuilder tun = ShadowVpnBuilder.established;
    return tun.config.mtu + " " + tun.addresses + tun.routes + tun.dnsServers
        + tun.config.allowedApplications;
  }

  @Test
  public void openTunEstablishesWhatItIsAsked() throws Exception {
    ShadowVpnService.setPrepareResult(null);
    int fd = platform.openTun(options(true));
    String tun = "1400 [172.19.0.1/30, fdfe::1/126]";
    assertEquals(tun + "[0.0.0.0/0, ::/0][172.19.0.2][com.yohomobile.yohovpn]", established());
    assertEquals(service.tun.getFd(), fd);
    assertSame(service, YohoVpnService.active);

    TunOptions options = options(true);
    options.inet4RouteAddress.add(new RoutePrefix("10.0.0.0", 8));
    options.dnsMode = "disabled";
    platform.openTun(options);
    // An explicit IPv4 route replaces only the IPv4 default, and disabled DNS mode drops the DNS
    // server.
    assertEquals(tun + "[10.0.0.0/8, ::/0][][com.yohomobile.yohovpn]", established());
    platform.openTun(options(false));
    // Without autoRoute no routes, DNS servers or packages are set, so allowedApplications stays
    // null.
    assertEquals(tun + "[][]null", established());
  }

  @Test
  public void openTunWithoutConsentEstablishesNothing() {
    // No prepare result is set here, so consent is missing and openTun must throw.
    Exception e = assertThrows(Exception.class, () -> platform.openTun(options(true)));
    assertEquals("android: missing VPN permission", e.getMessage());
    assertNull(service.tun);
  }
}
