// Stand-in for the gomobile package GOProtocol_2 of the Go engine: a TCP throughput test that
// sends to "ip:port" for the given seconds and counts what comes back.
package GOProtocol;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;

public abstract class GOProtocol_2 {

    public static TcpResult fperfTCPClient(String address, long durationSec) throws Exception {
        int colon = address.lastIndexOf(':');
        long[] before = tcpSegments();
        try (Socket socket = new Socket()) {
            long start = System.nanoTime();
            socket.connect(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))), 5000);
            int rtt = (int) ((System.nanoTime() - start) / 1000000L);
            final InputStream in = socket.getInputStream();
            final AtomicLong received = new AtomicLong();
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] buf = new byte[16384];
                    try {
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            received.addAndGet(n);
                        }
                    } catch (Exception ignored) {
                        // the socket is closed at the end of the run
                    }
                }
            });
            reader.start();
            OutputStream out = socket.getOutputStream();
            byte[] chunk = new byte[16384];
            long sent = 0;
            long begin = System.nanoTime();
            long end = begin + durationSec * 1000000000L;
            while (System.nanoTime() < end) {
                out.write(chunk);
                sent += chunk.length;
            }
            out.flush();
            socket.shutdownOutput();
            reader.join(1000);
            int duration = (int) ((System.nanoTime() - begin) / 1000000L);
            long[] after = tcpSegments();
            long outSegs = after[0] - before[0];
            double retrans = outSegs > 0 ? (after[1] - before[1]) * 100.0 / outSegs : 0;
            return new TcpResult(duration, rtt, received.get() * 8, sent * 8, retrans);
        }
    }

    /** Host-wide TCP OutSegs and RetransSegs from /proc/net/snmp; zeros where it cannot be read. */
    private static long[] tcpSegments() {
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/net/snmp"))) {
            String names = null;
            String line;
            while ((line = r.readLine()) != null) {
                if (!line.startsWith("Tcp:")) {
                    continue;
                }
                if (names == null) {
                    names = line;
                    continue;
                }
                String[] keys = names.split(" ");
                String[] values = line.split(" ");
                long[] result = new long[2];
                for (int i = 0; i < keys.length; i++) {
                    if (keys[i].equals("OutSegs")) result[0] = Long.parseLong(values[i]);
                    if (keys[i].equals("RetransSegs")) result[1] = Long.parseLong(values[i]);
                }
                return result;
            }
        } catch (Exception ignored) {
            // not readable here
        }
        return new long[2];
    }
}
