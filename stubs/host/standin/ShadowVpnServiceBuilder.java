/*
 * Stand-in for the host's VPN interface (the tun device belongs to Android, which Robolectric does
 * not provide; there VpnService.Builder.addAddress fails on Android-only InetAddress methods). It
 * records the configuration, and establish() returns one end of a pair of connected raw ptys made by
 * socat, whose other end, Tun.peer(), the run holds in place of the network stack.
 */
package standin;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The configuration of the last interface established. */
    public static volatile String address;
    public static final List<String> routes = new ArrayList<>();
    public static final List<String> dnsServers = new ArrayList<>();
    public static int mtu;

    @RealObject
    private VpnService.Builder builder;
    private String pendingAddress;
    private final List<String> pendingRoutes = new ArrayList<>();
    private final List<String> pendingDnsServers = new ArrayList<>();
    private int pendingMtu;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        pendingAddress = address + "/" + prefixLength;
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        pendingRoutes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        pendingDnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addSearchDomain(String domain) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        pendingMtu = mtu;
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        File end = Tun.open();
        synchronized (routes) {
            address = pendingAddress;
            routes.clear();
            routes.addAll(pendingRoutes);
            dnsServers.clear();
            dnsServers.addAll(pendingDnsServers);
            mtu = pendingMtu;
        }
        return ParcelFileDescriptor.open(end, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
