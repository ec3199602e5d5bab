/*
 * Static helpers for screen sizing, date and duration text, literal keyword filtering of region
 * and app lists, email checks, asset reading, and starting the main, live-chat or web screens.
 * Every method is stateless and independent; the only shared value is the compiled email pattern.
 * The two filter methods follow the same loop, and formatNow hands off to formatDate.
 */
package com.melnovio.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.tordevio.core.entity.AppInfo;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.util.DeviceInfoUtils;
import com.tordevio.core.util.ResourceUtils;
import com.tordevio.core.util.ToastUtils;
import com.dralarex.shadowsocks.FobSs;
import com.melnovio.common.BaseApp;
import com.melnovio.common.R;
import com.melnovio.common.base.BaseTikActivity;
import com.melnovio.common.line.RegionList;
import com.melnovio.common.web.WebViewActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class CommonUtils {

    /**
     * Used by validateEmail with matches(), so the whole string must fit: one or more word
     * characters, an @, then a domain with at least one dot-separated part.
     */
    public static Pattern EMAIL_PATTERN = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");

    /**
     * 去除字符串里面的标点符号
     * @param str
     * @return
     * @throws PatternSyntaxException
     */
    public static String stripPunctuation(String str) throws PatternSyntaxException {
        // Every listed character, including the space, is removed anywhere in the string; trim()
        // then strips only leading and trailing whitespace left behind.
        String regEx="[`~!@#$%^&*()+=|{}':;\\\\,\\[\\].<>/?！￥…… amp;（）—【】‘；：”“’。，、？]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.replaceAll("").trim();
    }

    public static void openLiveChat(Context context) {
        WebViewActivity.start(context, ResourceUtils.getString(R.string.live_chat_url));
    }


    public static String formatNow(String formatter) {
        Date date = new Date();
        return formatDate(date, formatter);
    }


    /**
     * keywords is matched literally, so characters like "(" or "*" are searched for as they are. A
     * null or empty source list gives null, not an empty list.
     */
    public static List<RegionList.Region> filterRegions(String keywords, List<RegionList.Region> sourceList) {

        if (CollectionUtils.isEmpty(sourceList)) {
            return null;
        }

        // A copy-on-write list, so callers may iterate it while others add or remove items without
        // a ConcurrentModificationException.
        List<RegionList.Region> list = new CopyOnWriteArrayList<>();

        Pattern p = Pattern.compile(Pattern.quote(keywords));
        for (RegionList.Region region : sourceList) {
            if (region == null) {
                continue;
            }
            Matcher strMatcher = p.matcher(region.name);
            // Only the name is lowercased, not the keywords. For example, "jap" finds "Japan"
            // through this second matcher, but "JAP" finds neither form.
            Matcher strMatcher2 = p.matcher(region.name.toLowerCase());
            if (strMatcher.find() || strMatcher2.find()) {
                list.add(region);
            }
        }
        return list;
    }


    public static void openMainActivity(Context context) {
        Intent intent = new Intent(context, FobSs.sMainCls);
        // setFlags replaces all flags. With CLEAR_TOP, if the main activity is already in the
        // task, the activities above it are finished and it comes to the front.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }


    /**
     * DP转PX
     * @param context
     * @param dpValue
     * @return
     */
    public static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel. For
        // example, density 2.75 and 10dp give 27.5 + 0.5 = 28.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 获取状态栏高度
     * @return 状态栏高度
     */
    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        // Looks up the platform's own dimension by name. If it is not found, the id is 0, and
        // getDimensionPixelSize then throws Resources.NotFoundException.
        int resID = res.getIdentifier("status_bar_height", "dimen", "android");
        return res.getDimensionPixelSize(resID);
    }

    public static String formatDate(Date date, String format) {
        String dateStr = "";
        // A new formatter is made on each call. On a formatting exception the method returns the
        // empty string it started with.
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        try {
            formatter.setLenient(false);
            dateStr = formatter.format(date);
        } catch (Exception e) {
        }
        return dateStr;
    }

    public static boolean isSvpnPackage() {
        return "com.melnovio.svpn".equals(DeviceInfoUtils.getPackageName());
    }


    /**
     * 图片适配屏幕，按照图片的比例填充
     * 高 / 宽 = ratioHeight / ratioWidth
     * @param context
     * @param imageView
     * @param ratioWidth 图片宽度的比例
     * @param ratioHeight 图片高度的比例
     * @return
     */
    public static ViewGroup.LayoutParams scaleImageLayout(Context context, ImageView imageView, int ratioWidth, int ratioHeight, int paddingDp) {

        // The context must be a BaseTikActivity or this cast throws ClassCastException; it is
        // needed only to reach the window's display metrics.
        BaseTikActivity activity = (BaseTikActivity) context;
        WindowManager wm = activity.getWindowManager();
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        int width = outMetrics.widthPixels;

        if (paddingDp != 0) {
            // The padding is converted through DeviceInfoUtils.dpToPx and subtracted once from the
            // full screen width.
            width -= DeviceInfoUtils.dpToPx(context, paddingDp);
        }

        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        // Integer math, with the multiplication before the division, so the result rounds down.
        // For example, width 1080 at 16:9 gives 1080 * 9 / 16 = 607. A ratioWidth of 0 throws
        // ArithmeticException. Only the height changes, on the view's own LayoutParams object,
        // which is also the one returned.
        params.height = width * ratioHeight / ratioWidth;

        return params;
    }

    public static boolean validateEmail(String email) {
        // An empty string returns false without a toast; a non-empty mismatch is logged and shows
        // the invalid-email toast.
        if ("".equals(email)) {
            return false;
        }
        Matcher matcher = EMAIL_PATTERN.matcher(email);
        if (matcher.matches()) {
            return true;
        }

        LogUtils.i("email not matcher = " + email);
        ToastUtils.show(BaseApp.getAppContext2(), R.string.email_invalida_tips);
        return false;
    }

    public static boolean isGoogleChannel() {
        if ("google".equals(DeviceInfoUtils.getChannel())) {
            return true;
        }
        return false;
    }

    /**
     *
     * @param keywords 关键字
     * @param sourceList 需要过滤的包名list
     * @return
     */
    public static List<AppInfo> filterItemsByName(String keywords, List<AppInfo> sourceList) {

        // Same rules as filterRegions: literal keywords, a null result for an empty list, and a
        // match on either the original or the lowercased name.
        if (CollectionUtils.isEmpty(sourceList)) {
            return null;
        }

        List<AppInfo> list = new CopyOnWriteArrayList<>();

        // quote() makes every character of keywords literal, so regex symbols in a search never
        // cause a PatternSyntaxException.
        Pattern p = Pattern.compile(Pattern.quote(keywords));
        for (AppInfo item : sourceList) {
            if (item == null) {
                continue;
            }
            Matcher strMatcher = p.matcher(item.getName());
            Matcher strMatcher2 = p.matcher(item.getName().toLowerCase());
            if (strMatcher.find() || strMatcher2.find()) {
                list.add(item);
            }
        }
        return list;
    }


    /**
     * 格式化毫秒
     * @param millisecond
     * @return
     */
    public static String formatDuration(long millisecond) {
        // Sub-second remainders are dropped. For example, 3725999 ms gives 3725 s, which is 62 min
        // 5 s, then 1 h 2 min, and prints "01h 02m 05s".
        long total = millisecond / 1000;
        long second = 0;
        long minute = 0;
        long hour = 0;
        if (total >= 60) {
            minute = total / 60;
            second = total % 60;
        } else {
            second = total;
        }

        if (minute >= 60) {
            hour = minute / 60;
            minute = minute % 60;
        }

        StringBuilder format = new StringBuilder();
        // Each unit is padded to two digits only when below 10; hours are not capped, so 100 hours
        // prints as "100h".
        format.append(hour < 10 ? "0" + hour : hour + "").append("h ");
        format.append(minute < 10 ? "0" + minute : minute + "").append("m ");
        format.append(second < 10 ? "0" + second : second + "").append("s");

        return format.toString();
    }

    public static String readAssetText(Context ctx, String fileName) {
        StringBuilder sb = new StringBuilder();
        AssetManager am = ctx.getAssets();

        // try-with-resources closes the reader, and the asset stream with it, on both success and
        // error. The asset is decoded as UTF-8.
        try (BufferedReader bufReader = new BufferedReader(new InputStreamReader(am.open(fileName), "utf-8"))) {
            String line;
            while ((line = bufReader.readLine()) != null) {
                // readLine strips line terminators and none are added back, so lines are joined
                // directly. On an IOException the text read so far is returned, which may be
                // empty.
                sb.append(line);
            }
        } catch (IOException e) {
            LogUtils.w( "getJson error > " + e);
        }

        return sb.toString();
    }

}
