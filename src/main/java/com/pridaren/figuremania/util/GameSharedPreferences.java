package com.pridaren.figuremania.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The game's settings, kept in the application's SharedPreferences. An unset string reads as
 * empty and an unset int as 0.
 */
public class GameSharedPreferences {
    private static final String PREFERENCES_NAME = "figuremania";
    private SharedPreferences preferences;

    public GameSharedPreferences(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getStringSetting(String key) {
        return preferences.getString(key, "");
    }

    public void setStringSetting(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public int getIntSetting(String key) {
        return preferences.getInt(key, 0);
    }

    public void setIntSetting(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }
}
