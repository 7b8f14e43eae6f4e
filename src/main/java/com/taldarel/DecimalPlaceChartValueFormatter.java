/*
 * Formats chart values as whole numbers with grouping separators until setDecimalPlaces switches
 * the pattern to a fixed number of decimals.
 */
package com.taldarel;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

public class DecimalPlaceChartValueFormatter implements ValueFormatter {

    int decimalPlaces = 0;

    private DecimalFormat mFormat = new DecimalFormat("###,###,##0"); // no decimals until set

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex,
                                    ViewPortHandler viewPortHandler) {
        return mFormat.format(value);
    }

    /**
     * Rebuilds the pattern from scratch on each call, so for 2 places it becomes "###,###,##0.00"
     * and 1234.567 prints as 1,234.57; zero or a negative count leaves no decimal point.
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
