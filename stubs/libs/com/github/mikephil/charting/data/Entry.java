/*
 * Stands in for MPAndroidChart 2.x's com.github.mikephil.charting.data.Entry: one value at an index
 * into the chart's x labels.
 */
package com.github.mikephil.charting.data;

public class Entry {

    private final float mVal;
    private final int mXIndex;

    public Entry(float val, int xIndex) {
        mVal = val;
        mXIndex = xIndex;
    }

    public float getVal() {
        return mVal;
    }

    public int getXIndex() {
        return mXIndex;
    }
}
