/*
 * Tests Udping.startUdpPing against loopback UDP echo sockets. One socket answers every datagram
 * and one drops the second datagram it receives. A third port was bound and closed, so nothing
 * answers it. Loss comes back as an integer percentage, and the average is -1 when no reply
 * arrives.
 */
package com.dralarex.shadowsocks.udping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UdpingTest {

    /** Echoes datagrams back, dropping every one for which drop says so (by arrival number). */
    private static DatagramSocket echo(java.util.function.IntPredicate drop) throws Exception {
        // The socket is bound before the thread starts and is returned to the caller, who closes
        // it. Closing makes receive throw, which ends the thread.
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            byte[] buf = new byte[2048];
            try {
                for (int i = 0; ; i++) {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    socket.receive(packet);
                    if (!drop.test(i)) {
                        // The received packet still carries the sender's address and length, so
                        // sending it back unchanged replies to the pinger. The buffer is reused
                        // for every datagram.
                        socket.send(packet);
                    }
                }
            } catch (Exception ignored) {
                // closed
            }
        });
        thread.start();
        return socket;
    }

    @Test
    public void averageAndLossAgainstALocalEcho() throws Exception {
        // The drop predicate gets the zero-based arrival number, so i == 1 drops exactly the
        // second datagram.
        try (DatagramSocket all = echo(i -> false); DatagramSocket lossy = echo(i -> i == 1)) {
            Udping.UdpResult ok = Udping.startUdpPing("127.0.0.1:" + all.getLocalPort(), 50, 3, 128);
            assertEquals(0, ok.lost);
            assertTrue(ok.avg >= 0 && ok.avg < 1000);

            Udping.UdpResult lost = Udping.startUdpPing("127.0.0.1:" + lossy.getLocalPort(), 50, 3, 128);
            // With three pings and the second one dropped, one of three is lost: 1 * 100 / 3 gives
            // 33 as an integer.
            assertEquals(33, lost.lost);
            assertTrue(lost.avg >= 0 && lost.avg < 1000);
        }
        // nothing answers: all lost, no average
        int closed;
        // The port is bound and then released at once, leaving a port that no socket is expected
        // to be listening on.
        try (DatagramSocket gone = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            closed = gone.getLocalPort();
        }
        Udping.UdpResult none = Udping.startUdpPing("127.0.0.1:" + closed, 50, 2, 128);
        assertEquals(100, none.lost);
        assertEquals(-1, none.avg);
    }
}
