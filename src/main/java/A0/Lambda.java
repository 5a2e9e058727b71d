/*
 * A Kotlin Function0 that, built with id 8 and a VpnPlatformInterface, fetches that platform's
 * service ConnectivityManager afresh on each invoke.
 */
package A0;

import android.net.ConnectivityManager;
import k3.VpnPlatformInterface;
import kotlin.jvm.functions.Function0;

/** A function object; id 8 gives the ConnectivityManager of a VpnPlatformInterface's service. */
public final class Lambda implements Function0<Object> {
  private final int id;
  private final Object arg;

  public Lambda(int id, Object arg) {
    this.id = id;
    this.arg = arg;
  }

  @Override
  public Object invoke() {
    // Other ids fail only when invoked, never when built.
    if (id != 8) throw new IllegalArgumentException("id " + id);
    return ((VpnPlatformInterface) arg).service.getSystemService(ConnectivityManager.class);
  }
}
