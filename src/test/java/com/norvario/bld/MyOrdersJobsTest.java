/*
 * Robolectric tests drive the app's "my orders" screens against the stub server's in-memory JSON
 * data, then check both the UI and changes to that data. ordersTab builds MainActivity once and
 * switches to an order tab. openDetail goes through tapRow, which taps the order's row on the
 * all-orders tab, records the started-for-result intent in opened, and builds the detail activity
 * from that intent. Tests then click views, confirm dialogs and compare toasts and server JSON
 * objects. Harness.settle follows each action before asserting. The JSON objects returned by
 * mine() and order() are the server's own elements, so a change made through either is seen by
 * both the app and later lookups. A receiveResult on main needs an earlier openDetail in the same
 * test, because only that sets opened.
 */
package com.norvario.bld;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.amap.api.maps.model.MarkerOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norvario.bld.activity.MainActivity;
import com.norvario.bld.activity.common.AMapGuideActivity;
import com.norvario.bld.activity.common.PhotoActivity;
import com.norvario.bld.activity.my.HelpAnFeedbackActivity;
import com.norvario.bld.activity.my_order.DefaultOrderActivity;
import com.norvario.bld.activity.my_order.DeliveredOrderActivity;
import com.norvario.bld.activity.my_order.EvaluatedOrderActivity;
import com.norvario.bld.activity.my_order.SearchOrderActivity;
import com.norvario.bld.activity.my_order.SearchOrderReslutActivity;
import com.norvario.bld.activity.my_order.SendingOrderActivity;
import com.norvario.bld.activity.my_order.TakingOrderActivity;
import com.norvario.bld.activity.my_order.UnPayOrderActivity;
import com.norvario.bld.activity.my_order.UnTakeOrderActivity;
import com.norvario.bld.activity.my_order.UpdateOrderActivity;
import com.norvario.bld.model.UserInfo;
import com.norvario.bld.model.bean.RequestData;
import com.norvario.bld.widget.WheelView;
import com.norvario.bld.model.bean.Order;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My orders (lists, details, cancel, pay, tip, edit, rate, delete, route, search, reorder). */
@RunWith(RobolectricTestRunner.class)
public class MyOrdersJobsTest {

    /**
     * Built lazily by the first ordersTab call and reused by every later call in the same test.
     * searchByReceiverPhoneKeepsHistoryPerUser assigns it directly instead.
     */
    private MainActivity main;
    /** The last detail screen MainActivity started for a result. */
    private ShadowActivity.IntentForResult opened;

    /**
     * Runs before each test: the harness is reset first and the demo user logged in after, so
     * mine() (userId 1) selects that user's orders in a fresh data set.
     */
    @Before
    public void setUp() {
        Harness.fresh();
        Harness.loginDemo();
    }


    // ---- jobs ----

    @Test
    public void tabsListTheOrdersByStatusPagedWithPullToRefresh() {
        RecyclerView all = ordersTab(R.id.ll_all);
        // Counts the user's orders across all seven statuses; the all tab is expected to hold
        // exactly these.
        int mine = mine(1, 2, 3, 4, 5, 6, 7).size();
        // Guards the precondition that paging is really exercised: more than ten orders means at
        // least two pages.
        assertTrue("the demo user needs more than one page", mine > 10);
        // The adapter's last item is the footer row, so the order rows number getItemCount() minus
        // one; the first page holds ten.
        assertEquals(10, all.getAdapter().getItemCount() - 1);
        assertEquals("上拉加载更多", footer(all));
        // Each upward drag (negative distance) loads the next page. The loop stops when every
        // order is shown or the footer text changes. For example, 23 orders need two drags: 10,
        // then 20, then 23.
        while (all.getAdapter().getItemCount() - 1 < mine && "上拉加载更多".equals(footer(all))) {
            Harness.drag(all, -600);
        }
        // Rows must match the server's order for this user, newest first, as mine() sorts them.
        assertEquals(ids(mine(1, 2, 3, 4, 5, 6, 7)), shown(all));
        assertEquals("没有更多了", footer(all));

        RecyclerView finished = ordersTab(R.id.ll_finished);
        // The finished tab lists statuses 5 and 6 only.
        assertEquals(ids(mine(5, 6)), shown(finished));

        // the server cancels an in-progress order: a pull on the 进行中 tab shows it gone
        RecyclerView sending = ordersTab(R.id.ll_sending);
        // The in-progress tab lists statuses 2, 3 and 4.
        assertEquals(ids(mine(2, 3, 4)), shown(sending));
        JsonObject gone = mine(2, 3, 4).get(0);
        // Changes the server's own order object, so the next list fetch reports it as status 7.
        gone.addProperty("status", 7);
        // The list must be at its top before the drag on its parent acts as a pull-to-refresh;
        // layout binds the rows after the scroll.
        sending.scrollToPosition(0);
        layout(sending);
        // A positive distance on the parent pulls down, the opposite of the load-more drags above.
        Harness.drag((View) sending.getParent(), 400);
        // mine() is evaluated again after the change, so the expected list already leaves out the
        // changed order.
        assertEquals(ids(mine(2, 3, 4)), shown(sending));
        assertFalse(shown(sending).contains(gone.get("orderId").getAsInt()));
    }

    @Test
    public void eachDetailScreenShowsItsOrderWithCourierServiceAndFeedback() {
        // Indexed by status, so slot 0 is unused and statuses 1 to 7 map directly to the screen
        // the row must open.
        Class<? extends Activity>[] screens = new Class[]{null, UnPayOrderActivity.class, UnTakeOrderActivity.class, TakingOrderActivity.class,
                SendingOrderActivity.class, DeliveredOrderActivity.class, EvaluatedOrderActivity.class, DefaultOrderActivity.class};
        // Expected texts of the cancel, modify and feedback views, joined by "|". shownText gives
        // "" for a view that is hidden or has no click listener, so "||" means none of the three
        // is offered.
        String[] heads = {null, "取消订单|修改订单|", "取消订单|修改订单|", "取消订单|修改订单|投诉反馈", "||投诉反馈",
                "删除|评价|投诉反馈", "|删除|投诉反馈", "||"};
        // openDetail also asserts that the newest order of each status opens the screen class
        // listed for that status.
        for (int status = 1; status <= 7; status++) {
            JsonObject o = mine(status).get(0);
            Activity detail = openDetail(screens[status], id(o));
            assertEquals("订单详情", text(detail, R.id.tv_title));
            assertEquals(o.get("orderId").getAsString(), text(detail, R.id.tv_order_id));
            assertEquals(o.get("senderAddress").getAsString(), text(detail, R.id.tv_sender_address));
            // cancel until a courier has the goods, delete once finished, feedback but for 2 and the rest
            assertEquals(heads[status], shownText(detail, R.id.tv_cancel) + "|" + shownText(detail, R.id.tv_modify)
                    + "|" + shownText(detail, R.id.ib_feedback));
        }
        Activity taking = openDetail(TakingOrderActivity.class, id(mine(3).get(0)));
        // The courier is the entry in "couriers" whose deliverId equals the order's deliverUserId.
        JsonObject courier = courierOf(mine(3).get(0));
        assertEquals(courier.get("realName").getAsString(), text(taking.findViewById(R.id.ll_call_button), R.id.tv_name));
        // The call and message buttons start a dial intent and an SMS intent, both built from the
        // courier's mobile.
        taking.findViewById(R.id.ib_call).performClick();
        Intent dial = shadowOf(taking).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + courier.get("mobile").getAsString(), dial.getDataString());
        taking.findViewById(R.id.ib_send_msg).performClick();
        assertEquals("smsto:" + courier.get("mobile").getAsString(), shadowOf(taking).getNextStartedActivity().getDataString());
        taking.findViewById(R.id.ib_customer_service).performClick();
        // Settles before reading the started intent, because the customer-service dial appears
        // only after this.
        Harness.settle();
        String city = mine(3).get(0).get("thirdCityName").getAsString();
        // The expected number is the server's managerPhones entry keyed by the order's
        // thirdCityName.
        assertEquals("tel:" + Harness.server().data.getAsJsonObject("managerPhones").get(city).getAsString(),
                shadowOf(taking).getNextStartedActivity().getDataString());
        taking.findViewById(R.id.ib_feedback).performClick();
        Intent feedback = shadowOf(taking).getNextStartedActivity();
        assertEquals(HelpAnFeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        // The feedback screen receives the order id as an int extra named "orderId".
        assertEquals(id(mine(3).get(0)), feedback.getIntExtra("orderId", 0));

        // a quick order's receipt photo opens full screen
        JsonObject quick = mine(4).get(1);
        assertEquals(2, quick.get("expressOrderType").getAsInt());
        Activity sending = openDetail(SendingOrderActivity.class, id(quick));
        GridView photos = sending.findViewById(R.id.siv);
        // Clicks the grid's first cell, using a view built by its adapter for position 0.
        photos.performItemClick(photos.getAdapter().getView(0, null, photos), 0, 0);
        Intent photo = shadowOf(sending).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
        // Only the suffix is compared, so the photo screen may receive the image name with a path
        // prefix added.
        assertTrue(photo.getStringExtra("path").endsWith(quick.get("receiveInvoiceImage").getAsString()));
    }

    @Test
    public void cancelAnUnpaidAndAPaidOrder() {
        int unpaid = id(mine(1).get(0));
        Activity detail = openDetail(UnPayOrderActivity.class, unpaid);
        detail.findViewById(R.id.tv_cancel).performClick();
        // confirm() presses the positive button of the latest AlertDialog, then settles.
        confirm();
        assertEquals("订单已取消", toast());
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // order() reads the server's object by id, so status 7 shows the cancel reached the
        // server.
        assertEquals(7, order(unpaid).get("status").getAsInt());
        // MainActivity refreshes the lists
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, null);
        Harness.settle();
        assertTrue(shown(ordersTab(R.id.ll_canceled)).contains(unpaid));

        // A paid, untaken order (status 2); cancelling it must refund its price to the balance.
        JsonObject paid = mine(2).get(0);
        double before = balance();
        Activity untaken = openDetail(UnTakeOrderActivity.class, id(paid));
        untaken.findViewById(R.id.tv_cancel).performClick();
        confirm();
        assertEquals("订单已取消", toast());
        assertEquals(7, paid.get("status").getAsInt());
        assertEquals(before + paid.get("price").getAsDouble(), balance(), 0.001);
    }

    @Test
    public void payAnUnpaidOrderByBalanceWithAndWithoutATipWhileAlipayStaysUnpaid() {
        // Stores the MD5 of the same six digits payByBalance types, so the balance payment is
        // accepted.
        Harness.server().account(1).addProperty("payPassword", Util.md5("123456"));
        JsonObject plain = mine(1).get(0);
        JsonObject tipped = mine(1).get(1);
        Activity detail = openDetail(UnPayOrderActivity.class, id(plain));
        detail.findViewById(R.id.btn_pay).performClick();
        // Choosing the Alipay button in this environment ends with the unfinished-payment toast.
        // The screen stays open and the order stays at status 1.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pay_alipay).performClick();
        Harness.settle();
        assertEquals("支付未完成", toast());
        assertFalse(detail.isFinishing());
        assertEquals(1, plain.get("status").getAsInt());

        double price = plain.get("price").getAsDouble();
        double before = balance();
        payByBalance(detail);
        assertEquals("订单支付成功", toast());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals(2, plain.get("status").getAsInt());
        // The balance drops by exactly the order price; 0.001 absorbs double rounding.
        assertEquals(before - price, balance(), 0.001);

        before = balance();
        price = tipped.get("price").getAsDouble();
        detail = openDetail(UnPayOrderActivity.class, id(tipped));
        // pickTip confirms the wheel's current selection and returns it, so the tip is known
        // without knowing the range.
        double tip = pickTip(detail, R.id.tv_plus);
        // The pay total is price plus tip in the "¥#.##" format. For example, 12.5 + 3 gives
        // "¥15.5", and 12 + 3 gives "¥15" with no decimals.
        assertEquals(new DecimalFormat("¥#.##").format(price + tip), text(detail, R.id.tv_pay_money));
        payByBalance(detail);
        assertEquals("订单支付成功", toast());
        assertEquals(tip, tipped.get("orderIncrease").getAsDouble(), 0.001);
        // Both price and tip come out of the balance.
        assertEquals(before - price - tip, balance(), 0.001);
    }

    @Test
    public void tipAnUntakenOrderByBalance() {
        Harness.server().account(1).addProperty("payPassword", Util.md5("123456"));
        JsonObject o = mine(2).get(0);
        double increase = o.get("orderIncrease").getAsDouble();
        double before = balance();
        Activity detail = openDetail(UnTakeOrderActivity.class, id(o));
        detail.findViewById(R.id.btn_pay).performClick();
        // Pressing pay before any tip is chosen only shows the choose-a-tip toast.
        assertEquals("请选择加价", toast());
        // On this screen the tip wheel opens from ll_plus_price, not tv_plus.
        double tip = pickTip(detail, R.id.ll_plus_price);
        payByBalance(detail);
        assertEquals("订单支付成功", toast());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // The new tip is added to the order's existing orderIncrease rather than replacing it.
        // Only the tip leaves the balance, since the price was already paid.
        assertEquals(increase + tip, o.get("orderIncrease").getAsDouble(), 0.001);
        assertEquals(before - tip, balance(), 0.001);
    }

    @Test
    public void editContactsAndRemark() {
        JsonObject o = mine(3).get(0);
        Activity detail = openDetail(TakingOrderActivity.class, id(o));
        detail.findViewById(R.id.tv_modify).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        // The edit screen is built from the exact intent the detail started, so it edits the same
        // order.
        Activity edit = Robolectric.buildActivity(UpdateOrderActivity.class, intent).setup().get();
        assertEquals(o.get("senderName").getAsString(), text(edit, R.id.et_sender_name));
        // a phone the server refuses: its message, and nothing saved or handed back
        ((EditText) edit.findViewById(R.id.et_receiver_mobile)).setText("12");
        edit.findViewById(R.id.btn_confirm).performClick();
        Harness.settle();
        assertEquals("请填写正确的收件人电话", toast());
        assertFalse(edit.isFinishing());
        // The server object still holds the old mobile, so nothing was saved.
        assertFalse("12".equals(o.get("receiverMobile").getAsString()));

        ((EditText) edit.findViewById(R.id.et_sender_name)).setText("李四");
        ((EditText) edit.findViewById(R.id.et_receiver_mobile)).setText("13900001111");
        ((EditText) edit.findViewById(R.id.et_remark)).setText("轻拿轻放");
        edit.findViewById(R.id.btn_confirm).performClick();
        Harness.settle();
        assertEquals("订单更新成功", toast());
        assertEquals("李四", o.get("senderName").getAsString());
        assertEquals("13900001111", o.get("receiverMobile").getAsString());
        assertEquals("轻拿轻放", o.get("remark").getAsString());
        // Returns the edit screen's result code and intent to the detail, as if the user came
        // back. The detail then shows the new name, mobile and remark.
        shadowOf(detail).receiveResult(intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertTrue(text(detail, R.id.tv_sender_name_tel).startsWith("李四"));
        assertTrue(text(detail, R.id.tv_recipient_name_tel).endsWith("13900001111"));
        assertEquals("轻拿轻放", text(detail, R.id.tv_remark));
    }

    @Test
    public void rateADeliveredOrder() {
        JsonObject o = mine(5).get(0);
        Activity detail = openDetail(DeliveredOrderActivity.class, id(o));
        // For a delivered order, the modify slot carries the rate text.
        assertEquals("评价", text(detail, R.id.tv_modify));
        detail.findViewById(R.id.tv_modify).performClick();
        Harness.settle();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        GridView labels = rate.findViewById(R.id.grid_view);
        JsonArray all = Harness.server().data.getAsJsonArray("labels");
        // The dialog's first label is the server's first label.
        assertEquals(all.get(0).getAsJsonObject().get("label").getAsString(), label(labels, 0));
        rate.findViewById(R.id.tv_replace).performClick();
        Harness.settle();
        // After one replace, position 0 shows the server label at index 12.
        assertEquals(all.get(12).getAsJsonObject().get("label").getAsString(), label(labels, 0));
        // Selects the first label (now index 12), which the saved evaluation must contain.
        labels.getAdapter().getView(0, null, labels).performClick();
        ((ViewGroup) rate.findViewById(R.id.ll_rate)).getChildAt(3).performClick();
        ((EditText) rate.findViewById(R.id.et_rate_content)).setText("很好");
        rate.findViewById(R.id.btn_confirm).performClick();
        Harness.settle();
        assertEquals("评价成功", toast());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // Rating moves the order to status 6 and stores score, content and labels under
        // "evaluation".
        assertEquals(6, o.get("status").getAsInt());
        JsonObject evaluation = o.getAsJsonObject("evaluation");
        assertEquals(4, evaluation.get("score").getAsInt());
        assertEquals("很好", evaluation.get("content").getAsString());
        assertEquals(all.get(12).getAsJsonObject().get("label").getAsString(), evaluation.getAsJsonArray("labels").get(0).getAsString());
    }

    @Test
    public void rateDialogWithoutLabelsAsksForThemOnce() {
        // Replaces the server's labels with an empty array before the dialog loads them.
        Harness.server().data.add("labels", new JsonArray());
        Activity detail = openDetail(DeliveredOrderActivity.class, id(mine(5).get(0)));
        detail.findViewById(R.id.tv_modify).performClick();
        Harness.settle();
        Dialog rate = ShadowDialog.getLatestDialog();
        // With no labels, the progress view must be gone and the grid empty.
        assertEquals(View.GONE, rate.findViewById(R.id.ll_progress).getVisibility());
        assertEquals(0, ((GridView) rate.findViewById(R.id.grid_view)).getCount());
    }

    @Test
    public void deleteAFinishedOrder() {
        JsonObject o = mine(6).get(0);
        Activity detail = openDetail(EvaluatedOrderActivity.class, id(o));
        assertEquals("删除", text(detail, R.id.tv_modify));
        detail.findViewById(R.id.tv_modify).performClick();
        confirm();
        assertEquals("订单删除成功", toast());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // The server marks the order deleted, which makes mine() leave it out from then on.
        assertTrue(o.get("deleted").getAsBoolean());
    }

    @Test
    @Config(shadows = MarkerLog.class)
    public void routeFromTheCourierThroughTheSenderToTheReceiver() {
        JsonObject o = mine(4).get(0);
        Activity detail = openDetail(SendingOrderActivity.class, id(o));
        detail.findViewById(R.id.tv_goods_position).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        JsonObject courier = courierOf(o);
        // MarkerLog.markers is cleared before each route screen so titles() sees only that
        // screen's markers.
        MarkerLog.markers.clear();
        Activity route = Robolectric.buildActivity(AMapGuideActivity.class, intent).setup().get();
        Harness.settle();
        assertEquals("查看路线", text(route, R.id.tv_title));
        // start at the courier, end at the receiver, passing the sender
        assertEquals(Arrays.asList(courier.get("address").getAsString(), o.get("receiverAddress").getAsString(),
                o.get("senderAddress").getAsString()), titles());

        // the courier's position is unknown: the route runs sender → receiver
        courier.remove("latitude");
        courier.remove("longitude");
        MarkerLog.markers.clear();
        Robolectric.buildActivity(AMapGuideActivity.class, intent).setup();
        Harness.settle();
        assertEquals("获取小搬位置失败", toast());
        // Without the courier, only the sender and receiver markers are added, in that order.
        assertEquals(Arrays.asList(o.get("senderAddress").getAsString(), o.get("receiverAddress").getAsString()), titles());
    }

    @Test
    public void searchByReceiverPhoneKeepsHistoryPerUser() {
        JsonObject o = mine(3).get(0);
        String phone = o.get("receiverMobile").getAsString();
        // Builds main directly, so the orders tab is never opened here.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Harness.settle();
        main.findViewById(R.id.btn_search).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity search = Robolectric.buildActivity(SearchOrderActivity.class, intent).setup().get();
        ((EditText) search.findViewById(R.id.et_search)).setText(phone);
        assertTrue(search.isFinishing());
        Activity result = Robolectric.buildActivity(SearchOrderReslutActivity.class, shadowOf(search).getNextStartedActivity()).setup().get();
        Harness.settle();
        RecyclerView rv = result.findViewById(R.id.lv_history);
        // Expected rows: every order of this user whose receiverMobile equals the searched phone,
        // kept in mine()'s newest-first order.
        List<Integer> expected = new ArrayList<>();
        for (JsonObject each : mine(1, 2, 3, 4, 5, 6, 7)) {
            if (phone.equals(each.get("receiverMobile").getAsString())) {
                expected.add(id(each));
            }
        }
        assertEquals(expected, shown(rv));
        rv.findViewHolderForAdapterPosition(expected.indexOf(id(o))).itemView.performClick();
        // The tapped order has status 3, so its row opens the taking-order screen.
        assertEquals(TakingOrderActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());

        // the phone is kept in this user's history, not in another user's
        search = Robolectric.buildActivity(SearchOrderActivity.class, intent).setup().get();
        ListView history = search.findViewById(R.id.lv_history);
        assertEquals(1, history.getAdapter().getCount());
        assertEquals(phone, history.getAdapter().getItem(0));
        // Logs in another user; that user's search history must be empty.
        UserInfo.login(2, "t", 1, 102, "13900000000");
        search = Robolectric.buildActivity(SearchOrderActivity.class, intent).setup().get();
        assertEquals(0, ((ListView) search.findViewById(R.id.lv_history)).getAdapter().getCount());
    }

    @Test
    public void reorderHandsTheFinishedOrdersGoodsToTheOrderForm() {
        JsonObject o = mine(6).get(0);
        Activity detail = openDetail(EvaluatedOrderActivity.class, id(o));
        View reorder = detail.findViewById(R.id.btn_reorder);
        assertEquals(View.VISIBLE, reorder.getVisibility());
        reorder.performClick();
        // Reorder finishes the detail and puts the order's goods in the result intent as a
        // RequestData under "REQUEST_DATA".
        assertTrue(detail.isFinishing());
        Intent data = shadowOf(detail).getResultIntent();
        RequestData datum = (RequestData) data.getSerializableExtra("REQUEST_DATA");
        assertEquals(o.get("weight").getAsDouble(), datum.weight, 0.001);
        // Passes that result to main through the recorded intent; main then shows the place-order
        // page holding the same RequestData.
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, data);
        Harness.settle();
        assertEquals("我的订单", text(main, R.id.tv_title));
        Object form = ReflectionHelpers.getField(main, "placeOrderFragment");
        assertEquals(datum, ReflectionHelpers.getField(form, "mRequestData"));
        // a main screen recreated meanwhile, its pages restored by the FragmentManager, takes it too
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        again.recreate();
        Harness.settle();
        // Calls onActivityResult directly with the request code tapRow asserts (12345) on a
        // recreated main.
        shadowOf(again.get()).callOnActivityResult(12345, Activity.RESULT_OK, data);
        assertEquals(datum, ReflectionHelpers.getField(ReflectionHelpers.getField(again.get(), "placeOrderFragment"), "mRequestData"));
        // tapped while no detail has arrived (an unknown order), it stays and hands nothing on
        Activity unknown = Robolectric.buildActivity(EvaluatedOrderActivity.class, new Intent().putExtra("orderId", "0")).setup().get();
        Harness.settle();
        unknown.findViewById(R.id.btn_reorder).performClick();
        assertFalse(unknown.isFinishing());

        // a cancelled order offers it too
        assertEquals(View.VISIBLE, openDetail(DefaultOrderActivity.class, id(mine(7).get(0))).findViewById(R.id.btn_reorder).getVisibility());
    }

    // ---- rules ----

    @Test
    public void tipWheelOffersWholeStepsFromTheServersRangeAndAnUntakenOrderCannotTakeFeedback() {
        // The tip range comes from the server tariff's subPay minPrice and maxPrice.
        JsonObject range = Harness.server().data.getAsJsonObject("tariff").getAsJsonObject("subPay");
        Activity detail = openDetail(UnPayOrderActivity.class, id(mine(1).get(0)));
        detail.findViewById(R.id.tv_plus).performClick();
        Harness.settle();
        WheelView wheel = ShadowDialog.getLatestDialog().findViewById(R.id.wheel_view);
        // Selection 0 must be exactly minPrice.
        wheel.setSeletion(0);
        assertEquals(range.get("minPrice").getAsDouble(), Double.parseDouble(wheel.getSeletedItem()), 0.001);
        // Integer.MAX_VALUE is passed to reach the last item. It must lie within one below
        // maxPrice: whole steps from minPrice 2 up to maxPrice 9.5 end at 9, which lies in [8.5,
        // 9.5].
        wheel.setSeletion(Integer.MAX_VALUE);
        double last = Double.parseDouble(wheel.getSeletedItem());
        assertTrue(last >= range.get("maxPrice").getAsDouble() - 1 && last <= range.get("maxPrice").getAsDouble());

        // status 2: the edit screen's feedback is refused
        Activity untaken = openDetail(UnTakeOrderActivity.class, id(mine(2).get(0)));
        untaken.findViewById(R.id.tv_modify).performClick();
        Activity edit = Robolectric.buildActivity(UpdateOrderActivity.class, shadowOf(untaken).getNextStartedActivity()).setup().get();
        edit.findViewById(R.id.ib_feedback).performClick();
        assertEquals("该订单不支持反馈", toast());
        Intent next = shadowOf(edit).getNextStartedActivity();
        // Passes when no activity was started, or when the started one is not the feedback screen.
        assertTrue(next == null || next.getComponent() == null
                || !HelpAnFeedbackActivity.class.getName().equals(next.getComponent().getClassName()));
    }

    @Test
    public void emptyTabShowsTheEmptyViewAndNoFooter() {
        // Marks every cancelled order of the user deleted, so the canceled tab's fetch returns
        // nothing.
        for (JsonObject o : mine(7)) {
            o.addProperty("deleted", true);
        }
        RecyclerView canceled = ordersTab(R.id.ll_canceled);
        // Only the footer row remains, so the count is 1.
        assertEquals(1, canceled.getAdapter().getItemCount());
        // The footer's status text is hidden, so footer() returns "".
        assertEquals("", footer(canceled));
        // The empty view is looked up two parents above the list, in the page's own layout.
        View empty = ((View) canceled.getParent().getParent()).findViewById(R.id.is_empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    // ---- helpers ----

    private static JsonObject order(int orderId) {
        // Looks up the server's order object by orderId through Util.find.
        return Util.find(Harness.server().data.getAsJsonArray("orders"), "orderId", orderId);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The view's text, or "" when it is absent, hidden or has no click listener. */
    private static String shownText(Activity a, int id) {
        // Hidden or listener-less views count as not offered, so the result is "" for them.
        TextView v = a.findViewById(id);
        return v != null && v.getVisibility() == View.VISIBLE && v.hasOnClickListeners() ? v.getText().toString() : "";
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** MainActivity on its orders tab, the given order tab chosen. */
    private RecyclerView ordersTab(int tabId) {
        // Builds main and opens its orders page only once per test; later calls just click another
        // tab.
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Harness.settle();
            main.findViewById(R.id.tv_order).performClick();
            Harness.settle();
        }
        main.findViewById(tabId).performClick();
        Harness.settle();
        ViewPager pager = main.findViewById(R.id.viewpager);
        // instantiateItem on the current position returns the fragment for the tab shown, whose
        // view holds the list.
        Fragment page = (Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, pager.getCurrentItem());
        return page.getView().findViewById(R.id.recycler_view);
    }

    private static void layout(View v) {
        // Runs pending main-looper work first, then measures and lays out at a fixed 480x800 size
        // so the RecyclerView binds view holders for the scrolled-to positions.
        shadowOf(Looper.getMainLooper()).idle();
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
    }

    /** The ids of the orders shown as rows, in order. */
    private static List<Integer> shown(RecyclerView rv) {
        List<Integer> rows = new ArrayList<>();
        // Stops before the last adapter item, which is the footer row.
        for (int i = 0; i < rv.getAdapter().getItemCount() - 1; i++) {
            // Each position is scrolled to and laid out before its holder is read, since rows off
            // screen have no holder.
            rv.scrollToPosition(i);
            layout(rv);
            // Each row's item view carries its Order as the tag; the id is read from it.
            rows.add(((Order) rv.findViewHolderForAdapterPosition(i).itemView.getTag()).orderId);
        }
        return rows;
    }

    /** The demo user's orders with these statuses, as the server lists them (newest first). */
    private static List<JsonObject> mine(Integer... statuses) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonElement e : Harness.server().data.getAsJsonArray("orders")) {
            JsonObject o = e.getAsJsonObject();
            // Keeps only userId 1, leaves out orders flagged deleted, and keeps the requested
            // statuses.
            if (o.get("userId").getAsInt() == 1 && !(o.has("deleted") && o.get("deleted").getAsBoolean())
                    && Arrays.asList(statuses).contains(o.get("status").getAsInt())) {
                mine.add(o);
            }
        }
        // Sorts newest first by comparing createTime strings, then by higher orderId. For example,
        // two orders with the same time and ids 40 and 41 come out as 41, 40.
        mine.sort((a, b) -> {
            int byTime = b.get("createTime").getAsString().compareTo(a.get("createTime").getAsString());
            return byTime != 0 ? byTime : b.get("orderId").getAsInt() - a.get("orderId").getAsInt();
        });
        return mine;
    }

    private static List<Integer> ids(List<JsonObject> orders) {
        List<Integer> ids = new ArrayList<>();
        for (JsonObject o : orders) {
            ids.add(id(o));
        }
        return ids;
    }

    private static int id(JsonObject order) {
        return order.get("orderId").getAsInt();
    }

    private static double balance() {
        return Harness.server().account(1).get("balance").getAsDouble();
    }

    private static JsonObject courierOf(JsonObject order) {
        for (JsonElement e : Harness.server().data.getAsJsonArray("couriers")) {
            // Matches the courier's deliverId against the order's deliverUserId.
            if (e.getAsJsonObject().get("deliverId").getAsInt() == order.get("deliverUserId").getAsInt()) {
                return e.getAsJsonObject();
            }
        }
        // Returns null when no courier matches.
        return null;
    }

    /** The footer row's text. */
    private static String footer(RecyclerView rv) {
        // The footer is the last adapter item. It is scrolled into view and laid out so its holder
        // exists.
        int last = rv.getAdapter().getItemCount() - 1;
        rv.scrollToPosition(last);
        layout(rv);
        TextView tv = rv.findViewHolderForAdapterPosition(last).itemView.findViewById(R.id.tv_normal_refresh_header_status);
        // A hidden status text reads as "", which is what the empty-tab test expects.
        return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "";
    }

    /** Taps the order's row in the list (loading more pages as needed) and returns the started intent. */
    private Intent tapRow(RecyclerView rv, int orderId) {
        // Looks at up to ten pages. After each full scan without a match it drags up to load the
        // next page, then fails with an AssertionError.
        for (int page = 0; page < 10; page++) {
            for (int i = 0; i < rv.getAdapter().getItemCount() - 1; i++) {
                rv.scrollToPosition(i);
                layout(rv);
                View row = rv.findViewHolderForAdapterPosition(i).itemView;
                if (((Order) row.getTag()).orderId == orderId) {
                    row.performClick();
                    // Keeps the for-result start in opened for later receiveResult calls.
                    opened = shadowOf(main).getNextStartedActivityForResult();
                    // Also removes the same start from the plain started-activity queue, so later
                    // getNextStartedActivity calls on main do not return it.
                    shadowOf(main).getNextStartedActivity();
                    // Every detail screen is opened with request code 12345.
                    assertEquals(12345, opened.requestCode);
                    return opened.intent;
                }
            }
            Harness.drag(rv, -400);
        }
        throw new AssertionError("no row for order " + orderId);
    }

    /** Opens the order's detail screen from the 全部 tab, as the user does. */
    private <T extends Activity> T openDetail(Class<? extends T> cls, int orderId) {
        // Always goes through the all tab, so any status can be reached. It also asserts that the
        // row routes to the expected screen class.
        Intent intent = tapRow(ordersTab(R.id.ll_all), orderId);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T detail = Robolectric.buildActivity(cls, intent).setup().get();
        Harness.settle();
        return detail;
    }

    /** Pays through the pay sheet's balance button with the 6-digit pay password. */
    private static void payByBalance(Activity detail) {
        // Pay sheet, then balance button, then password typed. Typing the six digits alone
        // submits; no confirm is clicked.
        detail.findViewById(R.id.btn_pay).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pay_balance).performClick();
        Harness.settle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_input_psw)).setText("123456");
        Harness.settle();
    }

    /** Opens the tip wheel with the view and confirms its first step; returns that tip. */
    private static double pickTip(Activity detail, int viewId) {
        detail.findViewById(viewId).performClick();
        Harness.settle();
        Dialog wheel = ShadowDialog.getLatestDialog();
        // Reads the wheel's current selection before confirming, so the returned tip is the value
        // that was confirmed.
        double tip = Double.parseDouble(((WheelView) wheel.findViewById(R.id.wheel_view)).getSeletedItem());
        wheel.findViewById(R.id.tv_confirm).performClick();
        return tip;
    }

    private static String label(GridView grid, int position) {
        // Builds the grid cell for the position and reads its text.
        return ((TextView) grid.getAdapter().getView(position, null, grid)).getText().toString();
    }

    /** The titles of the start, pass and end markers added to the map. */
    private static List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (MarkerOptions m : MarkerLog.markers) {
            // Markers without a title are skipped, so only the start, pass and end markers are
            // counted.
            if (m.getTitle() != null) {
                titles.add(m.getTitle());
            }
        }
        return titles;
    }

    private static void confirm() {
        Dialog d = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.settle();
    }

    private static String toast() {
        // Only the latest toast is read, so earlier toasts in the same test are not checked.
        return ShadowToast.getTextOfLatestToast();
    }
}
