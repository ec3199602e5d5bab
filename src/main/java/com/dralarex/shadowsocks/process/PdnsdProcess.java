/*
 * Writes a pdnsd config into BASE and launches pdnsd with it. The fixed ports are exposed so the
 * rest of the setup can point tun2socks and ss-tunnel at them.
 */
package com.dralarex.shadowsocks.process;

import android.content.Context;

import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.operator.SsCallback;
import com.dralarex.shadowsocks.utils.ConfigUtils;

import java.io.File;
import java.io.PrintWriter;
import java.util.Locale;

/**
 * pdnsd answers the tunnel's DNS (tun2socks --dnsgw) on getPdnsdLocalPort and asks ss-tunnel on
 * getPdnsdPort over TCP.
 */
public class PdnsdProcess extends NativeProcess {
    private static final int PDNSD_PORT = 8163;
    private static final int PDNSD_LOCAL_PORT = 8153;

    /**
     * The format slots are, in order, the cache directory, the port pdnsd listens on, and the
     * upstream ss-tunnel port on 127.0.0.1. tcp_only sends every upstream query over TCP.
     */
    private static final String CONF = "global {\n"
            + " perm_cache = 2048;\n"
            + " cache_dir = \"%s\";\n"
            + " server_ip = 0.0.0.0;\n"
            + " server_port = %d;\n"
            + " query_method = tcp_only;\n"
            + " timeout = 10;\n"
            + " daemon = off;\n"
            + "}\n"
            + "server {\n"
            + " label = \"ss-tunnel\";\n"
            + " ip = 127.0.0.1;\n"
            + " port = %d;\n"
            + " timeout = 5;\n"
            + "}\n";

    private PdnsdProcess() {
        super(Constants.Executable.PDNSD);
    }

    public static PdnsdProcess createPdnsd(Context context, SsConfig config) {
        return new PdnsdProcess();
    }

    public static int getPdnsdPort() {
        return PDNSD_PORT;
    }

    public static int getPdnsdLocalPort() {
        return PDNSD_LOCAL_PORT;
    }

    public void start(SsCallback callback) {
        String path = Constants.Path.BASE + "/pdnsd-vpn.conf";
        PrintWriter writer = ConfigUtils.printToFile(new File(path));
        // The arguments fill CONF with BASE, then 8153 for server_port, then 8163 for the
        // ss-tunnel entry. Locale.ENGLISH keeps %d in ASCII digits whatever the device locale.
        writer.print(String.format(Locale.ENGLISH, CONF, Constants.Path.BASE, PDNSD_LOCAL_PORT, PDNSD_PORT));
        writer.close();
        exec(exe(Constants.Executable.PDNSD) + " -c " + path, callback);
    }
}
