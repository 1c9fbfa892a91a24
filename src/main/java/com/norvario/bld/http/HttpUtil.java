package com.norvario.bld.http;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.norvario.bld.model.UserInfo;

import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * All requests go through the shared OkHttp client with the common headers. Null parameter maps
 * and null values are allowed; null values are left out of the request.
 */
public class HttpUtil {

    /**
     * GET 请求：参数放在查询串里
     */
    public static <T> Call sendGet(String url, @Nullable Map<String, String> params, HTTPCallback<T> cb) {
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() != null) builder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        Request request = new Request.Builder()
                .url(builder.build())
                .headers(Headers.of(commHeader()))
                .get()
                .build();
        return enqueue(request, cb);
    }

    /**
     * POST 请求：参数放在表单里
     */
    public static <T> Call sendPost(String url, @Nullable Map<String, String> params, HTTPCallback<T> cb) {
        FormBody.Builder body = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // FormBody throws on null
                if (entry.getValue() != null) body.add(entry.getKey(), entry.getValue());
            }
        }
        Request request = new Request.Builder()
                .url(url)
                .headers(Headers.of(commHeader()))
                .post(body.build())
                .build();
        return enqueue(request, cb);
    }

    private static Call enqueue(Request request, Callback cb) {
        Call call = OkHttp.httpClient().newCall(request);
        call.enqueue(cb);
        return call;
    }

    public static void cancelCall(@Nullable Call call) {
        if (call != null) call.cancel();
    }

    /**
     * Cancels the call and returns null, so callers can write call = destoryCall(call).
     */
    @Nullable
    public static Call destoryCall(@Nullable Call call) {
        cancelCall(call);
        return null;
    }

    /**
     * 公共请求头
     */
    @NonNull
    public static Map<String, String> commHeader() {
        return UserInfo.getPostHeaders();
    }
}
