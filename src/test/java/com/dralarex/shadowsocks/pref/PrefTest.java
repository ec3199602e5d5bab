/*
 * Checks Pref.getTcpResult by running it against a loopback echo server that the test opens
 * itself. A thread accepts one connection and writes back each chunk it reads until the client
 * closes. The result fields are then checked for plausible ranges: duration, round-trip time, sent
 * and received bit totals, and retransmission percentage.
 */
package com.dralarex.shadowsocks.pref;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PrefTest {

    @Test
    public void tcpResultComesFromATimedRunAgainstALocalEchoServer() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread echo = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    InputStream in = socket.getInputStream();
                    OutputStream out = socket.getOutputStream();
                    byte[] buf = new byte[16384];
                    // read returns -1 at end of stream, so the loop ends once the client closes
                    // its side. An exception from a reset lands in the catch.
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                } catch (Exception ignored) {
                    // the client closed
                }
            });
            echo.start();
            // With 1 as the last argument, the duration check below expects at least 1000 and
            // under 3000.
            Pref.PrefResult result = Pref.getTcpResult("127.0.0.1", server.getLocalPort(), 1);
            assertTrue(result.duration >= 1000 && result.duration < 3000);
            assertTrue(result.rtt >= 0);
            assertTrue(result.sendTotalBit > 0);
            // The echo only returns what it received, so the received total cannot pass the sent
            // total.
            assertTrue(result.recvTotalBit > 0 && result.recvTotalBit <= result.sendTotalBit);
            assertTrue(result.retransPercents >= 0);
        }
    }
}
