/*
 * Checks that ThirdAppSelectAdapter edits, in place, the package set it is given. A row's toggle
 * shows unselected when its package is in the set and selected otherwise. Tapping a toggle adds or
 * removes the package and flips the toggle, and the two taps together raise two full onChanged
 * notifications.
 */
package com.zendalor.vpn.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseViewHolder;
import com.tordevio.core.entity.AppInfo;
import com.zendalor.vpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ThirdAppSelectAdapterTest {

    private static AppInfo app(String pkg, String name) {
        AppInfo info = new AppInfo();
        info.setPackageName(pkg);
        info.setAppName(name);
        return info;
    }

    @Test
    public void togglesEditTheDirectAppSet() {
        // The set must be mutable, because the adapter changes this very instance and the asserts
        // read it afterwards.
        Set<String> direct = new HashSet<>(Arrays.asList("org.example.direct"));
        ThirdAppSelectAdapter adapter = new ThirdAppSelectAdapter(
                Arrays.asList(app("org.example.direct", "Direct"), app("org.example.vpn", "Through VPN")), direct);
        AtomicInteger changes = new AtomicInteger();
        // Counts only full-data changes, not item-range notifications; the two taps below must add
        // up to 2.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changes.incrementAndGet();
            }
        });
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        assertEquals(2, adapter.getItemCount());

        // Holders are created and bound by hand with view type 0, since no RecyclerView hosts the
        // adapter.
        BaseViewHolder first = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(first, 0);
        BaseViewHolder second = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(second, 1);
        assertEquals("Direct", ((TextView) first.getView(R.id.tv_name)).getText().toString());
        View directToggle = first.getView(R.id.iv_select);
        View vpnToggle = second.getView(R.id.iv_select);
        // a package in the set bypasses the VPN and shows switched off
        assertFalse(directToggle.isSelected());
        assertTrue(vpnToggle.isSelected());

        // Tapping the selected VPN row adds its package to the set, so that app now bypasses the
        // VPN.
        vpnToggle.performClick();
        assertFalse(vpnToggle.isSelected());
        assertEquals(new HashSet<>(Arrays.asList("org.example.direct", "org.example.vpn")), direct);
        directToggle.performClick();
        assertTrue(directToggle.isSelected());
        assertEquals(new HashSet<>(Arrays.asList("org.example.vpn")), direct);
        assertEquals(2, changes.get());
    }
}
