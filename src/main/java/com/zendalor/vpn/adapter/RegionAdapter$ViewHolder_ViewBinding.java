/*
 * Looks up each view that RegionAdapter.ViewHolder needs by its id, casts it to the field's type
 * and assigns it into the holder. A missing view makes the constructor throw. unbind nulls every
 * field and then drops the target, so calling it a second time throws IllegalStateException.
 */
package com.zendalor.vpn.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zendalor.vpn.R;

public class RegionAdapter$ViewHolder_ViewBinding implements Unbinder {
    private RegionAdapter.ViewHolder target;

    @UiThread
    public RegionAdapter$ViewHolder_ViewBinding(RegionAdapter.ViewHolder target, View source) {
        this.target = target;

        target.check = Utils.findRequiredViewAsType(source, R.id.check, "field 'check'", ImageView.class);
        target.logo = Utils.findRequiredViewAsType(source, R.id.logo, "field 'logo'", ImageView.class);
        target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
        target.iconVip = Utils.findRequiredViewAsType(source, R.id.icon_vip, "field 'iconVip'", ImageView.class);
        target.delay = Utils.findRequiredViewAsType(source, R.id.delay, "field 'delay'", TextView.class);
        // root and line are bound as plain Views, with no cast.
        target.root = Utils.findRequiredView(source, R.id.root, "field 'root'");
        target.ivFree = Utils.findRequiredViewAsType(source, R.id.iv_free, "field 'ivFree'", ImageView.class);
        target.line = Utils.findRequiredView(source, R.id.line, "field 'line'");
    }

    @Override
    @CallSuper
    public void unbind() {
        RegionAdapter.ViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.check = null;
        target.logo = null;
        target.name = null;
        target.iconVip = null;
        target.delay = null;
        target.root = null;
        target.ivFree = null;
        target.line = null;
    }
}
