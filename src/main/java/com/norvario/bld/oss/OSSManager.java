/*
 * Creates Alibaba OSS clients that get temporary STS credentials from the app's backend, and
 * starts or cancels asynchronous uploads. createOSSClient hands the SDK a credential provider that
 * calls getOSSFederationToken, which makes a blocking GET to the credential URL with the common
 * HTTP headers and turns the JSON reply into an OSSFederationToken. upload wraps a file path in a
 * PutObjectRequest and starts it on the given client; cancelOSSAsyncTask stops such a task.
 */
package com.norvario.bld.oss;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.http.OkHttp;
import com.norvario.bld.model.UrlConstant;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 阿里OSS管理
 */
public class OSSManager implements BucketConstants {

    /**
     * The application context is passed so the client does not hold on to an Activity.
     */
    public static OSS createOSSClient(Context context) {
        return new OSSClient(context.getApplicationContext(), END_POINT, new OSSFederationCredentialProvider() {
            @Override
            public OSSFederationToken getFederationToken() {
                OSSFederationToken token = getOSSFederationToken();
                // One first attempt plus up to 5 retries, six requests in all; if every one yields
                // null the provider returns null.
                int retryCount = 5;
                while (token == null) {
                    if (retryCount <= 0) {
                        break;
                    }
                    retryCount--;
                    token = getOSSFederationToken();
                }
                return token;
            }
        });
    }

    private static OSSFederationToken getOSSFederationToken() {
        Request.Builder builder = new Request.Builder()
                .get()
                .url(UrlConstant.getAppSTSCredential);
        Map<String, String> map = HttpUtil.commHeader();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            builder.header(entry.getKey(), entry.getValue());
        }
        Request request = builder.build();
        Response response = null;
        String jsonStr;
        try {
            Call call = OkHttp.httpClient().newCall(request);
            response = call.execute();
            // A non-2xx status or a missing body is thrown and caught below, so both end as a null
            // token.
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response);
            }

            ResponseBody body = response.body();
            if (body == null) {
                throw new NullPointerException("Unexpected code " + response);
            }

            jsonStr = body.string();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("GetSTSTokenFail", e.toString());
            return null;
        } finally {
            // The response is closed on every path, including after the body has been read into a
            // string.
            if (response != null) {
                response.close();
            }
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // Only code 1 is accepted; any other code returns null, and a missing key throws
            // JSONException, which also returns null.
            if (jsonObject.getInt("code") == 1) {
                JSONObject object = jsonObject.getJSONObject("object");
                String ak = object.getString("accessKeyId");
                String sk = object.getString("accessKeySecret");
                String token = object.getString("securityToken");
                long expiration = object.getLong("expiration");
                return new OSSFederationToken(ak, sk, token, expiration);
            } else {
                return null;
            }
        } catch (JSONException e) {
            Log.e("GetSTSTokenFail", e.toString());
            return null;
        }
    }

    /**
     * 取消任务
     */
    public static boolean cancelOSSAsyncTask(OSSAsyncTask ossAsyncTask) {
        // A null task reports false; a task already cancelled reports true.
        if (ossAsyncTask == null) {
            return false;
        }
        if (ossAsyncTask.isCanceled()) {
            return true;
        }
        ossAsyncTask.cancel();
        // The result is whether the task counts as completed right after cancel, so false means
        // the cancel may not have taken effect yet.
        return ossAsyncTask.isCompleted();
    }

    /**
     * 上传
     *
     * @param objectKey            资源key值
     */
    public static OSSAsyncTask upload(OSS oss, String bucketName, String objectKey, String uploadFilePath, OSSCompletedCallback<PutObjectRequest, PutObjectResult> completedCallback) {
        // Same upload with no progress callback.
        return upload(oss, bucketName, objectKey, uploadFilePath, completedCallback, null);
    }

    public static OSSAsyncTask upload(OSS oss,
                                      String bucketName,
                                      String objectKey,
                                      String uploadFilePath,
                                      OSSCompletedCallback<PutObjectRequest, PutObjectResult> completedCallback,
                                      OSSProgressCallback<PutObjectRequest> progressCallback) {
        // Without a client nothing is sent and null is returned, so callers must handle a null
        // task.
        if (oss == null) {
            Log.e("OSSManager", "OSS 未完成初始化");
            return null;
        }
        PutObjectRequest put = new PutObjectRequest(bucketName, objectKey, uploadFilePath);
        // The progress callback is optional; completedCallback is passed straight to the SDK.
        if (progressCallback != null) {
            put.setProgressCallback(progressCallback);
        }

        return oss.asyncPutObject(put, completedCallback);
    }
}
