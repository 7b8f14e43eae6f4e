/*
 * Turns chart point values into time text by handing each value, as whole seconds, to a TimeHelper,
 * as TimeYAxisFormatter does for the axis labels.
 */
package com.taldarel;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.taldarel.support.TimeHelper;

public class TimeChartValueFormatter implements ValueFormatter {
    TimeHelper timeHelper = new TimeHelper();

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex,
                                    ViewPortHandler viewPortHandler) {
        return timeHelper.secondsToTimeString((int) value);
    }
}
