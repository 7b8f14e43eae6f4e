/*
 * Formats Y-axis labels with grouping separators, showing no decimals until setDecimalPlaces is
 * called.
 */
package com.taldarel;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;

import java.text.DecimalFormat;

public class DecimalPlacesYAxisValueFormatter implements YAxisValueFormatter {

    int decimalPlaces = 0;

    private DecimalFormat mFormat = new DecimalFormat("###,###,##0"); // no decimals until set


    @Override
    public String getFormattedValue(float value, YAxis yAxis) {
        return mFormat.format(value);
    }

    /**
     * Builds a fresh pattern each time, so a call replaces the old one rather than adding to it: 3
     * places gives "###,###,##0.000" and 0.5 prints as 0.500, while zero or a negative count keeps
     * whole numbers.
     */
    public void setDecimalPlaces(int places){
        decimalPlaces = places;
        String format = "###,###,##0";
        if (decimalPlaces > 0){
            format = format+".";
        }
        for (int x = 0; x < decimalPlaces; x++){
            format = format + "0";
        }
        mFormat = new DecimalFormat(format);
    }
}
