/*
 * Stands in for MPAndroidChart 2.x's com.github.mikephil.charting.components.YAxis: a left or right
 * value axis of a LineChart, with its range and the formatter of its labels.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

public class YAxis {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    private boolean mEnabled = true;
    private boolean mDrawGridLines = true;
    private boolean mStartAtZero = true;
    private Float mAxisMinValue;
    private Float mAxisMaxValue;
    private YAxisValueFormatter mValueFormatter;

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public void setStartAtZero(boolean startAtZero) {
        mStartAtZero = startAtZero;
    }

    public void setAxisMinValue(float min) {
        mAxisMinValue = min;
    }

    public void setAxisMaxValue(float max) {
        mAxisMaxValue = max;
    }

    /** The lowest value shown: the one set, else zero or the data's lowest value. */
    public float getAxisMinimum(float dataMin) {
        if (mAxisMinValue != null) {
            return mAxisMinValue;
        }
        return mStartAtZero ? Math.min(0f, dataMin) : dataMin;
    }

    /** The highest value shown: the one set, else the data's highest value. */
    public float getAxisMaximum(float dataMax) {
        return mAxisMaxValue != null ? mAxisMaxValue : dataMax;
    }

    public YAxisValueFormatter getValueFormatter() {
        return mValueFormatter;
    }

    public void setValueFormatter(YAxisValueFormatter formatter) {
        mValueFormatter = formatter;
    }
}
