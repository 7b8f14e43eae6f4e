/*
 * Shows a label above a spinner for one adherence entry and keeps a short code for the chosen
 * option. The spinner listener maps display strings to the codes "X", "O", "*", "N/A" or empty.
 * setData does the reverse and selects the matching row. getData returns whichever code was
 * written last. Both mappings rely on the spinner's adapter containing these display strings and
 * "Select".
 */
package com.taldarel.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldarel.R;

public class AdherenceChartEntryView extends LinearLayout {
    TextView entryLabel;
    Spinner spinner;
    String spinnerValue;

    public AdherenceChartEntryView(Context context) {
        this(context, null);
    }

    public AdherenceChartEntryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AdherenceChartEntryAttributes, 0, 0);
        // Index 1 of the styleable array is read as the label, which depends on the attribute
        // order in the styleable declaration.
        String labelText = a.getString(1);
        // Returns the TypedArray to its pool; it must not be read after this.
        a.recycle();

        this.setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.CENTER_HORIZONTAL);
        this.setBackgroundColor(getResources().getColor(R.color.ptd_black_trans1));
        this.setPadding(15,15,15,15); //Number of pixels to add to all four edges of the padding

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.adherence_chart_entry_layout, this, true);

        // Children are taken by position: the inflated layout must put the label first and the
        // spinner second, or these casts fail.
        entryLabel = (TextView) this.getChildAt(0);
        entryLabel.setText(labelText);

        spinner = (Spinner) this.getChildAt(1);

        // Needs spinner assigned first; the listener reads spinner's selected item rather than its
        // pos argument.
        addListenerOnSpinnerItemSelection();
    }

    // map the selected spinner item to its short value
    public void addListenerOnSpinnerItemSelection() {
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String selectedValue = spinner.getSelectedItem().toString();
                if (selectedValue.equals("Compliant (X)")) {
                    spinnerValue = "X";
                } else if (selectedValue.equals("Missed (O)")) {
                    spinnerValue = "O";
                } else if (selectedValue.equals("Non Compliant (*)")) {
                    spinnerValue = "*";
                } else if (selectedValue.equals("N/A")) {
                    spinnerValue = "N/A";
                } else {
                    // Any other text, such as the "Select" prompt, clears the code.
                    spinnerValue = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    public void setName(String name) {
        entryLabel.setText(name);
    }

    /**
     * Null and unknown codes both end as an empty value with the "Select" row chosen; the
     * selection change may later fire the listener, which maps the row back to the same code.
     */
    public void setData(String dataForEntry) {
        if (dataForEntry == null)
            spinnerValue = "";
        else
            spinnerValue = dataForEntry;

        if (spinnerValue.equals("X"))
            spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition("Compliant (X)"));
        else if (spinnerValue.equals("O"))
            spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition("Missed (O)"));
        else if (spinnerValue.equals("*"))
            spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition("Non Compliant (*)"));
        else if (spinnerValue.equals("N/A"))
            spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition("N/A"));
        else {
            spinnerValue = "";
            spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition("Select"));
        }
    }

    public String getData() {
        return spinnerValue;
    }
}
