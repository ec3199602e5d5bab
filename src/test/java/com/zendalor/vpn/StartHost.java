package com.zendalor.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dralarex.shadowsocks.FobSs;
import com.dralarex.shadowsocks.SsHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import stubserver.StubApiServer;

/**
 * The host's part of the app's start under Robolectric: what the device and the user do. Use it
 * with {@code @LazyApplication(LazyLoad.ON)}, so the Application is created after the process
 * identity is set, and {@code @Config(shadows = StartHost.ProvidersFirst.class)}.
 */
final class StartHost {
    private static Process identity;

    private StartHost() {
    }

    /**
     * The device creates the app's content providers (Picasso's among them) before
     * Application.onCreate; Robolectric creates them only when first touched.
     */
    @Implements(Instrumentation.class)
    public static class ProvidersFirst extends ShadowInstrumentation {
        @Implementation
        protected void callApplicationOnCreate(Application app) throws Exception {
            ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo info : providers) {
                ((ContentProvider) Class.forName(info.name).newInstance()).attachInfo(app, info);
            }
            app.onCreate();
        }

        /**
         * A device connects a ServiceConnection once while it stays bound; Robolectric calls
         * onServiceConnected again on every bind.
         */
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            return getBoundServiceConnections().contains(connection) || super.bindService(intent, connection, flags);
        }
    }

    /**
     * Gives the app a process whose command line is processName (the device names the main process
     * after the package), then creates the real Application in it.
     */
    static Application createApp(String processName) throws Exception {
        identity = new ProcessBuilder("bash", "-c", "exec -a " + processName + " cat").start();
        File cmdline = new File("/proc/" + identity.pid() + "/cmdline");
        await(() -> read(cmdline).startsWith(processName + "\0"), 5000);
        ShadowProcess.setPid((int) identity.pid());
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The VPN host's part (permission granted, tun shadow, native library folder, the service
     * bound); the boot screen stays the app's own.
     */
    static File prepareVpn(Application app) throws Exception {
        File base = SsHost.setUp(app, MainActivity.class);
        FobSs.sBootCls = BootActivity.class;
        SsHost.bind(app);
        return base;
    }

    /**
     * Starts the launcher activity and follows it to the main screen as the device and the user
     * would: a full-screen ad it opens is shown and closed. Each screen is handed to seen.
     */
    static ActivityController<MainActivity> launch(Application app, Consumer<Activity> seen) throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> boot = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
        seen.accept(boot.get());
        while (true) {
            Intent[] next = new Intent[1];
            await(() -> (next[0] = shadowOf(boot.get()).getNextStartedActivity()) != null, 10000);
            if (next[0].getComponent().getClassName().equals(MainActivity.class.getName())) {
                boot.pause().stop().destroy();
                ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
                seen.accept(main.get());
                return main;
            }
            ActivityController<? extends Activity> ad = Robolectric.buildActivity(
                    Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup();
            seen.accept(ad.get());
            click(ad.get().getWindow().getDecorView(), "Close");
            ad.pause().stop().destroy();
        }
    }

    /**
     * Taps the button that shows text.
     */
    static boolean click(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The stub API server on the app's API host (127.0.0.1:18080), once the port is free, with its
     * SS line (the local ss-server) on linePort.
     */
    static StubApiServer startApi(int linePort) throws Exception {
        File data = File.createTempFile("api-data", ".json");
        data.deleteOnExit();
        Files.write(data.toPath(), read(new File(StubApiServer.DEFAULT_DATA)).replace("18388", String.valueOf(linePort)).getBytes());
        long end = System.currentTimeMillis() + 120_000;
        while (true) {
            try {
                return new StubApiServer(StubApiServer.DEFAULT_PORT, data.getPath()).start();
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    /**
     * Lets time pass on the main looper, as on a device, until cond holds.
     */
    static void await(BooleanSupplier cond, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + ms + " ms");
            }
            Thread.sleep(50);
            if (Looper.myLooper() == Looper.getMainLooper()) {
                shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Ends what a failed run left of a connection's processes.
     */
    static void killAll(File base) throws Exception {
        for (String pid : SsHost.processes(base.getPath())) {
            new ProcessBuilder("kill", pid).start().waitFor();
        }
    }

    static void end() {
        if (identity != null) {
            identity.destroy();
        }
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            return "";
        }
    }
}

