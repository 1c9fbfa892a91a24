/*
 * Keeps login and device state in the app's default SharedPreferences and reads it back through
 * static helpers. getPostHeaders builds the request header map from these values, and login writes
 * the account fields and sets the logged flag. logout wipes everything except mobile, clientId,
 * CITY, lat and lng. Per-user city ids are stored with the user id itself as the key, so logout
 * removes them as well.
 */
package com.norvario.bld.model;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.util.ArrayMap;

import com.norvario.bld.YHAPP;
import com.norvario.bld.utils.SystemUtil;

import java.util.Map;

public class UserInfo {
    /**
     * Sent as the "platform" header and used as the default appId when none is stored.
     */
    public static final int appPlatform = 1;
    /**
     * Read once, when the class loads, from the OS release string.
     */
    private static String platformVersion = Build.VERSION.RELEASE;


    public static Map<String,String> getPostHeaders(){
        Map<String,String> map = new ArrayMap<>();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(YHAPP.getApp());

        int passportId = preferences.getInt("passportId", 0);
        // The ids are added only when positive, and accessToken only when stored, so a logged-out
        // state sends none of them.
        if (passportId > 0) map.put("passportId", String.valueOf(passportId));

        int userId = preferences.getInt("userId", 0);
        if (userId > 0) map.put("userId", String.valueOf(userId));

        String accessToken = preferences.getString("accessToken", null);
        if (accessToken != null) map.put("accessToken", accessToken);

        map.put("userAgent", String.valueOf(getUserAgent()));
        map.put("platform", String.valueOf(appPlatform));
        map.put("platformVersion", platformVersion);

        // Falls back to appPlatform, so a missing appId is sent as "1".
        map.put("appId",String.valueOf(preferences.getInt("appId", appPlatform)));

        String clientId = preferences.getString("clientId", null);
        // The stored clientId is sent under the header name deviceId.
        if (clientId != null)map.put("deviceId", clientId);

        map.put("version", String.valueOf(SystemUtil.getAppVersionCode(YHAPP.getApp())));

        return map;
    }

    public static int getAppId() {
        return PreferenceManager.getDefaultSharedPreferences(YHAPP.getApp()).getInt("appId", appPlatform);
    }

    public static void login(int userId, String accessToken, int appId, int passportId, String mobile) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(YHAPP.getApp());

        // clientId, CITY, lat and lng are read here and written back in the same edit as the new
        // account values.
        String clientId = preferences.getString("clientId", null);

        String city = preferences.getString("CITY", null);

        String lat = preferences.getString("lat", null);
        String lng = preferences.getString("lng", null);

        // The logged flag written here is what logged() reads. apply writes to disk
        // asynchronously, but later reads in this process already see the new values.
        preferences.edit()
                .putInt("userId", userId)
                .putString("accessToken", accessToken)
                .putInt("passportId", passportId)
                .putInt("appId", appId)
                .putString("mobile", mobile)
                .putString("CITY", city)
                .putString("lat", lat)
                .putString("lng", lng)
                .putString("clientId", clientId)
                .putBoolean("logged", true)
                .apply();
    }

    public static int getUserId() {
        // Returns 0 when no user is stored, which getPostHeaders treats as absent.
        return PreferenceManager.getDefaultSharedPreferences(YHAPP.getApp()).getInt("userId", 0);
    }

    public static boolean logged() {
        return PreferenceManager.getDefaultSharedPreferences(YHAPP.getApp()).getBoolean("logged", false);
    }

    public static String getMobile(){
        return PreferenceManager.getDefaultSharedPreferences(YHAPP.getApp()).getString("mobile", null);
    }

    public static void logout() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(YHAPP.getApp());
        String mobile = preferences.getString("mobile", null);
        String clientId = preferences.getString("clientId", null);

        String city = preferences.getString("CITY", null);

        String lat = preferences.getString("lat", null);
        String lng = preferences.getString("lng", null);

        // SharedPreferences applies clear before the puts of the same edit, so only the five
        // values read above survive. userId, accessToken, logged, appId, USER_NAME and the
        // per-user city entries are removed; afterwards getAppId returns 1 and logged returns
        // false.
        preferences.edit()
                .clear()
                .putString("mobile", mobile)
                .putString("clientId", clientId)
                .putString("CITY", city)
                .putString("lat", lat)
                .putString("lng", lng)
                .apply();

    }

    public static String getClientId() {
        return PreferenceManager.getDefaultSharedPreferences(YHAPP.getApp()).getString("clientId", null);
    }

    public static void setClientId(String clientId) {
        PreferenceManager.getDefaultSharedPreferences(YHAPP.getApp()).edit().putString("clientId", clientId).apply();
    }

    /**
     * The key is the decimal string of userId, e.g. 12 becomes "12". getCityId returns 0 for a key
     * never stored.
     */
    public static void putCityId(int userId, int cityId) {
        PreferenceManager.getDefaultSharedPreferences(YHAPP.getApp()).edit()
                .putInt(String.valueOf(userId), cityId)
                .apply();
    }

    public static int getCityId(int userId) {
        return PreferenceManager.getDefaultSharedPreferences(YHAPP.getApp())
                .getInt(String.valueOf(userId), 0);
    }


    /**
     * 获取手机类型
     */
    public static int getUserAgent() {
        return SystemUtil.getdeviceType(YHAPP.getApp());
    }

    /**
     * 获取定位城市名称
     * @return cityName
     */
    public static String getCity() {
        return PreferenceManager.getDefaultSharedPreferences(YHAPP.getApp()).getString("CITY", null);
    }

    public static void setCity(String CITY) {
        PreferenceManager.getDefaultSharedPreferences(YHAPP.getApp()).edit().putString("CITY", CITY).apply();
    }

    public static void putName(String name) {
        PreferenceManager.getDefaultSharedPreferences(YHAPP.getApp()).edit().putString("USER_NAME", name).apply();
    }

    public static String getName() {
        // Returns an empty string, not null, when no name is stored.
        return PreferenceManager.getDefaultSharedPreferences(YHAPP.getApp()).getString("USER_NAME","");
    }



}
