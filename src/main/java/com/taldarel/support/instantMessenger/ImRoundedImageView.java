/*
 * Extends chatkit's RoundedImageView with a way to fill the view with a solid-colour bitmap of a
 * given pixel size, used for placeholders and overlay backgrounds; the three constructors only
 * pass through, so the view can be built in code or from XML.
 */
package com.taldarel.support.instantMessenger;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;

import com.stfalcon.chatkit.utils.RoundedImageView;

public class ImRoundedImageView extends RoundedImageView {

    public ImRoundedImageView(Context context) {
        super(context);
    }

    public ImRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImRoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setColorFromNewBitmap(Integer color, Integer widthPx, Integer heightPx) {
        int colorFromResources;
        // Context.getColor(int) exists from API 23 (M); older devices use the Resources variant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            colorFromResources = super.getContext().getColor(color);
        } else {
            colorFromResources = super.getContext().getResources().getColor(color);
        }

        // ARGB_8888 keeps alpha, so translucent colour resources stay translucent; width and
        // height must be positive or createBitmap throws, and each call allocates a new bitmap.
        Bitmap backgroundBitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888);
        backgroundBitmap.eraseColor(colorFromResources);
        setImageBitmap(backgroundBitmap);
    }
}
