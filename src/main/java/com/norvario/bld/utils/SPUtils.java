package com.norvario.bld.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named SharedPreferences file. getInt without a default answers -1 for a missing key, which is
 * none of the View visibility values stored here.
 */
public class SPUtils {
    private final SharedPreferences sp;

    private SPUtils(SharedPreferences sp) {
        this.sp = sp;
    }

    public static SPUtils getInstance(String spName, Context context) {
        return new SPUtils(context.getApplicationContext().getSharedPreferences(spName, Context.MODE_PRIVATE));
    }

    public int getInt(String key) {
        return getInt(key, -1);
    }

    public int getInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    public void put(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public void remove(String key) {
        sp.edit().remove(key).apply();
    }
}
