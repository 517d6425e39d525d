package com.privozo.zombies.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Booleans in the SharedPreferences file named by SetSpName.
 */
public class SPUtils {
    private static String spName;

    public static void SetSpName(String name) {
        spName = name;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(spName, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    /** Written at once, so the value is stored before the caller goes on. */
    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }
}
