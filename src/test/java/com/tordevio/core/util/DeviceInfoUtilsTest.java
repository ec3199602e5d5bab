package com.tordevio.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.tordevio.core.CoreTestApp;
import com.tordevio.core.entity.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.util.Map;
import java.util.TreeMap;

/** JOBS row 18: installed apps for the bypass picker, and DeviceUtils' device checks. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApp.class)
public class DeviceInfoUtilsTest {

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

        Map<String, String> names = new TreeMap<>();
        for (AppInfo info : DeviceInfoUtils.listInstalledApps2(app.getPackageName(), pm, "com.example.direct")) {
            names.put(info.getPackageName(), info.getName());
            assertNotNull(info.getIcon());
        }
        Map<String, String> expected = new TreeMap<>();
        expected.put("com.example.notes", "Notes");
        expected.put("com.android.chrome", "Chrome");
        assertEquals(expected, names);
    }

    @Test
    public void deviceChecks() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ShadowBuild.setTags("release-keys");
        ShadowBuild.setFingerprint("acme/phone/phone:14/UP1A/1:user/release-keys");
        ShadowBuild.setModel("Phone 9");
        ShadowBuild.setHardware("qcom");
        ShadowBuild.setProduct("phone");
        Settings.Global.putInt(resolver, Settings.Global.ADB_ENABLED, 0);
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "a1b2c3");
        assertFalse(DeviceUtils.isRooted());
        assertFalse(DeviceUtils.isEmulator());
        assertFalse(DeviceUtils.isAdbEnabled());
        assertEquals("a1b2c3", DeviceUtils.getAndroidId());

        ShadowBuild.setTags("test-keys");
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/1:userdebug/dev-keys");
        Settings.Global.putInt(resolver, Settings.Global.ADB_ENABLED, 1);
        assertTrue(DeviceUtils.isRooted());
        assertTrue(DeviceUtils.isEmulator());
        assertTrue(DeviceUtils.isAdbEnabled());
    }
}
