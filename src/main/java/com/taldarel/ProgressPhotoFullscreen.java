/*
 * Displays one progress photo full screen with the action bar hidden. The photo comes from a local
 * file when the "filepath" extra points to an existing file; otherwise it is fetched from the
 * "url" extra through Picasso, with a placeholder shown while it loads. Colours are applied once
 * in onCreate, and any exception during setup is only logged.
 */
package com.taldarel;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.taldarel.support.FileHelper;
import com.squareup.picasso.Picasso;

public class ProgressPhotoFullscreen extends AppCompatActivity {

    ImageView photoImageView;
    Context mContext;
    FileHelper fileHelper;
    CustomColors colors;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);
            mContext = this;
            fileHelper = new FileHelper(mContext);
            colors = new CustomColors(mContext);
            setContentView(R.layout.progress_photo_fullscreen);
            // Hidden before setColors runs, so updateActionBar still receives the bar but the bar
            // is not shown.
            this.getSupportActionBar().hide(); // Hide header bar

            // Update colors
            setColors();

            photoImageView = (ImageView)findViewById(R.id.photoImageView);

            // File
            Intent intent = getIntent();
            String filePath = intent.getStringExtra("filepath");
            String url = intent.getStringExtra("url");

            if (fileHelper.fileExists(filePath)) {
                // decodeFile returns null when the file cannot be decoded, which leaves the image
                // view empty.
                Bitmap photoBmp = BitmapFactory.decodeFile(filePath);
                photoImageView.setImageBitmap(photoBmp);
            } else {
                // Picasso loads the image asynchronously and replaces the placeholder once the
                // photo is ready.
                Picasso.get().load(url)
                        .placeholder(R.drawable.thumbnail_placeholder)
                        .into(photoImageView);
            }
        } catch (Exception e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    public void setColors() {
        // Update colors
        ActionBar actionBar = this.getSupportActionBar();
        colors.updateActionBar(actionBar); // Will update colors / transparency

        ViewGroup backgroundLayout = (ViewGroup) findViewById(R.id.background_layout);
        colors.updateBackgroundImage(backgroundLayout);
    }
}
