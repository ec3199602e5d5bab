// Stand-in for the gomobile binding of the Go proxy engine GOProtocol (libgojni.so). It cannot carry
// traffic: a start binds the local proxy port and dials the line, and fails the way the engine
// reports it (a port in use mentions "address"; an MPX first-connection failure throws the error
// getMPXFirstConnectionFailException returns; an unreachable line times out).
package GOProtocol;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class GOProtocol {
    private static final Exception MPX_FIRST_CONNECTION_FAIL = new Exception("mpx: first connection failed");

    private static long wsTimeout = 10000;
    private static String logOut;
    private static ServerSocket websocketServer;
    private static ServerSocket tcpUdpServer;
    private static ServerSocket trojanServer;

    public static Exception getMPXFirstConnectionFailException() {
        return MPX_FIRST_CONNECTION_FAIL;
    }

    public static void setWSTimeout(long ms) {
        wsTimeout = ms;
    }

    public static void setlogOut(String path) {
        logOut = path;
    }

    public static void finishLog() throws Exception {
        log("log finished");
        logOut = null;
    }

    public static synchronized void startWebsocketMpx(String host, String url, String user, long remotePort, String method,
                                                      String password, long localPort, long connections, boolean verbose) throws Exception {
        ServerSocket server = listen(localPort);
        try {
            dial(host, remotePort);
        } catch (Exception e) {
            server.close();
            throw MPX_FIRST_CONNECTION_FAIL;
        }
        websocketServer = server;
        log("websocket mpx " + url + " via " + host + ":" + remotePort + " on " + localPort);
    }

    public static synchronized void startWebsocket(String host, String url, String user, long remotePort, String method,
                                                   String password, long localPort, boolean verbose) throws Exception {
        websocketServer = start(host, remotePort, localPort);
        log("websocket " + url + " via " + host + ":" + remotePort + " on " + localPort);
    }

    public static synchronized void startTCPUDP(String host, long remotePort, String method, String password,
                                                long localPort, boolean verbose) throws Exception {
        tcpUdpServer = start(host, remotePort, localPort);
    }

    public static synchronized void stopWebsocketMpx() throws Exception {
        websocketServer = close(websocketServer);
    }

    public static synchronized void stopWebsocket() throws Exception {
        websocketServer = close(websocketServer);
    }

    public static synchronized void stopTCPUDP() throws Exception {
        tcpUdpServer = close(tcpUdpServer);
    }

    /**
     * Runs the trojan client from its JSON config and blocks until trojanStop.
     */
    public static void startTrojanWithString(String json) throws Exception {
        JSONObject config = new JSONObject(json);
        ServerSocket server = start(config.getString("remote_addr"), config.getInt("remote_port"), config.getInt("local_port"));
        synchronized (GOProtocol.class) {
            trojanServer = server;
            while (trojanServer == server) {
                GOProtocol.class.wait();
            }
        }
    }

    public static synchronized void trojanStop() {
        try {
            trojanServer = close(trojanServer);
        } catch (IOException e) {
            trojanServer = null;
        }
        GOProtocol.class.notifyAll();
    }

    private static ServerSocket start(String host, long remotePort, long localPort) throws Exception {
        ServerSocket server = listen(localPort);
        try {
            dial(host, remotePort);
        } catch (Exception e) {
            server.close();
            throw e;
        }
        return server;
    }

    private static ServerSocket listen(long localPort) throws Exception {
        try {
            return new ServerSocket((int) localPort, 50, java.net.InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new Exception("listen tcp 127.0.0.1:" + localPort + ": bind: address already in use");
        }
    }

    private static void dial(String host, long port) throws Exception {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, (int) port), (int) wsTimeout);
        } catch (IOException e) {
            throw new Exception("dial tcp " + host + ":" + port + ": i/o timeout");
        }
    }

    private static ServerSocket close(ServerSocket server) throws IOException {
        if (server != null) {
            server.close();
        }
        return null;
    }

    private static void log(String msg) {
        java.lang.System.out.println("GOProtocol " + msg + (logOut != null ? " (log " + logOut + ")" : ""));
    }
}
