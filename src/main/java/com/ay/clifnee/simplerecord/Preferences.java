package com.ay.clifnee.simplerecord;

import android.content.Context;
import android.preference.PreferenceManager;

public class Preferences {
    // Saves a value into the default shared preferences.
    public static void saveData(Context context, String key, String value) {
        // commit() writes before it returns, so a read made right after sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(key, value).commit();
    }
}
