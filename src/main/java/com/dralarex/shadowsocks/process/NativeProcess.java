/*
 * Base for the proxy executables. exec starts a command with stderr merged into stdout, then hands
 * the process to a watcher thread that logs each line until the stream ends and waits for the exit
 * code. destroy sets a flag before killing the process, so the watcher can tell a requested stop
 * from an unexpected exit and reports only the latter. isAlive checks the stored process without
 * blocking.
 */
package com.dralarex.shadowsocks.process;

import com.tordevio.core.log.LogUtils;
import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.operator.SsCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * One executable from Constants.Path.EXE run in Constants.Path.BASE and watched by a thread that
 * logs its output. A launch failure is reported with the "error:" prefix; an exit that destroy did
 * not cause is reported with "retry:", which makes the service kill the other processes too.
 */
abstract class NativeProcess {
    private final String name;
    private volatile Process process;
    private volatile boolean destroyed;

    NativeProcess(String name) {
        this.name = name;
    }

    void exec(String cmd, final SsCallback callback) {
        LogUtils.i("exec => " + cmd);
        final Process p;
        try {
            // The command is split on single spaces, so no argument may itself contain a space.
            // With redirectErrorStream, one reader drains both streams, which keeps the child from
            // blocking on a full pipe.
            p = new ProcessBuilder(cmd.split(" "))
                    .directory(new File(Constants.Path.BASE))
                    .redirectErrorStream(true)
                    .start();
        } catch (IOException e) {
            callback.changeProcess(Constants.ERROR_HEAD + name + " start failed => " + e);
            return;
        }
        process = p;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        LogUtils.i(name + " => " + line);
                    }
                } catch (IOException e) {
                    LogUtils.w(name + " output => " + e);
                }
                int code;
                try {
                    code = p.waitFor();
                } catch (InterruptedException e) {
                    return;
                }
                if (!destroyed) {
                    callback.changeProcess(Constants.ERROR_RETRY + name + " exited with " + code);
                }
            }
        }, name).start();
    }

    public boolean isAlive() {
        Process p = process;
        if (p == null) {
            return false;
        }
        try {
            // exitValue throws IllegalThreadStateException while the process is still running,
            // which is how liveness is tested without waiting.
            p.exitValue();
            return false;
        } catch (IllegalThreadStateException e) {
            return true;
        }
    }

    public void destroy() {
        destroyed = true;
        if (process != null) {
            process.destroy();
        }
    }

    static String exe(String name) {
        // For example, name "pdnsd" gives EXE + "/libpdnsd.so".
        return Constants.Path.EXE + "/lib" + name + ".so";
    }
}
