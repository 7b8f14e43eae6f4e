/*
 * Shows a simple dialog whose title and text come from the intent extras "title" and "content",
 * which NotificationService sets for its dialog tap option. Any failure is logged.
 */
package com.taldarel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

public class NotifyDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);

            Intent getData = getIntent();
            String content = getData.getStringExtra("content");
            String title = getData.getStringExtra("title");
            setTitle(title);
            setContentView(R.layout.notify_dialog);
            // The text view only exists after setContentView, so the content is applied after the
            // layout is set.
            TextView dialogContent = findViewById(R.id.dialog_content);
            dialogContent.setText(content);
        } catch (Exception ex) {
            Log.e("Exception", ex.toString());
        }
    }

}
