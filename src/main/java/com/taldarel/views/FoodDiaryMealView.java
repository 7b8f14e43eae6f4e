/*
 * Shows a labelled, editable meal description box. The label and initial text come from XML
 * attributes, and callers can change the label, text, minimum lines and colours. getDescription
 * returns the edited text passed through Helper.onlyAscii, using a Helper built once from the
 * context.
 */
package com.taldarel.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldarel.CustomColors;
import com.taldarel.R;
import com.taldarel.support.Helper;

public class FoodDiaryMealView extends LinearLayout {
    TextView mealLabel;
    EditText mealDescriptionHolder;
    Helper helper;
    Context mContext;

    public FoodDiaryMealView(Context context) {
        this(context, null);
    }

    public FoodDiaryMealView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        this.helper = new Helper(mContext);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FoodDiaryMealAttributes, 0, 0);
        // Index 1 is read as the label and index 0 as the initial description, following the
        // styleable's attribute order.
        String labelText = a.getString(1);
        String descriptionText = a.getString(0);
        a.recycle();

        this.setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.START);
        this.setBackgroundColor(getResources().getColor(R.color.ptd_black_trans1));
        this.setPadding(15,15,15,15); //Number of pixels to add to all four edges of the padding

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.food_diary_meal_view_layout, this, true);

        // The inflated layout must place the label as child 0 and the EditText as child 1, or
        // these casts fail.
        mealLabel = (TextView) this.getChildAt(0);
        mealLabel.setText(labelText);

        mealDescriptionHolder = (EditText) this.getChildAt(1);
        mealDescriptionHolder.setText(descriptionText);
    }

    public void setName(String name) {
        mealLabel.setText(name);
    }

    public void setDescription(String descriptionForEntry) {

        mealDescriptionHolder.setText(descriptionForEntry);

    }

    public String getDescription() {
        // The filter is applied only on read, so the box still shows exactly what was typed.
        return helper.onlyAscii(mealDescriptionHolder.getText().toString());
    }

    public void setMinLines(int minLines) {
        mealDescriptionHolder.setMinLines(minLines);
    }

    public void setColors(CustomColors colors) {
        colors.updateEditText(mealDescriptionHolder);
    }
}
