/*
 * Stands in for MPAndroidChart 2.x's com.github.mikephil.charting.data.LineData: the x labels and the
 * line data sets a LineChart draws.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class LineData {

    private final String[] mXVals;
    private final List<LineDataSet> mDataSets;

    public LineData(String[] xVals, LineDataSet dataSet) {
        mXVals = xVals;
        mDataSets = new ArrayList<>();
        mDataSets.add(dataSet);
    }

    public LineData(String[] xVals, List<LineDataSet> dataSets) {
        mXVals = xVals;
        mDataSets = dataSets;
    }

    public String[] getXVals() {
        return mXVals;
    }

    public List<LineDataSet> getDataSets() {
        return mDataSets;
    }
}
