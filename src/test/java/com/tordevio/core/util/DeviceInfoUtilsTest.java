/*
 * Checks DeviceInfoUtils against packages put into Robolectric's package manager. One test checks
 * which installed apps are listed for the picker, with their names and icons. The other checks
 * that the channel falls back to official when the app's manifest metadata is absent.
 */
package com.tordevio.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tordevio.core.CoreTestApp;
import com.tordevio.core.entity.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;
import java.util.TreeMap;

/** JOBS row 18: installed apps for the bypass picker. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApp.class)
public class DeviceInfoUtilsTest {

    /**
     * Registers a package with the shadow package manager. The label is set as nonLocalizedLabel,
     * so it becomes the listed name without any resources, and system decides whether FLAG_SYSTEM
     * is set.
     */
    private static void install(PackageManager pm, String pkg, String label, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(pm).installPackage(info);
    }

    @Test
    public void listsUserAppsAndBrowsersOnly() {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        install(pm, "com.example.notes", "Notes", false);
        install(pm, "com.example.direct", "Direct", false);
        install(pm, "com.example.settings", "Settings", true);
        install(pm, "com.android.chrome", "Chrome", true);

        // A TreeMap makes the comparison independent of the order the list comes back in.
        Map<String, String> names = new TreeMap<>();
        // The first argument is this app's package and the last is a package to leave out. The
        // app's own package, the excluded Direct and the system Settings are all missing from the
        // expected map. Chrome stays in, although it is marked as a system app.
        for (AppInfo info : DeviceInfoUtils.listInstalledApps2(app.getPackageName(), pm, "com.example.direct")) {
            names.put(info.getPackageName(), info.getName());
            // Every listed app must carry an icon, not just a name.
            assertNotNull(info.getIcon());
        }
        Map<String, String> expected = new TreeMap<>();
        expected.put("com.example.notes", "Notes");
        expected.put("com.android.chrome", "Chrome");
        assertEquals(expected, names);
    }

    @Test
    public void channelWithoutMetaDataIsOfficial() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With the metadata set to null, there is no channel entry to read.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        // The static channel field is set to an empty string through reflection before the call,
        // so the result comes from that state together with the null metadata.
        java.lang.reflect.Field channel = DeviceInfoUtils.class.getDeclaredField("channel");
        channel.setAccessible(true);
        channel.set(null, "");
        assertEquals("official", DeviceInfoUtils.getChannel());
    }
}
