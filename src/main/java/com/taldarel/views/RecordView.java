/*
 * Shows one Record as a date and a wrapping row of "name: value units" labels, one per Recordset.
 * setContent drives it: it sets the date from the record and builds the label strings by looking
 * up each set's id in the record. It then replaces the FlowLayout's children with new white
 * TextViews.
 */
package com.taldarel.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.widget.Space;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldarel.FlowLayout;
import com.taldarel.R;
import com.taldarel.support.Record;
import com.taldarel.support.Recordset;

import java.util.ArrayList;

public class RecordView extends LinearLayout {
    TextView recordDate;
    FlowLayout recordsFlow;
    Space recordSpace;
    Context mContext;
    /**
     * Right padding in pixels on each label, separating labels on one line.
     */
    int recordsSpacing = 30;
    /**
     * Bottom padding in pixels on each label; at 0, wrapped lines sit directly under each other.
     */
    int lineSpacing = 0;

    public RecordView(Context context) {
        this(context, null);
    }

    public RecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RecordViewAttributes, 0, 0);
        a.recycle();

        this.setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.START);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.record_view_layout, this, true);

        recordDate = (TextView) findViewById(R.id.recordDate);
        recordsFlow = (FlowLayout) findViewById(R.id.recordsFlow);
        recordSpace = (Space) findViewById(R.id.recordSpace);
    }

    public void setDate(String date) {
        recordDate.setText(date);
    }

    public void setNoBottom() {
        recordSpace.setVisibility(View.GONE);
    }

    public void setContent(Record theRecord, ArrayList<Recordset> theRecordsets) {
        setDate(theRecord.getTimeAsString());
        // The date is set first, so it stays even when building the labels fails part way.
        addRecords(recordsToArrayList(theRecord, theRecordsets));
    }

    private ArrayList<String> recordsToArrayList(Record theRecord, ArrayList<Recordset> theRecordsets) {
        ArrayList<String> theRecordsList = new ArrayList<String>();

        try {
            // A null list throws here and is caught below, giving an empty list.
            if (theRecordsets.size() > 0) {
                for (int i = 0; i < theRecordsets.size(); i++) {
                    Recordset theRecordset = theRecordsets.get(i);
                    int setId = theRecordset.getSetId();
                    String units = theRecordset.getUnits();
                    String name = theRecordset.getName();
                    // If the record has no entry for setId this throws, and the catch keeps only
                    // the labels built so far.
                    String setValue = theRecord.getRecordEntry(setId).getRecord();

                    // A missing value prints as empty, e.g. name "Weight", units "kg" gives
                    // "Weight:  kg" with two spaces.
                    if (setValue == null)
                        setValue = "";

                    theRecordsList.add(name + ": " + setValue + " " + units);
                }
            }
        }
        catch (Exception e) {
            // Exceptions are logged and swallowed, so partial results are still shown.
            e.printStackTrace();
            Log.e("PTD", "Exception Caught: " + e.toString());
        }

        return theRecordsList;
    }

    private void addRecords(ArrayList<String> theRecords) {
        // Clears earlier labels so that reusing the view does not pile up entries from a previous
        // record.
        recordsFlow.removeAllViews();

        if (theRecords.size() > 0) {
            // One LayoutParams instance is shared by every label.
            FlowLayout.LayoutParams lparams = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);

            for (int i = 0; i < theRecords.size(); i++) {
                TextView haTextView = new TextView(mContext);
                haTextView.setTextColor(Color.WHITE);
                haTextView.setText(theRecords.get(i));
                haTextView.setLayoutParams(lparams);
                // Only right and bottom padding are set: right spaces labels along a line, bottom
                // spaces wrapped lines.
                haTextView.setPadding(0, 0, recordsSpacing, lineSpacing); //Number of pixels to add to all four edges of the padding
                recordsFlow.addView(haTextView);
            }
        }
    }
}
