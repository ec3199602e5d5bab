/*
 * Runs a unix-socket server at BASE/protect_path. For each connection it takes one descriptor from
 * a native proxy, protects it from the tunnel through the service and writes back a single status
 * byte. run binds the socket, then loops on accept until stopThread clears isRunning and closes
 * the server socket, which unblocks accept. Each connection is handled and closed before the next
 * is accepted.
 */
package com.dralarex.shadowsocks;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.ParcelFileDescriptor;
import android.system.Os;

import com.tordevio.core.log.LogUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Protect server: a native proxy run in VPN mode sends each outgoing socket over BASE/protect_path;
 * the socket is protected from the tunnel and the answer is 0 (done) or 1 (failed).
 */
public class ShadowsocksVpnThread extends Thread {

    private final ShadowsocksVpnService service;
    private volatile boolean isRunning = true;
    private volatile LocalServerSocket serverSocket;

    public ShadowsocksVpnThread(ShadowsocksVpnService service) {
        super("ShadowsocksVpnThread");
        this.service = service;
    }

    @Override
    public void run() {
        String path = Constants.Path.BASE + "/protect_path";
        try {
            // A stale socket file left at the path would make bind fail, so it is removed first.
            new File(path).delete();
            LocalSocket localSocket = new LocalSocket();
            localSocket.bind(new LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM));
            serverSocket = new LocalServerSocket(localSocket.getFileDescriptor());
        } catch (Throwable e) {
            LogUtils.e("protect server not started => " + e);
            return;
        }
        while (isRunning) {
            try (LocalSocket socket = serverSocket.accept()) {
                // The single byte read carries the descriptor as ancillary data, so it must be
                // read before getAncillaryFileDescriptors can return it.
                socket.getInputStream().read();
                FileDescriptor[] fds = socket.getAncillaryFileDescriptors();
                boolean ok = false;
                if (fds != null && fds.length > 0) {
                    ParcelFileDescriptor pfd = ParcelFileDescriptor.dup(fds[0]);
                    ok = service.protect(pfd.getFd());
                    pfd.close();
                    // The dup was closed after protect, and the received descriptor is closed here
                    // as well, so neither stays open in this process.
                    Os.close(fds[0]);
                }
                socket.getOutputStream().write(ok ? 0 : 1);
            } catch (Exception e) {
                // After stopThread, the closed server socket makes accept throw, and that expected
                // exception is not logged.
                if (isRunning) {
                    LogUtils.w("protect failed => " + e);
                }
            }
        }
    }

    public void stopThread() {
        isRunning = false;
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                LogUtils.w("protect server close => " + e);
            }
        }
    }
}
