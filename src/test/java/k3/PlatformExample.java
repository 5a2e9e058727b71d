/*
 * Plays libbox's part against the app's VpnPlatformInterface on Robolectric, printing what comes
 * back rather than asserting it. With consent given and two networks set up through helpers shared
 * with VpnPlatformInterfaceTest, it starts the default-interface monitor, lists interfaces, opens
 * a tun, protects a descriptor, then closes the monitor.
 */
package k3;

import static android.net.NetworkCapabilities.*;
import static k3.VpnPlatformInterfaceTest.*;

import android.net.ConnectivityManager;
import android.os.ParcelFileDescriptor;
import com.android.internal.net.VpnConfig;
import com.yohomobile.yohovpn.vpn.YohoVpnService;
import io.nekohasekai.libbox.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import shadows.*;

/** The start: plays libbox's part against the app on Robolectric's host. */
@RunWith(RobolectricTestRunner.class)
public class PlatformExample {
  @Test
  public void run() throws Exception {
    ShadowLog.stream = System.out;
    // Without it, openTun throws a missing-permission error.
    ShadowVpnService.setPrepareResult(null); // the user grants VPN consent
    YohoVpnService service = Robolectric.buildService(YohoVpnService.class).create().get();
    ConnectivityManager cm = service.getSystemService(ConnectivityManager.class);
    // lo exists on the host, so this network is listed; nosuch0 below matches no host interface
    // and is left out.
    network(cm, 0, "lo", TRANSPORT_CELLULAR, NET_CAPABILITY_INTERNET); // the default network
    network(cm, 1, "nosuch0", TRANSPORT_WIFI);
    VpnPlatformInterface platform = new VpnPlatformInterface(service);

    InterfaceUpdateListener listener =
        (name, index) -> System.out.println("default interface: " + name + " index " + index);
    // Prints the current default at once, then on each default-network change until closed.
    platform.startDefaultInterfaceMonitor(listener);
    for (NetworkInterface i : drain(platform.getInterfaces())) {
      System.out.println("interface (name index type flags metered) " + describe(i) + " mtu "
          + i.mtu + " addresses " + drain(i.addresses));
    }

    try {
      // A failure is printed, not thrown, so the remaining steps still run.
      int fd = platform.openTun(options(true)); // two addresses, auto route, DNS, two packages
      VpnConfig config = ShadowVpnBuilder.established.config;
      System.out.println("tun fd " + fd + ": session " + config.session + ", blocking "
          + config.blocking + ", mtu addresses routes dns allowed: " + established());
    } catch (Exception e) {
      System.out.println("openTun failed: " + e);
    }

    // Any open descriptor will do: the shadowed protect only records its number.
    platform.autoDetectInterfaceControl(ParcelFileDescriptor.createPipe()[0].getFd());
    ShadowProtectingVpnService shadow = Shadow.extract(service);
    System.out.println("protected: " + shadow.protectedFds);
    platform.closeDefaultInterfaceMonitor(listener);
    System.out.println("default interface monitor closed");
  }
}
