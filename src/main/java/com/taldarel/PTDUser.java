/*
 * Keeps the signed-in user's ids, names, token and program details in memory and mirrors each of
 * them in the private "com.taldarel" preferences file. The constructor calls loadUser, which
 * fills every field from stored values. Each setter updates its field and then writes the same
 * key, so later instances see the change. resetAndReauth clears the login keys and returns an
 * intent for the Authenticate screen. The two version methods record and compare the app's
 * versionCode to tell whether the user has logged in since the last update.
 */
package com.taldarel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * User class
 */
public class PTDUser {

    /**
     * These initial values are replaced by loadUser in the constructor. Its defaults mostly match,
     * except for type, which becomes "" rather than "client" when nothing is stored.
     */
    int userId = 0;
    int clientId = 0;
    int trainerId = 0;
    int programId = 0;
    int eventId = 0;
    int programNumber = 1;

    String programTitle = "";
    String clientUserName = "";
    /**
     * "none" marks the absence of a token, and loadUser counts a user as signed in only when the
     * token differs from it.
     */
    String token = "none";
    String type = "client";
    String userName = "";

    // Context
    Context mContext;

    public PTDUser(Context context){
        mContext = context;
        // Load user
        loadUser();
    }

    private SharedPreferences getPrefs(Context context){
        SharedPreferences prefs;

        // Every instance and method reads and writes this one private file, so values set through
        // one PTDUser are visible to any other PTDUser created later in the app.
        prefs = context.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
        return prefs;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String newUserName) {
        this.userName = newUserName;
        // Save
        SharedPreferences.Editor prefs = getPrefs(mContext).edit();
        prefs.putString("userName", this.userName);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a new PTDUser created right afterwards already sees the new value.
        prefs.apply();
    }

    public void setClientId(int newClientId) {
        // Set clientId
        this.clientId = newClientId;
        // Save
        SharedPreferences.Editor prefs = getPrefs(mContext).edit();
        prefs.putInt("clientId", this.clientId);
        prefs.apply();
    }

    public int getClientId() {
        return this.clientId;
    }

    public void setEventId(int newEventId) {
        this.eventId = newEventId;

        // Save
        SharedPreferences.Editor prefs = getPrefs(mContext).edit();
        prefs.putInt("eventId", this.eventId);
        prefs.apply();
    }

    public int getEventId() {
        return this.eventId;
    }

    public void setTrainerId(int newTrainerId) {
        // Set trainerId
        this.trainerId = newTrainerId;

        SharedPreferences.Editor prefs = getPrefs(mContext).edit();
        prefs.putInt("trainerId", this.trainerId);
        prefs.apply();
    }

    public int getTrainerId() {
        return this.trainerId;
    }

    public void setProgramId(int newProgramId) {
        // Set programId
        this.programId = newProgramId;
        // Save to prefs
        SharedPreferences.Editor prefs = getPrefs(mContext).edit();
        prefs.putInt("programId", this.programId);
        prefs.apply();
    }

    public int getProgramId() {
        return this.programId;
    }

    public void setProgramNumber(int newProgramNumber) {
        // Set programNumber
        this.programNumber = newProgramNumber;
        // Save to prefs
        SharedPreferences.Editor prefs = getPrefs(mContext).edit();
        prefs.putInt("programNumber", this.programNumber);
        prefs.apply();
    }

    public int getProgramNumber() {
        return this.programNumber;
    }

    public void setUserId(int newUserId) {
        // Set userId
        this.userId = newUserId;
        // Save to prefs
        SharedPreferences.Editor prefs = getPrefs(mContext).edit();
        prefs.putInt("userId", this.userId);
        prefs.apply();
    }

    public int getUserId() {
        return this.userId;
    }

    public void setType(String newType) {
        // Set type
        this.type = newType;
        // Save to prefs
        SharedPreferences.Editor prefs = getPrefs(mContext).edit();
        prefs.putString("type", this.type);
        prefs.apply();
    }

    public String getType() {
        return this.type;
    }

    public void setClientUserName(String newClientUserName) {
        // Set client user name on user
        this.clientUserName = newClientUserName;
        // Save to prefs
        SharedPreferences.Editor prefs = getPrefs(mContext).edit();
        prefs.putString("clientUserName", this.clientUserName);
        // Also stores the name under a key built from the current clientId, so clientId 42 gives
        // the key "username42". setClientId must run first for the name to be filed under the
        // right client.
        prefs.putString("username"+Integer.toString(clientId), this.clientUserName);
        prefs.apply();
    }

    public String getClientUserName() {
        return this.clientUserName;
    }

    public void setProgramTitle(String newProgramTitle) {
        // Set program title on user
        this.programTitle = newProgramTitle;

        // Save to prefs
        SharedPreferences.Editor prefs = getPrefs(mContext).edit();
        prefs.putString("programTitle", this.programTitle);
        prefs.apply();
    }

    public String getProgramTitle() {
        return this.programTitle;
    }

    public void setToken(String newToken) {
        // Set token
        this.token = newToken;

        // Save to prefs
        SharedPreferences.Editor prefs = getPrefs(mContext).edit();
        prefs.putString("token", this.token);
        prefs.apply();

    }

    public String getToken() {
        return this.token;
    }

    public boolean loadUser(){
        // Get id and token
        boolean userTokenExists = false; // init
        try {
            // Each get throws ClassCastException if its key was stored with another type. The
            // catch below then logs it; fields read before that point keep their new values and
            // later ones keep what they held.
            this.userId = getPrefs(mContext).getInt("userId", 0);
            this.token = getPrefs(mContext).getString("token", "none");
            this.type = getPrefs(mContext).getString("type", "");
            this.clientId = getPrefs(mContext).getInt("clientId", 0);
            this.eventId = getPrefs(mContext).getInt("eventId", 0);
            this.trainerId = getPrefs(mContext).getInt("trainerId", 0);
            this.programNumber = getPrefs(mContext).getInt("programNumber", 1);
            this.programId = getPrefs(mContext).getInt("programId", 0);
            this.clientUserName = getPrefs(mContext).getString("clientUserName", "");
            this.programTitle = getPrefs(mContext).getString("programTitle", "");
            this.userName = getPrefs(mContext).getString("userName", "");
            // For example, userId 7 with a stored token returns true, while userId 0 or token
            // "none" returns false. The constructor ignores this result.
            if (!this.token.equals("none") && this.userId != 0){
                userTokenExists = true;
            }
        } catch (Exception e) {
            Log.e("Exception", "Load user failed: " + e.toString());
        }

        return userTokenExists;
    }

    public Intent resetAndReauth() {
        SharedPreferences.Editor prefs = getPrefs(this.mContext).edit();

        // Blank out user id and token
        prefs.putInt("userId", 0);
        prefs.putInt("clientId", 0);
        prefs.putInt("trainerId", 0);
        prefs.putString("token", "none");
        prefs.putString("firstLaunch", "first");
        prefs.putString("clientUserName", "");
        prefs.putBoolean("usingAblyMessenger", false); // Which messenger are we using?

        // commit writes synchronously, unlike the setters' apply, so the cleared values are on
        // disk before the returned intent starts Authenticate.
        prefs.commit();

        return new Intent(this.mContext, Authenticate.class);
    }

    public Boolean hasLoggedInThisVersion() {
        Boolean loggedInThisVersion = false; // Default is false
        // Loads current version
        try {
            int currentVersion = this.mContext.getPackageManager()
                    .getPackageInfo(this.mContext.getPackageName(), 0).versionCode;
            int lastLoggedInVersion = getPrefs(mContext).getInt("versionCode", 0);
            // A stored 0 means no version was ever saved, so it never matches. With stored 12 and
            // current 12 the result is true; with stored 11 it is false. Any exception leaves
            // false.
            if (lastLoggedInVersion > 0 && lastLoggedInVersion == currentVersion) { loggedInThisVersion = true; }
        } catch (Exception e) { }

        return loggedInThisVersion;
    }

    public void saveLastLoggedInVersionCode() {
        int currentVersion = 0;

        try {
            // If the package lookup throws, nothing is written and the previously stored version
            // stays.
            currentVersion = this.mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0).versionCode;

            SharedPreferences.Editor prefs = getPrefs(mContext).edit();
            prefs.putInt("versionCode", currentVersion);
            prefs.apply();
        } catch (Exception e) { }

    }
}
