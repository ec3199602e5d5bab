/*
 * Drives the whole app in Robolectric against a local line, from launch to disconnect. A free port
 * is chosen first, then the stub API server is told that port and an ss-server is started on it.
 * The one method creates the app, prepares the VPN and launches MainActivity. It then moves
 * through regions loaded, connect, the network-check report, the result ad and disconnect. Before
 * each print of the visible texts it blocks on StartHost.await with a condition and a limit in ms.
 * The finally block stops the ss-server, the API server, the processes under the VPN base
 * directory and StartHost, also when a wait fails.
 */
package com.zendalor.vpn;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dralarex.shadowsocks.SsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubApiServer;

/**
 * The start: runs the app in Robolectric as a device would, with the stub API server and a local
 * ss-server as its line, on a phone-sized screen. Not a test (mvn test skips it); run it with
 * {@code mvn -B test -Dtest=StartRunner}. It prints each screen and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = {StartHost.ProvidersFirst.class, SsHost.ShadowBuilder.class})
public class StartRunner {

    @Test
    public void run() throws Exception {
        int linePort = SsHost.freePort();
        StubApiServer server = StartHost.startApi(linePort);
        Process line = SsHost.startSsServer(linePort, "stub-pass", "chacha20-ietf-poly1305");
        System.out.println("stub API server on 127.0.0.1:" + server.getPort() + ", ss-server (the line) on 127.0.0.1:" + linePort);
        // Stays null until prepareVpn returns, so the finally block kills leftover processes only
        // when setup got that far.
        File base = null;
        try {
            Application app = StartHost.createApp(MainActivity.class.getPackage().getName());
            base = StartHost.prepareVpn(app);
            // launch gets a callback that prints the first screen, and get() yields the
            // MainActivity that all later steps work on.
            MainActivity main = StartHost.launch(app, screen -> show("launch", screen)).get();
            ListView regions = main.findViewById(R.id.lv_regions);
            StartHost.await(() -> regions.getCount() > 0, 15000);
            show("regions loaded", main);

            TextView status = main.findViewById(R.id.tv_status);
            main.findViewById(R.id.btn_connect).performClick();
            show("connect tapped", main);
            // getText() is a CharSequence, so contentEquals compares it with the string resource
            // by content; the wait ends once the status reads connected, within 30 s.
            StartHost.await(() -> main.getString(R.string.start_status_connected).contentEquals(status.getText()), 30000);
            show("connected", main);
            // The stub server keeps the reports the app sends, and the network check arrives as a
            // report with a checkVpn key: "1" is printed as passed, any other value as failed with
            // checkVpnMsg.
            StartHost.await(() -> server.reports.stream().anyMatch(r -> r.get("checkVpn") != null), 15000);
            server.reports.stream().filter(r -> r.get("checkVpn") != null).forEach(r -> System.out.println(
                    "network check through ss-local: " + ("1".equals(r.get("checkVpn")) ? "passed" : "failed " + r.get("checkVpnMsg"))));
            ViewGroup resultAd = main.findViewById(R.id.fl_result_ad);
            StartHost.await(() -> resultAd.getChildCount() > 0, 10000);
            show("connect-result ad", main);
            screenshot(main, new File("target/main-screen.png"));

            // The same button, tapped while connected, must bring the status back to disconnected
            // within 15 s.
            main.findViewById(R.id.btn_connect).performClick();
            StartHost.await(() -> main.getString(R.string.start_status_disconnected).contentEquals(status.getText()), 15000);
            show("disconnected", main);
        } finally {
            line.destroy();
            server.stop();
            if (base != null) {
                StartHost.killAll(base);
            }
            StartHost.end();
        }
    }

    private static void show(String step, Activity screen) {
        List<String> texts = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println("[" + step + "] " + screen.getClass().getSimpleName() + ": " + String.join(" | ", texts));
    }

    // Walks depth first. A view that is not VISIBLE is skipped along with all of its children, and
    // TextViews with empty text add nothing.
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void screenshot(Activity screen, File file) {
        try {
            View root = screen.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, and a zero width or height makes
            // createBitmap throw, which lands in the catch below.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot of the main screen: " + file.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("no screenshot here: " + e);
        }
    }
}
