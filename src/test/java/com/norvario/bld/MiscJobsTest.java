/*
 * Robolectric tests for screens reached from MainActivity: the VIP privilege call, the photo
 * viewer, advert pages, the takeaway list with its selection, payment, cancel and detail flows,
 * the nearby-courier map and push messages. Each test typically builds MainActivity through main
 * and clicks a view. It then takes the resulting intent off the shadow's started-activity queue
 * with started and builds that activity by hand, since Robolectric records startActivity but does
 * not run it. Outcomes are checked on screen, in toasts and dialogs, and in Harness.server().data,
 * which several tests also edit to steer the app.
 */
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
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.amap.api.maps.model.MarkerOptions;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.igexin.sdk.PushManager;
import com.norvario.bld.activity.MainActivity;
import com.norvario.bld.activity.common.NearExpressActivity;
import com.norvario.bld.activity.common.PhotoActivity;
import com.norvario.bld.activity.common.WebActivity;
import com.norvario.bld.activity.my.PrivilegeActivity;
import com.norvario.bld.activity.my.TakeAwayActivity;
import com.norvario.bld.activity.my_order.UnPayOrderActivity;
import com.norvario.bld.model.UserInfo;
import com.norvario.bld.push.DemoIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MiscJobsTest {

    /**
     * Runs before every test; the tests below log in and change Harness.server().data, and each
     * expects to begin from whatever Harness.fresh sets up rather than from the previous test's
     * changes.
     */
    @Before
    public void setUp() {
        Harness.fresh();
    }

    /** MainActivity as the launcher starts it, after its first location fix and replies. */
    private static MainActivity main() {
        // setup() drives create, start, post-create and resume and makes the window visible;
        // Harness.settle then runs before the activity is handed back.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Harness.settle();
        return main;
    }

    /** The next activity started from the given one with this component, skipping others. */
    private static Intent started(Activity from, Class<?> cls) {
        // Pops intents until one targets cls; intents without a component and intents for other
        // classes are consumed and lost, so a second call for the same launch fails with the
        // AssertionError.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        }
        throw new AssertionError("not started: " + cls.getSimpleName());
    }

    private static String title(Activity activity) {
        // Looks for tv_title only inside the toolbar, so a tv_title elsewhere in the layout is
        // never picked up.
        return ((TextView) activity.findViewById(R.id.toolbar).findViewById(R.id.tv_title)).getText().toString();
    }

    @Test
    public void vipPrivilegeDialsTheCitysAccountManager() {
        Harness.loginDemo();
        MainActivity main = main();
        main.findViewById(R.id.tv_privilege).performClick();
        Activity privilege = Robolectric.buildActivity(PrivilegeActivity.class, started(main, PrivilegeActivity.class)).setup().get();

        privilege.findViewById(R.id.tv_call_service).performClick();
        Harness.settle();
        Intent dial = shadowOf(privilege).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0755-86001234", dial.getDataString());

        // With the 深圳市 entry removed from managerPhones, the same click must yield a toast instead
        // of another dial intent.
        Harness.server().data.getAsJsonObject("managerPhones").remove("深圳市");
        privilege.findViewById(R.id.tv_call_service).performClick();
        Harness.settle();
        assertEquals("获取不到客服电话", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoShowsALocalFileOrAUrlAndATapClosesIt() throws Exception {
        MainActivity main = main();
        // nanoTime makes the directory new for each run, which the mkdirs check requires.
        File dir = new File(System.getProperty("java.io.tmpdir"), "photo-" + System.nanoTime());
        assertTrue(dir.mkdirs());
        File file = new File(dir, "receipt.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 40x30 PNG; its width of 40 is what later tells the local picture apart from
            // the served one.
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        PhotoActivity.startActivity(main, file.getAbsolutePath());
        PhotoActivity local = Robolectric.buildActivity(PhotoActivity.class, started(main, PhotoActivity.class)).setup().get();
        // The title must be the file's name alone, without the temporary directory path.
        assertEquals("receipt.png", ((TextView) local.findViewById(R.id.tv_title)).getText().toString());
        android.widget.ImageView image = local.findViewById(R.id.iv);
        // Polls because the ImageView receives its decoded bitmap some time after setup, not
        // during it.
        Harness.until(() -> image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 40);
        // A synthesised touch sequence rather than performClick; the activity must be finishing
        // afterwards.
        tap(image);
        assertTrue(local.isFinishing());

        PhotoActivity.startActivity(main, Harness.server().base() + "img/receipt.png");
        PhotoActivity remote = Robolectric.buildActivity(PhotoActivity.class, started(main, PhotoActivity.class)).setup().get();
        android.widget.ImageView remoteImage = remote.findViewById(R.id.iv);
        // A width above 40 shows the picture came from the server's img/receipt.png, not from the
        // 40-pixel local file.
        Harness.until(() -> remoteImage.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) remoteImage.getDrawable()).getBitmap().getWidth() > 40);
    }

    private static void tap(android.view.View view) {
        // Both events share down time t, and the UP is stamped 50 ms later, well under the
        // long-press timeout, so the pair reads as a tap at point (5, 5) inside the view.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // View hands click handling on ACTION_UP to the main looper, so idling it is what actually
        // delivers the click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void advertTapOpensItsPageInWebActivityWithTheTitle() {
        MainActivity main = main();
        ViewPager carousel = main.findViewById(R.id.vp_carousel_figure);
        // Waits for the pager's first page to exist and carry a click listener; clicking earlier
        // would hit an empty pager or a page that ignores taps.
        Harness.until(() -> carousel.getChildCount() > 0 && carousel.getChildAt(0).hasOnClickListeners());
        carousel.getChildAt(0).performClick();
        Intent intent = started(main, WebActivity.class);
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();

        assertEquals("搬老大", title(web));
        String url = shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl();
        // Only the prefix is compared, so whatever follows page/advert in the loaded URL may vary.
        assertTrue(url, url.startsWith(Harness.server().base() + "page/advert"));
    }

    /** The takeaway list as the drawer opens it, for the demo user, with its first page loaded. */
    private static TakeAwayActivity takeAway() {
        // Logs in before main() so the drawer and the list are built for the signed-in demo user.
        Harness.loginDemo();
        MainActivity main = main();
        main.findViewById(R.id.ll_take_away).performClick();
        TakeAwayActivity takeAway = Robolectric.buildActivity(TakeAwayActivity.class, started(main, TakeAwayActivity.class)).setup().get();
        // settle comes first so the list reply has arrived; frame then lets RecyclerView lay out
        // and bind the rows.
        Harness.settle();
        frame();
        return takeAway;
    }

    /** Lets a layout pass run (RecyclerView binds its rows in it). */
    private static void frame() {
        // idleFor advances the paused main-looper clock by 100 ms and runs everything due in that
        // span, delayed posts included, which a plain idle would leave queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Scrolling and then running a frame makes a holder exist even for rows outside the
        // visible area; if the position is never laid out, findViewHolderForAdapterPosition
        // returns null and itemView throws.
        list.scrollToPosition(position);
        frame();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static JsonObject takeaway(int orderId) {
        // Reads the order straight from the server's takeaways array by orderId, so tests see what
        // the app's requests changed there.
        for (JsonElement e : Harness.server().data.getAsJsonArray("takeaways")) {
            if (e.getAsJsonObject().get("orderId").getAsInt() == orderId) return e.getAsJsonObject();
        }
        throw new AssertionError("no takeaway " + orderId);
    }

    @Test
    public void takeawayListGroupsMeituanThenEleme() {
        TakeAwayActivity takeAway = takeAway();
        // unpaid ones, newest first from the server, regrouped: Meituan 9002, 9001, then Ele.me 9003
        assertEquals("美团订单", text(row(takeAway, 0), R.id.tv_take_away_type));
        assertEquals("美团订单号：27010000000002", text(row(takeAway, 0), R.id.tv_order_id));
        // Row 1 is the second row of the Meituan group, and its ll_menu must be GONE.
        assertEquals(View.GONE, row(takeAway, 1).findViewById(R.id.ll_menu).getVisibility());
        assertEquals("美团订单号：27010000000001", text(row(takeAway, 1), R.id.tv_order_id));
        assertEquals("饿了么订单", text(row(takeAway, 2), R.id.tv_take_away_type));
        assertEquals("¥15元", text(row(takeAway, 2), R.id.tv_price));
        // The discount line lives in the pay footer, not in a row.
        assertEquals("已享受协议价折扣：8.5折", text(takeAway.findViewById(R.id.ll_pay_button), R.id.tv_discount));

        // Check-all on row 0 selects only the Meituan group, so row 2 keeps its label. The footer
        // counts 2 orders totalling 30.5, and with row 2's 15 this matches the 12.5 + 18 + 15
        // charged in the batch-pay test.
        row(takeAway, 0).findViewById(R.id.tv_check_all).performClick();
        frame();
        assertEquals("取消全选", text(row(takeAway, 0), R.id.tv_check_all));
        assertEquals("全选", text(row(takeAway, 2), R.id.tv_check_all));
        View footer = takeAway.findViewById(R.id.ll_pay_button);
        assertEquals("共2笔,需支付：", text(footer, R.id.tv_need_pay));
        assertEquals("¥30.5", text(footer, R.id.tv_pay_money));

        // A second click on the same label deselects the group, and the footer falls back to 0
        // orders.
        row(takeAway, 0).findViewById(R.id.tv_check_all).performClick();
        frame();
        assertEquals("全选", text(row(takeAway, 0), R.id.tv_check_all));
        assertEquals("共0笔,需支付：", text(footer, R.id.tv_need_pay));
    }

    @Test
    public void authorisationToastsFollowTheTokenStatus() {
        // Indexed by takeAwayTokenStatus, going by the texts: 0 means neither platform is
        // authorised, 1 means Ele.me is not, and 2 means Meituan is not.
        String[] toasts = {"美团和饿了么均未授权，请前往云栈商家后台操作授权", "饿了么未授权，请前往云栈商家后台操作授权",
                "美团未授权，请前往云栈商家后台操作授权"};
        Harness.loginDemo();
        for (int status = 0; status < 3; status++) {
            // Account 1's status is overwritten each round, and a fresh TakeAwayActivity is built
            // each time, so the latest toast is the one this status produced.
            Harness.server().account(1).addProperty("takeAwayTokenStatus", status);
            Robolectric.buildActivity(TakeAwayActivity.class).setup();
            Harness.settle();
            assertEquals(toasts[status], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void batchPayByBalanceWithThePin() {
        // PayJobsTest.PIN_MD5 is stored as the account's payPassword; the 123456 typed below has
        // to match it for the payment to go through.
        Harness.server().account(1).addProperty("payPassword", PayJobsTest.PIN_MD5);
        TakeAwayActivity takeAway = takeAway();
        // Group check-all selects 9002 and 9001, and row 2's check box adds 9003: three orders in
        // all.
        row(takeAway, 0).findViewById(R.id.tv_check_all).performClick();
        frame();
        row(takeAway, 2).findViewById(R.id.cb_selected).performClick();
        takeAway.findViewById(R.id.btn_pay).performClick();
        android.app.Dialog sheet = ShadowDialog.getLatestDialog();
        // With several orders chosen, the sheet hides Alipay; in the single-order test it stays
        // VISIBLE.
        assertEquals(View.GONE, sheet.findViewById(R.id.btn_pay_alipay).getVisibility());
        sheet.findViewById(R.id.btn_pay_balance).performClick();
        Harness.settle();

        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.et_input_psw)).setText("123456");
        // No button is pressed after typing, so the app must act on the text change itself; settle
        // lets the payment request complete.
        Harness.settle();
        assertEquals("订单支付成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(takeAway).getResultCode());
        assertTrue(takeAway.isFinishing());
        for (int id : new int[]{9001, 9002, 9003}) assertEquals(2, takeaway(id).get("status").getAsInt());
        // 500 minus the three amounts 12.5, 18 and 15 leaves 454.5.
        assertEquals(500 - 12.5 - 18 - 15, Harness.server().account(1).get("balance").getAsDouble(), 0.001);
    }

    @Test
    public void payOneByAlipayOrWechatStaysUnpaid() {
        TakeAwayActivity takeAway = takeAway();
        // Only 9003 is selected, so the sheet offers Alipay as well.
        row(takeAway, 2).findViewById(R.id.cb_selected).performClick();
        takeAway.findViewById(R.id.btn_pay).performClick();
        android.app.Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.btn_pay_alipay).getVisibility());
        sheet.findViewById(R.id.btn_pay_alipay).performClick();
        // until polls instead of checking once, since the toast appears some time after the click.
        Harness.until(() -> "支付未完成".equals(ShadowToast.getTextOfLatestToast()));

        takeAway.findViewById(R.id.btn_pay).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pay_wechat).performClick();
        Harness.settle();
        assertEquals("初始化微信接口失败", ShadowToast.getTextOfLatestToast());

        // Each of the two attempts leaves one payments record for 9003 marked unpaid, while the
        // order itself keeps status 1 and the screen stays open.
        JsonElement payments = Harness.server().data.get("payments");
        assertEquals(2, payments.getAsJsonArray().size());
        for (JsonElement p : payments.getAsJsonArray()) {
            assertEquals(9003, p.getAsJsonObject().get("orderId").getAsInt());
            assertEquals("unpaid", p.getAsJsonObject().get("status").getAsString());
        }
        assertEquals(1, takeaway(9003).get("status").getAsInt());
        assertFalse(takeAway.isFinishing());
    }

    @Test
    public void cancelOneTakeawayOrder() {
        TakeAwayActivity takeAway = takeAway();
        // Cancelling row 2 (order 9003) asks for confirmation first, and only the positive button
        // goes on to cancel it.
        row(takeAway, 2).findViewById(R.id.tv_cancel).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.settle();
        frame();
        assertEquals("订单取消成功", ShadowToast.getTextOfLatestToast());
        assertEquals(0, takeaway(9003).get("status").getAsInt());
        assertEquals(2 + 1, ((RecyclerView) takeAway.findViewById(R.id.recycler_view)).getAdapter().getItemCount()); // + footer
        // Row 1 still shows 9001, so removing the Ele.me order left the Meituan rows in place.
        assertEquals("美团订单号：27010000000001", text(row(takeAway, 1), R.id.tv_order_id));
    }

    @Test
    public void openOneTakeawaysDetail() {
        TakeAwayActivity takeAway = takeAway();
        // Row 0 is Meituan order 9002, whose number the detail screen's remark repeats.
        row(takeAway, 0).performClick();
        Intent intent = started(takeAway, UnPayOrderActivity.class);
        Activity detail = Robolectric.buildActivity(UnPayOrderActivity.class, intent).setup().get();
        Harness.settle();
        assertEquals("美团订单 27010000000002", ((TextView) detail.findViewById(R.id.tv_remark)).getText().toString());
        // Name and phone share one field, separated by a run of spaces.
        assertEquals("张记餐厅       13800138000", text(detail.getWindow().getDecorView(), R.id.tv_sender_name_tel));
        assertEquals("陈女士       13912345602", text(detail.getWindow().getDecorView(), R.id.tv_recipient_name_tel));
        assertEquals("已享受协议价折扣：8.5折", text(detail.findViewById(R.id.ll_pay_button), R.id.tv_discount));
    }

    @Test
    @Config(shadows = MarkerLog.class)
    public void nearbyCouriersBecomeMarkersAroundTheFix() {
        MainActivity main = main();
        main.findViewById(R.id.tv_searche_nearby_courier).performClick();
        Intent intent = started(main, NearExpressActivity.class);
        ActivityController<NearExpressActivity> near = Robolectric.buildActivity(NearExpressActivity.class, intent);
        // Cleared after the controller is built but before setup, so only markers added while this
        // activity is created are counted.
        MarkerLog.markers.clear();
        near.setup();
        Harness.settle();

        // the stand-in's default fix is in Nanshan: couriers 201 and 202 are within reach, 203 and 204 not
        assertEquals(2, MarkerLog.markers.size());
        // The log keeps the order of addMarker calls, so index 0 is the first marker the app
        // placed.
        MarkerOptions first = MarkerLog.markers.get(0);
        assertEquals("广东省深圳市南山区科技园科苑路", first.getTitle());
        assertEquals(22.5431, first.getPosition().latitude, 1e-6);
        assertEquals(113.9421, first.getPosition().longitude, 1e-6);
        assertEquals(View.GONE, near.get().findViewById(R.id.progress_bar).getVisibility());

        // Replacing couriers with an empty array leaves the next screen with no courier to place,
        // so it toasts instead.
        Harness.server().data.add("couriers", new com.google.gson.JsonArray());
        Robolectric.buildActivity(NearExpressActivity.class, intent).setup();
        Harness.settle();
        assertEquals("附近没有小搬", ShadowToast.getTextOfLatestToast());
        // The test does not clear the log again, so an empty log means AMap.clear ran through
        // MarkerLog and no addMarker call followed.
        assertTrue(MarkerLog.markers.isEmpty());
    }

    /** Runs the push callback service the stand-in SDK started, as the system would. */
    private static void runStartedPushService() {
        // Scans the application's started-service queue for the DemoIntentService intent and
        // discards the others. It then creates the service and delivers that intent with flags 0
        // and start id 1; otherwise the service would only be recorded, never run.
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
    public void pushClientIdIsStoredAndSentAsTheDeviceIdHeader() {
        Harness.loginDemo();
        main();
        runStartedPushService();
        Harness.settle();

        // The client id must be stored in UserInfo and also reach account 1's deviceId on the
        // server through a later request.
        String clientId = UserInfo.getClientId();
        assertNotNull(clientId);
        assertEquals(clientId, Harness.server().account(1).get("deviceId").getAsString());
    }

    @Test
    public void pushMessageBecomesANotificationTakeawayOpensTakeawayAndPlaysTheSound() {
        Application app = RuntimeEnvironment.getApplication();
        main();
        // Registers a 3000 ms clip for the raw waimai resource URI so a MediaPlayer pointed at it
        // can prepare and play; without this the shadow would not recognise that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.waimai),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Each MediaPlayer created from here on is collected, which is how the test counts sounds.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Drops services queued by main(), so runStartedPushService picks the one this push
        // starts.
        shadowOf(app).clearStartedServices();
        push(app, "{\"title\":\"新外卖订单\",\"content\":\"美团 #12\",\"orderId\":77,\"type\":22}");
        // The notification id is the message's orderId, 77 here.
        Notification takeaway = shadowOf(nm).getNotification(77);
        assertEquals("新外卖订单", takeaway.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("美团 #12", takeaway.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(TakeAwayActivity.class.getName(),
                shadowOf(takeaway.contentIntent).getSavedIntent().getComponent().getClassName());
        // The type 22 message opens TakeAwayActivity and starts exactly one player.
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());

        push(app, "{\"title\":\"订单已送达\",\"content\":\"请评价\",\"orderId\":78,\"type\":5}");
        Notification other = shadowOf(nm).getNotification(78);
        assertEquals("订单已送达", other.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(other.contentIntent).getSavedIntent().getComponent().getClassName());
        // The type 5 message opens MainActivity and creates no second player, so the count stays
        // at 1.
        assertEquals(1, players.size());
    }

    private static void push(Application app, String json) {
        // The JSON goes to PushManager as UTF-8 bytes; the service this starts is then run and the
        // main looper idled, so the notification and sound happen before the caller asserts.
        PushManager.getInstance().sendTransmission(app, json.getBytes(StandardCharsets.UTF_8));
        runStartedPushService();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
