/*
 * Calls IntentLauncher's static openers, which take no context, and reads each started intent back
 * from the shadow application's queue. Each intent is checked for its action, data, package and
 * flags, and for a file, that the content URI serves the file's bytes. Blank or missing targets
 * must start nothing. restartApp must target the launcher activity with the task-clearing flags.
 */
package com.tordevio.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.tordevio.core.CoreTestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileWriter;

/** JOBS row 19: IntentLauncher starts the intents it should, from the application context. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApp.class)
public class IntentLauncherTest {

    @Test
    public void launchesUriPackageFileAndRestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);

        IntentLauncher.openUri(Uri.parse("http://127.0.0.1/page"));
        // getNextStartedActivity removes the intent it returns, so each check sees only the latest
        // start.
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/page", view.getDataString());
        // Starting an activity from a context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        IntentLauncher.openPackage("com.example.other");
        Intent open = shadow.getNextStartedActivity();
        assertEquals("com.example.other", open.getPackage());
        assertTrue(open.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        File file = new File(app.getFilesDir(), "report.txt");
        try (FileWriter w = new FileWriter(file)) {
            w.write("report");
        }
        IntentLauncher.openFile(file.getPath());
        Intent shown = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shown.getAction());
        // The file is shared as a content URI under the app's file provider authority, not as a
        // file path. The .txt name is expected to map to text/plain.
        assertEquals("content", shown.getData().getScheme());
        assertEquals("com.zendalor.vpn.fileprovider", shown.getData().getAuthority());
        assertEquals("text/plain", shown.getType());
        // The read grant lets the receiving app open that URI.
        assertTrue((shown.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver shows that the URI resolves back to report.txt and
        // its contents.
        try (java.io.InputStream in = app.getContentResolver().openInputStream(shown.getData())) {
            assertEquals("report", new String(in.readAllBytes()));
        }

        // Nothing to open: no intent starts.
        IntentLauncher.openUri(null);
        IntentLauncher.openPackage(" ");
        IntentLauncher.openFile("");
        IntentLauncher.openFile(new File(app.getFilesDir(), "missing.txt"));
        // One empty poll covers all four calls, since any intent they started would still be in
        // the queue.
        assertNull(shadow.getNextStartedActivity());

        // restartApp starts the app's launcher activity at the root of a new task.
        IntentLauncher.restartApp();
        Intent restart = shadow.getNextStartedActivity();
        // The expected component comes from the package manager's own launch intent, so the test
        // does not hard-code the launcher class.
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(), restart.getComponent());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        // Masking keeps only the three checked flags, so other flags on the intent don't fail the
        // test.
        assertEquals(flags, restart.getFlags() & flags);
    }
}
