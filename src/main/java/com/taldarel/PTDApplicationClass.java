/*
 * The app's Application (the manifest's android:name). It keeps itself in a static field on
 * start, so code without a Context of its own (the message view holders) can reach the app's
 * resources.
 */
package com.taldarel;

import android.app.Application;
import android.content.res.Resources;

public class PTDApplicationClass extends Application {

    private static PTDApplicationClass instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Resources getApplicationResources() {
        return instance.getResources();
    }
}
