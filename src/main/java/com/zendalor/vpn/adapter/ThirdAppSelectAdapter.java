/*
 * Lists installed apps, each with a toggle. The set passed to the constructor is kept as is, not
 * copied, so the caller sees every change. The set holds the packages whose toggle is off: a row
 * is shown selected when its package is absent from the set.
 */
package com.zendalor.vpn.adapter;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.tordevio.core.entity.AppInfo;
import com.zendalor.vpn.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ThirdAppSelectAdapter extends BaseQuickAdapter<AppInfo, BaseViewHolder> {

    private Set<String> selectedPackages = new HashSet<>();

    public ThirdAppSelectAdapter(@Nullable List<AppInfo> data, Set<String> selecteds) {
        super(R.layout.item_kola_third_app, data);
        if (selecteds != null)
            selectedPackages = selecteds;
    }

    @Override
    protected void convert(BaseViewHolder holder, AppInfo item) {
        holder.setText(R.id.tv_name, item.getName());
        ((ImageView) holder.getView(R.id.iv_app_icon)).setImageDrawable(item.getIcon());

        // Membership is the reverse of the selected state: a package in the set is shown
        // unselected.
        if (selectedPackages.contains(item.getPackageName())) {
            holder.getView(R.id.iv_select).setSelected(false);
        } else {
            holder.getView(R.id.iv_select).setSelected(true);
        }
        holder.setOnClickListener(R.id.iv_select, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning a toggle off adds the package to the set, and turning it on removes it.
                // Every row is then rebound from the set.
                boolean isSel = !v.isSelected();
                v.setSelected(isSel);
                if (!isSel)
                    selectedPackages.add(item.getPackageName());
                else
                    selectedPackages.remove(item.getPackageName());

                notifyDataSetChanged();
            }
        });
    }
}
