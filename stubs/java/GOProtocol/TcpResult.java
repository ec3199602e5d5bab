// Stand-in for the gomobile struct TcpResult of the Go engine GOProtocol: the outcome of one
// fperfTCPClient run.
package GOProtocol;

public final class TcpResult {
    private final int duration;
    private final int rtt;
    private final long recvTotalBit;
    private final long sendTotalBit;
    private final double retransPercents;

    TcpResult(int duration, int rtt, long recvTotalBit, long sendTotalBit, double retransPercents) {
        this.duration = duration;
        this.rtt = rtt;
        this.recvTotalBit = recvTotalBit;
        this.sendTotalBit = sendTotalBit;
        this.retransPercents = retransPercents;
    }

    /** Length of the run in ms. */
    public int duration() {
        return duration;
    }

    /** TCP connect time in ms. */
    public int rtt() {
        return rtt;
    }

    public long recvTotalBit() {
        return recvTotalBit;
    }

    public long sendTotalBit() {
        return sendTotalBit;
    }

    public double retransPercents() {
        return retransPercents;
    }

    public void print() {
        System.out.println("TcpResult duration=" + duration + "ms rtt=" + rtt + "ms sent=" + sendTotalBit
                + "bit received=" + recvTotalBit + "bit retrans=" + retransPercents + "%");
    }
}
