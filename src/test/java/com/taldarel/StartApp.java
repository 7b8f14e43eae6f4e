/*
 * Opens the launcher activity Authenticate with native graphics and prints each visible text or
 * hint on screen to standard output. It then lays the window out at 1080×1920, draws it into a
 * bitmap and saves that as target/start-screen.png.
 */
package com.taldarel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (see README): opens the launcher activity against the stand-ins, prints the texts the
 * screen shows and writes a PNG of it to target/start-screen.png. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends JobTest {

    @Test
    public void start() throws Exception {
        // visible() attaches the window, so the decor view has content to print and draw.
        Authenticate launcher = Robolectric.buildActivity(Authenticate.class).setup().visible().get();
        View screen = launcher.getWindow().getDecorView();
        printTexts(screen);
        // The measure and layout steps with exact sizes must come before draw, or the view would
        // draw with no size.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream fails if the target directory doesn't exist. Try-with-resources closes
        // the file even if compress throws.
        try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/start-screen.png");
    }

    private static void printTexts(View view) {
        // Hidden and gone views are skipped along with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // A text view prints its text, or, when the text is empty, its hint in square brackets. It
        // prints nothing if it has neither.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
            System.out.println("[" + ((TextView) view).getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
