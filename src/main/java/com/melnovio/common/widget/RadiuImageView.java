/*
 * onDraw rebuilds the clip path from the view's current size on every draw and clips the canvas
 * before the image is drawn.
 */
package com.melnovio.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView clipped to a rounded rectangle (corner radius 8 dp).
 */
public class RadiuImageView extends ImageView {
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();
    /**
     * Field initializers run after the ImageView constructor, so resources are ready here; at
     * density 2.0 the radius is 16 px.
     */
    private final float radius = 8 * getResources().getDisplayMetrics().density;

    public RadiuImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        // The clip has to be set before super.onDraw, or the image is drawn without it.
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
