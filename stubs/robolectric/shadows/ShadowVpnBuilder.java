// Stands in for the device's VPN builder under Robolectric: keeps the addresses, routes and DNS
// servers it is given, checks packages against the app's PackageManager, and establish() hands
// out one end of a pipe in place of a tun device.
package shadows;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import com.android.internal.net.VpnConfig;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
  /** The builder that established last. */
  public static ShadowVpnBuilder established;

  @RealObject private VpnService.Builder real;
  /** Session, MTU, blocking and packages, as the real builder keeps them. */
  public VpnConfig config;
  public final List<String> addresses = new ArrayList<>(), routes = new ArrayList<>(),
      dnsServers = new ArrayList<>();

  @Implementation
  protected VpnService.Builder addAddress(String address, int prefixLength) {
    // Unchecked; Android's builder rejects invalid addresses.
    addresses.add(address + "/" + prefixLength);
    return real;
  }

  @Implementation
  protected VpnService.Builder addRoute(String address, int prefixLength) {
    routes.add(address + "/" + prefixLength);
    return real;
  }

  @Implementation
  protected VpnService.Builder addDnsServer(String address) {
    dnsServers.add(address);
    return real;
  }

  @Implementation
  protected void verifyApp(String packageName) throws Exception {
    RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
  }

  @Implementation
  protected ParcelFileDescriptor establish() throws IOException {
    config = ReflectionHelpers.getField(real, "mConfig");
    established = this;
    ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
    // Write end closed: reads hit end of stream, unlike a tun.
    pipe[1].close();
    return pipe[0];
  }
}
