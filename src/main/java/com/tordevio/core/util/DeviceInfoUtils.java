/*
 * Collects device, app, SIM and network details from Build, PackageManager and system services,
 * and derives identifiers from some of them: buildDeviceCode and the value from getSerialNumber
 * feed the MacInfo built by buildMacInfo and createMacInfoFromAppId. The installed-app listers
 * walk PackageManager results into AppInfo entries, filtering by exclusion strings and by whether
 * an icon loads. Several methods read the application context from FobApp.getAppContext(), so it
 * must be available before they run. Failures are mostly caught and turned into empty strings, -1,
 * partial lists or fallback values.
 */
package com.tordevio.core.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.EditText;

import com.tordevio.core.FobApp;
import com.tordevio.core.entity.AppInfo;
import com.tordevio.core.entity.MacInfo;
import com.tordevio.core.log.LogUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceInfoUtils {

    /**
     * Public static list returned unchanged by getInstalledApps; the listers in this class build
     * and return new lists instead of filling it.
     */
    public static List<AppInfo> installedApps;

    /**
     * Cache for getChannel; an empty value means the channel is not resolved yet.
     */
    private static String channel = "";

    public static MacInfo buildMacInfo(String appId, String reg) {
        // Both arguments must be non-empty; otherwise null is returned and no Build fields are
        // read.
        if (reg == null || reg.isEmpty() || appId == null || appId.isEmpty()) {
            return null;
        }

        String pid = buildDeviceCode(appId);
        String hid = getSerialNumber();

        // reg fills the fourth MacInfo field, where createMacInfoFromAppId puts its derived UUID
        // string instead.
        return new MacInfo(appId, pid, hid, reg);
    }

    /**
     * 列出已安装的应用列表
     */
    public static List<AppInfo> listInstalledApps2(String excludeApp, PackageManager pm) {
        return listInstalledApps2(excludeApp, pm, "");
    }


    private static String buildDeviceCode(String appId) {
        // Concatenation starts from the String appId and % binds tighter than +, so each term
        // appends one decimal digit: the result is appId followed by 13 digits, each a Build field
        // length mod 10; a 12-character BOARD contributes 2.
        return appId + Build.BOARD.length() % 10
                + Build.BRAND.length() % 10
                + Build.CPU_ABI.length() % 10
                + Build.DEVICE.length() % 10
                + Build.DISPLAY.length() % 10
                + Build.HOST.length() % 10
                + Build.ID.length() % 10
                + Build.MANUFACTURER.length() % 10
                + Build.MODEL.length() % 10
                + Build.PRODUCT.length() % 10
                + Build.TAGS.length() % 10
                + Build.TYPE.length() % 10
                + Build.USER.length() % 10;
    }

    public static MacInfo createMacInfoFromAppId(String appId) {
        LogUtils.d("appid:"+appId);
        String deviceCode = buildDeviceCode(appId);
        String serial = getSerialNumber();
        // hashCode is an int widened with sign extension, so each UUID half is that hash with its
        // upper 32 bits all zeros or all ones; a code hash of 5 gives a UUID starting
        // 00000000-0000-0005. deviceCode always holds 13 digits, so its empty check never picks 0.
        long m = !TextUtils.isEmpty(deviceCode) ? deviceCode.hashCode(): 0;
        long n = !TextUtils.isEmpty(serial) ? serial.hashCode(): 0;
        UUID deviceUuid = new UUID(m, n);
        String mac = deviceUuid.toString();
        LogUtils.i(FobApp.getAppContext(),"mac "+mac);
        return new MacInfo(appId,deviceCode,serial,mac);
    }

    /**
     * 是否为浏览器.
     */
    private static boolean isBrowserPackage(String packageName) {
        // Package names treated as browsers, which listInstalledApps2 keeps even when they are
        // system apps.
        if ("com.android.browser".equals(packageName) || "com.huawei.browser".equals(packageName) || "com.android.chrome".equals(packageName)) {
            return true;
        }
        return false;
    }

    /**
     * 获取应用的versionCode
     */
    public static int getVersionCode(Context context) {
        // -1 is returned when the own package cannot be found.
        int versionCode = -1;

        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * 获取设备型号
     */
    public static String getModel() {
        // Empty string in place of a null or empty Build value.
        return (TextUtils.isEmpty(Build.MODEL)) ? "" : Build.MODEL;
    }

    /**
     * 获取设备品牌的版本号
     */
    public static String getBrandVersion() {
        String ret = "";

        String brand = "";
        if (!TextUtils.isEmpty(Build.BRAND)) {
            brand = Build.BRAND;
        }

        String version = "";
        if (!TextUtils.isEmpty(Build.VERSION.RELEASE)) {
            version = Build.VERSION.RELEASE;
        }
        // The dash is always written, so a missing brand gives a string starting with it.
        ret = brand + "-" + version;

        return ret;
    }

    /**
     * 获取设备品牌
     */
    public static String getBrand() {
        return (TextUtils.isEmpty(Build.BRAND)) ? "" : Build.BRAND;
    }

    /**
     * 获取os版本
     */
    public static String getOsVersion() {
        return (TextUtils.isEmpty(Build.VERSION.RELEASE)) ? "" : Build.VERSION.RELEASE;
    }

    /**
     * 获取应用包名
     */
    public static String getPackageName() {
        String pkgName = FobApp.getAppContext().getPackageName();
        pkgName = (TextUtils.isEmpty(pkgName)) ? "" : pkgName;

        return pkgName;
    }

    /**
     * 获取设备HID码
     */
    private static String getSerialNumber() {
        try {
            // Reads Build.SERIAL by reflection; if the field is absent, inaccessible or null
            // (toString then throws), the literal "serial" is returned, so callers never get null.
            return Build.class.getField("SERIAL").get(null).toString();
        } catch (Exception e) {
            return "serial";
        }
    }

    /**
     * 获取应用版本号
     */
    public static String getVersionName() {
        String versionName = "";

        try {
            Context context = FobApp.getAppContext();
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // Uses the FobApp context, unlike getAppVersionName; the empty string stays when the
            // package is not found.
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    public static List<AppInfo> getInstalledApps() {
        return installedApps;
    }

    /**
     * 判断应用是否运行在sdcard上
     */
    public static boolean isOnExternalStorage() {
        boolean ret = false;

        PackageManager pm = FobApp.getAppContext().getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(FobApp.getAppContext().getPackageName(), 0);
            // Set when the app is installed on external storage; a lookup failure reports false.
            if ((ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
                ret = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 判断系统是否是5.0或以上
     */
    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * 列出已安装的应用列表
     */
    public static List<AppInfo> listInstalledApps2(String excludeApp, PackageManager pm, String direct) {
        List<AppInfo> allApps = new ArrayList<>();

        try {
            // Timing around getInstalledPackages is only logged.
            long time_s = System.currentTimeMillis();
            List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
            long time_e = System.currentTimeMillis();
            LogUtils.i("getInstalledPackages size = " + packageInfos.size() + "times = > " + (time_e - time_s));
            AppInfo info;
            for (int i = 0; i < packageInfos.size(); i++) {
                PackageInfo packageInfo = packageInfos.get(i);

                /* 跳过系统应用(浏览器除外) */
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && !isBrowserPackage(packageInfo.packageName)) {
                    continue;
                }

                // contains is a substring test on the whole direct string, so a package whose name
                // is part of a longer listed name, such as com.a.b inside com.a.bc, is skipped
                // too.
                if (!TextUtils.isEmpty(direct) && direct.contains(packageInfo.packageName)) {
                    LogUtils.i("直连列表过滤掉包名 : " + packageInfo.packageName);
                    continue;
                }

                // excludeApp must not be null: equals would throw, and the outer catch would end
                // the scan with only the apps gathered so far.
                if (excludeApp.equals(packageInfo.packageName)) {
                    continue;
                }

                info = new AppInfo();
                info.setPackageName(packageInfo.packageName);
                // Overwritten by the label below; if loadLabel throws, the app is left out
                // entirely.
                info.setAppName(packageInfo.applicationInfo.name);

                try {
                    String appName = packageInfo.applicationInfo.loadLabel(pm).toString();
                    info.setAppName(appName);
                } catch (Exception e) {
                    LogUtils.w("getAppName not Exception => " + e);
                    continue;
                }

                // Only apps whose icon loads are added; loadIcon runs twice, once for the check
                // and once for the stored value.
                if (packageInfo.applicationInfo.loadIcon(pm) != null) {
                    info.setIcon(packageInfo.applicationInfo.loadIcon(pm));
                    allApps.add(info);
                }
            }
        } catch (Exception e) {
            // Any failure returns the list collected so far instead of an error.
            LogUtils.e("===============获取应用包信息失败");
        }

        return allApps;
    }

    public static String getSimCountry(Context context) {
        String simCountry = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Any exception, including a missing TelephonyManager, leaves simCountry null, which
            // becomes an empty string.
            simCountry = tm.getSimCountryIso();
        } catch (Exception e) {
        }

        if (TextUtils.isEmpty(simCountry)) {
            return "";
        } else {
            return simCountry;
        }
    }

    public static String getProcessCmdline(int pid) {
        String cmdline = "";
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            // /proc cmdline separates arguments with NUL bytes, so readLine returns them joined up
            // to any newline; trim strips trailing NULs, which are below space, while inner
            // separators stay. An empty file makes readLine return null, which is returned as is.
            cmdline = bufferedReader.readLine();
            if (!TextUtils.isEmpty(cmdline)) {
                cmdline = cmdline.trim();
            }
        } catch (Throwable ignore) {
            ignore.printStackTrace();
            return "";
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException ignore) {
                ignore.printStackTrace();
            }
        }
        return cmdline;
    }

    /**
     * 获取硬件标识符
     */
    public static String getHardware() {
        return (TextUtils.isEmpty(Build.HARDWARE)) ? "" : Build.HARDWARE;
    }

    /**
     * 获取系统语言
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getDeviceInfo() {
        // Comma-joined model, manufacturer, brand and OS release; getDeviceModelInfo gives the
        // same without the release.
        String info = Build.MODEL + "," +
                Build.MANUFACTURER + "," +
                Build.BRAND + "," +
                Build.VERSION.RELEASE;
        return info;
    }

    public static String getRunningProcessName(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            String processName = processInfo.processName;
        }

        return "";
    }

    public static String getDeviceModelInfo() {
        String info = Build.MODEL + "," +
                Build.MANUFACTURER + "," +
                Build.BRAND;
        return info;
    }

    public static String getNetworkType(Context context) {
        String netType = "";
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // No active network returns the empty string before the per-type checks.
            if (info == null) {
                return netType;
            }

            NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiInfo != null && wifiInfo.isConnected()) {
                netType = "wifi";
            }

            // Checked after Wi-Fi, so with both connected the result is "mobile"; other network
            // types leave it empty.
            NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileInfo != null && mobileInfo.isConnected()) {
                netType = "mobile";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return netType;
    }


    /**
     * 让输入框获取焦点,并弹出输入法
     */
    public static void focusInput(Activity context, EditText input) {
        // Focus is allowed first so requestFocus can succeed; the soft-input mode then keeps the
        // keyboard shown.
        input.setFocusable(true);
        input.setFocusableInTouchMode(true);
        input.requestFocus();
        context.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * 列出已安装的应用列表
     */
    public static List<AppInfo> listInstalledApps(String excludeApp, PackageManager pm) {
        return listInstalledApps(excludeApp, pm, "");
    }

    /**
     * 列出已安装的应用列表
     */
    public static List<AppInfo> listInstalledApps(String excludeApp, PackageManager pm, String whiteListPkgs) {
        // Same walk as listInstalledApps2, but system apps are not skipped and excludeApp is
        // checked before the whitelist; the substring, label and icon rules are identical.
        List<AppInfo> allApps = new ArrayList<>();

        try {
            List<PackageInfo> packageInfos = pm.getInstalledPackages(0);

            AppInfo info;
            for (int i = 0; i < packageInfos.size(); i++) {
                PackageInfo packageInfo = packageInfos.get(i);
                if (excludeApp.equals(packageInfo.packageName)) {
                    continue;
                }

                if (!TextUtils.isEmpty(whiteListPkgs) && whiteListPkgs.contains(packageInfo.packageName)) {
                    LogUtils.i("直连列表过滤掉包名 : " + packageInfo.packageName);
                    continue;
                }

                info = new AppInfo();
                info.setPackageName(packageInfo.packageName);
                info.setAppName(packageInfo.applicationInfo.name);

                try {
                    String appName = packageInfo.applicationInfo.loadLabel(pm).toString();
                    info.setAppName(appName);
                } catch (Exception e) {
                    LogUtils.w("getAppName not Exception => " + e);
                    continue;
                }

                if (packageInfo.applicationInfo.loadIcon(pm) != null) {
                    info.setIcon(packageInfo.applicationInfo.loadIcon(pm));
                    allApps.add(info);
                }
            }
        } catch (Exception e) {
            LogUtils.e("===============获取应用包信息失败");
        }

        return allApps;
    }

    /**
     * 根据手机的分辨率把物理单位像素pixel(px)转换成设备无关像素density-independent pixel(dp)
     */
    public static int pxToDp(Context context, float pxValue) {
        float density = context.getResources().getDisplayMetrics().density;

        // Adding 0.5 before the int cast rounds to nearest for positive values: 100 px at density
        // 2.75 gives 36.36 + 0.5, so 36.
        return (int) (pxValue / density + 0.5f);
    }

    /**
     * 获取手机所在国家
     */
    public static String getCountry() {
        String country = Locale.getDefault().getCountry();
        country = (TextUtils.isEmpty(country)) ? "" : country;

        return country;
    }

    /**
     * 获取app版本号
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        String pkName = context.getPackageName();

        try {
            versionName = context.getPackageManager().getPackageInfo(pkName, 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return versionName;
    }

    /**
     * 校验密码是否符合正则表达式(6到32位，数字或字母或符号)
     */
    public static boolean isValidPassword(String password) {
        // Accepts any 6 to 32 non-whitespace characters, so a single space anywhere fails.
        String rule = "^\\S{6,32}$";
        Pattern pattern = Pattern.compile(rule);
        Matcher matcher = pattern.matcher(password);

        return matcher.matches();
    }

    /**
     * 根据手机的分辨率把设备无关像素density-independent pixel(dp)转换成物理单位像素pixel(px)
     */
    public static int dpToPx(Context context, float dpValue) {
        float density = context.getResources().getDisplayMetrics().density;

        // 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
        return (int) (dpValue * density + 0.5f);
    }

    /**
     * 获取app包名和版本号
     */
    public static String getAppVersionInfo(Context context) {
        String versionName = "";
        String pkName = context.getPackageName();

        try {
            versionName = context.getPackageManager().getPackageInfo(pkName, 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        // If the package lookup fails the result ends with the dash.
        return pkName + "-" + versionName;
    }

    /**
     * 校验邮箱是否符合正则表达式
     */
    public static boolean isValidEmail(String emailAddress) {
        // The last label must be 2 to 4 letters, so a final label of five or more letters is
        // rejected.
        String rule = "^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,4}$";
        Pattern pattern = Pattern.compile(rule);
        Matcher matcher = pattern.matcher(emailAddress);

        return matcher.matches();
    }

    /**
     * 获取渠道号
     */
    public static String getChannel() {
        // A resolved channel is returned without another package lookup.
        if (!TextUtils.isEmpty(channel)) {
            return channel;
        }

        try {
            ApplicationInfo info = FobApp.getAppContext().getPackageManager().getApplicationInfo(FobApp.getAppContext().getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = info.metaData;

            // Missing metadata or key falls back to "official"; if the lookup throws, channel
            // stays empty and the next call tries again.
            channel = bundle != null ? bundle.getString("UMENG_CHANNEL") : null;
            channel = (TextUtils.isEmpty(channel)) ? "official" : channel;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return channel;
    }

    public static boolean isProcessAlive(Process process) {
        if (null == process) {
            return false;
        }
        try {
            // exitValue throws IllegalThreadStateException while the process still runs, the only
            // path returning true.
            process.exitValue();
            return false;
        } catch (IllegalThreadStateException e) {
            return true;
        }
    }
}
