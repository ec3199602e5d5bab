/*
 * Robolectric tests for the shared helpers, run against the test application: sharing through a
 * chooser, opening live chat in the in-app web activity, and the email, duration, date and search
 * helpers. Before every test, setUp points both static application-context fields at the current
 * application, so any helper that reads either one gets it. Each test starts what it checks
 * through a shadow that records intents instead of launching them. It then reads the recorded
 * intent back and asserts on it.
 */
package com.melnovio.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Parcelable;
import android.webkit.WebView;

import com.melnovio.common.BaseApp;
import com.melnovio.common.R;
import com.melnovio.common.line.RegionList;
import com.melnovio.common.web.WebViewActivity;
import com.tordevio.core.FobApp;
import com.tordevio.core.entity.AppInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** JOBS rows 11 (share), 14 (live chat) and 19 (CommonUtils: email check, durations, dates). */
@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Robolectric builds a fresh Application for each test, so both static fields are set
        // again or they would still hold an earlier test's instance.
        FobApp.appContext = app;
        BaseApp.appContext2 = app;
    }

    @Test
    public void shareTextStartsChooserWithTextAndStoreLink() {
        // setup() runs create, start and resume, so the activity can start others.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShareHelper.shareText(activity);
        // getNextStartedActivity takes the oldest recorded intent off the shadow's queue.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The real share intent travels inside the chooser as its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith(app.getString(R.string.app_name) + "- The safest"));
        // The text ends with the store link built from this package's name.
        assertTrue(text.endsWith("Download link:https://play.google.com/store/apps/details?id=" + app.getPackageName()));
    }

    @Test
    public void shareToTargetsOffersEachTargetWithTheText() {
        ResolveInfo a = target("com.example.a", "com.example.a.Share");
        ResolveInfo b = target("com.example.b", "com.example.b.Send");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With two targets, the first becomes the chooser's main intent and each later one goes
        // into EXTRA_INITIAL_INTENTS, so exactly one extra is expected.
        ShareHelper.shareToTargets(Arrays.asList(a, b), activity, "Share via", "hello");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.a.Share", first.getComponent().getClassName());
        assertEquals("hello", first.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Share via", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Parcelable[] more = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, more.length);
        assertEquals("com.example.b", ((Intent) more[0]).getComponent().getPackageName());
    }

    /**
     * Builds a ResolveInfo holding only the activity's package and class name, the two values the
     * explicit share intents are checked against.
     */
    private static ResolveInfo target(String pkg, String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = name;
        return info;
    }

    @Test
    public void liveChatOpensTheUrlInTheWebActivity() {
        // It is called with the application, not an activity, so the intent must carry
        // FLAG_ACTIVITY_NEW_TASK to start from a non-activity context.
        CommonUtils.openLiveChat(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The recorded intent is replayed into a real WebViewActivity to see what it loads.
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // The web view is expected as the first child of the content frame.
        WebView web = (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1:18080/chat", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void emailDurationsAndDates() {
        assertTrue(CommonUtils.validateEmail("a.b-c@mail.example.com"));
        assertFalse(CommonUtils.validateEmail(""));
        assertFalse(CommonUtils.validateEmail("user@host"));
        // Idling the main looper runs posted work, so a toast shown by a failed check is visible
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.email_invalida_tips), ShadowToast.getTextOfLatestToast());

        // 59,999 ms is truncated to 59 s, not rounded up to a minute. 3,725,000 ms is 3,725 s,
        // which gives 1 h, 2 m and 5 s. 360,000,000 ms gives 100 h, so hours are neither capped at
        // two digits nor folded into days.
        assertEquals("00h 00m 59s", CommonUtils.formatDuration(59_999));
        assertEquals("01h 02m 05s", CommonUtils.formatDuration(3_725_000));
        assertEquals("100h 00m 00s", CommonUtils.formatDuration(360_000_000));

        // Calendar months are zero-based, hence the constant; the pattern's HH gives 24-hour,
        // zero-padded hours.
        Calendar c = new GregorianCalendar(2026, Calendar.DECEMBER, 16, 9, 5, 7);
        assertEquals("2026-12-16 09:05:07", CommonUtils.formatDate(c.getTime(), "yyyy-MM-dd HH:mm:ss"));
    }

    @Test
    public void searchTakesTheKeywordsLiterally() {
        RegionList.Region tokyo = new RegionList.Region("Tokyo (JP)");
        // "(jp" must match "Tokyo (JP)" case-insensitively as plain text, not fail or misfire as a
        // pattern; "Japan" does not contain it.
        assertEquals(Arrays.asList(tokyo), CommonUtils.filterRegions("(jp", Arrays.asList(tokyo, new RegionList.Region("Japan"))));
        AppInfo star = new AppInfo();
        star.setAppName("Star*");
        AppInfo notes = new AppInfo();
        notes.setAppName("Notes");
        // "*" matches only the name that literally contains an asterisk, not every name.
        assertEquals(Arrays.asList(star), CommonUtils.filterItemsByName("*", Arrays.asList(star, notes)));
    }
}
