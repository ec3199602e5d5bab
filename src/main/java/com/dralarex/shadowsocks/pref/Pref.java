/*
 * Runs a TCP performance test through GOProtocol_2.fperfTCPClient against an ip:port target for a
 * given duration, and wraps the returned TcpResult in a PrefResult whose public fields hold its
 * metrics.
 */
package com.dralarex.shadowsocks.pref;

import GOProtocol.GOProtocol_2;
import GOProtocol.TcpResult;

import java.util.Locale;

public class Pref {
    public static class PrefResult {
        public int duration;
        public int rtt;
        public long recvTotalBit;
        public double retransPercents;
        public long sendTotalBit;

        private TcpResult result;
        /**
         * Copies each metric into a public field once, here; print() still delegates to the held
         * TcpResult.
         */
        public PrefResult(TcpResult tcpResult) {
            result = tcpResult;

            duration = result.duration();
            rtt = result.rtt();
            recvTotalBit = result.recvTotalBit();
            retransPercents = result.retransPercents();
            sendTotalBit = result.sendTotalBit();
        }

        public void print() {
            result.print();
        }
    }

    public static PrefResult getTcpResult(String ip, int port, int duration) throws Exception {
        String domain = String.format(Locale.US, "%s:%d", ip, port);
        TcpResult result = GOProtocol_2.fperfTCPClient(domain, duration);

        // A null client result yields null; exceptions from the client propagate to the caller.
        if (result != null) {
            return new PrefResult(result);
        }
        return null;
    }
}
