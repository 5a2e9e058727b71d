// Stands in for the device's VpnService.protect under Robolectric: records each descriptor.
package shadows;

import android.net.VpnService;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowProtectingVpnService extends ShadowVpnService {
  public final List<Integer> protectedFds = new ArrayList<>();

  @Implementation
  protected boolean protect(int socket) {
    protectedFds.add(socket);
    // Always true here; on Android, protect can fail and return false.
    return true;
  }
}
