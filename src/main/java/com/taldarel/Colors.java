/*
 * Static helpers for theming. One converts density-independent pixels to pixels, one copies a
 * server theme JSON into the "com.taldarel" shared preferences under camel-case keys, and one
 * tests whether a string parses as a color. The three methods share no state with each other, and
 * callers pass a Context each time one is needed.
 */
package com.taldarel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class Colors {

    static String globalLogoFilename ="";

    static Context globalContext;

    /**
     * Scales dps by the display density; for example, 16 dp on a density-2.0 screen returns 32.0
     * px.
     */
    public static float dpToPx(Context con, int dps){
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, con.getResources().getDisplayMetrics());
    }

    /**
     * Skips the sentinel replies "notset", "notallowed" and "", so stored colors remain. Each JSON
     * key is saved under a renamed key, e.g. big_title_bottom becomes bigTitleBottom. optString
     * yields "" for a missing key, so an absent field overwrites the stored value with "".
     * Malformed JSON is only logged and nothing is written.
     */
    public static void saveColors(Context con, String jsonResult){
        if(!jsonResult.equals("notset") && !jsonResult.equals("notallowed") && !jsonResult.equals("")) {
            try {
                JSONObject obj = new JSONObject(jsonResult);
                String moreColorTop = obj.optString("more_color_top");
                String moreColorBottom = obj.optString("more_color_bottom");
                String moreColorText = obj.optString("more_color_text");

                String bigTitleColorTop = obj.optString("big_title_color_top");
                String bigTitleColorBottom = obj.optString("big_title_bottom");
                String bigTitleColorText = obj.optString("big_title_text");

                String smallTitleColorTop = obj.optString("small_title_color_top");
                String smallTitleColorBottom = obj.optString("small_title_bottom");
                String smallTitleColorText = obj.optString("small_title_text");

                String buttonColorTop = obj.optString("button_color_top");
                String buttonColorBottom = obj.optString("button_color_bottom");
                String buttonColorText = obj.optString("button_text");
                String buttonColorBorder = obj.optString("button_color_border");
                String buttonColorPressedTop = obj.optString("button_color_top_pressed");
                String buttonColorPressedBottom = obj.optString("button_color_bottom_pressed");

                String videoColor = obj.optString("behind_video_color");

                String splashColor = obj.optString("splash_bg_color");

                String logoFilename = obj.optString("logo_filename");

                String usingCustomLogos = obj.optString("using_custom_logo");

                SharedPreferences.Editor editor = con.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE).edit();

                editor.putString("moreColorTop", moreColorTop);
                editor.putString("moreColorBottom", moreColorBottom);
                editor.putString("moreColorText", moreColorText);

                editor.putString("bigTitleColorTop", bigTitleColorTop);
                editor.putString("bigTitleBottom", bigTitleColorBottom);
                editor.putString("bigTitleText", bigTitleColorText);

                editor.putString("smallTitleColorTop", smallTitleColorTop);
                editor.putString("smallTitleBottom", smallTitleColorBottom);
                editor.putString("smallTitleText", smallTitleColorText);

                editor.putString("buttonColorTop", buttonColorTop);
                editor.putString("buttonColorBottom", buttonColorBottom);
                editor.putString("buttonText", buttonColorText);
                editor.putString("buttonColorBorder", buttonColorBorder);
                editor.putString("buttonColorTopPressed", buttonColorPressedTop);
                editor.putString("buttonColorBottomPressed", buttonColorPressedBottom);

                editor.putString("behindVideoColor", videoColor);

                editor.putString("splashBgColor", splashColor);

                editor.putString("usingCustomLogo", usingCustomLogos);

                // commit writes synchronously, so reads made after this call see the new values.
                editor.commit(); // commit changes
            } catch(Exception e) {
                Log.e("Exception", e.toString());
            }
        }
    }

    // checks a string for valid color code, returns bool
    public static boolean checkHex(String color) {
        // Color.parseColor accepts #RRGGBB, #AARRGGBB and a set of color names; any other string
        // throws IllegalArgumentException and leaves condition false. For example, "#FF0000" is
        // valid but "FF0000" without # is not.
        boolean condition = false;
        try {
            Color.parseColor(color);
            condition = true; // Only if it succeeds we will return true.
        } catch(IllegalArgumentException e) {

        }
        return condition;
    }
}
