/*
 * Turns chart Y-axis values into time text by handing each value, as whole seconds, to a
 * TimeHelper.
 */
package com.taldarel;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.taldarel.support.TimeHelper;

public class TimeYAxisFormatter implements YAxisValueFormatter {
    TimeHelper timeHelper = new TimeHelper();

    TimeYAxisFormatter()
    {

    }

    @Override
    public String getFormattedValue(float value, YAxis yAxis) {
        // The cast drops the fraction, so 90.9 is formatted as 90 seconds.
        return timeHelper.secondsToTimeString((int) value);
    }
}
