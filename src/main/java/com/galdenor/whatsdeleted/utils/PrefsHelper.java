package com.galdenor.whatsdeleted.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings and counters, kept in one SharedPreferences file. Keys in use: isPRo,
 * isForeground, app_open_count, app_not, user_consent, update_time and total_count_image.
 */
public final class PrefsHelper {
    private final SharedPreferences preferences;

    public PrefsHelper(Context context) {
        this.preferences = context.getSharedPreferences("whatsdeleted_prefs", Context.MODE_PRIVATE);
    }

    public final boolean getBoolean(String key, boolean defaultValue) {
        return this.preferences.getBoolean(key, defaultValue);
    }

    public final void putBoolean(String key, boolean value) {
        this.preferences.edit().putBoolean(key, value).apply();
    }

    // 0 when the key was never stored.
    public final int getInt(String key) {
        return this.preferences.getInt(key, 0);
    }

    public final void putInt(String key, int value) {
        this.preferences.edit().putInt(key, value).apply();
    }

    public final void putString(String key, String value) {
        this.preferences.edit().putString(key, value).apply();
    }
}
