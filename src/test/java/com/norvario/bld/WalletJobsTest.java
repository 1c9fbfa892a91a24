package com.norvario.bld;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norvario.bld.activity.MainActivity;
import com.norvario.bld.activity.common.PayAfterActivity;
import com.norvario.bld.activity.my.MyBalanceActivity;
import com.norvario.bld.activity.my.RechargeActivity;
import com.norvario.bld.activity.my.coupon.CouponActivity;
import com.norvario.bld.activity.my.coupon.CouponIllustrateActivity;
import com.norvario.bld.activity.my.coupon.ExchangeCouponActivity;
import com.norvario.bld.activity.my.message.MyMessageActivity;
import com.norvario.bld.activity.my.message.MyMsgDetailActivity;
import com.norvario.bld.activity.my.setting.EditePayPswActivity;
import com.norvario.bld.activity.my.setting.ModifyPswByPhoneActivity;
import com.norvario.bld.activity.my.setting.SettingActivity;
import com.norvario.bld.activity.my_order.UnPayOrderActivity;
import com.norvario.bld.utils.MD5;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Balance, recharge, pay password, coupons and messages. */
@RunWith(RobolectricTestRunner.class)
public class WalletJobsTest {

    @Before
    public void setUp() {
        Harness.fresh();
        Harness.loginDemo();
    }

    /** The drawer's messages item opens the list, newest first, with relative dates. */
    @Test
    public void messageListShowsTheUsersMessagesWithRelativeDates() {
        long now = System.currentTimeMillis();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        String today = f.format(new Date(now - 60_000));
        String yesterday = f.format(new Date(now - 86_400_000L));
        addMessage(10, "今日通知", today);
        addMessage(11, "昨日通知", yesterday);

        Activity list = startFromDrawer(R.id.ll_msg, MyMessageActivity.class);
        RecyclerView rv = list.findViewById(R.id.recycler_view);
        layout(rv);
        assertEquals(5 + 1, rv.getAdapter().getItemCount());
        assertEquals("今日通知", rowText(rv, 0, R.id.tv_title));
        assertEquals("今天" + today.split(" ")[1], rowText(rv, 0, R.id.tv_time));
        assertEquals("昨天" + yesterday.split(" ")[1], rowText(rv, 1, R.id.tv_time));
        // 2024 is another year: the whole string
        assertEquals("优惠券到账", rowText(rv, 2, R.id.tv_title));
        assertEquals("2024-05-03 14:00:00", rowText(rv, 2, R.id.tv_time));
        assertEquals(View.GONE, list.findViewById(R.id.is_empty).getVisibility());
    }

    /** A failed pull-to-refresh keeps the rows shown, and the next page after them comes once. */
    @Test
    public void aFailedRefreshKeepsThePageOfTheMessagesShown() {
        for (int i = 0; i < 8; i++) {
            addMessage(20 + i, "通知" + i, "2024-04-0" + (i + 1) + " 10:00:00");
        }
        Activity list = startFromDrawer(R.id.ll_msg, MyMessageActivity.class);
        RecyclerView rv = list.findViewById(R.id.recycler_view);
        layout(rv);
        pullUp(rv);
        Harness.settle();
        assertEquals(11 + 1, rv.getAdapter().getItemCount());
        Harness.server().revokeTokens(1);
        // the pull to refresh: its spinner's animation, which calls the listener at its end, is not drawn here
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(list.findViewById(R.id.swipe_refresh_widget), "mListener");
        pull.onRefresh();
        Harness.settle();
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        Harness.loginDemo();
        layout(rv);
        pullUp(rv);
        Harness.settle();
        assertEquals(11 + 1, rv.getAdapter().getItemCount());
    }

    /** A row's link opens the detail; the body shows title, date, intro, content and image, the toolbar its own title. */
    @Test
    public void messageDetailShowsTheMessageBelowItsOwnToolbarTitle() {
        Activity list = startFromDrawer(R.id.ll_msg, MyMessageActivity.class);
        RecyclerView rv = list.findViewById(R.id.recycler_view);
        layout(rv);
        // newest first: the second row is the one with an image
        assertEquals("欢迎使用", rowText(rv, 1, R.id.tv_title));
        rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_url).performClick();
        Activity detail = next(list, MyMsgDetailActivity.class);

        View toolbar = detail.findViewById(R.id.toolbar);
        assertEquals("我的消息", ((TextView) toolbar.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("欢迎使用", text(detail, R.id.tv_title));
        assertEquals("2024-05-01", text(detail, R.id.tv_time));
        assertEquals("欢迎加入", text(detail, R.id.tv_content_top));
        assertEquals("感谢注册，祝您使用愉快。", text(detail, R.id.tv_content_bottom));
        ImageView image = detail.findViewById(R.id.iv_center);
        assertEquals(View.VISIBLE, image.getVisibility());
        Harness.until(() -> image.getDrawable() != null);
        assertTrue(message(1).get("read").getAsBoolean());
    }

    /** The drawer's balance item shows the balance and the bills, newest first, with a month header per month. */
    @Test
    public void balanceShowsTheBillsPagedWithMonthHeaders() {
        Activity balance = startFromDrawer(R.id.ll_balance, MyBalanceActivity.class);
        assertEquals("500.00", text(balance, R.id.tv_balance));
        RecyclerView rv = balance.findViewById(R.id.recycler_view);
        layout(rv);
        assertEquals(10 + 1, rv.getAdapter().getItemCount());
        assertEquals("外卖订单支付", rowText(rv, 0, R.id.tv_title));
        assertEquals("-22.00元", rowText(rv, 0, R.id.tv_money));
        assertEquals("5月", rowText(rv, 0, R.id.tv_month));
        assertEquals(View.VISIBLE, row(rv, 0, R.id.tv_month).getVisibility());
        assertEquals(View.GONE, row(rv, 1, R.id.tv_month).getVisibility());

        // scrolled to the end, the next page comes: April's recharge, under its own header
        pullUp(rv);
        Harness.settle();
        layout(rv);
        assertEquals(11 + 1, rv.getAdapter().getItemCount());
        assertEquals("+891.92元", rowText(rv, 10, R.id.tv_money));
        assertEquals("4月", rowText(rv, 10, R.id.tv_month));
        assertEquals(View.VISIBLE, row(rv, 10, R.id.tv_month).getVisibility());

        // a failed pull-to-refresh keeps the page of the bills shown: the next pull for more adds nothing twice
        Harness.server().revokeTokens(1);
        Harness.drag(balance.findViewById(R.id.refresh_layout), 400);
        Harness.loginDemo();
        layout(rv);
        pullUp(rv);
        Harness.settle();
        assertEquals(11 + 1, rv.getAdapter().getItemCount());
    }

    /** An Alipay recharge from the balance screen: the stand-in answers unpaid, nothing is credited. */
    @Test
    public void rechargeByAlipayUnpaidCreditsNothing() {
        Activity recharge = openRecharge("100");
        assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
        JsonObject payment = Harness.server().data.getAsJsonArray("payments").get(0).getAsJsonObject();
        assertEquals("alipay", payment.get("channel").getAsString());
        assertEquals(100.0, payment.get("amount").getAsDouble(), 0.001);
        assertEquals("unpaid", payment.get("status").getAsString());
        assertEquals(500.0, account().get("balance").getAsDouble(), 0.001);
        assertFalse(recharge.isFinishing());
    }

    /** When Alipay reports the payment done (a test shadow), the result page says so and the balance screen is told. */
    @Test
    @Config(shadows = PaidAlipay.class)
    public void rechargeByAlipayPaidShowsTheResultPage() {
        Activity recharge = openRecharge("100");
        Intent afterIntent = shadowOf(recharge).peekNextStartedActivity();
        Activity after = next(recharge, PayAfterActivity.class);
        assertEquals("充值成功", text(after, R.id.tv_1));
        assertEquals("充值金额：100元", text(after, R.id.tv_money));
        assertEquals(Activity.RESULT_OK, shadowOf(after).getResultCode());
        shadowOf(recharge).receiveResult(afterIntent, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(recharge).getResultCode());
    }

    /** A WeChat recharge: the server signs the request, and the real SDK finds no WeChat here. */
    @Test
    public void rechargeByWechatFindsNoWechat() {
        Activity recharge = startFromDrawer(R.id.tv_recharge, RechargeActivity.class);
        ((EditText) recharge.findViewById(R.id.et_money)).setText("50");
        recharge.findViewById(R.id.btn_sure).performClick();
        Harness.settle();
        assertEquals("初始化微信接口失败", ShadowToast.getTextOfLatestToast());
        JsonObject payment = Harness.server().data.getAsJsonArray("payments").get(0).getAsJsonObject();
        assertEquals("wechat", payment.get("channel").getAsString());
        assertEquals(500.0, account().get("balance").getAsDouble(), 0.001);
    }

    /** Recharge rules: the amount must be a number of at least 1 yuan. */
    @Test
    public void rechargeRefusesAmountsUnderOneYuanAndNonNumbers() {
        Activity recharge = startFromDrawer(R.id.tv_recharge, RechargeActivity.class);
        EditText money = recharge.findViewById(R.id.et_money);
        ((RadioButton) recharge.findViewById(R.id.btn_alipay)).setChecked(true);

        money.setText("0.99");
        recharge.findViewById(R.id.btn_sure).performClick();
        Harness.settle();
        assertEquals("充值金额大于1元", String.valueOf(money.getError()));

        money.setText("");
        recharge.findViewById(R.id.btn_sure).performClick();
        Harness.settle();
        assertEquals("请输入有效数值", String.valueOf(money.getError()));
    }

    /**
     * The drawer's coupon item shows three tabs: unused, used and useless coupons, each its own list;
     * an unused coupon past its end date is listed as useless, and the drawer's count is the unused rows.
     */
    @Test
    public void couponsShowInThreeTabs() {
        addCoupon(506, 12.0, 0.0);
        JsonArray all = Harness.server().data.getAsJsonArray("coupons");
        all.get(all.size() - 1).getAsJsonObject().addProperty("endTimeStr", "2023-06-30");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Harness.settle();
        main.findViewById(R.id.ll_coupon).performClick();
        CouponActivity coupons = next(main, CouponActivity.class);
        RecyclerView unused = couponList(coupons, 0);
        assertEquals(3 + 1, unused.getAdapter().getItemCount());
        assertEquals("3", ((TextView) main.findViewById(R.id.slide_menu).findViewById(R.id.tv_coupon)).getText().toString());
        assertEquals("¥20.0元", rowText(unused, 0, R.id.tv_discount));
        assertEquals("优惠券(满200.0元可用)", rowText(unused, 0, R.id.fuck_caifan));
        assertEquals("有效期:2024-01-01至2030-12-31", rowText(unused, 0, R.id.tv_active_time));
        // the list redrawn from its second row: that row gets the first one's holder, and shows its own condition
        unused.getAdapter().notifyDataSetChanged();
        unused.scrollToPosition(1);
        layout(unused);
        assertEquals("¥5.0元", rowText(unused, 1, R.id.tv_discount));
        assertEquals("优惠券", rowText(unused, 1, R.id.fuck_caifan));
        assertEquals("¥8.0元", rowText(couponList(coupons, 1), 0, R.id.tv_discount));
        assertEquals("¥12.0元", rowText(couponList(coupons, 2), 0, R.id.tv_discount));
        assertEquals(2 + 1, couponList(coupons, 2).getAdapter().getItemCount());

        coupons.findViewById(R.id.ll_had_use).performClick();
        ViewPager pager = coupons.findViewById(R.id.view_pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, coupons.findViewById(R.id.v_had_use).getVisibility());
        assertEquals(View.INVISIBLE, coupons.findViewById(R.id.v_un_use).getVisibility());
    }

    /** A failed pull-to-refresh keeps the coupons shown, and the next page after them comes once. */
    @Test
    public void aFailedRefreshKeepsThePageOfTheCouponsShown() {
        for (int i = 0; i < 9; i++) {
            addCoupon(600 + i, 1.0, 0.0);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ll_coupon).performClick();
        RecyclerView unused = couponList(next(main, CouponActivity.class), 0);
        pullUp(unused);
        Harness.settle();
        assertEquals(12 + 1, unused.getAdapter().getItemCount());
        Harness.server().revokeTokens(1);
        Harness.drag((View) unused.getParent(), 400);
        Harness.loginDemo();
        layout(unused);
        pullUp(unused);
        Harness.settle();
        assertEquals(12 + 1, unused.getAdapter().getItemCount());
    }

    /** Picking a coupon for an order and its rules (started as PayOrderActivity starts it): for an order of 120, a coupon over its threshold or worth more than the order is refused; a fitting one is handed back. */
    @Test
    public void pickingACouponForAnOrderKeepsToItsRules() {
        addCoupon(506, 150.0, 0.0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CouponActivity.startActivity(main, 120.0);
        CouponActivity coupons = next(main, CouponActivity.class);
        RecyclerView unused = couponList(coupons, 0);

        row(unused, couponRow(unused, "¥20.0元"), 0).performClick();
        assertEquals("订单金额不满200.0元,无法使用", ShadowToast.getTextOfLatestToast());
        row(unused, couponRow(unused, "¥150.0元"), 0).performClick();
        assertEquals("优惠券金额过大,不可用", ShadowToast.getTextOfLatestToast());
        assertFalse(coupons.isFinishing());

        row(unused, couponRow(unused, "¥10.0元"), 0).performClick();
        assertTrue(coupons.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(coupons).getResultCode());
        Intent picked = shadowOf(coupons).getResultIntent();
        assertEquals(501, picked.getIntExtra("couponId", 0));
        assertEquals(10.0, picked.getDoubleExtra("money", 0), 0.001);
    }

    /** Redeem a code: a wrong image captcha is refused, a valid code gives a coupon once, then the server refuses it. */
    @Test
    public void redeemACouponCodeOnce() {
        CouponActivity coupons = startFromDrawer(R.id.ll_coupon, CouponActivity.class);
        coupons.findViewById(R.id.btn_get_coupon).performClick();
        Intent exchangeIntent = shadowOf(coupons).peekNextStartedActivity();
        Activity exchange = next(coupons, ExchangeCouponActivity.class);

        redeem(exchange, "BLD2024", "0000");
        assertEquals("图形验证码错误", String.valueOf(((EditText) exchange.findViewById(R.id.et_vcode)).getError()));
        assertFalse(exchange.isFinishing());
        // sent while a new picture loads, with no key yet, it is refused the same way
        exchange.findViewById(R.id.auth_code_view).performClick();
        redeem(exchange, "BLD2024", "0000");
        assertEquals("图形验证码错误", String.valueOf(((EditText) exchange.findViewById(R.id.et_vcode)).getError()));

        redeem(exchange, "BLD2024", null);
        assertEquals("兑换成功", ShadowToast.getTextOfLatestToast());
        assertTrue(exchange.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(exchange).getResultCode());
        shadowOf(coupons).receiveResult(exchangeIntent, Activity.RESULT_OK, null);
        Harness.settle();
        assertEquals(4 + 1, couponList(coupons, 0).getAdapter().getItemCount());

        coupons.findViewById(R.id.btn_get_coupon).performClick();
        Activity again = next(coupons, ExchangeCouponActivity.class);
        redeem(again, "BLD2024", null);
        assertEquals("该兑换码已使用", ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
    }

    /** The coupon screen's toolbar opens the rules page, whose hotline opens the dialer. */
    @Test
    public void couponRulesPageDialsTheHotline() {
        Activity coupons = startFromDrawer(R.id.ll_coupon, CouponActivity.class);
        coupons.findViewById(R.id.ib_preferential).performClick();
        Activity rules = next(coupons, CouponIllustrateActivity.class);
        assertEquals("优惠券", text(rules, R.id.tv_title));

        rules.findViewById(R.id.tv_tel).performClick();
        Intent dial = shadowOf(rules).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-0000-000", dial.getDataString());
    }

    /** With no pay password, Settings opens the set screen; two equal entries set it, and a later balance payment accepts it. */
    @Test
    public void setPayPasswordThenItIsAccepted() {
        Activity first = openPayPassword();
        assertEquals("请输入6位支付密码", text(first, R.id.fuck_caifan));
        Activity confirm = enterNewPin(first, "135790");
        typePin(confirm, "135790");
        assertEquals("交易密码已更新", ShadowToast.getTextOfLatestToast());
        assertTrue(confirm.isFinishing());
        assertTrue(MD5.encode("135790").equalsIgnoreCase(account().get("payPassword").getAsString()));
        assertPinPaysAnOrder("135790");
    }

    /** PIN rules: the first entry needs 6 digits; a confirmation that differs is refused and nothing is stored. */
    @Test
    public void payPasswordNeedsSixDigitsAndTwoEqualEntries() {
        Activity first = openPayPassword();
        typePin(first, "12345");
        first.findViewById(R.id.btn_next).performClick();
        assertEquals("请输入6位数字密码", text(first, R.id.tv_err));

        Activity confirm = enterNewPin(first, "135790");
        typePin(confirm, "135791");
        assertEquals("2次密码不一致", text(confirm, R.id.tv_err));
        assertFalse(confirm.isFinishing());
        assertTrue(account().get("payPassword").isJsonNull());
    }

    /** The old PIN is checked (a wrong one is refused), then the new one is entered twice and replaces it. */
    @Test
    public void changePayPasswordChecksTheOldOne() {
        account().addProperty("payPassword", MD5.encode("111111"));
        Activity check = openPayPassword();
        assertEquals("输入支付密码，完成身份验证", text(check, R.id.fuck_caifan));
        typePin(check, "222222");
        assertEquals("支付密码错误", text(check, R.id.tv_err));
        assertFalse(check.isFinishing());

        typePin(check, "111111");
        Activity confirm = enterNewPin(next(check, EditePayPswActivity.class), "333333");
        typePin(confirm, "333333");
        assertEquals("交易密码已更新", ShadowToast.getTextOfLatestToast());
        assertTrue(MD5.encode("333333").equalsIgnoreCase(account().get("payPassword").getAsString()));
        assertPinPaysAnOrder("333333");
    }

    /** From the check screen's "forgot" link, an SMS code (type 2) leads to setting a new PIN. */
    @Test
    public void resetPayPasswordBySms() {
        account().addProperty("payPassword", MD5.encode("111111"));
        Activity check = openPayPassword();
        check.findViewById(R.id.tv_forgot_psw).performClick();
        Activity sms = next(check, ModifyPswByPhoneActivity.class);
        assertEquals(Harness.DEMO_MOBILE, text(sms, R.id.et_phone));
        String key = String.valueOf(sms.findViewById(R.id.auth_code_view).getTag());
        ((EditText) sms.findViewById(R.id.et_v_img_code)).setText(Harness.server().captcha(key));
        sms.findViewById(R.id.verification_code).performClick();
        Harness.settle();
        assertEquals("验证码已下发", ShadowToast.getTextOfLatestToast());
        ((EditText) sms.findViewById(R.id.et_vcode)).setText(Harness.server().sms(Harness.DEMO_MOBILE, 2));
        sms.findViewById(R.id.btn_next).performClick();
        Harness.settle();

        Activity confirm = enterNewPin(next(sms, EditePayPswActivity.class), "444444");
        typePin(confirm, "444444");
        assertEquals("交易密码已更新", ShadowToast.getTextOfLatestToast());
        assertTrue(MD5.encode("444444").equalsIgnoreCase(account().get("payPassword").getAsString()));
        assertPinPaysAnOrder("444444");
    }

    // ---------------------------------------------------------------

    /** Opens MainActivity and clicks a drawer item; returns the screen it started. */
    private static <T extends Activity> T startFromDrawer(int itemId, Class<T> cls) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Harness.settle();
        main.findViewById(itemId).performClick();
        return next(main, cls);
    }

    /** Starts the activity the caller just asked for, as the system would, and waits for its replies. */
    private static <T extends Activity> T next(Activity caller, Class<T> cls) {
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        Harness.settle();
        return activity;
    }

    /** Balance screen → recharge button → the amount by Alipay. */
    private static Activity openRecharge(String amount) {
        Activity balance = startFromDrawer(R.id.ll_balance, MyBalanceActivity.class);
        balance.findViewById(R.id.btn_recharge).performClick();
        Activity recharge = next(balance, RechargeActivity.class);
        ((EditText) recharge.findViewById(R.id.et_money)).setText(amount);
        ((RadioButton) recharge.findViewById(R.id.btn_alipay)).setChecked(true);
        recharge.findViewById(R.id.btn_sure).performClick();
        Harness.settle();
        return recharge;
    }

    /** The row's view with this id (0: the row itself). */
    private static View row(RecyclerView rv, int position, int id) {
        View item = rv.findViewHolderForAdapterPosition(position).itemView;
        return id == 0 ? item : item.findViewById(id);
    }

    /** The list of the coupon tab for state (0 unused, 1 used, 2 useless), laid out. */
    private static RecyclerView couponList(CouponActivity a, int state) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f.getView() != null && f.getArguments().getInt("state") == state) {
                RecyclerView rv = f.getView().findViewById(R.id.recycler_view);
                layout(rv);
                return rv;
            }
        }
        throw new AssertionError("no coupon tab " + state);
    }

    private static int couponRow(RecyclerView rv, String money) {
        for (int i = 0; i < rv.getAdapter().getItemCount() - 1; i++) {
            if (money.equals(rowText(rv, i, R.id.tv_discount))) {
                return i;
            }
        }
        throw new AssertionError("no coupon " + money);
    }

    /** Types the code and the captcha (null: the one the image shows) and taps redeem. */
    private static void redeem(Activity exchange, String code, String captcha) {
        String key = String.valueOf(exchange.findViewById(R.id.auth_code_view).getTag());
        ((EditText) exchange.findViewById(R.id.et_exchange_code)).setText(code);
        ((EditText) exchange.findViewById(R.id.et_vcode)).setText(captcha != null ? captcha : Harness.server().captcha(key));
        exchange.findViewById(R.id.btn_exchange).performClick();
        Harness.settle();
    }

    private static void addCoupon(int id, double money, double threshold) {
        JsonObject c = new JsonObject();
        c.addProperty("couponId", id);
        c.addProperty("userId", 1);
        c.addProperty("money", money);
        c.addProperty("satisfactionAmount", threshold);
        c.addProperty("startTimeStr", "2024-01-01");
        c.addProperty("endTimeStr", "2030-12-31");
        c.addProperty("state", 0);
        Harness.server().data.getAsJsonArray("coupons").add(c);
    }

    /** Settings (from the drawer) → "modify pay password": the screen the server's answer leads to. */
    private static Activity openPayPassword() {
        Activity setting = startFromDrawer(R.id.tv_setting, SettingActivity.class);
        setting.findViewById(R.id.modify_pay_psw).performClick();
        Harness.settle();
        return next(setting, EditePayPswActivity.class);
    }

    /** Types a PIN on the first entry screen and goes on to the confirmation screen. */
    private static Activity enterNewPin(Activity first, String pin) {
        typePin(first, pin);
        first.findViewById(R.id.btn_next).performClick();
        return next(first, EditePayPswActivity.class);
    }

    private static void typePin(Activity a, String pin) {
        ((EditText) a.findViewById(R.id.et_input_psw)).setText(pin);
        Harness.settle();
    }

    /** At a later balance payment (an unpaid order's detail), the PIN passes checkAccountPassword and the order is paid. */
    private static void assertPinPaysAnOrder(String pin) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        UnPayOrderActivity.startActivity(main, 101, 1);
        Activity order = next(main, UnPayOrderActivity.class);
        order.findViewById(R.id.btn_pay).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pay_balance).performClick();
        Harness.settle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_input_psw)).setText(pin);
        Harness.settle();
        assertEquals("订单支付成功", ShadowToast.getTextOfLatestToast());
        assertEquals(451.12, account().get("balance").getAsDouble(), 0.001);
    }

    /** The user's drag up on the list, released at its end: the list's scroll state goes back to idle. */
    private static void pullUp(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 3000, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 500, 2500, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 500, 2500, 0));
    }

    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 4000);
    }

    private static String rowText(RecyclerView rv, int position, int id) {
        return ((TextView) row(rv, position, id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void addMessage(int id, String title, String createTime) {
        JsonObject m = new JsonObject();
        m.addProperty("id", id);
        m.addProperty("userId", 1);
        m.addProperty("title", title);
        m.addProperty("content", title);
        m.addProperty("createTime", createTime);
        Harness.server().data.getAsJsonArray("messages").add(m);
    }

    private static JsonObject account() {
        return Harness.server().account(1);
    }

    private static JsonObject message(int id) {
        for (com.google.gson.JsonElement e : Harness.server().data.getAsJsonArray("messages")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }
}
