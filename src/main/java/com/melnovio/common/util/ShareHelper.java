/*
 * Shares the app's promotional text and store link as plain-text ACTION_SEND intents, through the
 * system chooser, a single named package, or a chooser built from explicit per-activity intents.
 * getShareText and getShareLink build the message from the app name and package name, read through
 * BaseApp.getAppContext2(), and shareText and shareToPackage join the two. getShareTargets splits
 * installed plain-text receivers into two lists, and shareToTargets turns a list into a chooser.
 */
package com.melnovio.common.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.text.TextUtils;

import com.tordevio.core.util.ToastUtils;
import com.tordevio.core.log.LogUtils;
import com.melnovio.common.BaseApp;
import com.melnovio.common.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ShareHelper {


    /**
     * resolveActivity checks for a matching activity first; without one, a toast with
     * install_app_tips is shown and nothing is started.
     */
    private static void shareToPackage(Context context, String packageName) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setPackage(packageName);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT,"Subject Here");
        if (shareIntent.resolveActivity(context.getPackageManager()) != null) {
            // Text and link are joined with no separator here, while shareText inserts "Download
            // link:" between them.
            shareIntent.putExtra(Intent.EXTRA_TEXT, getShareText()+getShareLink());
            context.startActivity(shareIntent);
        }else {
            ToastUtils.show(context,context.getResources().getString(R.string.install_app_tips));
        }
    }

    public static String getShareText() {
        // text starts as null, so the branch always runs and returns app_name followed by the
        // fixed English blurb.
        String text = null;
        if(TextUtils.isEmpty(text)) {
            text = BaseApp.getAppContext2().getResources().getString(R.string.app_name) + "- The safest & fastest VPN proxy service. Unblock any sites! Encrypt network channel! No logs!\n" +
                    "No configuration! One-tap connection! High-speed Line! No Ads & Totally Free!\n" +
                    "Recommend it to everyone! Try it Now! ";
        }
        return text;
    }

    public static String getShareLink() {
        String link = null;
        if(TextUtils.isEmpty(link)) {
            // The id parameter is this app's own package name, e.g. package a.b.c gives a store
            // URL ending in id=a.b.c.
            link = "https://play.google.com/store/apps/details?id=" + BaseApp.getAppContext2().getPackageName();
        }
        return link;
    }

    public static void shareText(Activity aty) {
        Intent share_intent = new Intent();
        share_intent.setAction(Intent.ACTION_SEND);
        share_intent.putExtra(Intent.EXTRA_TEXT, getShareText() + "Download link:" + getShareLink());
        share_intent.setType("text/plain");
        // createChooser shows the picker even when a default sharing app is set.
        aty.startActivity(Intent.createChooser(share_intent, "Share To"));
    }

    private static List<List<ResolveInfo> > getShareTargets() {
        Intent  shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        //设置分享内容的类型
        PackageManager pm = BaseApp.getAppContext2().getPackageManager();
        List<List<ResolveInfo> > result = new ArrayList<>();
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(shareIntent, 0);
        List<ResolveInfo> targets = new ArrayList<>();
        // The iterator's remove lets listed entries leave resolveInfos during the walk.
        Iterator<ResolveInfo> iterator = resolveInfos.iterator();
        while(iterator.hasNext()) {
            ResolveInfo info = iterator.next();
            LogUtils.e("+++", info.activityInfo.packageName);
            if (info.activityInfo.packageName.equals("com.android.bluetooth")
                    || info.activityInfo.packageName.equals("com.android.nfc")
                    || info.activityInfo.packageName.equals("com.facebook.katana")
                    || info.activityInfo.packageName.equals("com.google.android.apps.plus")
                    || info.activityInfo.packageName.equals("com.facebook.orca")
                    || info.activityInfo.packageName.contains("whatsapp")
                    || info.activityInfo.packageName.equals("com.twitter.android")) {
                //蓝牙和NFC直接移除，其余列出的应用移入目标列表
                if (info.activityInfo.packageName.equals("com.android.bluetooth")
                    || info.activityInfo.packageName.equals("com.android.nfc")) {

                } else {
                    targets.add(info);
                }
                iterator.remove();
            }
        }
        // The appended null means targets is never empty; with none of the listed packages
        // installed it is just [null].
        targets.add(null);
        // Index 0 holds the moved entries plus the trailing null, and index 1 holds every receiver
        // left in resolveInfos.
        result.add(targets);
        result.add(resolveInfos);
        return result;
    }

    public static void shareToTargets(List<ResolveInfo> resolveInfos, Context ctx, String title, String text) {
        List<Intent> targetIntents = new ArrayList<>();
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        for (ResolveInfo info : resolveInfos){
            String packageName = info.activityInfo.packageName;
            Intent targeted = new Intent(Intent.ACTION_SEND);
            targeted.setType("text/plain");
            targeted.putExtra(Intent.EXTRA_TEXT,text);
            // Each intent is pinned to the exact activity named in its ResolveInfo.
            targeted.setComponent(new ComponentName(packageName,info.activityInfo.name));
            targetIntents.add(targeted);
        }
        // The first intent becomes the chooser's base and the rest go in EXTRA_INITIAL_INTENTS;
        // e.g. three infos give one base plus a two-element array. An empty list makes remove(0)
        // throw IndexOutOfBoundsException before anything starts.
        Intent chooserIntent = Intent.createChooser(targetIntents.remove(0),title);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,targetIntents.toArray(new Parcelable[]{}));
        ctx.startActivity(chooserIntent);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
