/*
 * Robolectric tests of the pay screen and the quick-order tab, which reuse OrderJobsTest's helpers
 * to fill the home form and open screens. payScreen fills and places a regular order, and submit
 * saves it and returns the pay sheet dialog. The tests then pay by balance, Alipay or WeChat and
 * check the orders and accounts in Harness.server().data, reading the saved order as the last
 * entry of the orders array. Quick-order tests feed photos through permission prompts and camera
 * and album results. One test orders HTTP replies against the tab's lifecycle by watching the
 * client's dispatcher.
 */
package com.norvario.bld;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norvario.bld.activity.MainActivity;
import com.norvario.bld.activity.home_page.LocationInformationActivity;
import com.norvario.bld.activity.home_page.PayOrderActivity;
import com.norvario.bld.activity.home_page.SelectItemInfoActivity;
import com.norvario.bld.activity.my.coupon.CouponActivity;
import com.norvario.bld.activity.my.setting.EditePayPswActivity;
import com.norvario.bld.fragment.mine.CouponFragment;
import com.norvario.bld.fragment.place_order.PlaceOrderFragment;
import com.norvario.bld.http.OkHttp;
import com.norvario.bld.model.AddressModel;
import com.norvario.bld.model.bean.CalPrice;
import com.norvario.bld.model.bean.Coupon;
import com.norvario.bld.model.bean.UserInfoResult;
import com.norvario.bld.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import static com.norvario.bld.OrderJobsTest.click;
import static com.norvario.bld.OrderJobsTest.find;
import static com.norvario.bld.OrderJobsTest.form;
import static com.norvario.bld.OrderJobsTest.handBack;
import static com.norvario.bld.OrderJobsTest.home;
import static com.norvario.bld.OrderJobsTest.itemInfo;
import static com.norvario.bld.OrderJobsTest.often;
import static com.norvario.bld.OrderJobsTest.open;
import static com.norvario.bld.OrderJobsTest.pickRecipient;
import static com.norvario.bld.OrderJobsTest.pickSender;
import static com.norvario.bld.OrderJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Submitting an order on the pay screen and paying for it, and the quick order. */
@RunWith(RobolectricTestRunner.class)
public class PayJobsTest {

    /**
     * This is written straight into account 1's payPassword. Once it is present, the balance path
     * asks for a PIN instead of offering to set one.
     */
    static final String PIN_MD5 = "e10adc3949ba59abbe56e057f20f883e"; // 123456

    /**
     * Each test starts from fresh data, so any edit to coupons, addresses or accounts has to come
     * before home() to be seen when the app starts.
     */
    @Before
    public void setUp() {
        Harness.fresh();
    }

    @Test
    public void submitWithTipCouponAndReceiptReturn() {
        MainActivity main = home();
        // A recipient name is typed over the address-book entry's own name, and the saved order
        // must carry the typed one.
        PayOrderActivity pay = payScreen(main, "钱七");
        // The form's quote before any tip or coupon is the base for every expected total below.
        double quote = money(text(form(main), R.id.tv_total));
        View card = pay.findViewById(R.id.ll_user_info);
        assertEquals("赵六       13900139000", text(card, R.id.tv_sender_name_tel));
        assertEquals("钱七       " + often().get("mobile").getAsString(), text(card, R.id.tv_recipient_name_tel));
        assertEquals(quote, money(text(pay, R.id.tv_express_charges)), 0.001);
        assertTrue(text(pay, R.id.tv_distance).matches("（\\d+(\\.\\d+)?公里）"));
        // the quote and the user's info come back whole from the parcel that carries them between screens
        assertEquals(1, reparcel(pay.getIntent().getParcelableExtra("calPrice"), CalPrice.CREATOR).priceType);
        // The main screen's intent carries the user info keyed by the app-name string.
        UserInfoResult user = main.getIntent().getParcelableExtra(main.getString(R.string.app_name));
        assertTrue(user.takeAwayOrderCount > 0);
        assertEquals(user.takeAwayOrderCount, reparcel(user, UserInfoResult.CREATOR).takeAwayOrderCount);

        // In the fee breakdown dialog, the first row is the total line and the second is this
        // account's base fee of 30.
        pay.findViewById(R.id.tv_fee_tips).performClick();
        LinearLayout rows = ShadowDialog.getLatestDialog().findViewById(R.id.ll_item);
        assertEquals("支付合计：", text(rows.getChildAt(0), R.id.tv_left));
        assertEquals("同城固定价格", text(rows.getChildAt(1), R.id.tv_left)); // the VIP's base fee
        assertEquals("¥30", text(rows.getChildAt(1), R.id.tv_right));
        ShadowDialog.getLatestDialog().dismiss();

        // tip: the wheel runs from the server's minimum, 1 元
        pay.findViewById(R.id.tv_plus).performClick();
        Harness.settle();
        Dialog tip = ShadowDialog.getLatestDialog();
        ((WheelView) tip.findViewById(R.id.wheel_view)).setSeletion(2);
        tip.findViewById(R.id.tv_confirm).performClick();
        assertEquals("3元", text(pay, R.id.tv_plus));

        // coupon: picked, removed, picked again
        chooseCoupon(pay, 502);
        assertEquals("-5.0元", text(pay, R.id.tv_select_coupon));
        pay.findViewById(R.id.btn_coupon_balance_cancel).performClick();
        Harness.settle();
        assertTrue(text(pay, R.id.tv_select_coupon).endsWith("张可用优惠券"));
        chooseCoupon(pay, 502);
        // For example, a quote of 35 with a tip of 3 and a coupon of 5 gives 33. money turns both
        // sides into numbers, so 33.0 and 33 compare equal.
        assertEquals(money(String.valueOf(quote + 3 - 5)), money(text(pay, R.id.tv_pay_money)), 0.001);

        ((RadioButton) pay.findViewById(R.id.rb_yes)).setChecked(true);
        // With receipt return on, two plus presses give feedBackNum 2.
        pay.findViewById(R.id.ib_feedback_plus).performClick();
        pay.findViewById(R.id.ib_feedback_plus).performClick();
        ((EditText) pay.findViewById(R.id.et_feedback_address)).setText("福田区回单点");
        pay.findViewById(R.id.btn_pay).performClick();
        Harness.settle();

        // The saved order is the last one on the server. Status 1 marks it unpaid, and its price
        // already includes the tip and the coupon.
        JsonObject order = lastOrder();
        assertEquals("赵六", order.get("senderName").getAsString());
        assertEquals("钱七", order.get("receiverName").getAsString());
        assertEquals(1, order.get("status").getAsInt());
        assertEquals(3, order.get("orderIncrease").getAsDouble(), 0);
        assertEquals(502, order.get("couponId").getAsInt());
        assertEquals(quote + 3 - 5, order.get("price").getAsDouble(), 0.001);
        assertEquals(1, order.get("isFeedBack").getAsInt());
        assertEquals(2, order.get("feedBackNum").getAsInt());
        assertEquals("福田区回单点", order.get("feedBackAddress").getAsString());
        // After saving, the pay sheet with its balance button is showing.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btn_pay_balance) != null);
        // the receiver is remembered in the address book, and picked from it as a sender it prices
        assertEquals(2, find(Harness.server().data.getAsJsonArray("addresses"), "name", "钱七").get("isDefault").getAsInt());
        form(main).findViewById(R.id.ll_sender_info).performClick();
        LocationInformationActivity where = open(main, LocationInformationActivity.class);
        ListView places = where.findViewById(R.id.lv_address);
        for (int i = 0; i < places.getAdapter().getCount(); i++) {
            if ("钱七".equals(((AddressModel) places.getAdapter().getItem(i)).name)) click(places, i);
        }
        where.findViewById(R.id.btn_confirm).performClick();
        handBack(main, where);
        assertTrue(money(text(form(main), R.id.tv_total)) > 0);
    }

    @Test
    public void floorsTypedThenUntickedAreNeitherPricedNorCharged() {
        MainActivity main = home();
        pickSender(main);
        pickRecipient(main, null);
        form(main).findViewById(R.id.tv_item_information).performClick();
        // Floors are ticked and typed, then unticked again before save.
        SelectItemInfoActivity item = open(main, SelectItemInfoActivity.class);
        ((EditText) item.findViewById(R.id.et_weight_unit)).setText("5");
        ((EditText) item.findViewById(R.id.et_volume_unit)).setText("1");
        ((CheckBox) item.findViewById(R.id.cb_floor)).setChecked(true);
        ((EditText) item.findViewById(R.id.et_floor)).setText("5");
        ((CheckBox) item.findViewById(R.id.cb_floor)).setChecked(false);
        item.findViewById(R.id.btn_save).performClick();
        handBack(main, item);
        double shown = money(text(form(main), R.id.tv_total));
        form(main).findViewById(R.id.tv_place_order).performClick();
        Harness.settle();
        submit(open(main, PayOrderActivity.class));
        // Unticked floors leave the order with no floors, and the charged price equals the quote
        // the form showed.
        assertEquals(0, lastOrder().get("floorNum").getAsInt());
        assertEquals(shown, lastOrder().get("price").getAsDouble(), 0.001);
    }

    @Test
    public void couponsBelowTheirThresholdOrAboveTheOrderAreRefused() {
        // This coupon for user 1 is worth 1000, has no spending threshold, is unused (state 0) and
        // is valid now, so only its size can refuse it.
        JsonObject big = new JsonObject();
        big.addProperty("couponId", 599);
        big.addProperty("userId", 1);
        big.addProperty("money", 1000.0);
        big.addProperty("satisfactionAmount", 0.0);
        big.addProperty("startTimeStr", "2024-01-01");
        big.addProperty("endTimeStr", "2099-12-31");
        big.addProperty("state", 0);
        Harness.server().data.getAsJsonArray("coupons").add(big);
        MainActivity main = home();
        PayOrderActivity pay = payScreen(main, null);
        pay.findViewById(R.id.tv_select_coupon).performClick();
        CouponActivity coupons = open(pay, CouponActivity.class);
        // Coupon 501 needs an order of at least 100, which this order does not reach, so it is
        // refused with a toast.
        tapCoupon(coupons, 501);
        assertEquals("订单金额不满100.0元,无法使用", ShadowToast.getTextOfLatestToast());
        tapCoupon(coupons, 599);
        assertEquals("优惠券金额过大,不可用", ShadowToast.getTextOfLatestToast());
        // Refused taps leave the coupon screen open.
        assertTrue(!coupons.isFinishing());
    }

    @Test
    public void payByBalanceWithThePin() {
        MainActivity main = home();
        PayOrderActivity pay = payScreen(main, null);
        Dialog sheet = submit(pay);
        // lastOrder returns the server's own JsonObject, so the later status changes show in this
        // same object.
        JsonObject order = lastOrder();

        // With no PIN set yet, the balance button asks whether to set one, and yes starts the
        // PIN-setting screen.
        sheet.findViewById(R.id.btn_pay_balance).performClick();
        Harness.settle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("未设置支付密码，是否现在设置？", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.settle();
        assertEquals(EditePayPswActivity.class.getName(), shadowOf(pay).getNextStartedActivity().getComponent().getClassName());

        Harness.server().account(1).addProperty("payPassword", PIN_MD5);
        sheet.findViewById(R.id.btn_pay_balance).performClick();
        Harness.settle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_input_psw)).setText("654321");
        // Entering the digits submits with no button press. A wrong PIN toasts and leaves the
        // order at status 1.
        Harness.settle();
        assertEquals("支付密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals(1, order.get("status").getAsInt());

        sheet.findViewById(R.id.btn_pay_balance).performClick();
        Harness.settle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_input_psw)).setText("123456");
        Harness.settle();
        assertEquals("订单支付成功", ShadowToast.getTextOfLatestToast());
        // Once paid, the status is 2, the balance is 500 less the price, and the pay screen
        // finishes with RESULT_OK.
        assertEquals(2, order.get("status").getAsInt());
        assertEquals(500 - order.get("price").getAsDouble(), Harness.server().account(1).get("balance").getAsDouble(), 0.001);
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        assertTrue(pay.isFinishing());
    }

    @Test
    public void alipayAndWechatLeaveTheOrderUnpaidAndPayLaterListsIt() {
        MainActivity main = home();
        PayOrderActivity pay = payScreen(main, null);
        Dialog sheet = submit(pay);
        JsonObject order = lastOrder();

        sheet.findViewById(R.id.btn_pay_alipay).performClick();
        // Alipay's answer comes off the main thread, so until keeps polling for the unpaid toast
        // instead of settling once.
        Harness.until(() -> "支付未完成".equals(ShadowToast.getTextOfLatestToast()));
        sheet.findViewById(R.id.btn_pay_wechat).performClick();
        // This waits for the toast to change, because the WeChat failure toast replaces the unpaid
        // one.
        Harness.until(() -> !"支付未完成".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("初始化微信接口失败", ShadowToast.getTextOfLatestToast());
        assertEquals(1, order.get("status").getAsInt());
        assertTrue(!pay.isFinishing());

        // pay later: the orders tab lists the new order
        sheet.findViewById(R.id.btn_cancel).performClick();
        handBack(main, pay);
        assertEquals("我的订单", text(main, R.id.tv_title));
        Harness.settle();
        assertEquals(order.get("receiverName").getAsString(), text(main, R.id.tv_recipients));
    }

    /**
     * The PaidAlipay shadow answers resultStatus 9000, which the app treats as paid.
     */
    @Test
    @Config(shadows = PaidAlipay.class)
    public void alipayPaidClosesThePayScreen() {
        MainActivity main = home();
        PayOrderActivity pay = payScreen(main, null);
        submit(pay).findViewById(R.id.btn_pay_alipay).performClick();
        // The wait is for the screen to finish, then settle lets the success toast appear.
        Harness.until(pay::isFinishing);
        Harness.settle();
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
    }

    @Test
    public void quickOrderWithReceiptPhotosFromCameraAndAlbum() throws Exception {
        // The PIN is preset so the balance payment at the end asks only for it.
        Harness.server().account(1).addProperty("payPassword", PIN_MD5);
        // Mounted external storage and a content provider under the MediaStore authority let the
        // camera target and the album's content URI be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        MainActivity main = home();
        main.findViewById(R.id.tv_convinience_order).performClick();
        Harness.settle();
        View quick = quick(main);
        // The tab fills in the default sender and prices the order at 35 at once.
        assertEquals("张三", text(quick, R.id.tv_name));
        assertEquals("35元", text(quick, R.id.tv_total));
        ((EditText) quick.findViewById(R.id.et_phone)).setText("13700137000");
        ((EditText) quick.findViewById(R.id.et_remark)).setText("放门口");

        // camera, each permission granted the first time it is asked for
        GridView photos = quick.findViewById(R.id.siv);
        // Cell 0 is the add cell. Its first tap asks for one permission and the camera button asks
        // for another, and grant answers each in turn.
        OrderJobsTest.click(photos, 0);
        grant(main);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_camera).performClick();
        grant(main);
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        // The picture is written to the path the app put in EXTRA_OUTPUT before the result
        // arrives, as a camera would.
        png(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent());
        // album
        OrderJobsTest.click(photos, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_album).performClick();
        Intent album = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, album.getAction());
        File picked = png(new File(main.getCacheDir(), "picked.png"));
        Media.picked = picked.getPath();
        shadowOf(main).receiveResult(album, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // The grid now holds two photos plus the add cell.
        assertEquals(3, photos.getAdapter().getCount());
        // the add cell, hidden at two photos, shows a photo when the grid reuses it for one
        View addCell = photos.getAdapter().getView(2, null, photos);
        assertEquals(View.GONE, addCell.getVisibility());
        assertEquals(View.VISIBLE, photos.getAdapter().getView(0, addCell, photos).getVisibility());

        quick.findViewById(R.id.tv_place_order).performClick();
        Harness.settle();
        PayOrderActivity pay = open(main, PayOrderActivity.class);
        // For a quick order, the recipient card's address line shows the typed phone.
        assertEquals("13700137000", text(pay.findViewById(R.id.ll_user_info), R.id.tv_recipient_address));
        pay.findViewById(R.id.btn_pay).performClick();
        JsonArray orders = Harness.server().data.getAsJsonArray("orders");
        int before = orders.size();
        // Photo upload and saving run off the main thread, so the wait is for the order count to
        // grow.
        Harness.until(() -> orders.size() > before);
        Harness.settle();
        JsonObject order = lastOrder();
        assertEquals(2, order.get("expressOrderType").getAsInt());
        assertEquals("13700137000", order.get("receiverMobile").getAsString());
        assertEquals("放门口", order.get("receiveRemark").getAsString());
        // receiveInvoiceImage joins the two upload keys with commas, and each key names a file
        // under target/stub-oss.
        String[] keys = order.get("receiveInvoiceImage").getAsString().split(",");
        assertEquals(2, keys.length);
        for (String key : keys) assertTrue(key, Files.isRegularFile(Paths.get("target/stub-oss", key)));

        // The sheet shown after the save is paid by balance with the preset PIN.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pay_balance).performClick();
        Harness.settle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_input_psw)).setText("123456");
        Harness.settle();
        assertEquals("订单支付成功", ShadowToast.getTextOfLatestToast());
        assertEquals(2, order.get("status").getAsInt());
    }

    @Test
    public void quickOrderNeedsAPricedSenderAPhoneAndAPhoto() {
        // the default sender lies in a city the server has no tariff for: no base weight, no price
        find(Harness.server().data.getAsJsonArray("addresses"), "isDefault", 1).addProperty("city", "拉萨市");
        MainActivity main = home();
        main.findViewById(R.id.tv_convinience_order).performClick();
        Harness.settle();
        View quick = quick(main);
        // A toast says the city is not served yet, the total stays empty, and item info refuses
        // because the sender has no price.
        assertEquals("该城市暂未开通", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(quick, R.id.tv_total));
        quick.findViewById(R.id.tv_item_information).performClick();
        assertEquals("请先填写发件人信息", ShadowToast.getTextOfLatestToast());

        ((EditText) quick.findViewById(R.id.et_phone)).setText("1370013");
        // Seven digits are refused as a phone number. Eleven digits get past that check and stop
        // at the missing photo, and no screen is started.
        quick.findViewById(R.id.tv_place_order).performClick();
        assertEquals("请输入正确的收件人手机号码", ShadowToast.getTextOfLatestToast());
        ((EditText) quick.findViewById(R.id.et_phone)).setText("13700137000");
        quick.findViewById(R.id.tv_place_order).performClick();
        assertEquals("请拍取小票并确保地址清晰", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void quickOrderTakesADefaultSenderWithoutCoordinates() {
        JsonObject sender = find(Harness.server().data.getAsJsonArray("addresses"), "isDefault", 1);
        // Without latitude and longitude, the default sender still yields its name and the price.
        sender.remove("latitude");
        sender.remove("longitude");
        MainActivity main = home();
        main.findViewById(R.id.tv_convinience_order).performClick();
        Harness.settle();
        assertEquals("张三", text(quick(main), R.id.tv_name));
        assertEquals("35元", text(quick(main), R.id.tv_total));
    }

    @Test
    public void aBaseWeightArrivingAfterTheQuickOrderFormIsGoneIsDropped() throws InterruptedException {
        MainActivity main = home();
        FragmentManager fragments = main.getSupportFragmentManager();
        Fragment form = null;
        for (Fragment f : fragments.getFragments()) {
            if (f instanceof PlaceOrderFragment) form = f;
        }
        // The detach and attach rebuild the quick-order form, whose new view asks for the default
        // sender again.
        fragments.beginTransaction().detach(form).commitNow();
        fragments.beginTransaction().attach(form).commitNow();
        replied(); // the new form's default sender has come back
        synchronized (Harness.server()) { // the stand-in answers the base weight it then asks for only after this
            // Idling the main looper handles the sender reply, which starts the base-weight
            // request.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The second wait lets that base-weight reply be queued while it is still unhandled.
        replied();
        fragments.beginTransaction().detach(form).commitNow(); // the form goes before that answer is handled
        // Settle then delivers the reply to a form that has no view; the test passes when this
        // throws nothing.
        Harness.settle();
    }

    // ---- helpers ----

    private static <T> T reparcel(Parcelable object, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        object.writeToParcel(parcel, 0);
        // Without rewinding to 0, the read would start at the end of what was just written.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    /** Waits for the app's HTTP calls without running the main thread, where their replies are then queued. */
    private static void replied() throws InterruptedException {
        while (OkHttp.httpClient().dispatcher().runningCallsCount() > 0) Thread.sleep(10);
    }

    /** The quick-order tab's form. */
    private static View quick(MainActivity main) {
        // Returns the view of the live PlaceOrderFragment and throws when that tab is absent.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PlaceOrderFragment) return fragment.getView();
        }
        throw new AssertionError("no quick-order tab");
    }

    /** The user grants what the system's permission prompt asks, and the system answers the app. */
    private static void grant(MainActivity main) {
        Intent prompt = shadowOf(main).getNextStartedActivity();
        // The prompt is the system's permission screen, and its extras name the permissions asked
        // for.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, prompt.getAction());
        String[] names = prompt.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        shadowOf(main.getApplication()).grantPermissions(names);
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[names.length]);
        // new int[n] is all zeros, and 0 is PERMISSION_GRANTED, so every permission is answered as
        // granted. The answer goes through the requestPermissions dispatch key with the last
        // request's code.
        shadowOf(main).internalCallDispatchActivityResult("@android:requestPermissions:",
                shadowOf(main).getLastRequestedPermission().requestCode, Activity.RESULT_OK, answer);
        Harness.settle();
    }

    /** A small picture, as the camera or the album would leave it. */
    private static File png(File file) throws IOException {
        // mkdirs is needed because the target folder may not exist yet. The picture is a 40 by 30
        // blue PNG written at full quality.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A regular order filled on the home tab and placed: the pay screen it opens. */
    private static PayOrderActivity payScreen(MainActivity main, String receiverName) {
        pickSender(main);
        pickRecipient(main, receiverName);
        itemInfo(main, "5");
        form(main).findViewById(R.id.tv_place_order).performClick();
        Harness.settle();
        return open(main, PayOrderActivity.class);
    }

    /** Saves the order: the pay sheet it shows. */
    private static Dialog submit(PayOrderActivity pay) {
        // Settle lets the save reply arrive, and the newest dialog is then the pay sheet.
        pay.findViewById(R.id.btn_pay).performClick();
        Harness.settle();
        return ShadowDialog.getLatestDialog();
    }

    private static void chooseCoupon(PayOrderActivity pay, int couponId) {
        // The coupon screen is opened from the pay screen, the coupon tapped, and its result
        // handed back to pay.
        pay.findViewById(R.id.tv_select_coupon).performClick();
        CouponActivity coupons = open(pay, CouponActivity.class);
        tapCoupon(coupons, couponId);
        handBack(pay, coupons);
    }

    /** Taps the unused coupon with this id. */
    private static void tapCoupon(CouponActivity coupons, int couponId) {
        for (Fragment fragment : coupons.getSupportFragmentManager().getFragments()) {
            // Only CouponFragments that have a view are searched, so tabs not yet created are
            // skipped.
            if (!(fragment instanceof CouponFragment) || fragment.getView() == null) continue;
            RecyclerView list = fragment.getView().findViewById(R.id.recycler_view);
            for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
                // scrolled to it, as the user would
                list.scrollToPosition(position);
                // Scrolling alone binds no row until a layout pass. Measuring at the list's own
                // size and laying out binds the holder for this position.
                list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
                // Rows carry their coupon item as the view tag; rows not bound or tagged otherwise
                // are passed over.
                Object tag = row == null ? null : row.itemView.getTag();
                if (tag instanceof Coupon.CouponItem && ((Coupon.CouponItem) tag).couponId == couponId) {
                    row.itemView.performClick();
                    return;
                }
            }
        }
        // Thrown when no listed coupon has this id.
        throw new AssertionError("coupon " + couponId + " not listed");
    }

    private static JsonObject lastOrder() {
        JsonArray orders = Harness.server().data.getAsJsonArray("orders");
        // Returns the last element; with no orders, get(-1) throws.
        return orders.get(orders.size() - 1).getAsJsonObject();
    }

    /** "53.1元", "¥53.1" as a number. */
    private static double money(String text) {
        // "-5.0元" gives -5.0 and "¥30" gives 30; any other text makes parseDouble throw
        // NumberFormatException.
        return Double.parseDouble(text.replace("元", "").replace("¥", ""));
    }
}
