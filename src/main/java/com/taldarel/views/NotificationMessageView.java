/*
 * Renders a NotificationMessage as title, content and time text, filled from the message during
 * construction. The message is kept in a field, so the three setters can be called again to
 * refresh text from it, and removeBottomSpace hides the trailing spacer. Both constructors need
 * the message as an extra argument, so the view is built in code rather than inflated from XML.
 */
package com.taldarel.views;

import android.content.Context;
import android.support.v4.widget.Space;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldarel.R;
import com.taldarel.support.NotificationMessage;
import com.taldarel.support.TimeHelper;

public class NotificationMessageView extends LinearLayout {
    NotificationMessage theNotificationMessage;
    Context mContext;
    TextView titleText;
    TextView contentText;
    TextView dateText;
    Space bottomSpace;
    TimeHelper timeHelper;

    public NotificationMessageView(Context context, NotificationMessage notificationMessage) {
        this(context, null, notificationMessage);
    }

    public NotificationMessageView(Context context, AttributeSet attrs, NotificationMessage notificationMessage) {
        super(context, attrs);
        this.mContext = context;
        this.setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.START);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.notification_message_view_layout, this, true);

        // timeHelper is created here, but the date text comes from the message's own time string.
        timeHelper = new TimeHelper();

        // Set before setUp runs, because every setter reads it; a null message makes the
        // constructor throw.
        this.theNotificationMessage = notificationMessage;

        //Reference views
        titleText = (TextView) findViewById(R.id.titleText);
        dateText = (TextView) findViewById(R.id.dateText);
        contentText = (TextView) findViewById(R.id.contentText);
        bottomSpace = (Space) findViewById(R.id.bottomSpace);
        // Runs only after all views are found, as each setter writes into one of them.
        setUp();
    }

    public void setUp() {
        setTitleText();
        setContentText();
        setDateText();
    }

    public void setDateText() {
        dateText.setText(theNotificationMessage.getTimeString());
    }

    public void setTitleText() {
        titleText.setText(theNotificationMessage.getTitle());
    }

    public void setContentText() {
        contentText.setText(theNotificationMessage.getContent());
    }

    public void removeBottomSpace() {
        bottomSpace.setVisibility(View.GONE);
    }
}
