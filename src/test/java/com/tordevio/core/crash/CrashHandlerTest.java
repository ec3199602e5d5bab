package com.tordevio.core.crash;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tordevio.core.CoreTestApp;
import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogConfig;
import com.tordevio.core.log.LogManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** JOBS row 15: an uncaught exception saves the crash flag, flushes the logs and reaches the previous handler. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApp.class)
public class CrashHandlerTest {

    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(original);
        LogManager.setDebug(true);
    }

    @Test
    public void crashSavesFlagFlushesLogAndCallsPreviousHandler() throws Exception {
        // Process.myPid() is 0 here, so FobApp.onCreate took the non-main branch: prefs "share_".
        assertFalse(CrashFlag.isCrashed());
        Throwable[] seen = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen[0] = e);
        CrashHandler.install();
        // As BaseApp does in a release build: the crash must be logged all the same.
        LogManager.setDebug(false);

        RuntimeException boom = new RuntimeException("boom-" + System.nanoTime());
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);

        assertSame(boom, seen[0]);
        assertTrue(CrashFlag.isCrashed());
        assertTrue(FobApp.getAppContext().getSharedPreferences("share_", 0).getBoolean("crashproxy_last_crash", false));
        File log = new File(LogConfig.rootDir + LogConfig.logDir, "app-log.txt");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains(boom.getMessage()));
        assertTrue(text.contains("CrashHandlerTest.crashSavesFlagFlushesLogAndCallsPreviousHandler"));
    }
}
