/*
 * Converts between device-local times, epoch-second timestamps held in int, Date objects and
 * display strings, and between second counts and duration text such as "1h 30m 5s". Most
 * formatters are built on each call with the device's default time zone and locale;
 * timestampUTCToLongDate formats in UTC instead, and the schedule pair uses a fixed English
 * pattern. The duration methods feed each other. secondsToTimeString runs secondsToHMS and then
 * timeHMSToString, and timeStringToSeconds reads the map from parseTimeString; both maps are keyed
 * "seconds", "minutes" and "hours". The class has no fields, so no state carries between calls and
 * any instance will do.
 */
package com.taldarel.support;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class TimeHelper {

    public String currentDeviceDateTimeAsString () {

            Calendar cal = Calendar.getInstance();

            // The pattern uses the default zone and locale, a 24-hour clock and a two-digit year,
            // with no seconds.
            SimpleDateFormat sdf = new SimpleDateFormat("d MMM yy - HH:mm");

            return sdf.format(cal.getTime());
    }

    public String currentDeviceDateTimeAsStringWithSeconds () {

        Calendar cal = Calendar.getInstance();

        SimpleDateFormat sdf = new SimpleDateFormat("d MMM yy - HH:mm:ss");

        return sdf.format(cal.getTime());
    }

    public String timestampToShortDate (int timestamp) {

        // The int seconds value is widened to long before multiplying by 1000, so the millisecond
        // value cannot overflow int.
        Date d = new Date((long)timestamp * 1000);

        SimpleDateFormat sdf = new SimpleDateFormat("d MMM yy");

        return sdf.format(d);
    }

    public int shortDateToTimestamp (String shortDate) {

        // This reads text in the form timestampToShortDate writes. The text has no time, so the
        // result is midnight of that day in the device zone, and a round trip drops the time of
        // day.
        SimpleDateFormat formatter = new SimpleDateFormat("d MMM yy");

        // This stays 0 when parsing fails, so callers get 0 rather than an exception for
        // unreadable text.
        int timestamp = 0;

        try {

            Date date = formatter.parse(shortDate);
            Calendar c = Calendar.getInstance();
            c.setTime(date);

            timestamp = (int) (c.getTimeInMillis() / 1000);

        }

        catch(Exception e) {
            e.printStackTrace();

            Log.e("PTD", "Short date not parsed: " + e.toString());
        }


        return timestamp;
    }

    public String timestampToLongDate (int timestamp) {

        Date d = new Date((long)timestamp * 1000);

        SimpleDateFormat sdf = new SimpleDateFormat("EEE d MMM yy");

        return sdf.format(d);
    }
    public String timestampUTCToLongDate (int timestamp) {

        Date d = new Date((long)timestamp * 1000);

        SimpleDateFormat sdf = new SimpleDateFormat("EEE d MMM yy");
        // Unlike timestampToLongDate, the day is taken in UTC, so near midnight the two methods
        // can name different days.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        return sdf.format(d);
    }

    public int timestampUTCHere () {

        TimeZone tz = TimeZone.getDefault();

        int offset = tz.getOffset(System.currentTimeMillis());

        // The zone's offset at this instant, in milliseconds and including daylight saving, is
        // added to epoch time. In a zone one hour ahead of UTC the result is 3600 more than
        // currentTimestamp().
        return (int) ((System.currentTimeMillis()+offset)/1000);
    }

    public int timeStringToSeconds (String time) {

        Map<String, Integer> timeUnits;

        timeUnits = parseTimeString(time);

        // Example: "1h 30m" parses to hours 1, minutes 30 and seconds 0, giving 3600 + 1800 =
        // 5400. An empty string gives 0.
        int totalSeconds = timeUnits.get("seconds") + (timeUnits.get("minutes") * 60) + (timeUnits.get("hours") * 3600);

        return totalSeconds;
    }

    public String secondsToTimeString (int seconds) {

        Map<String, Integer> timeUnits;

        timeUnits = secondsToHMS( seconds );

        // Zero parts are left out, so 0 seconds gives an empty string, which timeStringToSeconds
        // reads back as 0.
        String timeString = timeHMSToString(timeUnits.get("hours"), timeUnits.get("minutes"), timeUnits.get("seconds"));

        return timeString;
    }

    public Map<String, Integer> secondsToHMS (int seconds) {

        // Multiplying by a long literal keeps the millisecond product in long range.
        long millis = seconds * 1000L;

        Map<String, Integer> returnDict;

        long days = TimeUnit.MILLISECONDS.toDays(millis);
        millis -= TimeUnit.DAYS.toMillis(days);
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        millis -= TimeUnit.HOURS.toMillis(hours);
        // Whole days are folded back into hours, so hours can exceed 23. For example, 90061
        // seconds splits into 1 day, 1 hour, 1 minute and 1 second, and the method returns hours
        // 25, minutes 1, seconds 1.
        hours += TimeUnit.DAYS.toHours(days);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        millis -= TimeUnit.MINUTES.toMillis(minutes);
        long remainingSeconds = TimeUnit.MILLISECONDS.toSeconds(millis);

        returnDict = new LinkedHashMap<>();
        returnDict.put("seconds", (int)remainingSeconds);
        returnDict.put("minutes", (int)minutes);
        returnDict.put("hours", (int)hours);

        return returnDict;
    }

    public String timeHMSToString (int hours, int minutes, int seconds) {

        String timeString = "";

        // Example: (1, 1, 1) gives "1h 1m 1s" and (2, 0, 0) gives "2h " with a trailing space.
        // parseTimeString still accepts the trailing space because split drops trailing empty
        // tokens.
        timeString += hours > 0 ? Integer.toString(hours) + "h " : "";
        timeString += minutes > 0 ? Integer.toString(minutes) + "m " : "";
        timeString += seconds > 0 ? Integer.toString(seconds) + "s" : "";

        return timeString;
    }

    public Map <String, Integer> parseTimeString (String timeString) {

        Map<String, Integer> returnDict;
        int seconds = 0;
        int minutes = 0;
        int hours = 0;
        String delims = " ";

        if (!timeString.equals("")) {

            // Each space-separated token is read as a number followed by a one-letter unit. A
            // later token with the same unit replaces an earlier one, and a token ending in any
            // other letter is ignored.
            String[] tokens = timeString.split(delims);

            for (int i = 0; i < tokens.length; i++) {

                String lastCharacter = tokens[i].substring(tokens[i].length() - 1);
                String valueUnit = tokens[i].substring(0, tokens[i].length() - 1);

                if (lastCharacter.equals("h")) {

                    hours = Integer.parseInt(valueUnit);
                } else if (lastCharacter.equals("m")) {

                    minutes = Integer.parseInt(valueUnit);
                } else if (lastCharacter.equals("s")) {

                    seconds = Integer.parseInt(valueUnit);
                }
            }
        }

        returnDict = new LinkedHashMap<>();
        returnDict.put("seconds", seconds);
        returnDict.put("minutes", minutes);
        returnDict.put("hours", hours);

        return returnDict;
    }

    public int getYearFromTimestamp (int timestamp) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis((long)timestamp * 1000);

        return calendar.get(Calendar.YEAR);
    }

    public int getMonthFromTimestamp (int timestamp) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis((long)timestamp * 1000);

        // Calendar.MONTH is zero-based, so January returns 0.
        return calendar.get(Calendar.MONTH);
    }

    public int currentTimestamp () {

        // Integer division drops the fraction, giving whole seconds since the epoch.
        int timestamp = (int) (System.currentTimeMillis()/1000);

        return timestamp;

    }

    public Date scheduleDateStringToDate (String dateString) {

        // The fixed English locale keeps the day and month names and the AM/PM marker the same on
        // every device. "hh" together with "aaa" means a 12-hour clock.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE MMM dd yyyy hh:mm:ss aaa", Locale.ENGLISH);
        // If parsing fails, this current-time Date is returned, so a bad string yields the present
        // moment rather than null.
        Date dateObj = new Date();

        try {
            dateObj = simpleDateFormat.parse(dateString);
        } catch (ParseException e) {
            System.out.println("Exception "+e);
        }

        return dateObj;
    }

     public String scheduleDatetoString (Date dateObj) {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE MMM dd yyyy hh:mm:ss aaa", Locale.ENGLISH);

        String dateString = simpleDateFormat.format(dateObj);

        return dateString;
    }

    public long dateToTimeSince1970(Date date) {


        Calendar calendar = Calendar.getInstance();

        calendar.setTime(date);

        long mSecondsFrom1970 = calendar.getTimeInMillis();

        // Integer division drops the milliseconds, so passing the result to timeSince1970ToDate
        // gives back the time rounded down to the second.
        long secondsFrom1970 = mSecondsFrom1970/1000;

        return  secondsFrom1970;
    }


    public Date timeSince1970ToDate(long timeSince1970) {

        long timeSince1970MilliSeconds = timeSince1970 * 1000;

        Date date = new Date(timeSince1970MilliSeconds);

        return date;
    }
}
