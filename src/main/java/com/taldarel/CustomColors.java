/*
 * Keeps the app's theme colours and background choice, loads them from the com.taldarel shared
 * preferences and applies them to widgets. loadColors runs on construction and after every
 * saveColors, falling back to resource colours for any value that is missing or not parseable.
 * Server replies (updateFromServer) and pushed bundles (updateFromBundle) write new values through
 * saveColors only when clients may update or the user is the trainer. When a custom background is
 * switched on but its file is absent, saveColors starts a download whose completion repaints the
 * view last given to updateBackgroundImage. Most of the remaining methods tint widgets with the
 * red accent colour.
 */
package com.taldarel;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taldarel.support.FileHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class CustomColors {

    /**
     * The last view passed to updateBackgroundImage; a finished background download repaints it,
     * and while it is null nothing is repainted.
     */
    View backgroundView = null;
    private int ptdRedCust, ptdGreenCust, actionBarBgColor, actionBarTextColor;
    private Boolean usingCustomBackground;
    private String backgroundFilename;
    Context mContext;
    FileHelper fileHelper;
    PTDUser user;

    public CustomColors(Context context) {

        mContext = context;
        fileHelper = new FileHelper(mContext);
        user = new PTDUser(mContext);

        loadColors();
    }

    public void loadColors() {
        // Saved colours (saveColors) win; a colour never saved, or not a valid hex, keeps the
        // resource colour.
        SharedPreferences prefs = mContext.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
        // A saved value such as #FF0000 is parsed; an empty or unparseable value, such as zz,
        // gives the resource colour instead.
        ptdRedCust = savedOrResourceColor(prefs.getString("redString", ""), R.color.ptd_red);
        ptdGreenCust = savedOrResourceColor(prefs.getString("greenString", ""), R.color.ptd_green);
        actionBarBgColor = savedOrResourceColor(prefs.getString("actBarBgString", ""), R.color.action_bar_color);
        actionBarTextColor = savedOrResourceColor(prefs.getString("actBarTextString", ""), R.color.action_bar_text_color);
        backgroundFilename = prefs.getString("backgroundFilename", "");
        // Only the exact string 1 turns the custom background on; a missing value defaults to 0,
        // which leaves it off.
        usingCustomBackground = prefs.getString("usingCustomBackgroundString", "0").equals("1");
    }

    /**
     * Color.parseColor accepts #RRGGBB, #AARRGGBB and named colours, so any of these is taken as a
     * saved colour.
     */
    private int savedOrResourceColor(String colorString, int colorId) {
        if (!colorString.equals("") && checkHex(colorString)) {
            return Color.parseColor(colorString);
        }
        return mContext.getResources().getColor(colorId);
    }


    // Getters

    public int getPTDRedCust() {
        return ptdRedCust;
    }

    public int getPTDGreenCust() {
        return ptdGreenCust;
    }

    public int getActionBarBgColor() {
        return actionBarBgColor;
    }

    public int getActionBarTextColor() {
        return actionBarTextColor;
    }

    /**
     * Builds the same path updateBackgroundImage reads; for a filename of bg1.jpg it gives
     * <external files>/PTDVideos/bg1.jpg.
     */
    public String getBackgroundPath() {
        String backgroundExternalPathDirPath = mContext.getExternalFilesDir(null) + File.separator + "PTDVideos";
        String backgroundPath = backgroundExternalPathDirPath + File.separator + backgroundFilename;

        return backgroundPath;
    }

    public Boolean getUsingCustomBackground() {
        return usingCustomBackground;
    }

    // Getters finish

    // resultString is the "colors" object of the auth and checkClientContent replies, with the keys
    // of the colour push
    public void updateFromServer(String resultString) {
        try {
            // A reply that is not valid JSON throws, is logged below, and saves nothing.
            JSONObject colorsJson = new JSONObject(resultString);

            Map<String, String> colorVars = new LinkedHashMap<>();
            // optString returns an empty string for a missing key, so a missing colour is saved as
            // empty and loads as the resource colour, and a missing background flag loads as off.
            colorVars.put("redString", colorsJson.optString("red_color"));
            colorVars.put("greenString", colorsJson.optString("green_color"));
            colorVars.put("actBarBgString", colorsJson.optString("action_bar_bg"));
            colorVars.put("actBarTextString", colorsJson.optString("action_bar_text"));
            colorVars.put("backgroundFilename", colorsJson.optString("background_filename_android"));
            colorVars.put("usingCustomBackgroundString", colorsJson.optString("using_custom_background_android"));

            // The same rule as updateFromBundle
            if(colorsJson.optString("clients_can_update_android").equals("1")) {
                saveColors(colorVars);
            }else if(user.getTrainerId() == user.getUserId()){
                saveColors(colorVars);
            }
        } catch (Exception e) {
            Log.e("Exception", "Cols server: " + e.toString());
        }
    }

    // Downloads the background from the background host into PTDVideos, where
    // updateBackgroundImage reads it, and then shows it on the view that asked for the background.
    public void downloadBackgroundImage(String backgroundFilename) {
        // The download runs off the UI thread; only its completion touches views.
        new AsyncDownloadBackground().execute(backgroundFilename);
    }

    private class AsyncDownloadBackground extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... filenames) {
            // The background is fetched from the background host by file name through the same
            // helper used for videos.
            return fileHelper.downloadVideoFile(Constants.backgroundPath + filenames[0], filenames[0]);
        }

        @Override
        protected void onPostExecute(Boolean downloaded) {
            if (downloaded) {
                // The view is repainted only after a successful download; on failure it keeps its
                // old background.
                updateBackgroundImage(backgroundView);
            }
        }
    }

    // returns boolean for whether we need to notify or not
    public Boolean updateFromBundle(Bundle resultBundle) {

        // Bundle.getString returns null for a missing key, so the bundle must carry
        // clients_can_update_android and notify or the equals calls below throw; the other values
        // may be null and are stored as given.
        Boolean doNotify = false;

        // get vars from the result bundle
        String red = resultBundle.getString("red_color");
        String green = resultBundle.getString("green_color");
        String actionBarBg = resultBundle.getString("action_bar_bg");
        String actionBarText = resultBundle.getString("action_bar_text");
        String backgroundFilename = resultBundle.getString("background_filename_android");
        String usingCustomBackground = resultBundle.getString("using_custom_background_android");
        String notify = resultBundle.getString("notify");
        String canUpdateClients = resultBundle.getString("clients_can_update_android");

        Map<String, String> colorVars = new LinkedHashMap<>();
        colorVars.put("redString", red);
        colorVars.put("greenString", green);
        colorVars.put("actBarBgString", actionBarBg);
        colorVars.put("actBarTextString", actionBarText);
        colorVars.put("backgroundFilename", backgroundFilename);
        colorVars.put("usingCustomBackgroundString", usingCustomBackground);

        if(canUpdateClients.equals("1")) {
            saveColors(colorVars);
        }else if(user.getTrainerId() == user.getUserId()){
            saveColors(colorVars);
        }

        // check if we have to notify users - return
        if (notify.equals("1")) {
            doNotify = true;
        }

        return doNotify;
    }



    /**
     * Writes each entry under its own key; the keys must be those loadColors reads, and keys
     * absent from the map keep their stored values.
     */
    public void saveColors(Map<String, String> colorVars) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, String> colorVar : colorVars.entrySet()) {
            editor.putString(colorVar.getKey(), colorVar.getValue());
        }
        // commit writes synchronously, so loadColors below reads the new values.
        editor.commit();

        // The new colours take effect for this object at once
        loadColors();

        // If this object has no background view yet, the download only stores the file for a later
        // updateBackgroundImage call.
        if (usingCustomBackground && !fileHelper.fileExists(getBackgroundPath())) {
            downloadBackgroundImage(backgroundFilename);
        }
    }


    /**
     * Example: 10 dp on a display with density 2.0 gives 20 px.
     */
    public static float dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);

        return px;
    }

    /**
     * A string Color.parseColor rejects with IllegalArgumentException makes this return false.
     */
    public static boolean checkHex(String colorString) {
        boolean isHex = true;

        try {
            Color.parseColor(colorString);
        } catch (IllegalArgumentException iae) {
            isHex = false;
            // failed cause the colour is not parseable
        }

        return isHex;

    }



    /**
     * Draws an outlined button: a transparent fill with a 2 px accent-colour stroke and 5 px
     * corners, switching to a light grey fill while pressed; the padding is in raw pixels.
     */
    public void updateElButton(Button button) {
        int left = 20, bottom = 6, right = 20, top = 6;
        button.setPadding(left, top, right, bottom);

        int[] gradientColors = new int[2];
        gradientColors[0] = mContext.getResources().getColor(R.color.ptd_transparent);
        gradientColors[1] = mContext.getResources().getColor(R.color.ptd_transparent);
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, gradientColors);
        gd.setCornerRadius(5);
        gd.setStroke(2, ptdRedCust);

        int[] pressedGradientColors = new int[2];
        pressedGradientColors[0] = mContext.getResources().getColor(R.color.ptd_light_grey);
        pressedGradientColors[1] = mContext.getResources().getColor(R.color.ptd_light_grey);
        GradientDrawable pressedGd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, pressedGradientColors);
        pressedGd.setCornerRadius(5);
        pressedGd.setStroke(2, ptdRedCust);

        // Add the screen background and border
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, pressedGd);
        background.addState(new int[]{-android.R.attr.state_pressed}, gd);

        final int sdk = Build.VERSION.SDK_INT;
        if(sdk < Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackgroundDrawable(background);
        } else {
            button.setBackgroundDrawable(background);
        }

        button.setTextColor(ptdRedCust);

    }


    /**
     * The actionbar_bg resource must be a LayerDrawable whose two layers are GradientDrawables
     * with these ids, or the casts throw; the body takes the background colour and the bottom
     * border takes the green colour.
     */
    public void updateActionBar(ActionBar actionBar) {
        LayerDrawable actionBarBg = (LayerDrawable) mContext.getResources().getDrawable(R.drawable.actionbar_bg);
        GradientDrawable bg = (GradientDrawable) actionBarBg.findDrawableByLayerId(R.id.actionbar_background);
        bg.setColor(actionBarBgColor);
        GradientDrawable bb = (GradientDrawable) actionBarBg.findDrawableByLayerId(R.id.actionbar_bottom_border);
        bb.setColor(ptdGreenCust);
        actionBar.setBackgroundDrawable(actionBarBg);
        setActionbarTextColor(actionBar, actionBarTextColor);
    }

    /**
     * Expects a ProgressBar as the group's first child.
     */
    public void updateProgressRotator(ViewGroup theViewGroup) {

        ProgressBar rotator = (ProgressBar) theViewGroup.getChildAt(0);
        android.graphics.drawable.Drawable drawable = rotator.getIndeterminateDrawable();

        drawable.setColorFilter(colorToColorFilter(ptdRedCust));
        rotator.setIndeterminateDrawable(drawable);
    }

    /**
     * The span covers the whole current title, so the title must already be set; a null title
     * makes toString throw.
     */
    private void setActionbarTextColor(ActionBar actionBar, int color) {
        String title = actionBar.getTitle().toString();
        Spannable spannablerTtle = new SpannableString(title);
        spannablerTtle.setSpan(new ForegroundColorSpan(color), 0, spannablerTtle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(spannablerTtle);
    }

    /**
     * The overflow button may not exist yet when this is called, so the work waits for layout
     * passes. Each pass searches the window by the overflow content description; when it is found,
     * the first match is tinted with the action bar text colour and the listener removes itself,
     * otherwise the listener stays for the next pass.
     */
    public void setOverflowButtonColor(final AppCompatActivity activity) {
        final ColorFilter filter = colorToColorFilter(actionBarTextColor);
        final String overflowDescription = activity.getString(R.string.abc_action_menu_overflow_description);
        final ViewGroup decorView = (ViewGroup)activity.getWindow().getDecorView();
        final ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ArrayList<View> outViews = new ArrayList<View>();
                decorView.findViewsWithText(outViews, overflowDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                if (outViews.isEmpty()) {
                    return;
                }
                AppCompatImageView overflow=(AppCompatImageView)outViews.get(0);
                overflow.setColorFilter(filter);
                removeOnGlobalLayoutListener(decorView, this);
            }
        });
    }

    /**
     * Before Jelly Bean the removal method has the older name removeGlobalOnLayoutListener.
     */
    public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener){
        int sdk = Build.VERSION.SDK_INT;
        if (sdk < Build.VERSION_CODES.JELLY_BEAN){
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    /**
     * The item must have an icon, or getIcon returns null and this throws.
     */
    public void menuItemColor(MenuItem theItem) {
        theItem.getIcon().setColorFilter(colorToColorFilter(actionBarTextColor));
    }

    public void updateButtonImage(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        drawable.setColorFilter(colorToColorFilter(ptdRedCust));
        imageView.setImageDrawable(drawable);
    }


    /**
     * The 4x5 matrix zeroes every input colour channel and puts the target value in the offset
     * column of the red, green and blue rows, while the alpha row copies the source alpha. Every
     * visible pixel therefore takes the target colour and keeps its shape; for 0xFFFF0000 the
     * offsets are red 255, green 0, blue 0. The alpha of the given colour is not used.
     */
    public static ColorFilter colorToColorFilter(int color) {
        int red = (color & 0xFF0000) / 0xFFFF;
        int green = (color & 0xFF00) / 0xFF;
        int blue = (color & 0xFF);
        float[] matrix = {0, 0, 0, 0, red, 0, 0, 0, 0, green, 0, 0, 0, 0, blue, 0, 0, 0, 1, 0};
        return new ColorMatrixColorFilter(matrix);
    }


    /**
     * The view is remembered even when no image can be applied yet, so a later background download
     * can repaint it.
     */
    public void updateBackgroundImage(View theView) {

        backgroundView = theView;

        if(backgroundView != null) {
            if (usingCustomBackground) {

                String backgroundExternalPathDirPath = mContext.getExternalFilesDir(null) + File.separator + "PTDVideos";
                String backgroundPath = backgroundExternalPathDirPath + File.separator + backgroundFilename;

                // When the custom file is not on disk yet, the view keeps its current background.
                if (fileHelper.fileExists(backgroundPath)) {

                    Bitmap background = BitmapFactory.decodeFile(backgroundPath);
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(mContext.getResources(), background);

                    if (backgroundView != null) {
                        backgroundView.setBackgroundDrawable(bitmapDrawable);
                    }

                }

            } else {
                // Without a custom background, the bundled blurred background is used.
                backgroundView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.background_blur));
            }
        }
    }


    public void updateTextView(TextView textView, int colorId) {
        textView.setTextColor(mContext.getResources().getColor(colorId));
    }


    public void updateTextView(TextView textView) {
        textView.setTextColor(ptdRedCust);
    }

    /**
     * Each step has its own try, so a failure in one is logged and the other two still run.
     */
    public void updateEditText(EditText editText) {

        try{
            editText.getBackground().setColorFilter(colorToColorFilter(ptdRedCust));
        }catch(Exception setFilterException){
            Log.e("Exception","Cols EDT1: " + setFilterException.toString());
        }
        try{
            setCursorDrawableColor(editText,ptdRedCust);
        }catch(Exception setColorException){
            Log.e("Exception", "Cols EDT2: " + setColorException.toString());
        }
        try{
            tintWidget(editText, ptdRedCust);
        }catch(Exception setTintException){
            Log.e("Exception", "Cols EDT3: " + setTintException.toString());
        }
    }

    /**
     * The field background and tint use the given resource colour, but the cursor still takes the
     * accent colour; none of the steps is guarded here.
     */
    public void updateEditText(EditText editText, int id) {
        editText.getBackground().setColorFilter(colorToColorFilter(mContext.getResources().getColor(id)));
        setCursorDrawableColor(editText, ptdRedCust);
        tintWidget(editText, mContext.getResources().getColor(id));
    }


    /**
     * Reaches private TextView and Editor fields by reflection and installs two tinted copies of
     * the cursor drawable. Any Throwable is swallowed, so where these fields differ the cursor
     * simply keeps its default colour.
     */
    private void setCursorDrawableColor(EditText editText, int color) {
        try {
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            int mCursorDrawableRes = f.getInt(editText);
            Field fEditor = TextView.class.getDeclaredField("mEditor");
            fEditor.setAccessible(true);
            Object editor = fEditor.get(editText);
            Field fCursorDrawable = editor.getClass().getDeclaredField("mCursorDrawable");
            fCursorDrawable.setAccessible(true);
            Drawable[] drawables = new Drawable[2];
            drawables[0] = ContextCompat.getDrawable(editText.getContext(), mCursorDrawableRes);
            drawables[1] = ContextCompat.getDrawable(editText.getContext(), mCursorDrawableRes);
            drawables[0].setColorFilter(colorToColorFilter(color));
            drawables[1].setColorFilter(colorToColorFilter(color));
            fCursorDrawable.set(editor, drawables);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The background is wrapped so the tint also applies before native tinting; the view must
     * already have a background.
     */
    private void tintWidget(View view, int color) {
        Drawable wrappedDrawable = DrawableCompat.wrap(view.getBackground());
        DrawableCompat.setTint(wrappedDrawable, color);
        view.setBackgroundDrawable(wrappedDrawable);
    }


    public void updateFloatingActionButton(FloatingActionButton fab) {

        // When the accent colour is too light for a white icon, the icon is multiplied by black. A
        // new drawable from the constant state is mutated, so other users of the same icon keep
        // their colour.
        fab.setBackgroundTintList(ColorStateList.valueOf(ptdRedCust));
        if(isTooLightForWhite(ptdRedCust)){
            Drawable d = fab.getDrawable();
            Drawable newd = d.getConstantState().newDrawable();
            newd.mutate().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
            fab.setImageDrawable(newd);
        }

    }

    public boolean isTooLightForWhite(int color)
    {
        // Uses perceived luminance; white (255,255,255) gives 1 - 1 = 0, below 0.25, so true,
        // while mid grey 128 gives about 0.5, so false.
        return 1 - ( 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color))/255 < 0.25;
    }


    public void updateTabs(TabLayout tabLayout) {
        tabLayout.setSelectedTabIndicatorColor(ptdRedCust);
    }

    public void updateLine(View line) {
        line.setBackgroundColor(ptdRedCust);
    }

}
