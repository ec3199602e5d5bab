package com.melnovio.common.util;

import android.text.TextUtils;
import android.widget.ImageView;

import com.melnovio.common.R;
import com.squareup.picasso.Picasso;

public class ImageLoader {

    public static void loadImage(ImageView v, String url) {
        // Picasso rejects an empty path, so a null or empty url loads the fixed "http" string
        // instead. The same drawable is passed to both placeholder and error either way.
        if(!TextUtils.isEmpty(url)) {
            Picasso.get().load(url).placeholder(R.drawable.ic_smart_location).error(R.drawable.ic_smart_location).into(v);
        } else {
            Picasso.get().load("http").placeholder(R.drawable.ic_smart_location).error(R.drawable.ic_smart_location).into(v);
        }
    }

    /**
     * Same as loadImage, but with the caller's drawable resource in place of ic_smart_location.
     */
    public static void loadImageWithPlaceholder(ImageView v, String url, int placeholder) {
        if(!TextUtils.isEmpty(url)) {
            Picasso.get().load(url).placeholder(placeholder).error(placeholder).into(v);
        } else {
            Picasso.get().load("http").placeholder(placeholder).error(placeholder).into(v);
        }
    }
}
