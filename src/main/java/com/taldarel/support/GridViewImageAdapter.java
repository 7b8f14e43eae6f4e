/*
 * Fills the progress photo grid: one square ImageView, columnWidth on each side, per photo. A photo
 * waiting to be uploaded shows its local JPEG; a photo from the server shows its copy in
 * PTDProgressPhotos when there is one (the upload renames the JPEG to the server's file name there),
 * and is otherwise loaded from its url through Picasso. A tap opens the photo in
 * ProgressPhotoFullscreen with the "filepath" and "url" extras.
 */
package com.taldarel.support;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.taldarel.ProgressPhotoFullscreen;
import com.taldarel.R;

import java.io.File;
import java.util.ArrayList;

public class GridViewImageAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<Photo> photos;
    private int columnWidth;
    private FileHelper fileHelper;

    public GridViewImageAdapter(Activity activity, ArrayList<Photo> photos, int columnWidth) {
        this.activity = activity;
        this.photos = photos;
        this.columnWidth = columnWidth;
        fileHelper = new FileHelper(activity);
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            imageView = (ImageView) activity.getLayoutInflater().inflate(R.layout.grid_photo_cell, parent, false);
            imageView.setLayoutParams(new GridView.LayoutParams(columnWidth, columnWidth));
        } else {
            imageView = (ImageView) convertView;
        }

        Photo photo = photos.get(position);
        final String filePath = localPath(photo);
        final String url = photo.getPhotoUrl();

        if (fileHelper.fileExists(filePath)) {
            Picasso.get().load(new File(filePath))
                    .placeholder(R.drawable.thumbnail_placeholder)
                    .resize(columnWidth, columnWidth).centerCrop()
                    .into(imageView);
        } else {
            Picasso.get().load(url)
                    .placeholder(R.drawable.thumbnail_placeholder)
                    .resize(columnWidth, columnWidth).centerCrop()
                    .into(imageView);
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ProgressPhotoFullscreen.class);
                intent.putExtra("filepath", filePath);
                intent.putExtra("url", url);
                activity.startActivity(intent);
            }
        });

        return imageView;
    }

    // The local copy of the photo: the JPEG still to upload, or the server's file in PTDProgressPhotos
    private String localPath(Photo photo) {
        if (photo.isToUpload()) {
            return photo.getFilePath();
        }
        return activity.getExternalFilesDir(null) + "/PTDProgressPhotos/" + photo.getFilename();
    }
}
