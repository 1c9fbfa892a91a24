package com.norvario.bld;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norvario.bld.activity.MainActivity;
import com.norvario.bld.activity.my.RechargeActivity;
import com.norvario.bld.activity.my.coupon.CouponActivity;
import com.norvario.bld.activity.my.coupon.CouponIllustrateActivity;
import com.norvario.bld.activity.my.message.MyMessageActivity;
import com.norvario.bld.activity.my.message.MyMsgDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs J35–J45: balance, recharge, pay password, coupons and messages. */
@RunWith(RobolectricTestRunner.class)
public class WalletJobsTest {

    @Before
    public void setUp() {
        Harness.fresh();
        Harness.loginDemo();
    }

    /** J44: the drawer's messages item opens the list, newest first, with relative dates. */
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

    /** J45: a row's link opens the detail; the body shows title, date, intro, content and image, the toolbar its own title. */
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

    /** J36 rules: the amount must be a number of at least 1 yuan. */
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

    /** J43: the coupon screen's toolbar opens the rules page, whose hotline opens the dialer. */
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

    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 4000);
    }

    private static String rowText(RecyclerView rv, int position, int id) {
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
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
