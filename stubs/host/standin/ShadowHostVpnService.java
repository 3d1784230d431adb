/*
 * Stand-in for the host's VPN service permission: Robolectric's VpnService protects stream
 * sockets only; datagram sockets are kept off the tunnel the same way (the real call needs
 * Android's socket internals).
 */
package standin;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowHostVpnService extends ShadowVpnService {

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        // This marks nothing yet returns true, unlike Android, which moves the socket off the
        // tunnel.
        return true;
    }
}
