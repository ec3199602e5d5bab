/*
 * Checks, against the stub API server, that regions load through RegionManager and lay out as
 * RegionAdapter rows in a ListView, and that the selected region is kept per user. setUp gives
 * FobApp the application context, registers Picasso's provider and starts the server; tearDown
 * stops RegionManager's tests and the server. The test fetches the user first, then rebuilds the
 * RegionManager singleton by reflection to act as a process restart. It builds the row list by
 * hand and checks the view at each position. It then selects regions and restarts again to see
 * which selection was kept.
 */
package com.zendalor.vpn.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnovio.common.api.StubApi;
import com.melnovio.common.line.CountryRegionLines;
import com.melnovio.common.line.RegionList;
import com.melnovio.common.line.RegionManager;
import com.melnovio.common.line.entity.LineInfo;
import com.melnovio.common.user.UserManager;
import com.squareup.picasso.PicassoProvider;
import com.tordevio.core.FobApp;
import com.tordevio.core.util.PrefsUtils;
import com.zendalor.vpn.R;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubApiServer;

/**
 * Regions from the stub server through RegionManager into RegionAdapter rows, laid out as the main
 * screen does for the normal category: a header, the auto row and the free block, a header, the
 * paid block.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RegionAdapterTest {

    private StubApiServer server;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FobApp.appContext = app;
        // Picasso takes its context from this content provider, and registering it lets rows load
        // their logos, as the US East logo check below needs.
        Robolectric.setupContentProvider(PicassoProvider.class);
        server = StubApi.start(app);
    }

    @After
    public void tearDown() {
        RegionManager.getInstance().stopTests();
        server.stop();
    }

    // A new process: the singleton is built again from prefs.
    private static RegionManager restart() throws Exception {
        // Clearing the static field makes the next getInstance build a new manager, which reads
        // its state back from prefs; if the field is renamed, this fails with
        // NoSuchFieldException.
        Field instance = RegionManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return RegionManager.getInstance();
    }

    private static List<Integer> ids(List<LineInfo> lines) {
        List<Integer> ids = new ArrayList<>();
        for (LineInfo line : lines) {
            ids.add(line.id);
        }
        return ids;
    }

    @Test
    public void regionsShowAsRowsAndSelectionIsKeptPerUser() throws Exception {
        // blockingFirst waits for the user info from the stub server, so userId and the VIP flag
        // are known before the manager is rebuilt for that user.
        UserManager.getInstance().fetchUserInfo().blockingFirst();
        int userId = UserManager.getInstance().getUserId();
        assertFalse(UserManager.getInstance().isVip());
        RegionManager manager = restart();

        List<CountryRegionLines.Country> countries = manager.loadRegions().blockingFirst();
        assertEquals(2, countries.size());
        assertEquals("Japan", countries.get(1).getName());
        // a non-VIP user's auto region and region lists hold free lines only
        assertEquals(Arrays.asList(101, 103), ids(manager.getAutoRegion().lines));
        // Region 11 offers no line to this non-VIP user, so its list is empty; it is not null,
        // since isEmpty is called on it.
        assertTrue(manager.getRegionLines(11).isEmpty());

        List<RegionList.Region> free = new ArrayList<>();
        List<RegionList.Region> paid = new ArrayList<>();
        free.add(manager.getAutoRegion());
        for (RegionList.Region region : manager.getRegions()) {
            (region.isFree ? free : paid).add(region);
        }
        // Rows as the main screen lays them out: 0 is the Free header, 1 is auto, 2 and 3 are the
        // free regions (3 is Tokyo), 4 is the VIP header and 5 is US East, six in all.
        List<RegionList.Region> rows = new ArrayList<>();
        rows.add(new RegionList.Region("Free"));
        rows.addAll(free);
        rows.add(new RegionList.Region("VIP"));
        rows.addAll(paid);

        ListView list = new ListView(RuntimeEnvironment.getApplication());
        RegionAdapter adapter = new RegionAdapter();
        list.setAdapter(adapter);
        adapter.setCategory("normal");
        // The last argument is free.size() - 1, which is 2 here. getSelectedRegion gives the auto
        // region at this point, as the check on row 1 confirms.
        adapter.setData(rows, manager.getSelectedRegion(), false, free.size() - 1);
        assertEquals(6, list.getCount());
        assertEquals(RegionAdapter.TYPE_HEADER, adapter.getItemViewType(0));
        assertEquals(RegionAdapter.TYPE_HEADER, adapter.getItemViewType(4));
        assertEquals(RegionAdapter.TYPE_ITEM, adapter.getItemViewType(5));

        View auto = adapter.getView(1, null, list);
        assertEquals("Smart Location", ((TextView) auto.findViewById(R.id.name)).getText().toString());
        assertTrue(auto.findViewById(R.id.check).isSelected());
        View tokyo = adapter.getView(3, null, list);
        assertEquals("Tokyo", ((TextView) tokyo.findViewById(R.id.name)).getText().toString());
        assertFalse(tokyo.findViewById(R.id.check).isSelected());
        assertEquals(View.GONE, tokyo.findViewById(R.id.icon_vip).getVisibility());
        // the divider shows inside a block and not under its last row
        assertEquals(View.VISIBLE, adapter.getView(2, null, list).findViewById(R.id.line).getVisibility());
        // Tokyo, row 3, is the last row of the free block, so its divider is hidden.
        assertEquals(View.GONE, tokyo.findViewById(R.id.line).getVisibility());
        // a country without regions expands to none
        assertTrue(new Gson().fromJson("{\"name\":\"Nowhere\"}", CountryRegionLines.Country.class).getSubItems().isEmpty());
        // the paid region shows the VIP badge instead of the check
        View usEast = adapter.getView(5, null, list);
        assertEquals("US East", ((TextView) usEast.findViewById(R.id.name)).getText().toString());
        assertEquals(View.VISIBLE, usEast.findViewById(R.id.icon_vip).getVisibility());
        assertEquals(View.INVISIBLE, usEast.findViewById(R.id.check).getVisibility());
        assertTrue(((ImageView) usEast.findViewById(R.id.logo)).getDrawable() != null);

        // tapping Tokyo selects it for this user, and the selection survives a restart
        manager.setSelectedRegion(adapter.getItem(3));
        // setData is called again so the adapter holds the new selection, and getView then rebinds
        // the row views passed back in.
        adapter.setData(rows, manager.getSelectedRegion(), false, free.size() - 1);
        assertTrue(adapter.getView(3, tokyo, list).findViewById(R.id.check).isSelected());
        assertFalse(adapter.getView(1, auto, list).findViewById(R.id.check).isSelected());
        // The key for the next user id stays empty, so the selection was not written under another
        // user's key.
        assertEquals("", PrefsUtils.get("history_region" + (userId + 1), ""));
        // After this restart the manager reads Tokyo back from prefs.
        manager = restart();
        assertEquals("Tokyo", manager.getSelectedRegion().name);
        assertTrue(manager.isSelectedRegion(adapter.getItem(3)));

        // a paid region is not kept for a non-VIP user: it falls back to auto, also after a restart
        manager.setSelectedRegion(adapter.getItem(5));
        assertTrue(manager.getSelectedRegion().isAuto());
        assertTrue(restart().getSelectedRegion().isAuto());
    }
}
