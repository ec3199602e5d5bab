/*
 * Keeps the single shared store of regions and lines: it loads countries from the API, indexes
 * each region's lines by region id, pools the usable lines into one auto region, starts line and
 * ping tests, and caches test results per line id. fetchRegions clears and rebuilds
 * autoRegion.lines, allRegions and linesByRegionId, then starts tests. Results recorded through
 * recordPing, setAvailable and setUdpingResult stay in lineResults across fetches, and
 * applyCachedResult copies them onto LineInfo objects. The selected region and VPN mode are kept
 * in prefs under keys that end in the current user id.
 */
package com.melnovio.common.line;

import android.text.TextUtils;

import com.tordevio.core.FobApp;
import com.tordevio.core.util.GsonUtils;
import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.util.PrefsUtils;
import com.tordevio.core.log.LogUtils;
import com.melnovio.common.api.AdApi;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.line.available.LineTester;
import com.melnovio.common.line.available.UdpingResult;
import com.melnovio.common.line.entity.LineInfo;
import com.melnovio.common.line.entity.LineResult;
import com.melnovio.common.line.ping.PingBean;
import com.melnovio.common.line.ping.PingTester;
import com.squareup.picasso.Picasso;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class RegionManager {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile RegionManager instance;
    private List<CountryRegionLines.Country> countries;
    private RegionList.Region selectedRegion;
    private List<RegionList.Region> allRegions;
    private final String categoryKey = "KEY_SELECT_CATEGORY";
    private final String vpnModeKey = "KEY_SELECT_VPN_MODE";
    public final String connectTimeKey = "KEY_CONNECT_TIME";
    /**
     * Not cleared by fetchRegions, so results from earlier tests reach the new LineInfo objects
     * through applyCachedResult; only clearResults empties it.
     */
    private ConcurrentHashMap<Integer, LineResult> lineResults = new ConcurrentHashMap<>();
    /**
     * Rebuilt on every successful fetch; the lists are the ones Region.getRegionLines hands out
     * and sorts in place.
     */
    private ConcurrentHashMap<Integer, CopyOnWriteArrayList<LineInfo>> linesByRegionId = new ConcurrentHashMap<>();
    private RegionList.Region autoRegion;
    /**
     * 0 means no test has started since launch or since onAppBackground, which makes
     * testAvailableIfDue run.
     */
    private long lastTestTime = 0;

    public static RegionManager getInstance() {
        if (instance == null) {
            synchronized (RegionManager.class) {
                if (instance == null) {
                    instance = new RegionManager();
                }
            }
        }
        return instance;
    }

    private RegionManager() {
        autoRegion = RegionList.Region.getAutoRegion();
        allRegions = new CopyOnWriteArrayList<>();
        try {
            // Reads the selection saved for the user id current when the singleton is built; a
            // parse failure is logged and leaves selectedRegion null.
            String json = PrefsUtils.get("history_region" + UserManager.getInstance().getUserId(), "");
            selectedRegion = GsonUtils.fromJson(json, RegionList.Region.class);
        } catch (Exception e) {
            LogUtils.e("get selectRegion error => " + e);
        }
    }

    public Observable<List<CountryRegionLines.Country>> fetchRegions(boolean tryAll, boolean loadIcons) {

        return AdApi.getInstance().getCountryRegionLines()
                .flatMap(lines -> {

                    // A null response or one with no countries clears and saves an empty selection
                    // and emits an empty list.
                    if (null != lines && CollectionUtils.isNotEmpty(lines.getCountries())) {

                        List<CountryRegionLines.Country> countries = lines.getCountries();

                        // All three collections are emptied before the rebuild, so anyone reading
                        // them in between sees no lines.
                        autoRegion.lines.clear();
                        allRegions.clear();
                        linesByRegionId.clear();
                        for (CountryRegionLines.Country country : countries) {
                            List<RegionList.Region> regions = country.getRegions();
                            if (CollectionUtils.isNotEmpty(regions)) {
                                prepareRegionLines(regions);
                                // Every region is added, including those prepareRegionLines
                                // skipped for an empty name or no lines.
                                allRegions.addAll(regions);
                            }
                        }

                        RegionManager.this.countries = countries;
                        // Tests start only after the maps are rebuilt, so they run against the new
                        // lines.
                        startTests(tryAll);

                        if (loadIcons) {
                            preloadIcons();
                        }

                        return Observable.just(lines.getCountries());
                    } else {
                        setSelectedRegion(null);
                        return Observable.just(new ArrayList<>());
                    }

                });
    }

    /**
     * refreshRegions also tests the selected region's lines; loadRegions tests only the auto pool.
     */
    public Observable<List<CountryRegionLines.Country>> refreshRegions() {
        return fetchRegions(true, false);
    }

    public Observable<List<CountryRegionLines.Country>> loadRegions() {
        return fetchRegions(false, false);
    }

    /**
     * Re-runs only LineTester on the auto lines when more than 30 minutes (1,800,000 ms) have
     * passed since the last start. After onAppBackground sets lastTestTime to 0 the gap is the
     * whole clock value, so the next call always tests.
     */
    public void testAvailableIfDue() {
        long offset = System.currentTimeMillis() - lastTestTime;
        LogUtils.i("testAvailable gapTime = " + offset);
        if (offset > TimeUnit.MINUTES.toMillis(30)) {
            LineTester.getInstance().startTestGroup(autoRegion.name, autoRegion.lines, null);
            lastTestTime = System.currentTimeMillis();
        }
    }

    // Warms the image cache with country and region icons.
    private void preloadIcons() {
        // Loads nothing unless both countries and regions are present.
        if (CollectionUtils.isNotEmpty(countries) && CollectionUtils.isNotEmpty(allRegions)) {
            for (CountryRegionLines.Country item : countries) {
                Picasso.get().load(item.getIconURL()).fetch();
            }
            for (RegionList.Region region : allRegions) {
                Picasso.get().load(region.icon).fetch();
            }
        }
    }

    public boolean isGtsMode() {
        // Both mode checks ignore case; the saved mode defaults to "auto", which matches neither.
        return "GTS".equalsIgnoreCase(getVpnMode());
    }

    public boolean isSswMode() {
        return "SSW".equalsIgnoreCase(getVpnMode());
    }

    public void setSelectedRegion(RegionList.Region region) {
        this.selectedRegion = region;
        // Saves the region as JSON under "history_region" plus the user id, or an empty string for
        // null.
        PrefsUtils.put(FobApp.getAppContext(), "history_region" + UserManager.getInstance().getUserId(), region == null ? "" : GsonUtils.toJson(region));
    }

    public boolean hasRegions() {
        return !CollectionUtils.isEmpty(allRegions);
    }

    public String getSelectedName() {
        // Returns the saved name without the VIP check getSelectedRegion applies.
        if (selectedRegion != null) {
            return selectedRegion.name;
        } else {
            return RegionList.Region.getAutoName();
        }
    }

    /**
     * The saved region is kept if it is auto, free or the user is VIP; otherwise the selection is
     * cleared in prefs and the auto region returned. For example, a non-free region saved while
     * VIP is dropped on the first call after VIP ends.
     */
    public RegionList.Region getSelectedRegion() {
        if (selectedRegion != null && (selectedRegion.isAuto() || selectedRegion.isFree || UserManager.getInstance().isVip())) {
            return selectedRegion;
        } else {
            setSelectedRegion(null);
            return autoRegion != null ? autoRegion : RegionList.Region.getAutoRegion();
        }
    }

    public boolean isSelectedRegion(RegionList.Region region) {
        RegionList.Region selectedRegion = getSelectedRegion();
        // Compares name and isFree rather than regionId; region must not be null.
        return null != selectedRegion && selectedRegion.name.equals(region.name) && selectedRegion.isFree == region.isFree;
    }

    public boolean isRegionUsable(RegionList.Region region) {
        // Same rule as getSelectedRegion uses to keep a saved selection.
        return region.isAuto() || UserManager.getInstance().isVip() || region.isFree;
    }

    public void stopTests() {
        PingTester.getInstance().stopAll();
        LineTester.getInstance().stopAll();
    }

    /** The app left the foreground: the line tests stop; the next start tests again. */
    public void onAppBackground() {
        stopTests();
        // Resetting the time makes the next testAvailableIfDue run a test at once.
        lastTestTime = 0;
    }

    private void startTests(boolean tryAll) {
        // Reads the field directly, so the VIP check in getSelectedRegion is not applied; lines is
        // null if the selected id was not indexed in this fetch.
        if (tryAll && selectedRegion != null && !selectedRegion.isAuto()) {
            LogUtils.i("test select region => name " + selectedRegion.name);
            List<LineInfo> lines = linesByRegionId.get(selectedRegion.regionId);
            LineTester.getInstance().startTestGroup(selectedRegion.name, lines, null);
            PingTester.getInstance().startTestGroup(selectedRegion.name, lines, null);
        }

        LineTester.getInstance().startTestGroup(autoRegion.name, autoRegion.lines, null);

        PingTester.getInstance().startTestGroup(autoRegion.name, autoRegion.lines, null);

        lastTestTime = System.currentTimeMillis();
    }

    /**
     * Updates or creates the entry for this line; only the ping fields change, so available and
     * result stay. The average round trip is cast to int, so 42.9 ms is stored as 42.
     */
    public void recordPing(int lineId, PingBean pingBean) {
        LineResult result = lineResults.get(lineId);
        if (null == result) result = new LineResult();
        result.avgRttMs = (int) pingBean.getRttAvg();
        result.lost = pingBean.getLossRate();
        result.pingSuccess = pingBean.isSuccess();
        result.address = pingBean.getAddress();
        result.ip = pingBean.getIp();
        lineResults.put(lineId, result);
    }

    public void setAvailable(int lineId, int available) {
        LineResult result = lineResults.get(lineId);
        if (null == result) result = new LineResult();
        result.available = available;
        lineResults.put(lineId, result);
    }

    public void setUdpingResult(int lineId, UdpingResult udpingResult) {
        LineResult result = lineResults.get(lineId);
        if (null == result) result = new LineResult();
        result.result = udpingResult;
        lineResults.put(lineId, result);
    }

    /**
     * Copies every cached field, so a line whose entry only had setAvailable called gets
     * LineResult's default values for the ping fields; hasTestCache marks that a cache was
     * applied.
     */
    public void applyCachedResult(LineInfo line) {
        if (line == null) {
            return;
        }
        LineResult result = lineResults.get(line.id);
        if (null != result) {
            line.lost = result.lost;
            line.pingSuccess = result.pingSuccess;
            line.avgRttMs = result.avgRttMs;
            line.available = result.available;
            line.setUdpingResult(result.result);
            line.hasTestCache = true;
        }
    }

    public LineResult getLineResult(int lineId) {
        return lineResults.get(lineId);
    }

    public String getVpnMode() {
        // Falls back to "auto" when the user has no saved mode.
        return PrefsUtils.get(vpnModeKey + UserManager.getInstance().getUserId(), "auto");
    }

    public void setVpnMode(String vpnMode) {
        PrefsUtils.put(vpnModeKey + UserManager.getInstance().getUserId(), vpnMode);
    }

    public List<RegionList.Region> getRegions() {
        // Returns the live list, not a copy.
        return CollectionUtils.isEmpty(allRegions) ? new ArrayList<>() : allRegions;
    }

    public String getSelectedIcon() {
        // Uses the raw saved region with no VIP check; an empty string when none is saved.
        if (selectedRegion != null)
            return selectedRegion.icon;
        else
            return "";
    }

    public RegionList.Region getAutoRegion() {
        return autoRegion;
    }

    public List<LineInfo> getRegionLines(int regionId) {
        // Null for an id not indexed since the last fetch.
        return linesByRegionId.get(regionId);
    }

    public List<CountryRegionLines.Country> getCountries() {
        return CollectionUtils.isEmpty(countries) ? new ArrayList<>() : countries;
    }

    public void clearResults() {
        lineResults.clear();
    }

    // Groups lines by region and adds them to the auto region; non-VIP users only get free lines.
    private void prepareRegionLines(List<RegionList.Region> regions) {
        List<LineInfo> autoLines = new ArrayList<>();

        for (RegionList.Region region : regions) {

            if (TextUtils.isEmpty(region.name) || CollectionUtils.isEmpty(region.lines))
                continue;

            // The map is cleared before the fetch, so this lookup only finds a list when two
            // regions in the same fetch share an id, and then their lines are merged.
            CopyOnWriteArrayList<LineInfo> areaLines = linesByRegionId.get(region.regionId);

            if (areaLines == null)
                areaLines = new CopyOnWriteArrayList<>();

            for (LineInfo line : region.lines) {

                // VIP status is read for each line; a VIP user gets every line, other users only
                // free ones, in both the region list and the auto pool.
                if (UserManager.getInstance().isVip()) {
                    autoLines.add(line);
                    areaLines.add(line);
                } else if (line.isFree) {
                    autoLines.add(line);
                    areaLines.add(line);
                }
                // Cached results are applied to every line, including non-free lines left out for
                // non-VIP users.
                applyCachedResult(line);
            }

            // Stored even when empty, so a region with no free lines for a non-VIP user maps to an
            // empty list rather than null.
            linesByRegionId.put(region.regionId, areaLines);
        }
        // Lines are added after each country's regions are handled; a line listed under two
        // regions enters the auto pool twice.
        autoRegion.lines.addAll(autoLines);
    }
}
