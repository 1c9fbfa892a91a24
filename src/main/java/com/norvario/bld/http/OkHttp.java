/*
 * Holds one lazily created OkHttpClient and one Handler bound to the main looper. Each is built on
 * first use with double-checked locking on a volatile field, so concurrent callers get the same
 * instance.
 */
package com.norvario.bld.http;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import okhttp3.OkHttpClient;

public class OkHttp {

    /**
     * 单例
     */
    private volatile static OkHttpClient client;

    @NonNull
    public static OkHttpClient httpClient(){
        if (client == null)synchronized (OkHttp.class){
            if (client == null) client = new OkHttpClient();
        }
        return client;
    }



    private volatile static Handler uiHandler;
    @NonNull
    static Handler uiHandler(){
        if (uiHandler == null)synchronized (OkHttp.class){
            if (uiHandler == null) uiHandler = new Handler(Looper.getMainLooper());
        }
        return uiHandler;
    }
}
