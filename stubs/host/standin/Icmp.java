/* Part of the VPN server stand-in: answers an IPv4 ICMP echo request with its echo reply. */
package standin;

public class Icmp {

    /** The echo reply to an IPv4 ICMP echo request, or null for any other packet. */
    public static byte[] echoReply(byte[] packet) {
        if (packet.length < 28 || (packet[0] >> 4) != 4 || packet[9] != 1) {
            return null;
        }
        int headerLength = (packet[0] & 0x0f) * 4;
        if (packet[headerLength] != 8) {
            return null;
        }
        // The reply keeps the request's TTL and identification, while a real host's echo reply
        // gets its own.
        byte[] reply = packet.clone();
        System.arraycopy(packet, 12, reply, 16, 4);
        System.arraycopy(packet, 16, reply, 12, 4);
        reply[headerLength] = 0;
        reply[headerLength + 2] = 0;
        reply[headerLength + 3] = 0;
        int sum = checksum(reply, headerLength, reply.length - headerLength);
        reply[headerLength + 2] = (byte) (sum >> 8);
        reply[headerLength + 3] = (byte) sum;
        return reply;
    }

    /** The Internet checksum (RFC 1071) of length bytes from offset. */
    public static int checksum(byte[] data, int offset, int length) {
        long sum = 0;
        for (int i = 0; i < length; i += 2) {
            int high = data[offset + i] & 0xff;
            int low = i + 1 < length ? data[offset + i + 1] & 0xff : 0;
            sum += (high << 8) | low;
        }
        while ((sum >> 16) != 0) {
            sum = (sum & 0xffff) + (sum >> 16);
        }
        return (int) (~sum & 0xffff);
    }
}
