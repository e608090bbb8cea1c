// Stand-in for the OS's tunnel behind VpnService.Builder, which Robolectric lacks. It keeps what
// it is given, so that a run can read the tunnel's settings back, and establish() opens a real
// descriptor (on /dev/null) as the tunnel once the user has consented to the VPN.
package vpnstub;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {

    @RealObject
    private VpnService.Builder realBuilder;
    public int mtu;
    public String session;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> disallowedApplications = new ArrayList<>();

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        // Stored unchecked, unlike Android's Builder, which throws IllegalArgumentException for an
        // MTU of zero or below.
        this.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // Address and prefix are stored unchecked, unlike Android's Builder, which throws
        // IllegalArgumentException for a bad address or prefix.
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
        disallowedApplications.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws FileNotFoundException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null)
            return null;
        return ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
