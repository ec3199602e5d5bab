/*
 * A plain holder for an installed app's package name, label and icon, filled through its setters.
 * The label is stored with setAppName but read back with getName.
 */
package com.tordevio.core.entity;

import android.graphics.drawable.Drawable;

/**
 * One installed app: package name, label and icon.
 */
public class AppInfo {
    private String packageName;
    private String appName;
    private Drawable icon;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }
}
