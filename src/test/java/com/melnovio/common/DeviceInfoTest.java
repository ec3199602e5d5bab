/*
 * Sets the build's device codename and model through Robolectric's ShadowBuild, then initialises
 * the DeviceInfo singleton with the application. The device id is filled in only after init
 * returns. The test therefore idles the main looper and sleeps until getDeviceId is non-empty,
 * failing after twenty seconds.
 */
package com.melnovio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceInfoTest {

    @Test
    public void namesComeFromTheDevice() throws Exception {
        // These values must be in place before init, because the lookup reads the build fields.
        ShadowBuild.setDevice("starlte");
        ShadowBuild.setModel("SM-G960F");
        DeviceInfo.getInstance().init(RuntimeEnvironment.getApplication());
        long deadline = System.currentTimeMillis() + 20000;
        while (DeviceInfo.getInstance().getDeviceId().isEmpty()) {
            assertTrue("no device info", System.currentTimeMillis() < deadline);
            // Robolectric's main looper is paused, so callbacks posted to it run only when the
            // test idles it.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // the market name comes from the library's device database
        assertEquals("starlte", DeviceInfo.getInstance().getDeviceId());
        assertEquals("Galaxy S9", DeviceInfo.getInstance().getDeviceName());
    }
}
