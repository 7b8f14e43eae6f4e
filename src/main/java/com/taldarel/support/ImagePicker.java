package com.taldarel.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.InputStream;

/**
 * Lets the user take a photo with the camera or pick one from the gallery, in one chooser.
 */
public class ImagePicker {

    /**
     * A chooser whose main choice is a gallery pick and whose extra choice is a camera capture.
     * The camera returns its picture in the result's "data" extra; a gallery pick returns the
     * image's uri.
     */
    public static Intent getPickImageIntent(Context context) {
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        Intent chooserIntent = Intent.createChooser(pickIntent, "Select or take a photo");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {takePhotoIntent});
        return chooserIntent;
    }

    /**
     * The chosen image, or null when the user cancelled or the image could not be read.
     */
    public static Bitmap getImageFromResult(Context context, int resultCode, Intent imageReturnedIntent) {
        Bitmap bm = null;
        if (resultCode == Activity.RESULT_OK && imageReturnedIntent != null) {
            Uri selectedImage = imageReturnedIntent.getData();
            if (selectedImage != null) {
                // Gallery: decode the picked image from its uri.
                try {
                    InputStream inputStream = context.getContentResolver().openInputStream(selectedImage);
                    bm = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                } catch (Exception e) {
                    Log.e("Exception", "image from result: " + e.toString());
                }
            } else {
                // Camera: the picture comes as a bitmap extra.
                Bundle extras = imageReturnedIntent.getExtras();
                if (extras != null) {
                    bm = (Bitmap) extras.get("data");
                }
            }
        }
        return bm;
    }
}
