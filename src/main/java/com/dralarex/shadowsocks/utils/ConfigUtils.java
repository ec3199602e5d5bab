package com.dralarex.shadowsocks.utils;

import com.tordevio.core.log.LogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class ConfigUtils {

    /**
     * shadowsocks-libev JSON config: server, server port, local port, password, method, timeout.
     */
    public static final String SHADOWSOCKS = "{\"server\": \"%s\", \"server_port\": %d, \"local_port\": %d, "
            + "\"password\": \"%s\", \"method\": \"%s\", \"timeout\": %d}";

    /**
     * Opens file for overwriting. If it cannot be opened the failure is logged and the text goes
     * to a writer that keeps it in memory, so callers can write unchecked.
     */
    public static PrintWriter printToFile(File file) {
        try {
            return new PrintWriter(file);
        } catch (FileNotFoundException e) {
            LogUtils.e("printToFile " + file + " => " + e);
            return new PrintWriter(new StringWriter());
        }
    }
}
