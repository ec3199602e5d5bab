/*
 * Describes which apps go through the proxy, keeping the app list as one comma-separated string in
 * apps and converting it to and from a set.
 */
package com.melnovio.common.connect.entity;

import com.tordevio.core.entity.Entity;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.CollectionUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ProxyAppInfo implements Entity {

    public boolean proxyApps = false;

    public boolean bypass = false;

    public String apps = "";

    public ProxyAppInfo() {
    }

    public Set<String> getApps() {
        // String.split drops trailing empty pieces, so "a,b," gives {a,b}, while an empty apps
        // string yields a set holding one empty string.
        return new HashSet<>(Arrays.asList(apps.split(",")));
    }

    public void setApps(Set<String> appList) {
        StringBuilder sb = new StringBuilder();
        if (appList != null) {
            for (String v : appList) {
                sb.append(v);
                sb.append(",");
            }
        }
        // Every entry gets a trailing comma, so {a,b} becomes "a,b," in the set's iteration order,
        // which getApps reads back as {a,b}; null or empty input gives "".
        apps = sb.toString();
    }

    @Override
    public String toString() {
        return "ProxyAppInfo{" +
                "proxyApps=" + proxyApps +
                ", bypass=" + bypass +
                ", apps='" + apps + '\'' +
                '}';
    }

    /**
     * Joins without a trailing comma: [a,b] builds ",a,b" and substring(1) trims it to "a,b". A
     * null or empty list leaves apps as "" and proxyApps false.
     */
    public ProxyAppInfo(List<String> appList) {
        if (!CollectionUtils.isEmpty(appList)) {
            proxyApps = true;
            for (String s : appList) {
                apps += ("," + s);
            }
            apps = apps.substring(1);
        }
        LogUtils.e("sam apps  " + apps);
    }
}
