package com.dralarex.shadowsocks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.tordevio.core.FobApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the VPN engine under Robolectric: what the device and the user do. Use
 * {@code @Config(shadows = SsHost.ShadowBuilder.class)} on tests that connect.
 */
public class SsHost {

    /** VpnService.Builder has no Robolectric shadow: this one records the interface and gives a real descriptor. */
    @Implements(VpnService.Builder.class)
    public static class ShadowBuilder {
        public static final List<String> calls = new ArrayList<>();
        /** establish() answers null, as when the VPN permission was revoked. */
        public static boolean establishNull;
        @RealObject
        private VpnService.Builder real;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefix) {
            calls.add("address " + address + "/" + prefix);
            return real;
        }

        /** Rejects host bits after the prefix, as the device does. */
        @Implementation
        protected VpnService.Builder addRoute(String address, int prefix) throws Exception {
            byte[] bytes = InetAddress.getByName(address).getAddress();
            for (int bit = prefix; bit < bytes.length * 8; bit++) {
                if ((bytes[bit / 8] & (0x80 >> (bit % 8))) != 0) {
                    throw new IllegalArgumentException("Bad address " + address + "/" + prefix);
                }
            }
            calls.add("route " + address + "/" + prefix);
            return real;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            calls.add("dns " + address);
            return real;
        }

        /** An app that is not installed is refused, as the device does. */
        @Implementation
        protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
            RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
            calls.add("disallow " + packageName);
            return real;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            if (establishNull) {
                return null;
            }
            File tun = File.createTempFile("tun", null);
            tun.deleteOnExit();
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    /**
     * Grants the VPN permission, gives the app a short data folder and a native library folder in
     * which libss-local.so and libss-tunnel.so lead to Debian's ss-local and ss-tunnel and
     * libtun2socks.so and libpdnsd.so to the stand-ins, then runs FobSs.init. Returns the data
     * folder (Constants.Path.BASE).
     */
    public static File setUp(Application app, Class<?> mainCls) throws Exception {
        ShadowVpnService.setPrepareResult(null);
        ShadowBuilder.calls.clear();
        ShadowBuilder.establishNull = false;
        if (FobApp.appContext == null) {
            FobApp.appContext = app;
        }
        File base = Files.createTempDirectory("ss").toFile();
        File exe = new File(base, "lib");
        exe.mkdir();
        File stubs = new File(nativeDir(), "bin");
        link(exe, "libss-local.so", new File("/usr/bin/ss-local"));
        link(exe, "libss-tunnel.so", new File("/usr/bin/ss-tunnel"));
        link(exe, "libtun2socks.so", new File(stubs, "libtun2socks.so"));
        link(exe, "libpdnsd.so", new File(stubs, "libpdnsd.so"));
        app.getApplicationInfo().dataDir = base.getPath();
        app.getApplicationInfo().nativeLibraryDir = exe.getPath();
        FobSs.init(app, mainCls, mainCls);
        return base;
    }

    /** Creates the service and makes bindService with Constants.Action.SERVICE reach its binder. */
    public static IShadowsocksService bind(Application app) {
        ShadowsocksVpnService service = Robolectric.buildService(ShadowsocksVpnService.class).create().get();
        Intent intent = new Intent(app, ShadowsocksVpnService.class).setAction(Constants.Action.SERVICE);
        IBinder binder = service.onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, ShadowsocksVpnService.class), binder);
        return IShadowsocksService.Stub.asInterface(binder);
    }

    /** A local ss-server (the "line") on 127.0.0.1:port; destroy it when done. */
    public static Process startSsServer(int port, String password, String method) throws Exception {
        Process server = new ProcessBuilder("ss-server", "-s", "127.0.0.1", "-p", String.valueOf(port),
                "-k", password, "-m", method, "-u").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        await(() -> canConnect(port), 5000);
        return server;
    }

    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static boolean canConnect(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Pids of live processes whose command line contains text (e.g. the data folder). */
    public static List<String> processes(String text) throws Exception {
        List<String> pids = new ArrayList<>();
        File[] dirs = new File("/proc").listFiles((dir, name) -> name.matches("\\d+"));
        for (File dir : dirs) {
            try {
                String cmd = new String(Files.readAllBytes(new File(dir, "cmdline").toPath())).replace('\0', ' ');
                String stat = new String(Files.readAllBytes(new File(dir, "stat").toPath()));
                if (cmd.contains(text) && !stat.substring(stat.lastIndexOf(')') + 2).startsWith("Z")) {
                    pids.add(dir.getName());
                }
            } catch (Exception e) {
                // the process ended while it was read
            }
        }
        return pids;
    }

    /** Runs the main looper until cond holds; fails after ms. */
    public static void await(BooleanSupplier cond, long ms) throws Exception {
        long end = java.lang.System.currentTimeMillis() + ms;
        while (true) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (cond.getAsBoolean()) {
                return;
            }
            if (java.lang.System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + ms + " ms");
            }
            Thread.sleep(50);
        }
    }

    private static File nativeDir() {
        for (String dir : java.lang.System.getProperty("java.library.path").split(File.pathSeparator)) {
            if (new File(dir, "libss-init.so").exists()) {
                return new File(dir);
            }
        }
        throw new IllegalStateException("libss-init.so is not on java.library.path");
    }

    private static void link(File dir, String name, File target) throws Exception {
        Files.createSymbolicLink(new File(dir, name).toPath(), target.toPath());
    }
}
