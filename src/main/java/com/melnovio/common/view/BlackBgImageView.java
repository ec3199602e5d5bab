package com.melnovio.common.view;

import android.content.Context;
import android.widget.ImageView;

/**
 * The black overlay BaseApp puts over a screen while the splash ad comes up; its type is how the
 * overlay is found again to remove it.
 */
public class BlackBgImageView extends ImageView {

    public BlackBgImageView(Context context) {
        super(context);
    }
}
