/*
 * Shows one client's progress photos in a three-column grid and lets the user add new ones. The
 * grid is built from the sheet JSON cached in a local file, with photos still waiting for upload
 * put in front. The floating button checks camera permission and then opens an image picker. The
 * picked image is written to a JPEG and previewed in a dialog with title and date fields; OK
 * queues it as a stored map under "progressPhotoLater". When there is a network connection, every
 * queued map not already being sent is posted on its own AsyncTask, and a reply then clears the
 * queue entry, renames the JPEG and rewrites the cached sheet and the grid.
 */
package com.taldarel;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.taldarel.support.FileHelper;
import com.taldarel.support.GridViewImageAdapter;
import com.taldarel.support.Helper;
import com.taldarel.support.ImagePicker;
import com.taldarel.support.MultipartUtility;
import com.taldarel.support.Photo;
import com.taldarel.support.TimeHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProgressPhotoSheet extends AppCompatActivity {

    Context mContext;
    PTDUser user;
    Helper helper;
    FileHelper fileHelper;
    TimeHelper timeHelper;
    CustomColors colors;

    //data
    Bitmap lastTakenPhoto;
    EditText newPhotoTitle;
    EditText newPhotoDate;
    /**
     * Sheet id for the current client, read by getPPId. It names the cached sheet file and is sent
     * as "sheet_id" with each upload, so it must be loaded before either happens.
     */
    int PPId = 0;

    // grid stuff
    private GridView gridView;
    private GridViewImageAdapter adapter;
    /**
     * Set by InitilizeGridLayout and reused by every later adapter. It is still 0 during the
     * refresh inside addUnsavedPhotos at start, because that refresh runs before layoutPics;
     * layoutPics then builds the adapter again with the computed width.
     */
    private int columnWidth;
    final int numOFColumns = 3;
    /**
     * Given in dp and turned into pixels in InitilizeGridLayout. The same value is used for the
     * grid padding and for both spacings.
     */
    final int gridPadding = 15;

    // buttons
    FloatingActionButton fab;
    ViewGroup progressRotator;


    /**
     * Backs the grid adapter. Server photos keep their order from the sheet JSON, and pending
     * photos are inserted at index 0, so they show first.
     */
    private ArrayList<Photo> photos = new ArrayList<>();

    /** Names of the queued maps whose UploadTask has not finished yet. */
    private Set<String> uploading = new HashSet<>();


    // photo pick vars
    private static final int PICK_IMAGE_ID = 234;
    /**
     * Path of the last picked image. createImageFile sets it, and previewPic, addPhotoToUnsaved
     * and addPhotoToPhotos read it, so those must run after a pick.
     */
    String mCurrentPhotoPath;
    static final int REQUEST_TAKE_PHOTO = 1;
    File photoFile=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is only logged, and the activity keeps whatever was built
        // before it. getPPId must run before setContentFromSavedData because the cache file name
        // uses PPId. The views must be found before the button listener is set and before
        // setColors runs.
        try {
            super.onCreate(savedInstanceState);
            mContext = this;
            user = new PTDUser(mContext);
            fileHelper = new FileHelper(mContext);
            helper = new Helper(mContext);
            timeHelper = new TimeHelper();
            colors = new CustomColors(mContext);

            setContentView(R.layout.progress_photos_layout);

            gridView = (GridView) findViewById(R.id.grid_view);
            fab = (FloatingActionButton) findViewById(R.id.fab);
            progressRotator = (ViewGroup) findViewById(R.id.progressRotator);


            setTitle(getResources().getString(R.string.progress_photos));

            getPPId();
            setContentFromSavedData();
            setUpFlaotingActionBar();

            setColors();
        } catch (Exception e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Four gaps share the row: left padding, two spacings and right padding. At density 2, 15dp is
     * 30px; on a 1080px wide screen each column is (1080 - 4*30) / 3 = 320px. NO_STRETCH keeps the
     * columns at exactly that width.
     */
    private void InitilizeGridLayout() {
        Resources r = getResources();
        float padding = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, gridPadding, r.getDisplayMetrics());
        columnWidth = (int) ((helper.getScreenWidth() - ((numOFColumns + 1) * padding)) / numOFColumns);

        gridView.setNumColumns(numOFColumns);
        gridView.setColumnWidth(columnWidth);
        gridView.setStretchMode(GridView.NO_STRETCH);
        gridView.setPadding((int) padding, (int) padding, (int) padding, (int) padding);
        gridView.setHorizontalSpacing((int) padding);
        gridView.setVerticalSpacing((int) padding);
    }

    /**
     *  Menustuff
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.just_logout, menu);

        // The home item is added in code with order 1 next to the inflated menu, which supplies
        // the logout item, and is then tinted through colors.
        menu.add(0, R.id.action_home, 1, R.string.select_client)
                .setIcon(R.drawable.ic_menu_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem homeBtn = menu.findItem(R.id.action_home);
        colors.menuItemColor(homeBtn);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_home:

                goHome();

                return true;

            case R.id.action_logout:
                // finish() takes this activity off the back stack, so going back after logging out
                // does not return to this client's photos.
                Intent intent = user.resetAndReauth();
                startActivity(intent);
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Does not call finish, so this activity stays below MainActivity on the back stack.
     */
    public void goHome() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    public void getPPId() {
        // The key is built per client, e.g. client 42 gives "PPIdForUser42". A missing key gives
        // 0.
        SharedPreferences sharedPref = getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
        PPId = sharedPref.getInt("PPIdForUser" + Integer.toString(user.clientId), 0);
    }

    public void setContentFromSavedData() {
        // For example, PPId 7 reads "PTD_progress_photo_sheet_7.txt", the same name UploadTask
        // writes after a successful upload.
        String fileName = "PTD_progress_photo_sheet_" + Integer.toString(PPId) + ".txt";
        String dataString = fileHelper.readFromFile(fileName);
        dataStringToPhotos(dataString);
        // Order matters here. dataStringToPhotos clears the list, so pending photos can only be
        // added after it, and layoutPics comes last to build the sized grid.
        addUnsavedPhotos();
        layoutPics();
    }



    private void layoutPics() {
        InitilizeGridLayout();
        adapter = new GridViewImageAdapter(ProgressPhotoSheet.this, photos,
                columnWidth);
        gridView.setAdapter(adapter);
    }

    /**
     * Makes a new adapter over the same list instead of notifying the old one, so the column width
     * at the time of the call is used.
     */
    private void refreshGridView() {

        adapter = new GridViewImageAdapter(ProgressPhotoSheet.this, photos,
                columnWidth);
        gridView.setAdapter(adapter);
        gridView.invalidateViews();
    }

    /**
     * The list is cleared only after the text parses as a JSON array, so unparsable text leaves
     * the list unchanged. optString returns "" for a missing key and parseInt("") throws, so one
     * entry without a numeric photo_id or date stops the loop and keeps only the photos read
     * before it.
     */
    private void dataStringToPhotos(String dataString) {

        try {
            JSONArray jsonArray = new JSONArray(dataString);

            photos.clear();

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jsonObject = jsonArray.getJSONObject(i);

                String photo_url = jsonObject.optString("photo_url");
                String filename = jsonObject.optString("filename");
                String photo_name = jsonObject.optString("photo_name");
                int photo_id = Integer.parseInt(jsonObject.optString("photo_id"));
                int photo_date = Integer.parseInt(jsonObject.optString("date"));

                Photo newPhoto = new Photo(photo_id, photo_name, filename, photo_url, photo_date);
                photos.add(newPhoto);
            }

        } catch (Exception ex) {
            Log.e("Exception", "data to Photos: " + ex.toString());

        }
    }

    private void setUpFlaotingActionBar() {
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap goes through the permission check, which leads to takePhoto either
                // straight away or from the permission result.
                checksCameraPermission();
            }
        });
    }


    /**
     * Photos functions
     */

    private void takePhoto() {

        try {

            Intent chooseImageIntent = ImagePicker.getPickImageIntent(mContext);
            chooseImageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The result comes back to onActivityResult under PICK_IMAGE_ID.
            startActivityForResult(chooseImageIntent, PICK_IMAGE_ID);

        } catch (Exception e) {
            Log.e("PTD", "dtake photo: " + e.toString());
        }

    }

    static final int MY_REQUEST_CODE = 23;

    /**
     * Below API 23 the permission is granted at install, so the picker opens at once. From API 23
     * on, a missing permission triggers a request, and the answer reaches
     * onRequestPermissionsResult. That method opens the picker only if the first result is
     * granted. The dialog's OK sends the same request again with the same code.
     */
    public void checksCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasPermission = checkSelfPermission(Manifest.permission.CAMERA);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(ProgressPhotoSheet.this, new String[] {Manifest.permission.CAMERA}, MY_REQUEST_CODE);
                // MY_REQUEST_CODE is an int always > 0

                if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    showMessageOKCancel("You need to allow camera usage",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(ProgressPhotoSheet.this,
                                            new String[] {Manifest.permission.CAMERA},
                                            MY_REQUEST_CODE);
                                }
                            });

                }
            } else {
                // all good
                Log.d("MyApp", "Permission granted: taking pic");
                takePhoto();
            }
        } else {
            Log.d("MyApp", "Android < 6.0");
            takePhoto();
        }
    }

    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(ProgressPhotoSheet.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * Only CAMERA is requested under this code, so only the first result is checked. An empty
     * array, as from an interrupted request, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, //check if any permission is given in global camera request
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePhoto();
                } else {
                    Toast.makeText(ProgressPhotoSheet.this, "You did not allow camera usage :(",
                            Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private File createImageFile() throws IOException {
        // The name is made unique to the second. The folder sits under app-specific external
        // storage and is made with mkdir, one level only. Setting mCurrentPhotoPath here is the
        // side effect that previewPic and the queue methods rely on.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "photoToUpload" + timeStamp;
        String storageDir = mContext.getExternalFilesDir(null) + "/PTDProgressPhotos";
        File storageDirFile = new File(storageDir);
        if (!storageDirFile.exists()) {
            storageDirFile.mkdir();
        }

        File image = new File(storageDir + "/" + imageFileName + ".jpg");

        mCurrentPhotoPath = image.getAbsolutePath();
        Log.i("PTD", "photo path = " + mCurrentPhotoPath);

        return image;
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {

            case PICK_IMAGE_ID:
                // The file is created and written before the result code is checked. Only
                // RESULT_OK leads to the preview. A failed write is only logged, and the preview
                // then decodes whatever is at the path.
                Bitmap bitmap = ImagePicker.getImageFromResult(this, resultCode, intent);
                try {
                    File f = createImageFile();
                    fileHelper.bitmapToFile(bitmap, f);
                } catch (Exception ex) {
                    Log.e("Exception", "creating image file: " + ex.toString());
                }
                if (resultCode == Activity.RESULT_OK) {
                    previewPic();

                }

                break;

            default:
                super.onActivityResult(requestCode, resultCode, intent);

                break;
        }

    }

    /**
     * Builds the dialog with the image, a title field and a date field. The date text is in the
     * short form from timeHelper, and addPhotoToUnsaved and addPhotoToPhotos turn it back into a
     * timestamp.
     */
    private void previewPic() {

        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);

        alert.setTitle(R.string.upload_photo);

        LinearLayout currentLayout = new LinearLayout(mContext);
        currentLayout.setOrientation(LinearLayout.VERTICAL);
        currentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams buttons = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        buttons.setMargins(15,0,15,15);
        currentLayout.setLayoutParams(buttons);

        newPhotoTitle = new EditText(mContext);
        newPhotoTitle.setHint("Title");
        newPhotoTitle.setGravity(Gravity.CENTER);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            newPhotoTitle.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
        newPhotoTitle.setLayoutParams(buttons);

        newPhotoDate = new EditText(mContext);
        newPhotoDate.setHint("Date");
        newPhotoDate.setGravity(Gravity.CENTER);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            newPhotoDate.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
        newPhotoDate.setLayoutParams(buttons);
        // The field cannot take focus, so the keyboard never opens, and the date can only change
        // through the picker below.
        newPhotoDate.setFocusable(false);
        // Milliseconds divided by 1000 give seconds since the epoch, which fit in an int.
        int timenow = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
        newPhotoDate.setText(timeHelper.timestampToShortDate(timenow));
        newPhotoDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The calendar starts from now, not from the field's text, so the picker always
                // opens on today. Only year, month and day are replaced, so the current time of
                // day stays.
                final Calendar myCalendar = Calendar.getInstance();

                DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        myCalendar.set(Calendar.YEAR, year);
                        myCalendar.set(Calendar.MONTH, monthOfYear);
                        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        int timestamp = (int) (myCalendar.getTimeInMillis() / 1000);

                        newPhotoDate.setText(timeHelper.timestampToShortDate(timestamp));
                    }

                };

                new DatePickerDialog(mContext, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });


        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without building the bitmap.
        bmOptions.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // get screen dimensions
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // Determine how much to scale down the image
        int scaleW = photoW;
        int scaleH = photoH;
        // Caps the width at two thirds of the screen, then the height at half the screen, each
        // time keeping the aspect ratio. On a 1080x1920 screen, a 3000x4000 photo first becomes
        // 720 x round(720/3000*4000) = 720x960. 960 is not above 1920/2, so it stays 720x960. A
        // 4000x3000 photo becomes 720x540.
        if (scaleW > ((width*2)/3)) {
            scaleH = Math.round((float) ((width*2)/3) / scaleW * scaleH);
            scaleW = (width*2)/3;
        }
        if (scaleH > height/2) {
            scaleW = Math.round((float) (height/2) / scaleH * scaleW);
            scaleH = height/2;
        }


        // Decode the image file into a Bitmap
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inPurgeable = true;

        // This decode has no inSampleSize, so the bitmap is full size. The ImageView's layout size
        // and CENTER_CROP only control how it is shown.
        Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath,bmOptions);
        ImageView imageView = new ImageView(mContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(scaleW, scaleH);
        params.setMargins(15,15,15,15);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageBitmap(bitmap);

        currentLayout.addView(imageView);
        currentLayout.addView(newPhotoTitle);
        currentLayout.addView(newPhotoDate);
        alert.setView(currentLayout);


        // button
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                addPhotoToUnsaved();

            }
        });
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.create().show();
    }

    private void addPhotoToUnsaved() {
        // Titles are reduced with onlyAscii the same way as in addPhotoToPhotos, so the grid entry
        // and the uploaded title match.
        String title = helper.onlyAscii(newPhotoTitle.getText().toString());
        String dateString = newPhotoDate.getText().toString();
        int date = timeHelper.shortDateToTimestamp(dateString);
        // Every entry becomes a multipart form field in postToServerWithFile, including filePath
        // and mapFilename. A LinkedHashMap keeps them in insertion order.
        Map<String, String> photoMap = new LinkedHashMap<String, String>();

        photoMap.put("title", title);
        photoMap.put("filePath", mCurrentPhotoPath);
        photoMap.put("date", Integer.toString(date));
        photoMap.put("rtype", "uploadPhoto");
        photoMap.put("uid", Integer.toString(user.getUserId()));
        photoMap.put("token", user.getToken());
        photoMap.put("sheet_id", Integer.toString(PPId));
        // "photoLater" followed by the current time in milliseconds names the stored map.
        // UploadTask later uses this value to remove the queue entry and delete the map file with
        // ".ser" added.
        String mmapFilename = "photoLater" + Long.toString(Calendar.getInstance().getTimeInMillis());
        photoMap.put("mapFilename", mmapFilename);

        // The map is stored and registered before any upload starts, so a failed or skipped upload
        // leaves it queued for the next start or the next added photo.
        fileHelper.writeMapToFile(photoMap, mmapFilename);
        fileHelper.addToSavedArrayNoDuplicate(mmapFilename, "progressPhotoLater");
        addPhotoToPhotos();
        saveUnsavedPhotos();

    }

    /**
     * The new entry gets id 0, empty filename and url, the upload flag and the local path. It is
     * put at index 0 so it shows first right away.
     */
    private void addPhotoToPhotos() {

        String title = helper.onlyAscii(newPhotoTitle.getText().toString());

        String dateString = newPhotoDate.getText().toString();
        int date = timeHelper.shortDateToTimestamp(dateString);
        Photo photo = new Photo(0, title, "", "", date);
        photo.setToUpload(true);
        photo.setFilePath(mCurrentPhotoPath);
        photos.add(0, photo);
        refreshGridView();
    }


    /**
     * Reads every queued map. Empty maps are skipped. Because each photo goes to index 0, the
     * order is reversed: a queue [a, b] gives photos [b, a, ...server photos].
     */
    private void addUnsavedPhotos() {

        String[] savedArray = fileHelper.loadArray("progressPhotoLater");

        for (int i = 0; i < savedArray.length; i++) {
            String filename = savedArray[i];
            Map<String, String> saveMap = fileHelper.readMapFromFile(filename);

            if (saveMap.size() > 0) {

                Photo photo = new Photo(0, saveMap.get("title"), "", "", Integer.parseInt(saveMap.get("date")));
                photo.setToUpload(true);
                photo.setFilePath(saveMap.get("filePath"));
                photos.add(0, photo);
            }
        }
        refreshGridView();
    }

    /**
     * Runs only when a connection is reported. It starts one task for every queued map whose
     * upload is not already running, so photos queued earlier are tried again with each new
     * addition.
     */
    private void saveUnsavedPhotos() {

        if (fileHelper.haveNetworkConnection()) {
            String[] savedArray = fileHelper.loadArray("progressPhotoLater");

            for (int i = 0; i < savedArray.length; i++) {
                String filename = savedArray[i];
                if (uploading.add(filename)) {
                    Map<String, String> saveMap = fileHelper.readMapFromFile(filename);
                    new UploadTask().execute(saveMap);
                }
            }
        }
    }



    /**
     * The post runs in doInBackground and the file and grid updates run in onPostExecute on the UI
     * thread. Each task keeps its own map and list of exceptions.
     */
    private class UploadTask extends AsyncTask<Map<String, String>, String, String> {
        Map<String, String> saveMap;

        List<Exception> exceptions = new ArrayList<Exception>();

        @Override
        protected String doInBackground(Map<String, String>... maps) {
            // Only the first map passed to execute is used.
            saveMap = maps[0];
            String response = "";
            try {
                response = postToServerWithFile(saveMap);
            } catch (Exception e) {
                e.printStackTrace();
                exceptions.add(e);
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {

            for (Exception e : exceptions) {
                Log.e("Exception", "e6: " + e.toString());
            }

            endProgressBar();
            uploading.remove(saveMap.get("mapFilename"));

            // Only "noInternet", which postToServerWithFile returns after an IOException, keeps the
            // entry queued. Any other reply removes it.
            if (!response.equals("noInternet")) {

                // remove the pending upload entry
                fileHelper.removeFromArray("progressPhotoLater", saveMap.get("mapFilename"));
                fileHelper.deleteFile(saveMap.get("mapFilename") + ".ser");

                // save photo to folder
                try {
                    JSONObject jsonRootObject = new JSONObject(response);
                    String filename = jsonRootObject.optString("filename");

                    //rename file
                    String storageDir = mContext.getExternalFilesDir(null) + "/PTDProgressPhotos";
                    String path = saveMap.get("filePath");
                    String newPath = storageDir + "/" + filename;
                    // Renames the local JPEG to the filename from the reply, inside the same photo
                    // folder.
                    fileHelper.renameFile(path, newPath);

                } catch (Exception e) {
                    e.printStackTrace();
                }


                // read json and save data for new PPS
                try {

                    JSONObject jsonRootObject = new JSONObject(response);
                    // getString throws if the key is missing, which skips both the file write and
                    // the grid refresh.
                    String newPPS = jsonRootObject.getString("progress_photo_sheet_data");

                    String filename = "PTD_progress_photo_sheet_" + Integer.toString(PPId) + ".txt";
                    // The sheet is written under the current PPId, so the next onCreate loads it.
                    // dataStringToPhotos then clears the list, so the photos still queued are put
                    // back in front.
                    fileHelper.writeToFile(newPPS, filename);

                    //refresh grid
                    dataStringToPhotos(newPPS);
                    addUnsavedPhotos();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        }

        @Override
        protected void onPreExecute() {
            // Each task shows the rotator when it starts and hides it when it ends, so with
            // several tasks the first one to finish hides it.
            startProgress();
        }

        @Override
        protected void onProgressUpdate(String... text) {

        }
    }

    /**
     * Runs on the background thread. Each map entry is sent as a form field and the image as the
     * "ptd_upload_file" part. Only the first element of finish()'s list is returned. An
     * IOException, such as a missing file or an unreachable server, gives "noInternet".
     */
    private String postToServerWithFile(Map<String, String> saveMap) {
        String response = "";
        File file = new File(saveMap.get("filePath"));

        try {
            String charset = "UTF-8";
            String requestURL = Constants.serverUrl;

            MultipartUtility multipart = new MultipartUtility(requestURL, charset);

            multipart.addHeaderField("User-Agent", "CodeJava");
            multipart.addHeaderField("Test-Header", "Header-Value");

            for (Map.Entry<String, String> entry : saveMap.entrySet()) {
                multipart.addFormField(entry.getKey(), String.valueOf(entry.getValue()));
            }

            multipart.addFilePart("ptd_upload_file", file);

            List<String> responses = multipart.finish();
            if (responses.size() > 0) {
                response = responses.get(0);
            }

        } catch (IOException ex) {
            System.err.println(ex);
            response = "noInternet";
        }
        return response;
    }



    public void startProgress() {
        progressRotator.setVisibility(View.VISIBLE);
    }

    public void endProgressBar() {
        progressRotator.setVisibility(View.GONE);
    }

    /*****************
     * Colors
     *****************/
    public void setColors() {
        // Needs fab, progressRotator and the support action bar to exist, which is why onCreate
        // calls it last.
        android.support.v7.app.ActionBar ab = getSupportActionBar();
        colors.updateActionBar(ab);
        colors.setOverflowButtonColor(this);

        ViewGroup bg = (ViewGroup) findViewById(R.id.background_layout);
        colors.updateBackgroundImage(bg);

        colors.updateFloatingActionButton(fab);

        colors.updateProgressRotator(progressRotator);

    }


}
