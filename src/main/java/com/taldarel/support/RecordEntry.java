package com.taldarel.support;

/**
 * The value saved for one recordset (set id) in one Record, with the server's id for it.
 */
public class RecordEntry {

    private int setId;
    private int recordId;
    private String record = "";

    public RecordEntry(int setId) {
        this.setId = setId;
    }

    public int getSetId() {
        return setId;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    public String getRecord() {
        return record;
    }

    public void setRecord(String record) {
        this.record = record;
    }
}
