/*
 * Starts the stand-ins the app needs on this machine (backend, STUN, VPN server, SSH host) from the
 * files in stubs/data, and points the app's remote config and TLS trust at them.
 */
package standin;

import com.valtavo.app.Constants;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

public class StandIns {
    public static final String DATA = "stubs/data/";
    public static BackendServer backend;
    public static StunServer stun;
    public static VpnServer vpn;
    public static SshHost ssh;

    public static synchronized void start() throws Exception {
        if (vpn != null) {
            return;
        }
        System.setProperty("firebase.database.file", DATA + "remote-config.json");
        System.setProperty("javax.net.ssl.trustStore", DATA + "vpn-trust.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        JSONObject config = read("remote-config.json");
        URL failSafe = new URL(config.getString("fail_safe"));
        backend = new BackendServer(failSafe.getHost(), failSafe.getPort(), Paths.get(DATA + "ipinfo.json"),
                Files.createTempFile("backend-logs", ".jsonl"));
        backend.start();
        stun = new StunServer(config.getString("fail_safe_udp"), Constants.STUN_PORT);
        stun.start();
        JSONObject settings = read("vpn-server.json");
        vpn = new VpnServer(settings);
        vpn.start();
        ssh = new SshHost(settings.getString("host"), settings.getJSONObject("ports").getInt("ssh"),
                settings.getString("ssh_user"), settings.getString("ssh_password"));
        ssh.start();
    }

    public static JSONObject read(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(DATA + name)), StandardCharsets.UTF_8));
    }
}
