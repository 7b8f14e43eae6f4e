/*
 * Checks how the chart formatters turn float values into axis and point labels, both for time sets
 * and for number sets with a chosen count of decimal places.
 */
package com.taldarel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChartFormattersTest {

    @Test
    public void timeSetsShowTimeTextOnAxisAndPoints() {
        // 3723 s is 3600 + 120 + 3, giving 1h 2m 3s.
        assertEquals("1h 2m 3s", new TimeYAxisFormatter().getFormattedValue(3723f, null));
        // 90.9 shows as 1m 30s, so the fraction of a second is dropped rather than rounded.
        assertEquals("1m 30s", new TimeYAxisFormatter().getFormattedValue(90.9f, null));
        assertEquals("2m 5s", new TimeChartValueFormatter().getFormattedValue(125f, null, 0, null));
    }

    @Test
    public void numberSetsShowGroupedDigitsWithTheSetDecimalPlaces() {
        DecimalPlaceChartValueFormatter values = new DecimalPlaceChartValueFormatter();
        // With no places set, 1234.567 rounds to 1235 and is shown with a grouping comma.
        assertEquals("1,235", values.getFormattedValue(1234.567f, null, 0, null));
        values.setDecimalPlaces(2);
        assertEquals("1,234.57", values.getFormattedValue(1234.567f, null, 0, null));

        DecimalPlacesYAxisValueFormatter axis = new DecimalPlacesYAxisValueFormatter();
        assertEquals("1,500", axis.getFormattedValue(1500f, null));
        axis.setDecimalPlaces(3);
        // Three places pad 0.5 out to 0.500.
        assertEquals("0.500", axis.getFormattedValue(0.5f, null));
    }
}
