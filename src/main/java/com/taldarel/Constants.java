/*
 * Holds the app's remote addresses and realtime settings, each read from a JVM system property
 * when set and otherwise taken from the default written beside it.
 */
package com.taldarel;

public class Constants {

    public static final String AblyAPIKey = System.getProperty("AblyAPIKey", "YOUR_ABLY_API_KEY");

    public static final String serverUrl = System.getProperty("serverUrl", "https://www.videohost.example/app_server_android.php");
    /**
     * Callers append a file name straight onto these paths, so each value must end with a slash.
     */
    public static final String exerciseVideoPath = System.getProperty("exerciseVideoPath", "http://exvideos.videohost.example/");
    public static final String customExerciseVideoPath = System.getProperty("customExerciseVideoPath", "http://custex.videohost.example/");
    public static final String backgroundPath = System.getProperty("backgroundPath", "http://custom.videohost.example/app_backgrounds/");

    // Ably realtime host and port for ClientOptions; when unset the client keeps Ably's defaults.
    public static final String AblyRealtimeHost = System.getProperty("AblyRealtimeHost");
    public static final String AblyRealtimePort = System.getProperty("AblyRealtimePort");

}
