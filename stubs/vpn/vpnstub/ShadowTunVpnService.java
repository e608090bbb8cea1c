// Stand-in for the OS's VpnService.protect(int), which Robolectric lacks. It keeps Robolectric's
// own ShadowVpnService (consent through setPrepareResult) and adds protect: true for a descriptor
// that is open in this process, as the OS can only protect a socket that exists.
package vpnstub;

import android.net.VpnService;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowTunVpnService extends ShadowVpnService {

    @Implementation
    protected boolean protect(int socket) {
        // True for any open descriptor, even one that is not a socket; Android's protect returns
        // false for those.
        return socket >= 0 && new File("/proc/self/fd/" + socket).exists();
    }
}
