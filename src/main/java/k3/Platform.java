package k3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.util.Log;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import java.net.NetworkInterface;
import java.net.SocketException;

/** The app's log, and the default-network monitor that reports to libbox. */
public final class Platform {
  /** The listener libbox registered; null once closed. */
  public static volatile InterfaceUpdateListener defaultInterfaceListener;

  /** The monitored service's connectivity manager. */
  static ConnectivityManager connectivity;

  public static void log(Context context, String message) {
    Log.i(context.getClass().getSimpleName(), message);
  }

  /** Follows the default network of the service, reporting each change. */
  public static void monitorDefaultNetwork(Context context) {
    // Replaced on each call, so reports come from the last monitored context's manager.
    connectivity = context.getSystemService(ConnectivityManager.class);
    connectivity.registerDefaultNetworkCallback(
        new ConnectivityManager.NetworkCallback() {
          @Override
          public void onAvailable(Network network) {
            // Each callback reports the current active network, not the network passed in.
            reportDefaultInterface();
          }

          @Override
          public void onLost(Network network) {
            reportDefaultInterface();
          }

          @Override
          public void onLinkPropertiesChanged(Network network, LinkProperties properties) {
            reportDefaultInterface();
          }
        });
  }

  /** Reports the default network's interface to the listener: "" and -1 when there is none. */
  public static void reportDefaultInterface() {
    // Read once, so a concurrent close cannot null it between the check and the call.
    InterfaceUpdateListener listener = defaultInterfaceListener;
    if (listener == null) return;
    // Needs monitorDefaultNetwork to have set connectivity first.
    Network network = connectivity.getActiveNetwork();
    LinkProperties properties = network == null ? null : connectivity.getLinkProperties(network);
    String name = properties == null ? null : properties.getInterfaceName();
    // Stays -1 if any step finds nothing or the lookup fails.
    int index = -1;
    try {
      NetworkInterface iface = name == null ? null : NetworkInterface.getByName(name);
      if (iface != null) index = iface.getIndex();
    } catch (SocketException e) {
      // Left at -1.
    }
    listener.updateDefaultInterface(name == null ? "" : name, index);
  }
}
