package A0;

import android.net.ConnectivityManager;
import java.util.function.Supplier;
import k3.VpnPlatformInterface;

/** A function object; id 8 gives the ConnectivityManager of a VpnPlatformInterface's service. */
public final class e_2 implements Supplier<Object> {
  private final int id;
  private final Object arg;

  public e_2(int id, Object arg) {
    this.id = id;
    this.arg = arg;
  }

  @Override
  public Object get() {
    if (id != 8) throw new IllegalArgumentException("id " + id);
    return ((VpnPlatformInterface) arg).service.getSystemService(ConnectivityManager.class);
  }
}
