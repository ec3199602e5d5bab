/*
 * Shows a list of regions with two row types: header rows and region rows. The header positions,
 * the rounded-corner backgrounds and the divider lines are all worked out from freeSize, the
 * category and the search flag set through setData and setCategory. Header rows still take their
 * entry from the same regions list, so the list must hold an entry at each header position. Each
 * region row shows its name, its icon, a check mark when it is selected and a VIP badge when it is
 * locked.
 */
package com.zendalor.vpn.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tordevio.core.log.LogUtils;
import com.zendalor.vpn.R;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.line.RegionList;
import com.squareup.picasso.Picasso;

import java.util.List;

public class RegionAdapter extends BaseAdapter {
    private List<RegionList.Region> regions = null;
    private RegionList.Region selectedRegion; //选中
    private boolean searching; //是否正在搜索

    private String category; // 归类，如 normal
    private int freeSize; // 免费数量

    public static final int TYPE_HEADER = 0; // header
    public static final int TYPE_ITEM = 1; //条目

    @Override
    public int getViewTypeCount() {
        return 2; // 返回类型数量2
    }

    // 设置数据
    public void setData(List<RegionList.Region> regions, RegionList.Region region, boolean isSearch, int freeSize) {
        this.regions = regions;
        this.selectedRegion = region;
        this.searching = isSearch;
        this.freeSize = freeSize;
        LogUtils.i("setData regionSelect => " + region.name + " | isSearch = " + isSearch
                + " | category = " + category + " | freeSize =" + freeSize);
        notifyDataSetChanged();
    }

    public void setCategory(String category) {
        this.category = category;
    }

    @Override
    public int getCount() {
        return regions != null && regions.size() > 0 ? regions.size() : 0;
    }

    /**
     * For example, with freeSize 3 the second header sits at position 5 in the normal category (3
     * + 2) and at position 4 in any other category (3 + 1).
     */
    @Override
    public int getItemViewType(int position) {
        // 没有免费节点或正在搜索时，不显示header
        if (freeSize <= 0 || searching) {
            return TYPE_ITEM;
        }
        // 第二个header的位置，normal 分类多偏移1
        int secondHeader = isNormalCategory() ? 2 : 1;

        return position == 0 || position == (freeSize + secondHeader) ? TYPE_HEADER : TYPE_ITEM;
    }

    @SuppressLint({"DefaultLocale", "SetTextI18n"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        int type = getItemViewType(position);

        RegionList.Region region = regions.get(position);
        ViewHolder holder = null;
        HeaderViewHolder headerViewHolder = null;
        // The view type comes from getItemViewType, so a recycled convertView's tag is already the
        // matching holder type and the casts below succeed.
        if (convertView == null) {
            switch (type) {
                case TYPE_HEADER:
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_server_header, null);
                    headerViewHolder = new HeaderViewHolder(convertView);
                    convertView.setTag(headerViewHolder);
                    break;
                case TYPE_ITEM:
                default:
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_server, null);
                    holder = new ViewHolder(convertView);
                    convertView.setTag(holder);
                    break;
            }
        } else {
            switch (type) {
                case TYPE_HEADER:
                    headerViewHolder = (HeaderViewHolder) convertView.getTag();
                    break;
                case TYPE_ITEM:
                    holder = (ViewHolder) convertView.getTag();
                    break;
            }
        }

        if (type == TYPE_HEADER) {
            // The header takes the entry's name but keeps the label hidden.
            headerViewHolder.name.setVisibility(View.GONE);
            headerViewHolder.name.setText(region.name);
        } else {
            // A standalone row is fully rounded and has no divider. Otherwise the first row of a
            // group has a top-rounded background, the last has a bottom-rounded one, and the rest
            // are square.
            if (isStandalone(region)) {
                holder.root.setBackgroundResource(R.drawable.region_item_10_corner);
                holder.line.setVisibility(View.GONE);
            } else {
                if (isTopCorner(position)) {
                    holder.root.setBackgroundResource(R.drawable.region_item_corner_top);
                    holder.line.setVisibility(View.VISIBLE);
                } else if (isBottomCorner(position)) {
                    holder.root.setBackgroundResource(R.drawable.region_item_corner_bottom);
                    holder.line.setVisibility(View.GONE);
                } else {
                    holder.root.setBackgroundResource(R.drawable.region_item_0_corner);
                    holder.line.setVisibility(View.VISIBLE);
                }
            }


            holder.name.setText(region.name);


            Picasso.get().load(region.icon).placeholder(R.drawable.icon_autoselect).error(R.drawable.icon_autoselect).into(holder.logo);

            // Selection is matched by regionId, not by object identity.
            if (selectedRegion != null && selectedRegion.regionId == region.regionId) {
                holder.check.setSelected(true);
                holder.name.setTextColor(context.getResources().getColor(R.color.color_region_name_sel));
            } else {
                holder.check.setSelected(false);
                holder.name.setTextColor(context.getResources().getColor(R.color.color_region_item_text));
            }
            if (region.isFree) {
                holder.check.setVisibility(View.VISIBLE);
                holder.ivFree.setVisibility(View.GONE);
                holder.iconVip.setVisibility(View.GONE);
            } else {
                holder.ivFree.setVisibility(View.GONE);
                // A paid, non-auto region for a non-VIP user shows the VIP badge. The check
                // becomes INVISIBLE rather than GONE, so the row keeps its layout space.
                if (!UserManager.getInstance().isVip() && !region.isAuto()) {
                    holder.iconVip.setVisibility(View.VISIBLE);
                    holder.check.setVisibility(View.INVISIBLE);
                } else {
                    holder.iconVip.setVisibility(View.GONE);
                    holder.check.setVisibility(View.VISIBLE);
                }
            }

            holder.delay.setText("");
        }
        return convertView;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public RegionList.Region getItem(int position) {
        return regions != null && regions.size() > 0 ? regions.get(position) : null;
    }

    // 是否为 normal 分类
    boolean isNormalCategory() {
        return "normal".equalsIgnoreCase(category);
    }

    // 是否为单独显示（四角圆角）的条目
    boolean isStandalone(RegionList.Region region) {
        return getCount() == 1 || (!searching && region.isAuto() && freeSize == 0);
    }

    //是否为顶部视图控件
    boolean isTopCorner(int position) {
        // With freeSize 3, top rows are 0 and 1 in both categories, plus 6 in normal (3 + 3) or 5
        // otherwise (2 + 3). Each of these is the row right after a header.
        int header = isNormalCategory() ? 3 : 2; // 第二个header之后首个条目的偏移值
        return (searching && position == 0)
                || (!searching && hasFreeSlots() && (position == header + freeSize || position == 1))
                || (position == 0);
    }

    //是否为底部布局控件
    boolean isBottomCorner(int position) {
        // With freeSize 3, the last free row is 4 in normal (1 + 3) or 3 otherwise (0 + 3). That
        // is the row just before the second header; the list's last row is also a bottom row.
        int offset = isNormalCategory() ? 1 : 0; // normal 分类多偏移1
        return (position == getCount() - 1)
                || (hasFreeSlots() && position == (offset + freeSize));
    }

    //是否有免费节点
    boolean hasFreeSlots() {
        return freeSize > 0;
    }

    static class ViewHolder {
        @BindView(R.id.check)
        ImageView check;
        @BindView(R.id.logo)
        ImageView logo;
        @BindView(R.id.name)
        TextView name;
        @BindView(R.id.icon_vip)
        ImageView iconVip;
        @BindView(R.id.delay)
        TextView delay;
        @BindView(R.id.root)
        View root;
        @BindView(R.id.iv_free)
        ImageView ivFree;
        @BindView(R.id.line)
        View line;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    static class HeaderViewHolder {
        @BindView(R.id.name)
        TextView name;

        HeaderViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
