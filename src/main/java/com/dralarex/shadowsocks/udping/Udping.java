package com.dralarex.shadowsocks.udping;

import com.tordevio.core.log.LogUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

/**
 * UDP ping against a line's echo port: each probe carries its sequence number and counts when the
 * same bytes come back.
 */
public class Udping {
    private static final int PROBE_TIMEOUT_MS = 1000;

    public static class UdpResult {
        /**
         * Average round trip in ms of the probes that came back, -1 when none did.
         */
        public long avg = -1;
        /**
         * Lost probes in percent.
         */
        public long lost = 100;

        @Override
        public String toString() {
            return "UdpResult{avg=" + avg + ", lost=" + lost + '}';
        }
    }

    /**
     * Sends count probes of size bytes to "host:port", intervalMs apart, each waiting up to one
     * second for its echo. Never returns null.
     */
    public static UdpResult startUdpPing(String address, int intervalMs, int count, int size) {
        UdpResult result = new UdpResult();
        int colon = address.lastIndexOf(':');
        long totalRtt = 0;
        int received = 0;
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.connect(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))));
            byte[] reply = new byte[size];
            for (int seq = 0; seq < count; seq++) {
                if (seq > 0) {
                    Thread.sleep(intervalMs);
                }
                byte[] probe = ByteBuffer.allocate(size).putInt(seq).array();
                long sent = System.nanoTime();
                socket.send(new DatagramPacket(probe, size));
                long deadline = sent + PROBE_TIMEOUT_MS * 1000000L;
                while (true) {
                    int left = (int) ((deadline - System.nanoTime()) / 1000000L);
                    if (left <= 0) {
                        break;
                    }
                    socket.setSoTimeout(left);
                    DatagramPacket packet = new DatagramPacket(reply, size);
                    try {
                        socket.receive(packet);
                    } catch (SocketTimeoutException e) {
                        break;
                    }
                    if (packet.getLength() == size && ByteBuffer.wrap(reply).getInt() == seq) {
                        totalRtt += (System.nanoTime() - sent) / 1000000L;
                        received++;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.w("udping " + address + " => " + e);
        }
        if (received > 0) {
            result.avg = totalRtt / received;
        }
        if (count > 0) {
            result.lost = (count - received) * 100L / count;
        }
        return result;
    }
}
