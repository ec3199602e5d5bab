/*
 * Holds a server response listing countries, each grouping the regions shown under it in an
 * expandable list. Country is a top-level expandable entry (item type 0, level 0) whose sub items
 * are a copy of its regions, while Region entries report item type 1. RegionManager.fetchRegions
 * reads getCountries, indexes every region's lines and keeps the list as its own countries.
 * getAutoCountry builds a country that wraps the auto region RegionManager owns.
 */
package com.melnovio.common.line;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.tordevio.core.entity.BaseEntity;
import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.util.ResourceUtils;
import com.melnovio.common.R;
import com.melnovio.common.api.base.BaseResponse;

import java.util.ArrayList;
import java.util.List;

public class CountryRegionLines extends BaseResponse {

    /**
     * Null until set; fetchRegions treats null or empty as a response with no data and clears the
     * selected region.
     */
    private List<Country> countries;

    public List<Country> getCountries() {
        return countries;
    }

    public void setCountries(List<Country> countries) {
        this.countries = countries;
    }


    /**
     * Extends the adapter's expandable item so a country row can open to show its regions; the sub
     * items come from getSubItems, not straight from regions.
     */
    public static class Country extends AbstractExpandableItem<RegionList.Region> implements BaseEntity, MultiItemEntity {

        private String category;
        private int categoryID;
        private String country;
        private int countryID;
        private String iconURL;
        private boolean hasFree;
        private boolean hasVip;
        private boolean needUdping;
        private String name;
        /**
         * Filled from the response; getSubItems copies it on first use, so it should be set before
         * the adapter first asks for sub items.
         */
        private List<RegionList.Region> regions;

        /**
         * Builds a country with default ids and no icon whose only region is the autoRegion object
         * RegionManager holds, the same instance rather than a copy, so its lines change whenever
         * RegionManager rebuilds the auto pool. Calling RegionManager.getInstance here creates the
         * manager if it does not exist yet, which reads the saved selection from prefs.
         */
        public static Country getAutoCountry() {
            Country country = new Country();
            country.setName(ResourceUtils.getString(R.string.main_location));
            country.setRegions(new ArrayList<>());
            country.getRegions().add(RegionManager.getInstance().getAutoRegion());
            country.setHasFree(true);
            return country;
        }

        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public int getCategoryID() {
            return categoryID;
        }

        public void setCategoryID(int categoryID) {
            this.categoryID = categoryID;
        }

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public int getCountryID() {
            return countryID;
        }

        public void setCountryID(int countryID) {
            this.countryID = countryID;
        }

        public String getIconURL() {
            return iconURL;
        }

        public void setIconURL(String iconURL) {
            this.iconURL = iconURL;
        }

        public boolean isHasFree() {
            return hasFree;
        }

        public void setHasFree(boolean hasFree) {
            this.hasFree = hasFree;
        }

        public boolean isHasVip() {
            return hasVip;
        }

        public void setHasVip(boolean hasVip) {
            this.hasVip = hasVip;
        }

        public boolean isNeedUdping() {
            return needUdping;
        }

        public void setNeedUdping(boolean needUdping) {
            this.needUdping = needUdping;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<RegionList.Region> getRegions() {
            return regions;
        }

        public void setRegions(List<RegionList.Region> regions) {
            this.regions = regions;
        }

        @Override
        public List<RegionList.Region> getSubItems() {
            // Copies regions once, on first use, and later changes to regions are not reflected.
            // If regions is empty, mSubItems stays empty and a new copy is made on every call. A
            // null regions list gives an empty list.
            if (CollectionUtils.isEmpty(mSubItems))
                mSubItems = regions != null ? new ArrayList<>(regions) : new ArrayList<>();
            return mSubItems;
        }

        @Override
        public int getItemType() {
            // Type 0 tells the multi-type adapter this is a country row; Region returns 1.
            return 0;
        }

        @Override
        public int getLevel() {
            // Level 0 puts countries at the top of the expand tree, with their regions under them.
            return 0;
        }
    }
}
