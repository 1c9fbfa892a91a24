package com.norvario.bld;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.norvario.bld.activity.MainActivity;
import com.norvario.bld.activity.common.PhotoActivity;
import com.norvario.bld.activity.common.WebActivity;
import com.norvario.bld.activity.my.PrivilegeActivity;
import com.norvario.bld.activity.my.TakeAwayActivity;
import com.norvario.bld.model.UserInfo;
import com.norvario.bld.push.DemoIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MiscJobsTest {

    @Before
    public void setUp() {
        Harness.fresh();
    }

    /** MainActivity as the launcher starts it, after its first location fix and replies. */
    private static MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Harness.settle();
        return main;
    }

    /** The next activity started from the given one with this component, skipping others. */
    private static Intent started(Activity from, Class<?> cls) {
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        }
        throw new AssertionError("not started: " + cls.getSimpleName());
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.toolbar).findViewById(R.id.tv_title)).getText().toString();
    }

    @Test
    public void j61VipPrivilegeDialsTheCitysAccountManager() {
        Harness.loginDemo();
        MainActivity main = main();
        main.findViewById(R.id.tv_privilege).performClick();
        Activity privilege = Robolectric.buildActivity(PrivilegeActivity.class, started(main, PrivilegeActivity.class)).setup().get();

        privilege.findViewById(R.id.tv_call_service).performClick();
        Harness.settle();
        Intent dial = shadowOf(privilege).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0755-86001234", dial.getDataString());

        Harness.server().data.getAsJsonObject("managerPhones").remove("深圳市");
        privilege.findViewById(R.id.tv_call_service).performClick();
        Harness.settle();
        assertEquals("获取不到客服电话", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j62PhotoShowsALocalFileOrAUrlAndATapClosesIt() throws Exception {
        MainActivity main = main();
        File dir = new File(System.getProperty("java.io.tmpdir"), "t15-photo-" + System.nanoTime());
        assertTrue(dir.mkdirs());
        File file = new File(dir, "receipt.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        PhotoActivity.startActivity(main, file.getAbsolutePath());
        PhotoActivity local = Robolectric.buildActivity(PhotoActivity.class, started(main, PhotoActivity.class)).setup().get();
        assertEquals("receipt.png", ((TextView) local.findViewById(R.id.tv_title)).getText().toString());
        android.widget.ImageView image = local.findViewById(R.id.iv);
        Harness.until(() -> image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 40);
        tap(image);
        assertTrue(local.isFinishing());

        PhotoActivity.startActivity(main, Harness.server().base() + "img/receipt.png");
        PhotoActivity remote = Robolectric.buildActivity(PhotoActivity.class, started(main, PhotoActivity.class)).setup().get();
        android.widget.ImageView remoteImage = remote.findViewById(R.id.iv);
        Harness.until(() -> remoteImage.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) remoteImage.getDrawable()).getBitmap().getWidth() > 40);
    }

    private static void tap(android.view.View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void j63AdvertTapOpensItsPageInWebActivityWithTheTitle() {
        MainActivity main = main();
        ViewPager carousel = main.findViewById(R.id.vp_carousel_figure);
        Harness.until(() -> carousel.getChildCount() > 0 && carousel.getChildAt(0).hasOnClickListeners());
        carousel.getChildAt(0).performClick();
        Intent intent = started(main, WebActivity.class);
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();

        assertEquals("搬老大", title(web));
        String url = shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(Harness.server().base() + "page/advert"));
    }

    /** Runs the push callback service the stand-in SDK started, as the system would. */
    private static void runStartedPushService() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(DemoIntentService.class.getName())) {
                Robolectric.buildService(DemoIntentService.class, i).create().startCommand(0, 1);
                return;
            }
        }
        throw new AssertionError("push service not started");
    }

    @Test
    public void j64PushClientIdIsStoredAndSentAsTheDeviceIdHeader() {
        Harness.loginDemo();
        main();
        runStartedPushService();
        Harness.settle();

        String clientId = UserInfo.getClientId();
        assertNotNull(clientId);
        assertEquals(clientId, Harness.server().account(1).get("deviceId").getAsString());
    }

    @Test
    public void j65PushMessageBecomesANotificationTakeawayOpensTakeawayAndPlaysTheSound() {
        Application app = RuntimeEnvironment.getApplication();
        main();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.waimai),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        shadowOf(app).clearStartedServices();
        push(app, "{\"title\":\"新外卖订单\",\"content\":\"美团 #12\",\"orderId\":77,\"type\":22}");
        Notification takeaway = shadowOf(nm).getNotification(77);
        assertEquals("新外卖订单", takeaway.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("美团 #12", takeaway.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(TakeAwayActivity.class.getName(),
                shadowOf(takeaway.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());

        push(app, "{\"title\":\"订单已送达\",\"content\":\"请评价\",\"orderId\":78,\"type\":5}");
        Notification other = shadowOf(nm).getNotification(78);
        assertEquals("订单已送达", other.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(other.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1, players.size());
    }

    private static void push(Application app, String json) {
        PushManager.getInstance().sendTransmission(app, json.getBytes(StandardCharsets.UTF_8));
        runStartedPushService();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
