package com.fendenia.SmoothActionCamSlowmo.tools;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class SharedSettings {
    // Returns SharedPreferences for app in private mode.
    private static SharedPreferences getSharedPreferences(Activity activity) {
        // Every setting lives in this one private file, so renaming it loses all stored values.
        return activity.getSharedPreferences("SmoothActionCamSlowmoSettings", Context.MODE_PRIVATE);
    }

    /*
        This method is used to store and fetch the first_time app has been run.
        First time is 0, first time after an update is 2, every other time is 1.
     */
    public static int appGetFirstTimeRun(Activity activity) {
        // Get first time pref
        SharedPreferences prefs = getSharedPreferences(activity);
        // A missing key reads as 0, which marks a first install.
        int first_time = prefs.getInt("app_first_time", 0);

        // Check for current version
        if (first_time == 36)
            return 1;

        // Update first time version
        prefs.edit().putInt("app_first_time", 36).apply();

        // Version update trick
        // If it is 0 then this is initial install, otherwise update.
        if (first_time == 0)
            return 0;
        else
            return 2;
    }

    /**
     * default_value is returned only when the key is absent. A key stored under another type makes
     * the typed getter throw ClassCastException.
     */
    public static boolean getBooleanValue(Activity activity, String id, boolean default_value) {
        return getSharedPreferences(activity).getBoolean(id, default_value);
    }

    public static void setBooleanValue(Activity activity, String id, boolean new_value) {
        getSharedPreferences(activity).edit().putBoolean(id, new_value).apply();
    }

    public static int getIntegerValue(Activity activity, String id, int default_value) {
        return getSharedPreferences(activity).getInt(id, default_value);
    }

    public static void setIntegerValue(Activity activity, String id, int new_value) {
        getSharedPreferences(activity).edit().putInt(id, new_value).apply();
    }
}
