package com.taldarel.support;

import org.json.JSONObject;

/**
 * A change to one program entry's prescription for one scheduled event, from the "overrides" array
 * of the checkClientContent reply. Keys: event_id, entry_id, sets, reps, tempo, rest, time and
 * intensity. A missing or non-numeric id reads as 0.
 */
public class OverrideEntry {

    private int eventId;
    private int entryId;
    private String sets;
    private String reps;
    private String tempo;
    private String rest;
    private String time;
    private String intensity;

    public OverrideEntry(JSONObject json) {
        this.eventId = json.optInt("event_id");
        this.entryId = json.optInt("entry_id");
        this.sets = json.optString("sets");
        this.reps = json.optString("reps");
        this.tempo = json.optString("tempo");
        this.rest = json.optString("rest");
        this.time = json.optString("time");
        this.intensity = json.optString("intensity");
    }

    public int getEventId() {
        return eventId;
    }

    public int getEntryId() {
        return entryId;
    }

    public String getSets() {
        return sets;
    }

    public String getReps() {
        return reps;
    }

    public String getTempo() {
        return tempo;
    }

    public String getRest() {
        return rest;
    }

    public String getTime() {
        return time;
    }

    public String getIntensity() {
        return intensity;
    }
}
