package com.tordevio.core.net.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

/** JOBS row 20: SocketClient against a local TCP server; BksTlsSocket trusts only the servers in its BKS store. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SocketClientTest {

    /**
     * One password serves as both store and key password for every keytool store.
     */
    private static final String PASS = "secret";
    private static File dir;
    private static KeyStore trusted;
    private static KeyStore untrusted;
    private static KeyStore otherHost;

    @BeforeClass
    public static void keys() throws Exception {
        // The temporary directory holds the keytool files until clean deletes it after all tests.
        dir = Files.createTempDirectory("tls").toFile();
        trusted = keytool("trusted", "127.0.0.1", "ip:127.0.0.1");
        untrusted = keytool("untrusted", "127.0.0.1", "ip:127.0.0.1");
        otherHost = keytool("other", "other.test", "dns:other.test");
    }

    @AfterClass
    public static void clean() {
        // The directory holds only flat files, so deleting each entry empties it before the
        // directory itself goes.
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
    }

    /** A self-signed key pair for the host (CN and subject alternative name) made by the JDK's keytool. */
    private static KeyStore keytool(String name, String cn, String san) throws Exception {
        File file = new File(dir, name + ".p12");
        // Each store holds a new P-256 key pair with a self-signed certificate valid two days,
        // whose subject alternative name fixes the host it is valid for.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", name,
                "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=" + cn, "-ext", "SAN=" + san, "-validity", "2",
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", PASS, "-keypass", PASS)
                .redirectErrorStream(true).start();
        // Draining the merged output keeps keytool from blocking on a full pipe before waitFor.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, PASS.toCharArray());
        }
        return ks;
    }

    /** Serves one connection on 127.0.0.1: answers every read with "echo:" and the bytes read. */
    private static ServerSocket echo(ServerSocket server, ExecutorService pool) {
        // accept blocks on the pool thread, so echo returns the server at once to the caller's
        // try-with-resources.
        pool.execute(() -> {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                byte[] buf = new byte[1024];
                int n;
                // read returns -1 when the client closes, which ends the loop and closes the
                // socket.
                while ((n = in.read(buf)) > 0) {
                    out.write("echo:".getBytes(StandardCharsets.UTF_8));
                    out.write(buf, 0, n);
                    out.flush();
                }
            } catch (Exception ignored) {
                // the client went away
            }
        });
        return server;
    }

    /**
     * Records what one client reports: a latch for connect, one for the full echo or an error, one
     * for close, plus the received bytes.
     */
    private static class Recorder implements SocketListener {
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        final CountDownLatch connected = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(1);
        final CountDownLatch closed = new CountDownLatch(1);
        /**
         * Written on a client thread and read on the test thread, hence volatile.
         */
        volatile Throwable error;

        @Override public void onWriteSuccess(byte[] bytes) { }
        @Override public void onConnected() { connected.countDown(); }
        @Override public void onClose() { closed.countDown(); }
        @Override public void onError(Throwable e) { error = e; done.countDown(); }
        /**
         * The echo may arrive in chunks, such as "echo:" then "hello", so the whole buffer is
         * checked after each write; synchronized keeps concurrent writes apart.
         */
        @Override public synchronized void onReceive(byte[] data, int offset, int size) {
            received.write(data, offset, size);
            if (received.toString().equals("echo:hello")) {
                done.countDown();
            }
        }
    }

    /** Connects and sends "hello"; after the echo, closes. Returns the listener once the echo or an error came. */
    private static Recorder roundTrip(SocketClient client, Context context, ExecutorService pool) throws Exception {
        Recorder recorder = new Recorder();
        client.setListener(recorder);
        client.setExecutor(pool);
        // Data is handed over before connect, so the echo shows that queued data goes out once the
        // connection is up.
        client.send("hello".getBytes(StandardCharsets.UTF_8));
        client.connect(context);
        // done counts down on the full echo or on the first error, so a failed handshake also
        // returns within the 10 s.
        assertTrue(recorder.done.await(10, TimeUnit.SECONDS));
        if (recorder.error == null) {
            // A zero wait only checks that onConnected already fired.
            assertTrue(recorder.connected.await(0, TimeUnit.SECONDS));
            client.close();
            assertTrue(recorder.closed.await(0, TimeUnit.SECONDS));
            // Polls up to 100 times at 20 ms, about 2 s, for the close to finish.
            for (int i = 0; i < 100 && !client.isClosed(); i++) {
                Thread.sleep(20);
            }
            assertTrue(client.isClosed());
        }
        return recorder;
    }

    @Test
    public void tcpClientSendsReceivesAndCloses() throws Exception {
        ExecutorService pool = Executors.newCachedThreadPool();
        // Port 0 lets the system pick a free port, and the server listens on loopback only.
        try (ServerSocket server = echo(new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()), pool)) {
            SocketClient client = new SocketClient("127.0.0.1", server.getLocalPort(), 3000);
            assertFalse(client.isClosed());
            Recorder r = roundTrip(client, RuntimeEnvironment.getApplication(), pool);
            assertEquals("echo:hello", r.received.toString());

            // the peer closes after its answer: the client's socket is closed too
            try (ServerSocket closing = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
                pool.execute(() -> {
                    try (Socket s = closing.accept()) {
                        s.getOutputStream().write("bye".getBytes(StandardCharsets.UTF_8));
                    } catch (Exception ignored) {
                        // the test fails on its own
                    }
                });
                // This client gets its listener through the constructor instead of setListener.
                SocketClient peerClosed = new SocketClient("127.0.0.1", closing.getLocalPort(), 3000, new Recorder());
                peerClosed.setExecutor(pool);
                peerClosed.connect(RuntimeEnvironment.getApplication());
                // The peer writes "bye" and closes; the loop waits up to about 2 s for the client
                // to notice.
                for (int i = 0; i < 100 && !peerClosed.isClosed(); i++) {
                    Thread.sleep(20);
                }
                assertTrue(peerClosed.isClosed());
            }
        } finally {
            pool.shutdownNow();
        }
    }

    @Test
    public void bksTlsSocketTrustsOnlyItsStore() throws Exception {
        // The platform's BouncyCastle provider supplies BKS on a device; on the host it is added here.
        Security.addProvider(new BouncyCastleProvider());
        KeyStore bks = KeyStore.getInstance("BKS");
        // Loading with null input creates an empty store to fill in memory.
        bks.load(null, null);
        bks.setCertificateEntry("server", trusted.getCertificate("trusted"));
        bks.setCertificateEntry("other", otherHost.getCertificate("other"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bks.store(bytes, "bkspass".toCharArray());
        Context app = RuntimeEnvironment.getApplication();
        // The host serves the store as the raw resource the client asks for.
        Resources res = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                return new ByteArrayInputStream(bytes.toByteArray());
            }
        };
        Context context = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return res;
            }
        };

        // a certificate from the store but issued for another host is refused too
        for (KeyStore serverKeys : new KeyStore[]{trusted, untrusted, otherHost}) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(serverKeys, PASS.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            // Only key managers are set, so the server presents serverKeys' certificate during the
            // handshake.
            ssl.init(kmf.getKeyManagers(), null, null);
            ExecutorService pool = Executors.newCachedThreadPool();
            try (ServerSocket server = echo(ssl.getServerSocketFactory().createServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()), pool)) {
                BksTlsSocket client = new BksTlsSocket("127.0.0.1", server.getLocalPort(), 3000);
                client.setCertificate(1, "bkspass");
                Recorder r = roundTrip(client, context, pool);
                // Only the trusted key's server must complete the echo.
                if (serverKeys == trusted) {
                    assertEquals("echo:hello", r.received.toString());
                } else {
                    assertTrue(String.valueOf(r.error), r.error instanceof SSLException);
                    assertEquals(0, r.received.size());
                    // On refusal onConnected never fired, its latch still at 1, so the client
                    // reports connected only after a successful handshake.
                    assertEquals(1, r.connected.getCount());
                }
            } finally {
                // Each server key gets its own pool, shut down along with its server.
                pool.shutdownNow();
            }
        }
    }
}
