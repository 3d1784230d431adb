/*
 * Stand-in for the fail-safe STUN server, on loopback: answers each RFC 5389 binding request with a
 * binding success response carrying the sender's address as XOR-MAPPED-ADDRESS.
 */
package standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

public class StunServer {
    private static final int MAGIC_COOKIE = 0x2112A442;
    private final DatagramSocket socket;

    public StunServer(String host, int port) throws Exception {
        socket = new DatagramSocket(port, InetAddress.getByName(host));
    }

    public void start() {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[512];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                    socket.receive(request);
                    ByteBuffer in = ByteBuffer.wrap(buffer, 0, request.getLength());
                    if (request.getLength() < 20 || in.getShort(0) != 0x0001 || in.getInt(4) != MAGIC_COOKIE) {
                        continue;
                    }
                    byte[] address = request.getAddress().getAddress();
                    // Unlike RFC 5389, this stub always writes family 0x01 and only the sender's
                    // first four address bytes. The RFC uses family 0x02 for an IPv6 sender, with
                    // all sixteen bytes XORed with the cookie and transaction id. The stub also
                    // ignores the request's length field and attributes.
                    ByteBuffer response = ByteBuffer.allocate(32)
                            .putShort((short) 0x0101).putShort((short) 12).putInt(MAGIC_COOKIE).put(buffer, 8, 12)
                            .putShort((short) 0x0020).putShort((short) 8).put((byte) 0).put((byte) 0x01)
                            .putShort((short) (request.getPort() ^ (MAGIC_COOKIE >>> 16)))
                            .putInt(ByteBuffer.wrap(address).getInt() ^ MAGIC_COOKIE);
                    socket.send(new DatagramPacket(response.array(), 32, request.getSocketAddress()));
                } catch (Exception e) {
                    // closed, or a malformed request
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        socket.close();
    }
}
