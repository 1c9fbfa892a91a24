/*
 * Network helpers for captchas. getCaptcha loads an image captcha as Base64 into an ImageView and
 * stores its key as the view's tag. sendCaptcha asks the server to send a code to a phone number
 * and can include the typed image captcha and its key. sendCaptcha reads that key from the
 * EditText's tag, so the caller must place it there. Views are held through weak references, and
 * both methods return the OkHttp Call so a caller can cancel it.
 */
package com.norvario.bld.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.model.bean.Base64ImgCaptcha;
import com.norvario.bld.model.bean.BaseModel;
import com.norvario.bld.widget.VerificationCode;

import java.lang.ref.WeakReference;
import java.util.Map;

import okhttp3.Call;

public class CaptchaComm {

    /**
     * @param phone       手机号
     * @param captchaType 验证码类型
     */
    public static Call sendCaptcha(String phone, int captchaType, EditText editText, VerificationCode codeView) {
        Map<String, String> params = new ArrayMap<>(6);
        params.put("phone", phone);
        params.put("captchaType", String.valueOf(captchaType));
        // The typed image captcha is sent only when it is non-empty, so an empty field sends just
        // the phone number and the type.
        String inputCaptcha = editText.getText().toString();
        if (!TextUtils.isEmpty(inputCaptcha)) {
            params.put("imgCaptcha", inputCaptcha);
        }
        Object caKey = editText.getTag();
        // The key is added only when the tag is a String; a null tag or any other type is ignored.
        if (caKey instanceof String) {
            params.put("imgCaptchaKey", caKey.toString());
        }
        final WeakReference<EditText> editRef = new WeakReference<>(editText);
        final WeakReference<VerificationCode> codeRef = new WeakReference<>(codeView);
        return HttpUtil.sendPost(UrlConstant.sendCaptcha, params, new HTTPCallback<BaseModel>() {
            @Override
            protected void onSuccess(BaseModel model) {
                VerificationCode view = codeRef.get();
                if (null == view) return;
                Toast.makeText(view.getContext().getApplicationContext(), "验证码已下发", Toast.LENGTH_SHORT).show();
                // On success the countdown starts on the code view.
                view.startCountdown();
            }

            @Override
            protected void onFailure(int errorCode, @NonNull String message) {
                EditText editText = editRef.get();
                if (null == editText) return;
                // A failure message that mentions a captcha (验证码) is attached as an error on the
                // input field and focuses it. Any other message becomes a toast.
                if (message.contains("验证码")) {
                    editText.setError(message);
                    editText.requestFocus();
                } else {
                    Toast.makeText(editText.getContext().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected void onError(int errorCode, @NonNull String message) {
                // Network errors reuse the failure path with the text 网络错误 ("network error"). That
                // text does not mention a captcha, so it always ends up as a toast.
                onFailure(errorCode, "网络错误");
            }
        });
    }

    public static Call getCaptcha(ImageView imageView) {
        // The old image and key are cleared, and the view is disabled until the response arrives,
        // so it cannot fire a second request meanwhile.
        imageView.setTag(null);
        imageView.setImageBitmap(null);
        imageView.setEnabled(false);
        final WeakReference<ImageView> imageRef = new WeakReference<>(imageView);
        return HttpUtil.sendGet(UrlConstant.getBase64ImgCaptcha,null,new HTTPCallback<BaseModel<Base64ImgCaptcha>>() {
            @Override
            protected void onSuccess(BaseModel<Base64ImgCaptcha> model) {
                ImageView imgCaptcha = imageRef.get();
                if (null == imgCaptcha) return;
                Bitmap bitmap = string2Bitmap(model.object.base64Captcha);
                // If the Base64 does not decode to an image, the view is still re-enabled but
                // keeps no image and no key.
                if (null != bitmap) {
                    imgCaptcha.setImageBitmap(bitmap);
                    imgCaptcha.setTag(model.object.captchaKey);
                }
                imgCaptcha.setEnabled(true);
            }

            @Override
            protected void onError(int errorCode, @NonNull String message){
                YLog.e("getBase64ImgCaptcha",errorCode+":"+message);
                onFailure(errorCode,"网络错误");
            }

            @Override
            protected void onFailure(int errorCode, @NonNull String message) {
                ImageView iv = imageRef.get();
                if (null == iv) return;
                Toast.makeText(iv.getContext().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                iv.setTag(null);
                iv.setImageBitmap(null);
                iv.setEnabled(true);
            }
        });
    }

    /**
     * Returns null for any input that fails Base64 decoding or image decoding, because every
     * exception is caught.
     */
    private static Bitmap string2Bitmap(String st) {
        Bitmap bitmap = null;
        try {
            byte[] bitmapArray = Base64.decode(st, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
