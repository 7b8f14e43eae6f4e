package com.taldarel.support;

import android.content.Context;

/**
 * Small conversions shared by the screens. The static ones need no context.
 */
public class Helper {

    Context mContext;

    public Helper(Context context) {
        this.mContext = context;
    }

    /**
     * "1" and "true" (any case) are true; anything else, "" included, is false.
     */
    public static boolean stringToBoolean(String value) {
        return value.equals("1") || value.equalsIgnoreCase("true");
    }

    /**
     * Any value other than 0 is true.
     */
    public static boolean intToBoolean(int value) {
        return value != 0;
    }

    /**
     * The index of the first element equal to value, or -1 when there is none.
     */
    public static int getIndexOf(String value, String[] array) {
        for (int i = 0; i < array.length; i++) {
            if (value.equals(array[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The number in the text, or 0 when the text is empty or not a whole number.
     */
    public int stringToInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The number in the text, or 0 when the text is empty or not a number.
     */
    public double stringToDouble(String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The text with every character outside 7-bit ASCII removed, e.g. "Café ✓" gives "Caf ".
     */
    public String onlyAscii(String text) {
        return text.replaceAll("[^\\x00-\\x7F]", "");
    }

    /**
     * The width of the screen in pixels.
     */
    public int getScreenWidth() {
        return mContext.getResources().getDisplayMetrics().widthPixels;
    }
}
