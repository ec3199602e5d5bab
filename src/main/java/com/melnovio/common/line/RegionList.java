/*
 * Models server regions and the lines each one can connect through, plus RegionList, the response
 * that lists them. A Region other than auto gets its lines from RegionManager by regionId, while
 * the auto region (code "Auto") holds its own pooled list, so every query goes through
 * getRegionLines. getAvailableIds, getBestConnectLine and getBestLine sort that shared list in
 * place with LineInfo.LineComparator, which changes the order RegionManager holds as well. The
 * filters combine the VPN mode ("SSW" needs websocket support), the user's VIP status and the
 * lines LineTester has marked bad. equals and compareTo look only at regionId.
 */
package com.melnovio.common.line;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.util.ResourceUtils;
import com.tordevio.core.entity.BaseEntity;
import com.tordevio.core.log.LogUtils;
import com.google.gson.annotations.SerializedName;
import com.melnovio.common.R;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.line.available.UdpingResult;
import com.melnovio.common.line.available.LineTester;
import com.melnovio.common.line.entity.LineInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class RegionList extends BaseResponse {
    public List<Region> regionLines;

    public List<RegionCategory> categoryLines;

    public static class Region implements BaseEntity, Cloneable, Comparable<Region>, MultiItemEntity {
        /**
         * isAuto checks this code, not regionId, so a deserialized region is auto only if its
         * saved code is "Auto".
         */
        private static final String CODE_AUTO = "Auto";
        private static final int REGION_ID_AUTO = -1;
        /**
         * The JSON keys "region", "free" and "iconUrl" map to name, isFree and icon; the other
         * fields use their own names.
         */
        @SerializedName("region")
        public String name;
        /**
         * For regions other than auto this list from the response is read only by
         * RegionManager.prepareRegionLines, which copies the lines it keeps into its per-id map;
         * getRegionLines never returns it for them.
         */
        public CopyOnWriteArrayList<LineInfo> lines;
        @SerializedName("free")
        public boolean isFree;
        public boolean isLast;
        public int regionId;
        public String code;
        @SerializedName("iconUrl")
        public String icon;

        public Region(String name) {
            this.name = name;
        }

        public static String getAutoName() {
            return ResourceUtils.getString(R.string.main_location);
        }

        /**
         * Makes a new object on each call; RegionManager keeps one of them as its autoRegion.
         * Every auto region has id -1, so any two of them are equal under equals.
         */
        public static Region getAutoRegion() {
            Region region = new Region();
            region.code = CODE_AUTO;
            region.name = ResourceUtils.getString(R.string.main_location);
            region.regionId = REGION_ID_AUTO;
            region.lines = new CopyOnWriteArrayList<>();
            region.isFree = true;
            return region;
        }

        /**
         * Used by getAutoRegion and by Gson when a saved or fetched region is read.
         */
        public Region() {
        }

        // The auto region holds its own lines; other regions look theirs up by id.
        private List<LineInfo> getRegionLines() {
            if (isAuto()) {
                return lines;
            } else {
                // Gives null when fetchRegions has not indexed this id, for example when the
                // region had an empty name or no lines; callers guard with
                // CollectionUtils.isNotEmpty.
                return RegionManager.getInstance().getRegionLines(regionId);
            }
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            return obj instanceof Region && this.regionId == ((Region) obj).regionId;
        }

        /**
         * Returns the ids of lines that passed their tests, in sort order, capped at ten. VIP
         * status is not checked here; for non-VIP users RegionManager keeps only free lines in
         * these lists when it fetches.
         */
        public List<Integer> getAvailableIds(String vpnMode) {
            List<Integer> ids = new LinkedList<>();
            List<LineInfo> lines = getRegionLines();
            if (CollectionUtils.isNotEmpty(lines)) {
                // Sorting first makes the ten kept ids the first ones in LineComparator order.
                sortLine(lines);
                for (LineInfo line : lines) {

                    if (line != null && (!isWs(vpnMode) || line.supportWs())) {
                        // A line counts only if it is available, had no ping loss (lost at most 0)
                        // and is not on LineTester's bad list.
                        if (line.isAvailable() && line.lost <= 0 && !LineTester.getInstance().isBadLine(line.id)) {
                            LogUtils.d("good line is => " + line.toString());
                            ids.add(line.id);
                        } else {
                            LogUtils.i("ignore line " + line + " | isBad => " + LineTester.getInstance().isBadLine(line.id));
                        }
                    }
                }
            } else {
                LogUtils.w("getAvailableIds but region line is null");
            }
            if (ids.size() > 10) {
                LogUtils.i("sublist ==> ");
                // With 14 passing ids the first 10 are kept; subList returns a view over the
                // LinkedList.
                ids = ids.subList(0, 10);
            }
            return ids;
        }

        private boolean isWs(String vpnMode) {
            // Exact, case-sensitive match, whereas RegionManager.isSswMode ignores case.
            return "SSW".equals(vpnMode);
        }

        /**
         * Any exception from the sort is logged and swallowed, so callers go on with whatever
         * order the list then has.
         */
        private void sortLine(List<LineInfo> lines) {
            try {
                Collections.sort(lines, new LineInfo.LineComparator());
            } catch (Exception e) {
                LogUtils.w("Arrays sort error!!!! e => " + e);
            }
        }

        /**
         * Picks the first line in sort order that the user may use: non-VIP users need a free
         * line, SSW mode needs websocket support, and bad lines are skipped. Unlike
         * getAvailableIds it does not look at available or lost. Returns null when no line passes
         * or the list is null or empty.
         */
        public LineInfo getBestConnectLine(String vpnMode) {
            List<LineInfo> lines = getRegionLines();
            if (CollectionUtils.isNotEmpty(lines)) {
                sortLine(lines);
                for (LineInfo line : lines) {
                    if (!UserManager.getInstance().isVip() && !line.isFree) {
                        LogUtils.i("getLine but not free");
                        continue;
                    }
                    if (isWs(vpnMode) && !line.supportWs()) {
                        LogUtils.i("is websocket protocol and info not support ws line => " + line.name);
                        continue;
                    }
                    if (LineTester.getInstance().isBadLine(line.id)) {
                        LogUtils.i("is bad line => " + line);
                        continue;
                    }
                    return line;
                }
            }
            return null;
        }

        @Override
        public int compareTo(Region otherRegion) {
            // Higher ids sort first: with ids 3 and 5, region 5 sorts first. Equal ids compare as 0.
            return otherRegion != null ? Integer.compare(otherRegion.regionId, this.regionId) : -1;
        }

        /**
         * Takes the first line after sorting, with no VIP, mode or bad-line checks; null when
         * there are no lines.
         */
        public LineInfo getBestLine() {
            List<LineInfo> lines = getRegionLines();
            if (CollectionUtils.isNotEmpty(lines)) {
                sortLine(lines);
                return lines.get(0);
            }
            return null;
        }

        /**
         * Linear scan of the region's lines; logs a warning and returns null when no line has this
         * id.
         */
        public LineInfo getLineById(int lineId) {
            List<LineInfo> lines = getRegionLines();
            if (CollectionUtils.isNotEmpty(lines)) {
                for (LineInfo lineInfo : lines) {
                    if (lineInfo.id == lineId) return lineInfo;
                }
            }
            LogUtils.w("getLineById but get null lineId => " + lineId);
            return null;
        }

        /**
         * Maps line id to its last UDP ping result, covering only lines with a positive udpingPort
         * and a stored result; a repeated id keeps the later line's result.
         */
        public Map<Integer, UdpingResult> getUdpingResult() {
            Map<Integer, UdpingResult> ids = new HashMap<>();
            List<LineInfo> lines = getRegionLines();
            if (CollectionUtils.isNotEmpty(lines)) {
                for (LineInfo line : lines) {
                    if (line == null || line.udpingPort <= 0 || line.getUdpingResult() == null)
                        continue;

                    LogUtils.d("udpingResult line is => " + line.toString());
                    ids.put(line.id, line.getUdpingResult());
                }
            } else {
                LogUtils.w("getAvailableIds but region line is null");
            }
            return ids;
        }

        /**
         * hasGame, hasNormal, hasStreaming and supportWs all return true at the first line of that
         * kind and false for a null or empty list.
         */
        public boolean hasGame() {
            List<LineInfo> lines = getRegionLines();
            if (CollectionUtils.isNotEmpty(lines)) {
                for (LineInfo line : lines) {
                    if (line.isGameLine()) return true;
                }
            }
            return false;
        }

        public boolean hasNormal() {
            List<LineInfo> lines = getRegionLines();
            if (CollectionUtils.isNotEmpty(lines)) {
                for (LineInfo line : lines) {
                    if (line.isNormalLine()) return true;
                }
            }
            return false;
        }

        public boolean hasStreaming() {
            List<LineInfo> lines = getRegionLines();

            if (CollectionUtils.isNotEmpty(lines)) {
                for (LineInfo line : lines) {
                    if (line.isMediaLine()) return true;
                }
            }

            return false;
        }

        public boolean isAuto() {
            return CODE_AUTO.equals(code);
        }

        @Override
        public int getItemType() {
            // Type 1 marks a region row, set apart from the country rows of type 0.
            return 1;
        }

        /**
         * Copies results RegionManager has cached for each line back onto it; a line with nothing
         * cached keeps its current values.
         */
        public void resetResult() {
            List<LineInfo> lines = getRegionLines();
            if (CollectionUtils.isNotEmpty(lines)) {
                for (LineInfo line : lines) {
                    RegionManager.getInstance().applyCachedResult(line);
                }
            }
        }

        public boolean supportWs() {
            List<LineInfo> lines = getRegionLines();
            if (CollectionUtils.isNotEmpty(lines)) {
                for (LineInfo line : lines) {
                    if (line.supportWs()) return true;
                }
            }
            return false;
        }

        @Override
        public String toString() {
            return "Region{" +
                    "name='" + name + '\'' +
                    ", regionId='" + regionId + '\'' +
                    ", isFree=" + isFree +
                    '}';
        }

        /**
         * Region implements Cloneable, so super.clone succeeds; the copy is shallow and shares the
         * lines list with the original.
         */
        @Override
        public Region clone() {
            Region clone = null;
            try {
                clone = (Region) super.clone();
            } catch (CloneNotSupportedException e) {
                LogUtils.w("CloneNotSupportedException => " + e);
            }
            return clone;
        }
    }

    /**
     * One category of regions from the response.
     */
    public static class RegionCategory implements BaseEntity {
        public String category;
        public int categoryID;


        public List<Region> regions;
    }
}
