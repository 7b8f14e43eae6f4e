package com.taldarel;

public class Constants {

    public static final String AblyAPIKey = "YOUR_ABLY_API_KEY";

    public static final String serverUrl = "https://www.videohost.example/app_server_android.php";
    public static final String exerciseVideoPath = "http://exvideos.videohost.example/";
    public static final String customExerciseVideoPath = "http://custex.videohost.example/";
    public static final String backgroundPath = "http://custom.videohost.example/app_backgrounds/";

}
