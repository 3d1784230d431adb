/*
 * Stand-in for the host's tun device: a pair of connected raw ptys made by socat (Debian's socat).
 * The app's end goes to the VPN interface; the run reads the packets the app sends and writes the
 * ones it receives through peer(). A new interface ends the previous pair.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

public class Tun {
    private static Process socat;
    private static RandomAccessFile peer;
    private static int count;

    static synchronized File open() throws IOException, InterruptedException {
        close();
        File dir = Files.createTempDirectory("tun").toFile();
        File app = new File(dir, "app" + ++count);
        File run = new File(dir, "run" + count);
        socat = new ProcessBuilder("socat", "pty,rawer,link=" + app, "pty,rawer,link=" + run)
                .redirectErrorStream(true).start();
        for (int i = 0; i < 100 && !(app.exists() && run.exists()); i++) {
            Thread.sleep(20);
        }
        peer = new RandomAccessFile(run, "rw");
        return app;
    }

    /** The network side of the current interface. */
    public static synchronized RandomAccessFile peer() {
        return peer;
    }

    public static synchronized void close() throws IOException {
        if (socat != null) {
            socat.destroy();
            peer.close();
            socat = null;
        }
    }

    /** Reads one IPv4 packet from the network side. */
    public static byte[] readPacket(RandomAccessFile peer) throws IOException {
        byte[] head = new byte[4];
        peer.readFully(head);
        // A pty keeps no packet boundaries, unlike a read from a tun device, so the IPv4 total
        // length marks where each packet ends.
        byte[] packet = new byte[((head[2] & 0xff) << 8) | (head[3] & 0xff)];
        System.arraycopy(head, 0, packet, 0, 4);
        peer.readFully(packet, 4, packet.length - 4);
        return packet;
    }
}
