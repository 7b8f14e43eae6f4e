/*
 * Stands in for ChatKit's (com.github.stfalcon:chatkit) RoundedImageView, which no registry here
 * serves. An image view whose four corners can be rounded: setCorners takes a dimen resource id
 * for each corner (0 keeps that corner square), and onDraw clips the image to that outline.
 */
package com.stfalcon.chatkit.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class RoundedImageView extends AppCompatImageView {

    private float[] radii = new float[8];

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCorners(int leftTop, int rightTop, int rightBottom, int leftBottom) {
        int[] corners = {leftTop, rightTop, rightBottom, leftBottom};
        for (int j = 0; j < corners.length; j++) {
            float radius = corners[j] == 0 ? 0 : getResources().getDimension(corners[j]);
            radii[j * 2] = radius;
            radii[j * 2 + 1] = radius;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path outline = new Path();
        outline.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radii, Path.Direction.CW);
        canvas.clipPath(outline);
        super.onDraw(canvas);
    }
}
