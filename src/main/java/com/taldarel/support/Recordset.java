package com.taldarel.support;

/**
 * One kind of value recorded for an exercise or extra (e.g. "Weight" in "kg"). Units id 3 is
 * time, entered with the seconds time picker and stored as a time string.
 */
public class Recordset {

    private String name;
    private String units;
    private int setId;
    private int unitsId;

    public Recordset(String name, String units, int setId, int unitsId) {
        this.name = name;
        this.units = units;
        this.setId = setId;
        this.unitsId = unitsId;
    }

    public String getName() {
        return name;
    }

    public String getUnits() {
        return units;
    }

    public int getSetId() {
        return setId;
    }

    public boolean isTime() {
        return unitsId == 3;
    }
}
