/*
 * Runs the records tab: it parses recordsets, each with a name, units and ids, and records that
 * hold one entry per recordset, then shows each record as a RecordView row or a no-data message.
 * ResultsMain passes both arrays through updateFromMain. Recordsets must be parsed first, because
 * each record's entries are looked up by the set ids now in recordsets. As in the notes tab, data
 * can arrive before the view exists, and onCreateView renders whatever is stored.
 */
package com.taldarel;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taldarel.support.Record;
import com.taldarel.support.RecordEntry;
import com.taldarel.support.Recordset;
import com.taldarel.support.TimeHelper;
import com.taldarel.views.RecordView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultsRecordsFragment extends Fragment {

    ViewGroup recordsHolder;
    ViewGroup noDataMessage;
    Context mContext;
    TimeHelper timeHelper = new TimeHelper();
    /**
     * recordsets fix which entries each record holds and in what order; both lists are cleared and
     * rebuilt on every update.
     */
    ArrayList<Recordset> recordsets = new ArrayList<>();
    ArrayList<Record> records = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this.getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.results_records_layout,container, false);
        recordsHolder = (ViewGroup) view.findViewById(R.id.recordsHolder);
        noDataMessage = (ViewGroup) view.findViewById(R.id.noDataMessage);
        this.showRecords();
        return view;
    }

    public void updateFromMain(JSONArray recordsets, JSONArray records){
        this.updateRecordSets(recordsets);
        // Must come after updateRecordSets, since updateRecords reads set ids from the newly
        // parsed recordsets.
        this.updateRecords(records);
        // Skips rendering while there is no view; onCreateView shows the stored data later.
        if (this.getView()!=null){
            this.showRecords();
        }
    }

    public void updateRecordSets(JSONArray recordsets){
        this.recordsets.clear();
        try {
            if (recordsets.length()>0) {
                for (int i = 0; i < recordsets.length(); i++) {
                    JSONObject setObj = recordsets.getJSONObject(i);
                    // getString throws when a key is missing, and parseInt throws on non-numeric
                    // ids; either one ends the loop through the catch, keeping only the recordsets
                    // already added.
                    Recordset rs = new Recordset(setObj.getString("name"),
                            setObj.getString("units"),
                            Integer.parseInt(setObj.getString("set_id")),
                            Integer.parseInt(setObj.getString("units_id"))
                    );
                    this.recordsets.add(rs);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PTD", "Updating Recordsets Caught: " + e.toString());
        }
    }

    public void updateRecords(JSONArray records){
        this.records.clear();
        for (int i = 0; i < records.length(); i++) {
            try {
                JSONObject recordObj = records.getJSONObject(i);
                String theDate = recordObj.optString("time_string");
                // time_string is converted like the notes' dates; save_time must be an integer
                // string or parseInt throws.
                int time = (int) timeHelper.dateToTimeSince1970(timeHelper.scheduleDateStringToDate(theDate));
                int saveTime  = Integer.parseInt(recordObj.optString("save_time"));
                // The "records" field is a JSON object stored as a string and keyed by set id as
                // text. For example, recordsets with set ids 3 and 5 make the inner loop read keys
                // "3" and "5", each an object with "record" and "record_id", and give two entries
                // in recordset order.
                JSONObject recordEntries = new JSONObject(recordObj.optString("records"));
                Record record = new Record(time,saveTime);
                for (int j = 0; j < this.recordsets.size(); j++) {
                    int setId = this.recordsets.get(j).getSetId();
                    RecordEntry recordEntry = new RecordEntry(setId);
                    // A missing key, as in a record saved before its set was added, gives an
                    // entry with no record.
                    JSONObject recordEntryObj = new JSONObject(recordEntries.optString(Integer.toString(setId), "{}"));
                    recordEntry.setRecord(recordEntryObj.optString("record"));
                    recordEntry.setRecordId(Integer.parseInt(recordEntryObj.optString("record_id", "0")));
                    record.addRecordEntry(recordEntry);
                }
                this.records.add(record);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("PTD", "Updating Records Caught: " + e.toString());
            }
        }
    }

    public void showRecords(){
        recordsHolder.removeAllViews();
        if (this.records.size() == 0){
            this.noDataMessage.setVisibility(View.VISIBLE);
        } else {
            this.noDataMessage.setVisibility(View.GONE);
            for (int i = 0; i < this.records.size(); i++) {
                Record record = this.records.get(i);
                RecordView rv = new RecordView(this.mContext);
                // Each row gets the full recordsets list so it can match entries to their sets;
                // the last row gets setNoBottom.
                rv.setContent(record, this.recordsets);
                if (i==this.records.size()-1){
                    rv.setNoBottom();
                }
                recordsHolder.addView(rv);
            }
        }
    }
}
