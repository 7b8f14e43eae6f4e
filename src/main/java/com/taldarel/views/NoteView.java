/*
 * Shows one note as a date line above its content, followed by a spacer that setNoBottom removes.
 * The layout is inflated into this view and its children are looked up by id once in the
 * constructor; the setters only replace text or hide the spacer.
 */
package com.taldarel.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.widget.Space;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldarel.R;

public class NoteView extends LinearLayout {
    TextView noteContent;
    TextView noteDate;
    Space noteSpace;

    public NoteView(Context context) {
        this(context, null);
    }

    public NoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The styled attributes are obtained and recycled without any value being read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NoteViewAttributes, 0, 0);
        a.recycle();

        this.setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.START);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.note_layout, this, true);

        noteDate = (TextView) findViewById(R.id.noteDate);
        noteContent = (TextView) findViewById(R.id.noteContent);
        noteSpace = (Space) findViewById(R.id.noteSpace);
    }

    public void setDate(String date) {
        noteDate.setText(date);
    }

    public void setContent(String content) {
        noteContent.setText(content);
    }

    public void setNoBottom() {
        // GONE rather than INVISIBLE, so the spacer takes no room at all.
        noteSpace.setVisibility(View.GONE);
    }
}
