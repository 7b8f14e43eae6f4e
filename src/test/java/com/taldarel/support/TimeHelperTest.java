/*
 * Checks TimeHelper's conversions: "Nh Nm Ns" duration strings to seconds and back, and the
 * current local wall-clock time as a timestamp in two daylight-saving zones. It also covers short
 * dates such as "3 Feb 25" to timestamps and back.
 */
package com.taldarel.support;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TimeHelperTest {

    private final TimeHelper timeHelper = new TimeHelper();

    @Test
    public void timeRecordsGoToSecondsAndBack() {
        // 1h 2m 3s is 3600 + 120 + 3 = 3723 seconds.
        assertEquals(3723, timeHelper.timeStringToSeconds("1h 2m 3s"));
        assertEquals("1h 2m 3s", timeHelper.secondsToTimeString(3723));
        // 300 seconds has no hour or second part; those parts are dropped and the minute part
        // keeps its trailing space.
        assertEquals("5m ", timeHelper.secondsToTimeString(300));
        assertEquals(0, timeHelper.timeStringToSeconds(""));
        // 90060 = 25 × 3600 + 60, so hours are not folded into days.
        assertEquals("25h 1m ", timeHelper.secondsToTimeString(90060));
    }

    @Test
    public void theLocalTimestampFollowsTheClockInADaylightSavingZone() throws Exception {
        TimeZone saved = TimeZone.getDefault();
        SimpleDateFormat asUtc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        asUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // One northern and one southern zone, so at any time of year at least one of them is
            // on daylight-saving time.
            for (String zone : new String[]{"Europe/London", "Australia/Sydney"}) {
                TimeZone.setDefault(TimeZone.getTimeZone(zone));
                // Formats now as local wall-clock text and parses it as UTC, giving epoch seconds
                // shifted by the zone's current offset; in London under summer time that is the
                // true epoch plus 3600.
                long clock = asUtc.parse(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).getTime() / 1000;
                assertEquals(zone, clock, timeHelper.timestampUTCHere(), 2);
            }
        } finally {
            // Restores the default zone so later tests do not run in Sydney or London time.
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void shortDatesParseAndABadOneGivesZero() {
        int timestamp = timeHelper.shortDateToTimestamp("3 Feb 25");
        assertEquals("3 Feb 25", timeHelper.timestampToShortDate(timestamp));
        assertEquals(0, timeHelper.shortDateToTimestamp("not a date"));
    }
}
