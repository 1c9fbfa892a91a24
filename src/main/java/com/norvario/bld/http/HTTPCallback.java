/*
 * Adapts OkHttp's Callback to typed results. A successful body is parsed by Gson into the type
 * argument that the concrete subclass names, and the result or error reaches onSuccess, onFailure
 * or onError. These run on the main thread unless the callback was built with false. onResponse(T)
 * splits BaseModel replies by their success flag and calls UserInfo.logout for code 20003 first.
 * Each call is cancelled once handled, and a call already cancelled reports nothing.
 */
package com.norvario.bld.http;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.norvario.bld.model.UserInfo;
import com.norvario.bld.model.bean.BaseModel;
import com.norvario.bld.utils.YLog;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class HTTPCallback<T> implements Callback {
    private static final int defult_error_code = 0;
    /**
     * When true, both parsed results and errors are posted to the main-looper Handler from
     * OkHttp.uiHandler instead of running on OkHttp's thread.
     */
    private final boolean isCallbackFromUI;


    public HTTPCallback(boolean isCallbackFromUI) {
        this.isCallbackFromUI = isCallbackFromUI;
    }

    public HTTPCallback() {
        this(true);
    }

    @Override
    public final void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
        // A cancelled call delivers nothing, but its response is still closed. The check is
        // repeated after parsing because cancellation can happen while the body is being read.
        if (call.isCanceled()) {
            response.close();
            return;
        }
        try {
            if (response.isSuccessful()) {
                final ResponseBody body = response.body();
                if (body != null) {
                    final String json = body.string();

                    YLog.e("onResponse", json);

                    // Reads T from the generic superclass, so callers must subclass with a
                    // concrete type; for example, new HTTPCallback<ListModel<Order>>() {} yields
                    // ListModel<Order>. Any exception while reading it lands in the catch below.
                    Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];

                    final Object model = new Gson().fromJson(json, type);

                    if (!call.isCanceled()) {
                        if (isCallbackFromUI)
                            OkHttp.uiHandler().post(new Runnable() {@Override public void run() {
                                onResponse((T) model);
                            }});
                        else onResponse((T) model);
                    }


                } else {
                    error(response.code(), "ResponseBody is Null");
                }
            } else {
                error(response.code(), response.message());
            }
        } catch (Exception e) {
            // Parse failures and other exceptions are reported with error code 0 and the
            // exception's message.
            error(defult_error_code, e.getMessage());
        } finally {
            // Marks the call as handled, so a later onFailure for it returns early.
            call.cancel();
            response.close();   // 全部帮助 OkHttp 关闭
        }
    }


    @Override
    public final void onFailure(@NonNull Call call, @NonNull IOException e) {
        // A cancelled call reports no error at all.
        if (call.isCanceled()) return;
        call.cancel();

        error(defult_error_code, e.getMessage());
    }

    /**
     * 错误回调
     */
    private void error(final int errorCode, String msg) {
        YLog.e("error", errorCode + "===" + msg);
        // A null message is passed on as an empty one, so onError is still called for it.
        final String message = msg != null ? msg : "";
        if (isCallbackFromUI) OkHttp.uiHandler().post(new Runnable() {
            @Override
            public void run() {onError(errorCode, message);}
        });
        else onError(errorCode, message);
    }

    /**
     * Example: a BaseModel with success false and code 20003 first clears the stored login through
     * UserInfo.logout, then reaches onFailure with the server's code and message. Data that is not
     * a BaseModel goes straight to onSuccess.
     */
    protected void onResponse(T data) {
        if (data instanceof BaseModel) {
            BaseModel model = (BaseModel) data;
            if (model.success) {
                onSuccess(data);
            } else {
                if (model.code == 20003){
                    UserInfo.logout();
                }
                onFailure(model.code, model.message);
            }
        } else {
            onSuccess(data);
        }
    }

    /**
     * 正确回调
     */
    protected void onSuccess(T data) {}

    /**
     * 错误回调
     */
    protected void onError(int errorCode, @NonNull String message) {}

    /**
     * 错误请求回调
     */
    protected void onFailure(int code, @NonNull String message) {}
}
