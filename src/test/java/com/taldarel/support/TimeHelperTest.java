package com.taldarel.support;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeHelperTest {

    private final TimeHelper timeHelper = new TimeHelper();

    @Test
    public void timeRecordsGoToSecondsAndBack() {
        assertEquals(3723, timeHelper.timeStringToSeconds("1h 2m 3s"));
        assertEquals("1h 2m 3s", timeHelper.secondsToTimeString(3723));
        assertEquals("5m ", timeHelper.secondsToTimeString(300));
        assertEquals(0, timeHelper.timeStringToSeconds(""));
    }

    @Test
    public void shortDatesParseAndABadOneGivesZero() {
        int timestamp = timeHelper.shortDateToTimestamp("3 Feb 25");
        assertEquals("3 Feb 25", timeHelper.timestampToShortDate(timestamp));
        assertEquals(0, timeHelper.shortDateToTimestamp("not a date"));
    }
}
