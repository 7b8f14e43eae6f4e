package com.taldarel.support;

import java.util.ArrayList;

/**
 * One saved result of an exercise or extra: the date it is for (seconds since 1970), when it was
 * saved, and one RecordEntry per recordset, in recordset order.
 */
public class Record {

    private int time;
    private int saveTime;
    private ArrayList<RecordEntry> recordEntries = new ArrayList<RecordEntry>();

    public Record(int time, int saveTime) {
        this.time = time;
        this.saveTime = saveTime;
    }

    public int getTime() {
        return time;
    }

    /**
     * The date as "EEE d MMM yy", e.g. "Tue 5 Mar 24", the form the notes tab shows.
     */
    public String getTimeAsString() {
        return new TimeHelper().timestampToLongDate(time);
    }

    public void addRecordEntry(RecordEntry recordEntry) {
        recordEntries.add(recordEntry);
    }

    /**
     * The entry for the given set id. A record without one gives an empty entry, so callers can
     * read getRecord() straight away.
     */
    public RecordEntry getRecordEntry(int setId) {
        for (RecordEntry recordEntry : recordEntries) {
            if (recordEntry.getSetId() == setId) {
                return recordEntry;
            }
        }
        return new RecordEntry(setId);
    }
}
