/*
 * A Spinner that reports a selection to its listener even when the chosen position equals the
 * current one. Before each selection it resets a private field of the framework's AdapterView by
 * reflection, which makes the framework report the repeated position, and only when that reset
 * fails does it call the listener itself.
 */
package com.taldarel;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.lang.reflect.Field;

public class NDSpinner extends Spinner {

    public NDSpinner(Context context) {
        super(context);
    }

    public NDSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NDSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Starting from NDSpinner, three superclass steps reach AdapterView. Any failure is only
     * logged at debug level, and the selection still goes ahead. Returns whether the reset took.
     */
    private boolean ignoreOldSelectionByReflection() {
        try {
            // the field lives three levels above this class
            Field field = getClass().getSuperclass().getSuperclass().getSuperclass()
                    .getDeclaredField("mOldSelectedPosition");
            field.setAccessible(true);
            field.setInt(this, INVALID_POSITION); // set to -1
            return true;
        } catch (Exception e) {
            Log.d("Exception Private", "ex", e);
            return false;
        }
    }

    @Override
    public void setSelection(int position, boolean animate) {
        // The comparison is taken before the reset and the super call, because the super call
        // changes the selected position.
        boolean sameSelected = position == getSelectedItemPosition();
        boolean reset = ignoreOldSelectionByReflection();
        super.setSelection(position, animate);
        if (sameSelected && !reset) {
            // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
            AdapterView.OnItemSelectedListener listener = getOnItemSelectedListener();
            if (listener != null) {
                // The listener gets the view and id now selected, just as a normal selection
                // change would report them.
                listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
            }
        }
    }

    @Override
    public void setSelection(int position) {
        ignoreOldSelectionByReflection();
        super.setSelection(position);
    }

}
