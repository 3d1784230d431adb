/*
 * Stand-in for the VPN server's SSH host (Apache MINA sshd): password login and local port
 * forwarding, which carries the ssh transport to the VPN server stand-in.
 */
package standin;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class SshHost {
    private final SshServer server = SshServer.setUpDefaultServer();

    public SshHost(String host, int port, String user, String password) {
        server.setHost(host);
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((name, secret, session) -> name.equals(user) && secret.equals(password));
        server.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
    }

    public void start() throws Exception {
        server.start();
    }

    public void stop() throws Exception {
        server.stop(true);
    }
}
