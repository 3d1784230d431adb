/*
 * Stand-in for the VPN server, on loopback, written to what the client sends and reads. It checks
 * the shared secret of each handshake; answers fetches ("fr...") with a session plan from its
 * settings (the last plan when the request ends with "f", a reconnect); opens a channel for "rs"
 * with id 0 (replying with the tunnel configuration and the new id) or joins the one named; and
 * for "ud" makes the sender the UDP download endpoint of the channel named. The last endpoint to
 * join a channel receives its downloads. Frames are [0x5a, sequence, length high, length low] and
 * a packet; each ICMP echo request that arrives is answered with its echo reply.
 * Ports: ssl (TLS), http (HTTP framing), udp and the ssl port again over UDP.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class VpnServer {
    private static final byte MAGIC = 0x5a;
    public final JSONObject settings;
    public final String secret;
    private JSONArray plans;
    private final AtomicInteger nextChannel = new AtomicInteger(1);
    private final Map<String, Endpoint> downloads = new ConcurrentHashMap<>();
    private final Map<SocketAddress, String> udpChannels = new ConcurrentHashMap<>();
    private final List<AutoCloseable> sockets = new ArrayList<>();
    /** The request types of the handshakes served, in order. */
    public final List<String> handshakes = new CopyOnWriteArrayList<>();

    public VpnServer(JSONObject settings) throws Exception {
        this.settings = settings;
        this.secret = settings.getString("secret");
        this.plans = settings.getJSONArray("plans");
    }

    public synchronized void setPlan(JSONArray upload, JSONArray download) throws Exception {
        plans = new JSONArray().put(new JSONObject().put("up", upload).put("dp", download));
    }

    public void start() throws Exception {
        JSONObject ports = settings.getJSONObject("ports");
        InetAddress host = InetAddress.getByName(settings.getString("host"));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = settings.getString("keystore_password").toCharArray();
        try (InputStream in = new FileInputStream(settings.getString("keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        accept(tls.getServerSocketFactory().createServerSocket(ports.getInt("ssl"), 50, host), false);
        accept(new ServerSocket(ports.getInt("http"), 50, host), true);
        receive(new DatagramSocket(ports.getInt("udp"), host));
        receive(new DatagramSocket(ports.getInt("ssl"), host));
    }

    public void stop() {
        for (AutoCloseable socket : sockets) {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
        sockets.clear();
    }

    private void accept(ServerSocket server, boolean http) {
        sockets.add(server);
        daemon(() -> {
            while (!server.isClosed()) {
                Socket socket = server.accept();
                sockets.add(socket);
                daemon(() -> serve(socket, http));
            }
        });
    }

    private void serve(Socket socket, boolean http) throws Exception {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        Map<String, String> request = http ? readHttp(in) : readBinary(readFully(in, 64));
        byte[] body = answer(request, new Endpoint(out));
        if (body == null) {
            socket.close();
            return;
        }
        byte[] framed = frame(body);
        boolean encrypted = request.containsKey("encrypted");
        if (http) {
            byte[] header = ("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                    + framed.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            response.write(encrypted ? flip(header) : header);
            response.write(flip(framed));
            out.write(response.toByteArray());
        } else {
            out.write(encrypted ? flip(framed) : framed);
        }
        out.flush();
        if (request.get("t").startsWith("rs")) {
            String channel = request.get("channel");
            DataInputStream frames = new DataInputStream(in);
            while (true) {
                byte[] packet = readFully(frames, 4);
                relay(channel, readFully(frames, ((packet[2] & 0xff) << 8) | (packet[3] & 0xff)));
            }
        }
    }

    private void receive(DatagramSocket socket) {
        sockets.add(socket);
        daemon(() -> {
            byte[] buffer = new byte[65535];
            while (!socket.isClosed()) {
                DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
                socket.receive(datagram);
                byte[] data = Arrays.copyOf(buffer, datagram.getLength());
                SocketAddress sender = datagram.getSocketAddress();
                if (data[0] == MAGIC && udpChannels.containsKey(sender)) {
                    relay(udpChannels.get(sender), Arrays.copyOfRange(data, 4, 4 + (((data[2] & 0xff) << 8) | (data[3] & 0xff))));
                } else if (data.length == 64) {
                    Map<String, String> request = readBinary(data);
                    byte[] body = answer(request, new Endpoint(socket, sender));
                    if (body != null) {
                        if (request.get("t").startsWith("rs")) {
                            udpChannels.put(sender, request.get("channel"));
                        }
                        byte[] framed = frame(body);
                        byte[] reply = request.containsKey("encrypted") ? flip(framed) : framed;
                        socket.send(new DatagramPacket(reply, reply.length, sender));
                    }
                }
            }
        });
    }

    /** The handshake's answer, or null when the secret is wrong. */
    private synchronized byte[] answer(Map<String, String> request, Endpoint endpoint) throws Exception {
        if (!secret.equals(request.get("k"))) {
            return null;
        }
        String type = request.get("t");
        handshakes.add(type);
        if (type.startsWith("fr")) {
            int index = type.endsWith("f") ? plans.length() - 1 : 0;
            JSONObject plan = new JSONObject(plans.getJSONObject(index).toString()).put("id", String.valueOf(index));
            return new JSONObject().put("pm", settings.getJSONObject("ports")).put("p", plan).toString().getBytes(StandardCharsets.UTF_8);
        }
        String channel = request.get("a");
        if (type.startsWith("ud")) {
            if (!channel.equals("0")) {
                downloads.put(channel, endpoint);
            }
            return "ok".getBytes(StandardCharsets.US_ASCII);
        }
        if (channel.equals("0")) {
            channel = String.valueOf(nextChannel.getAndIncrement());
        }
        request.put("channel", channel);
        downloads.put(channel, endpoint);
        return ("\0" + settings.getString("interface") + "#id=" + channel).getBytes(StandardCharsets.US_ASCII);
    }

    private void relay(String channel, byte[] packet) throws IOException {
        // Only ICMP echo requests get an answer. Every other packet is dropped, where a VPN server
        // would route it onward.
        byte[] reply = Icmp.echoReply(packet);
        Endpoint download = downloads.get(channel);
        if (reply != null && download != null) {
            byte[] frame = new byte[4 + reply.length];
            frame[0] = MAGIC;
            frame[1] = 1;
            frame[2] = (byte) (reply.length >> 8);
            frame[3] = (byte) reply.length;
            System.arraycopy(reply, 0, frame, 4, reply.length);
            download.send(frame);
        }
    }

    /** 64 bytes: 0, the secret, ",m<net>,v1,p<pin>,a<id>,t<type>;" - plain or encrypted whole. */
    private Map<String, String> readBinary(byte[] request) {
        Map<String, String> fields = new HashMap<>();
        String text = new String(request, 1, 63, StandardCharsets.ISO_8859_1);
        if (!text.startsWith(secret)) {
            text = new String(flip(request.clone()), 1, 63, StandardCharsets.ISO_8859_1);
            fields.put("encrypted", "1");
        }
        if (text.startsWith(secret)) {
            fields.put("k", secret);
            for (String field : text.substring(secret.length(), text.indexOf(';')).split(",")) {
                if (!field.isEmpty()) {
                    fields.put(field.substring(0, 1), field.substring(1));
                }
            }
        }
        return fields;
    }

    /** A header whose fields are in its cookie, then Content-Length bytes of encrypted pin. */
    private Map<String, String> readHttp(InputStream in) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        Map<String, String> fields = new HashMap<>();
        byte[] start = readFully(in, 4);
        String method = new String(start, StandardCharsets.ISO_8859_1);
        boolean encrypted = !method.equals("GET ") && !method.equals("POST");
        if (encrypted) {
            fields.put("encrypted", "1");
            flip(start);
        }
        header.write(start);
        while (!header.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("Header cut short");
            }
            header.write(encrypted ? flip(new byte[]{(byte) b})[0] : b);
        }
        int length = 0;
        for (String line : header.toString("ISO-8859-1").split("\r\n")) {
            if (line.startsWith("Cookie: ")) {
                for (String field : line.substring(8).split("; ")) {
                    String[] pair = field.split("=", 2);
                    fields.put(pair[0], pair[1]);
                }
            } else if (line.startsWith("Content-Length: ")) {
                length = Integer.parseInt(line.substring(16));
            }
        }
        fields.put("a", fields.get("c"));
        fields.put("p", new String(flip(readFully(in, length)), StandardCharsets.US_ASCII));
        return fields;
    }

    /** A handshake reply: a 4-byte prefix whose last two bytes give the body's length, then the body. */
    public static byte[] frame(byte[] body) {
        byte[] framed = new byte[4 + body.length];
        framed[2] = (byte) (body.length >> 8);
        framed[3] = (byte) body.length;
        System.arraycopy(body, 0, framed, 4, body.length);
        return framed;
    }

    /** The client's byte transform (it is its own inverse): the four bit pairs in reverse order. */
    static byte[] flip(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            int b = data[i] & 0xff;
            data[i] = (byte) (((b & 0x03) << 6) | ((b & 0x0c) << 2) | ((b & 0x30) >> 2) | ((b & 0xc0) >> 6));
        }
        return data;
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        new DataInputStream(in).readFully(data);
        return data;
    }

    private static void daemon(Task task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (Exception ignored) {
                // the connection ended
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private interface Task {
        void run() throws Exception;
    }

    /** Where a channel's downloads go: a stream, or a UDP sender. */
    private static class Endpoint {
        private final OutputStream out;
        private final DatagramSocket socket;
        private final SocketAddress address;

        Endpoint(OutputStream out) {
            this(out, null, null);
        }

        Endpoint(DatagramSocket socket, SocketAddress address) {
            this(null, socket, address);
        }

        private Endpoint(OutputStream out, DatagramSocket socket, SocketAddress address) {
            this.out = out;
            this.socket = socket;
            this.address = address;
        }

        synchronized void send(byte[] frame) throws IOException {
            if (out != null) {
                out.write(frame);
                out.flush();
            } else {
                socket.send(new DatagramPacket(frame, frame.length, address));
            }
        }
    }
}
