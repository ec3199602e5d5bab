/*
 * Binds the header row's name TextView by id into the holder, and clears it again on unbind; a
 * second unbind throws IllegalStateException.
 */
package com.zendalor.vpn.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zendalor.vpn.R;

public class RegionAdapter$HeaderViewHolder_ViewBinding implements Unbinder {
    private RegionAdapter.HeaderViewHolder target;

    @UiThread
    public RegionAdapter$HeaderViewHolder_ViewBinding(RegionAdapter.HeaderViewHolder target, View source) {
        this.target = target;

        // Throws if the layout has no view with this id or the view is not a TextView.
        target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        RegionAdapter.HeaderViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.name = null;
    }
}
