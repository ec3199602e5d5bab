package com.tordevio.core.url;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.tordevio.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/** JOBS row 16: three failures move to the next host, all failed wraps to the first, test mode never switches. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UrlSwitcherTest {

    @Test
    public void failoverAndTestMode() {
        Context context = RuntimeEnvironment.getApplication();
        String[] urls = context.getResources().getStringArray(R.array.product_url);
        String testUrl = context.getResources().getStringArray(R.array.test_url)[0];
        int[] failed = new int[1];
        UrlSwitcher switcher = UrlSwitcher.getInstance();
        switcher.setListener(() -> failed[0]++);
        switcher.init(context, false);
        assertEquals(urls[0], switcher.getCurrentUrl());

        for (int i = 0; i < urls.length; i++) {
            switcher.reportFailure("host");
            switcher.reportFailure("host");
            assertEquals(urls[i], switcher.getCurrentUrl());
            switcher.reportFailure("host");
            assertEquals(i + 1, failed[0]);
            // After the last host fails, the marks are cleared and the first host is used again.
            assertEquals(urls[(i + 1) % urls.length], switcher.getCurrentUrl());
        }

        switcher.init(context, true);
        for (int i = 0; i < 4; i++) {
            switcher.reportFailure("host");
            assertEquals(testUrl, switcher.getCurrentUrl());
        }
        assertEquals(urls.length, failed[0]);
    }
}
