/*
 * Handles callbacks from the push SDK's GTIntentService: it turns each transmitted message into a
 * system notification and reports the push client id to the server. A message payload is parsed as
 * JSON with title, content, orderId and type; type 22 opens TakeAwayActivity and also plays a
 * sound clip, and any other type opens MainActivity. Both notification paths post their work to
 * the main Looper and build the same notification through createNotification. The static
 * mMediaPlayer is shared by every take-away message, so only one clip plays at a time. The other
 * callbacks only log.
 */
package com.norvario.bld.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.support.v4.app.NotificationCompat;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.norvario.bld.R;
import com.norvario.bld.activity.MainActivity;
import com.norvario.bld.activity.my.TakeAwayActivity;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.model.UserInfo;
import com.norvario.bld.model.bean.BaseModel;
import com.norvario.bld.utils.YLog;

import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DemoIntentService extends GTIntentService {

    @Override
    public void onReceiveServicePid(Context context, int pid) {
        YLog.d("onReceiveServicePid", "pid========" + pid);
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        // The payload bytes are decoded with the platform default charset, and the whole text is
        // logged before parsing.
        String data = new String(msg.getPayload());
        YLog.i("onReceiveMessageData", data);
        try {
            JSONObject json = new JSONObject(data);
            String title = json.getString("title");
            String content = json.getString("content");
            int orderId = json.getInt("orderId");
            int type = json.getInt("type");
            // The id is used both as the notification id and as the PendingIntent request code, so
            // a later message with the same id replaces the earlier notification. For example,
            // orderId 0 with type 22 gives id 22, so every such message shares one notification
            // slot.
            if (orderId <= 0) orderId = type;
            if (type==22){
                showTakeAwayNotification(context.getApplicationContext(), orderId, title, content);
            }else {
                showNotification(context.getApplicationContext(), orderId, title, content);
            }

        } catch (JSONException e) {
            // A payload that is not valid JSON, or lacks any of the four keys, still produces a
            // notification. The exception message is the title and the raw payload is the text,
            // and a random id keeps each failure from replacing the last one.
            showNotification(context.getApplicationContext(), new Random().nextInt(), e.getMessage(), data);
        }
    }

    private void showNotification(final Context context, final int id, final String title, final String content) {
        // The notification and the sound are handled on the main thread, and the push callback
        // returns as soon as the Runnable is queued.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, MainActivity.class);
                // FLAG_UPDATE_CURRENT reuses any existing PendingIntent with the same request code
                // and replaces its intent.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification notification = createNotification(context, pendingIntent, title, content);
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
            }
        });
    }

    private void showTakeAwayNotification(final Context context, final int id, final String title, final String content) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, TakeAwayActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification notification = createNotification(context, pendingIntent, title,content);
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
                // The notification is posted before the sound starts, so it appears even when
                // playTakeAwayMsg skips playback.
                playTakeAwayMsg(context);
            }
        });
    }

    /**
     * This field is non-null only while a clip is playing or waiting for its completion callback.
     * It is static and volatile so that every service call sees the same player.
     */
    private static volatile MediaPlayer mMediaPlayer;

    private static void playTakeAwayMsg(Context context){
        // A message that arrives while a clip is still playing gets its notification but no second
        // clip, so clips never overlap.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            YLog.e("playTakeAwayMsg", "正在播报>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        } else {
            mMediaPlayer = MediaPlayer.create(context, R.raw.waimai);
            // The random tag only pairs the start and finish log lines of one playback.
            final String msg = UUID.randomUUID().toString();
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The player is released and the field is cleared when playback ends, so the
                    // next message creates a fresh player instead of reusing a released one.
                    mp.release();
                    mMediaPlayer = null;
                    YLog.i("playTakeAwayMsg", "播报完毕：" + msg);
                }
            });
            mMediaPlayer.start();
            YLog.d("playTakeAwayMsg", "播报开始：" + msg);
        }
    }


    /**
     * The notification uses the default sound and vibration, clears itself when tapped, and takes
     * its timestamp from the moment it is built.
     */
    private Notification createNotification(Context context, PendingIntent pendingIntent, String title, String content) {
        return new NotificationCompat.Builder(context.getApplicationContext())
                .setContentIntent(pendingIntent)
                .setContentTitle(title)
                .setContentText(content)
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.push_small)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.push))
                .setTicker("搬老大")
                .build();
    }

    @Override
    public void onReceiveClientId(Context context, final String clientId) {
        // The client id is stored in UserInfo before the upload, so it is kept locally even if the
        // request fails.
        YLog.e("GTIntentService", "onReceiveClientId -> " + "clientId = " + clientId);
        UserInfo.setClientId(clientId);
        // The request body carries only deviceType, taken from UserInfo.getUserAgent(). The three
        // callbacks only log the result, and nothing is retried.
        Map<String, String> params = new ArrayMap<>(2);
        params.put("deviceType", String.valueOf(UserInfo.getUserAgent()));
        HttpUtil.sendPost(UrlConstant.updateDeviceId, params, new HTTPCallback<BaseModel>() {
            @Override
            protected void onSuccess(BaseModel model) {
                YLog.d("updateDeviceId", "已上传个推ID=" + clientId);
            }

            @Override
            protected void onFailure(int errorCode, @NonNull String message) {
                YLog.w("updateDeviceId", errorCode + ":" + message);
            }

            @Override
            protected void onError(int errorCode, @NonNull String message) {
                YLog.e("updateDeviceId", errorCode + ":" + message);
            }
        });

    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
        YLog.d("onReceiveOnlineState", "online========" + online);
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
        YLog.d("onReceiveCommandResult", "cmdMessage========" + cmdMessage.getAppid());
    }
}
