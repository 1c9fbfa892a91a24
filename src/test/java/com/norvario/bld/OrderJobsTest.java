/*
 * Robolectric tests that drive the home tab's order form through each of its screens and check
 * both the views and the JSON data held by Harness.server(). A screen is reached by clicking a
 * form field; open builds the activity from the intent the caller queued, the test acts on it, and
 * handBack delivers its result to the caller. handBack can only match that result to the caller's
 * request because open built the screen from that exact intent. Harness.settle runs pending work
 * after each step, and Harness.fresh resets the server data before every test. The pay tests
 * import the static helpers, above all pickSender, pickRecipient and itemInfo.
 */
package com.norvario.bld;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.RadioButton;
import android.widget.TextView;

import com.norvario.bld.activity.MainActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norvario.bld.activity.common.DistributionTeamActivity;
import com.norvario.bld.activity.common.TeamDetailActivity;
import com.norvario.bld.activity.home_page.LocationInformationActivity;
import com.norvario.bld.activity.home_page.PayOrderActivity;
import com.norvario.bld.activity.home_page.RemarkActivity;
import com.norvario.bld.activity.home_page.SelectItemInfoActivity;
import com.norvario.bld.activity.home_page.SelectOrderTypeActivity;
import com.norvario.bld.fragment.home_page.HomePageFragment;
import com.norvario.bld.model.AddressModel;
import com.norvario.bld.model.bean.TeamModel;
import com.norvario.bld.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Placing a regular order from the home tab: addresses, order type, item info, team, remark, price. */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {

    /**
     * Each test starts from fresh server data. A test that edits Harness.server().data before
     * home() has its change seen by the app's first requests, and the change is gone again for the
     * next test.
     */
    @Before
    public void setUp() {
        Harness.fresh();
    }

    @Test
    public void appointmentOrderTakesPickupAndDeliveryTimesFromTheWheels() {
        // home logs the demo user in before the main screen starts, so the form's first requests
        // already run as that account.
        MainActivity main = home();
        form(main).findViewById(R.id.tv_order_type).performClick();
        SelectOrderTypeActivity type = open(main, SelectOrderTypeActivity.class);

        type.findViewById(R.id.ll_appointment_order).performClick();
        // The wheel indexes map to day offset, hour and quarter. Day 1, hour 10, quarter 2 gives
        // tomorrow's date with 10:30, so a quarter step is 15 minutes. Below, day 2, hour 9,
        // quarter 0 gives 09:00.
        turn(ShadowDialog.getLatestDialog(), 1, 10, 2);
        assertEquals(day(1) + " 10:30", text(type, R.id.tv_pick_up_time));
        type.findViewById(R.id.tv_send_time_selected).performClick();
        turn(ShadowDialog.getLatestDialog(), 2, 9, 0);
        assertEquals(day(2) + " 09:00", text(type, R.id.tv_send_time_selected));

        // Back finishes the type screen with its result. handBack passes that result to main, and
        // the form's order type field then shows the appointment label.
        pressBack(type);
        handBack(main, type);
        assertEquals("预约订单", text(form(main), R.id.tv_order_type));
    }

    @Test
    public void appointmentTimesMustLieAnHourAheadAndDeliveryAfterPickup() {
        MainActivity main = home();
        form(main).findViewById(R.id.tv_order_type).performClick();
        SelectOrderTypeActivity type = open(main, SelectOrderTypeActivity.class);

        // Today at this hour is not an hour ahead: the wheel stays with its message; cancel goes back to real time.
        type.findViewById(R.id.ll_appointment_order).performClick();
        Dialog wheel = ShadowDialog.getLatestDialog();
        // The hour wheel's index is the hour itself. Day 0 at the current hour and quarter 0 is
        // therefore at most now, not an hour ahead, so confirm is refused and the dialog stays
        // open with the warning in its title.
        turn(wheel, 0, Calendar.getInstance().get(Calendar.HOUR_OF_DAY), 0);
        assertTrue(wheel.isShowing());
        assertEquals("预约时间须大于当前一个小时", text(wheel, R.id.tv_time));
        wheel.findViewById(R.id.tv_cancel).performClick();
        // Cancelling the first pickup wheel drops the appointment choice and leaves real-time
        // ordering checked.
        assertTrue(((RadioButton) type.findViewById(R.id.rb_real_time)).isChecked());

        // Pickup tomorrow: delivery today is refused, the day after is taken.
        type.findViewById(R.id.ll_appointment_order).performClick();
        // The same dialog object is reused for every wheel from here on. Pickup is tomorrow at
        // 10:00. Delivery on day 0 at 23:45 falls before it and is refused, while day 2 at 10:00
        // is accepted and closes the wheel.
        turn(wheel, 1, 10, 0);
        type.findViewById(R.id.tv_send_time_selected).performClick();
        turn(wheel, 0, 23, 3);
        assertEquals("送达时间须大于预约时间", text(wheel, R.id.tv_time));
        turn(wheel, 2, 10, 0);
        assertFalse(wheel.isShowing());

        // Pickup moved past the delivery: back is refused.
        type.findViewById(R.id.ll_appointment_order).performClick();
        // Pickup on day 3 lies after the day-2 delivery. The pickup wheel accepts it, so the pair
        // is only checked on back, which toasts and leaves the screen unfinished.
        turn(wheel, 3, 10, 0);
        pressBack(type);
        assertEquals("送达时间不能小于预约时间", ShadowToast.getTextOfLatestToast());
        assertFalse(type.isFinishing());
    }

    @Test
    public void remarkIsTypedAndShownOnTheForm() {
        MainActivity main = home();
        form(main).findViewById(R.id.tv_remark).performClick();
        RemarkActivity remark = open(main, RemarkActivity.class);
        ((EditText) remark.findViewById(R.id.et_remark)).setText("轻拿轻放");
        remark.findViewById(R.id.btn_confirm).performClick();
        // handBack asserts that the remark screen finished, so confirm must both finish it and set
        // the typed text as its result.
        handBack(main, remark);
        assertEquals("轻拿轻放", text(form(main), R.id.tv_remark));
    }


    @Test
    public void senderFromTheLocationFixAndRecipientFromTheAddressBook() {
        MainActivity main = home();
        pickSender(main);
        assertEquals("科兴科学园", text(form(main), R.id.tv_sender_address));
        // On the form, name and phone are joined by eight spaces; the pay screen's card uses
        // seven.
        assertEquals("赵六        13900139000", text(form(main), R.id.tv_sender_name_tel));
        // pickRecipient takes the last address-book row. The assertions below expect that row to
        // be the entry often() finds in the data.
        pickRecipient(main, null);
        JsonObject entry = often();
        assertEquals(entry.get("address").getAsString(), text(form(main), R.id.tv_recipient_address));
        assertEquals(entry.get("name").getAsString() + "        " + entry.get("mobile").getAsString(),
                text(form(main), R.id.tv_recipient_name_tel));

        // the sender's base weight arrived: item info opens with it as the weight
        form(main).findViewById(R.id.tv_item_information).performClick();
        SelectItemInfoActivity item = open(main, SelectItemInfoActivity.class);
        // The expected weight is baseWeight() cut to an int, so a base weight of 2.5 would be
        // expected as "2".
        assertEquals(String.valueOf((int) baseWeight()), text(item, R.id.et_weight_unit));
    }

    @Test
    public void itemInfoFromTheServersTypesAndModesWithItsErrors() {
        MainActivity main = home();
        form(main).findViewById(R.id.tv_item_information).performClick();
        // Without a sender the form only toasts and queues no screen, which is why open is called
        // only after pickSender.
        assertEquals("请先填写发件人信息", ShadowToast.getTextOfLatestToast());
        pickSender(main);
        pickRecipient(main, null);
        form(main).findViewById(R.id.tv_item_information).performClick();
        SelectItemInfoActivity item = open(main, SelectItemInfoActivity.class);

        GridView types = item.findViewById(R.id.gv_item_type);
        GridView modes = item.findViewById(R.id.gv_send_way);
        // Both grids show exactly one cell per entry in the server's item types and delivery
        // modes.
        assertEquals(Harness.server().data.getAsJsonArray("itemTypes").size(), types.getAdapter().getCount());
        assertEquals(Harness.server().data.getAsJsonArray("distributionModes").size(), modes.getAdapter().getCount());

        EditText value = item.findViewById(R.id.et_item_value);
        // 1000000 lies above the allowed top of 999999.99, so save sets the error on the value
        // field and stays on the screen.
        value.setText("1000000");
        item.findViewById(R.id.btn_save).performClick();
        assertEquals("物品价值在0到999999.99之间", value.getError().toString());
        value.setText("300");
        item.findViewById(R.id.btn_save).performClick();
        // Once the value is in range, save stops at the volume, which is still empty. The count
        // starts at 1, and reduce is refused at that floor.
        assertEquals("请输入正确体积", ShadowToast.getTextOfLatestToast());
        item.findViewById(R.id.ib_num_reduce).performClick();
        assertEquals("数值不能小于1", ShadowToast.getTextOfLatestToast());

        click(types, 3);
        click(modes, 2);
        ((EditText) item.findViewById(R.id.et_weight_unit)).setText("25");
        ((EditText) item.findViewById(R.id.et_volume_unit)).setText("1.5");
        // Here a typed volume of 1.5 followed by one plus press is saved as 2, and one plus on the
        // count of 1 makes 2.
        item.findViewById(R.id.ib_volume_plus).performClick();
        item.findViewById(R.id.ib_num_plus).performClick();
        ((CheckBox) item.findViewById(R.id.cb_floor)).setChecked(true);
        item.findViewById(R.id.rb_man).performClick();
        ((EditText) item.findViewById(R.id.et_floor)).setText("3");
        ((EditText) item.findViewById(R.id.et_carry)).setText("20");
        ((Spinner) item.findViewById(R.id.sp)).setSelection(2);
        // Settle runs any work the checkbox, radio and spinner changes posted before save reads
        // them. Spinner index 2 comes back as the limit-height text with 2.0.
        Harness.settle();
        item.findViewById(R.id.btn_save).performClick();
        // The result is read from the item screen's shadow before handBack hands it to main.
        Intent result = shadowOf(item).getResultIntent();
        assertEquals(25, result.getDoubleExtra("weight", 0), 0);
        assertEquals(2, result.getDoubleExtra("volume", 0), 0);
        assertEquals(2, result.getIntExtra("num", 0));
        assertEquals(3, result.getIntExtra("floorNum", 0));
        assertEquals(20, result.getDoubleExtra("horizontalDistance", 0), 0);
        assertEquals("2.0米", result.getStringExtra("limitHeight"));
        handBack(main, item);
        // The form shows the name of the item type at position 3, the cell clicked above.
        assertEquals(name("itemTypes", 3, "itemTypeName"), text(form(main), R.id.tv_item_information));

        // reopened, the screen shows the saved count
        form(main).findViewById(R.id.tv_item_information).performClick();
        // Reopening item info starts the screen from the saved values, so the count field reads 2
        // and not 1.
        assertEquals("2", text(open(main, SelectItemInfoActivity.class), R.id.et_num));
    }

    @Test
    public void appointedTeamFromItemInfoAndTheDrawersChoicePosted() {
        MainActivity main = home();
        pickSender(main);
        form(main).findViewById(R.id.tv_item_information).performClick();
        SelectItemInfoActivity item = open(main, SelectItemInfoActivity.class);
        // Until a choice is made, the team field shows the free-grab label.
        assertEquals("自由抢单", text(item, R.id.tv_team));
        item.findViewById(R.id.tv_team).performClick();
        DistributionTeamActivity teams = open(item, DistributionTeamActivity.class);
        assertEquals("指定配送", text(teams, R.id.tv_title));
        ListView list = teams.findViewById(R.id.lv_teams);
        JsonArray serverTeams = Harness.server().data.getAsJsonArray("teams");
        assertTrue(list.getAdapter().getCount() > 0);
        // Row 0's name must equal the name of the server team with the same teamId, which find
        // looks up.
        assertEquals(((TeamModel) list.getAdapter().getItem(0)).name, find(serverTeams, "teamId",
                ((TeamModel) list.getAdapter().getItem(0)).teamId).get("name").getAsString());
        // rb_order switches the screen to appointed delivery. Clicking row 0 then opens that
        // team's detail screen, titled with the team's name and listing at least one entry.
        teams.findViewById(R.id.rb_order).performClick();
        click(list, 0);
        TeamDetailActivity detail = open(teams, TeamDetailActivity.class);
        assertEquals(((TeamModel) list.getAdapter().getItem(0)).name, text(detail, R.id.tv_title));
        assertTrue(((ListView) detail.findViewById(R.id.lv_teams)).getAdapter().getCount() > 0);
        // pressBack runs finish() on the teams screen so its result is set; the detail screen is
        // left open.
        pressBack(teams);
        handBack(item, teams);
        assertEquals("指定配送", text(item, R.id.tv_team));
        // Every listed team's id comes back in teamIds, so the array's length equals the row
        // count.
        assertEquals(list.getAdapter().getCount(), shadowOf(teams).getResultIntent().getIntArrayExtra("teamIds").length);

        // from the drawer the choice is the account's delivery mode
        main.findViewById(R.id.tv_distribution).performClick();
        teams = open(main, DistributionTeamActivity.class);
        assertEquals("配送团队", text(teams, R.id.tv_title));
        assertEquals("广东省深圳市南山区", text(teams, R.id.tv_district));
        teams.findViewById(R.id.rb_order).performClick();
        pressBack(teams);
        assertEquals(2, Harness.server().account(1).get("distributionType").getAsInt());
    }

    @Test
    public void priceQuoteFromTheRouteDistance() {
        MainActivity main = home();
        pickSender(main);
        pickRecipient(main, null);
        // The form shows no price until item info is given.
        assertEquals("", text(form(main), R.id.tv_total));
        itemInfo(main, "2");
        // The total is a number with one or two decimals followed by the yuan sign, such as 35.5元.
        assertTrue(text(form(main), R.id.tv_total).matches("\\d+(\\.\\d{1,2})?元"));
        form(main).findViewById(R.id.tv_total).performClick();
        // Clicking the total asks for a quote again; settle lets the reply arrive before the toast
        // is read.
        Harness.settle();
        assertEquals("计价成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theOrderIsRefusedWithoutReceiverOrWeight() {
        MainActivity main = home();
        pickSender(main);
        form(main).findViewById(R.id.tv_place_order).performClick();
        Harness.settle();
        // With only a sender, placing is refused at the volume check.
        assertEquals("请完善配送需求，体积", ShadowToast.getTextOfLatestToast());
        // Weight 0 still closes item info, because handBack inside itemInfo asserts that the
        // screen finished. The weight check toasts only after the result is back on the form.
        itemInfo(main, "0");
        assertEquals("基础重量未计算成功或物品重量未填写", ShadowToast.getTextOfLatestToast());
        itemInfo(main, "5");
        form(main).findViewById(R.id.tv_place_order).performClick();
        Harness.settle();
        assertEquals("请填写收件人信息", ShadowToast.getTextOfLatestToast());
        // None of the refused attempts queued a screen. The screens started earlier were already
        // consumed by open, so the queue is empty.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** The home tab's view rebuilt (as on a return to it): the adverts show again, and a new order takes the login's delivery mode. */
    @Test
    public void aRebuiltHomeTabShowsItsAdvertsAndTakesTheDefaultDeliveryMode() {
        MainActivity main = home();
        pickSender(main);
        // itemInfo gives this order its own delivery mode before the tab is rebuilt.
        itemInfo(main, "5"); // the user's delivery mode for this order
        // The live HomePageFragment is found among all the tabs, as form() does.
        Fragment tab = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HomePageFragment) tab = fragment;
        }
        // commitNow runs the detach and then the attach at once, which destroys and rebuilds the
        // tab's view the way a return to the tab does.
        main.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
        Harness.settle();
        ViewPager carousel = form(main).findViewById(R.id.vp_carousel_figure);
        // After the rebuild the carousel must hold one page per advert on the server.
        assertEquals(Harness.server().data.getAsJsonArray("adverts").size(), carousel.getAdapter().getCount());

        // The rebuilt form is filled again from scratch. Placing must reach the pay screen, which
        // open checks by class.
        pickSender(main);
        pickRecipient(main, null);
        itemInfo(main, "5");
        form(main).findViewById(R.id.tv_place_order).performClick();
        Harness.settle();
        open(main, PayOrderActivity.class);
    }

    /** One place row reused down the list, as the list reuses rows: an address-book entry without a detail shows none. */
    @Test
    public void aReusedPlaceRowShowsOnlyItsOwnDetail() {
        // Entry 403 loses its detail before the app loads, so its row has no detail of its own to
        // show.
        find(Harness.server().data.getAsJsonArray("addresses"), "addressId", 403).remove("detail");
        MainActivity main = home();
        form(main).findViewById(R.id.ll_recipient_info).performClick();
        ListView places = open(main, LocationInformationActivity.class).findViewById(R.id.lv_address);
        View row = null;
        for (int i = 0; i < places.getAdapter().getCount(); i++) {
            AddressModel place = (AddressModel) places.getAdapter().getItem(i);
            // Passing the previous row back as the convert view makes the adapter reuse it. A row
            // without poiName must then overwrite the old text, with "" when its detail is null.
            row = places.getAdapter().getView(i, row, places);
            if (place.poiName == null) assertEquals(place.detail == null ? "" : place.detail, text(row, R.id.tv_address));
        }
    }

    // ---- helpers ----

    /** The sender: typed name and phone, the place the location stand-in finds. */
    static void pickSender(MainActivity main) {
        // The sender screen must be titled as the sender's, since the recipient uses the same
        // activity.
        form(main).findViewById(R.id.ll_sender_info).performClick();
        LocationInformationActivity where = open(main, LocationInformationActivity.class);
        assertEquals("发件人信息", text(where, R.id.tv_title));
        ((EditText) where.findViewById(R.id.et_name)).setText("赵六");
        ((EditText) where.findViewById(R.id.et_tel)).setText("13900139000");
        ListView places = where.findViewById(R.id.lv_address);
        for (int i = 0; i < places.getAdapter().getCount(); i++) {
            // Each row with a null name is clicked in turn, so the last such row is the one left
            // chosen.
            if (((AddressModel) places.getAdapter().getItem(i)).name == null) click(places, i);
        }
        where.findViewById(R.id.btn_confirm).performClick();
        // Settle before handBack so the requests started by confirm are answered; the sender's
        // base weight that item info shows arrives this way.
        Harness.settle();
        handBack(main, where);
    }

    /** The recipient: the last entry of the address book (the oldest), which brings its contact; a name typed over it. */
    static void pickRecipient(MainActivity main, String name) {
        form(main).findViewById(R.id.ll_recipient_info).performClick();
        LocationInformationActivity where = open(main, LocationInformationActivity.class);
        ListView places = where.findViewById(R.id.lv_address);
        // Index count - 1 is the last row, which callers match against often().
        click(places, places.getAdapter().getCount() - 1);
        // With a null name the entry keeps its own contact name.
        if (name != null) ((EditText) where.findViewById(R.id.et_name)).setText(name);
        where.findViewById(R.id.btn_confirm).performClick();
        handBack(main, where);
    }

    /** Item info with this weight and a volume of 1, the rest as the screen offers it. */
    static void itemInfo(MainActivity main, String weight) {
        form(main).findViewById(R.id.tv_item_information).performClick();
        SelectItemInfoActivity item = open(main, SelectItemInfoActivity.class);
        ((EditText) item.findViewById(R.id.et_weight_unit)).setText(weight);
        ((EditText) item.findViewById(R.id.et_volume_unit)).setText("1");
        // Save's checks decide whether the screen finishes. handBack then asserts that it did,
        // which callers rely on even for weight 0.
        item.findViewById(R.id.btn_save).performClick();
        handBack(main, item);
    }

    /** The demo user's oldest address-book entry that is not the default: last in listOften. */
    static JsonObject often() {
        // This keeps the entry with the lowest addressId among user 1's non-default entries; for
        // example, non-default ids 401, 402 and 403 give 401. It returns null when there is none.
        JsonObject oldest = null;
        for (JsonElement e : Harness.server().data.getAsJsonArray("addresses")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("userId").getAsInt() == 1 && a.get("isDefault").getAsInt() != 1
                    && (oldest == null || a.get("addressId").getAsInt() < oldest.get("addressId").getAsInt())) oldest = a;
        }
        return oldest;
    }

    private static double baseWeight() {
        // Reads the tariff entry for the sender's city and takes its baseWeight.
        return find(Harness.server().data.getAsJsonObject("tariff").getAsJsonArray("cities"), "city", "深圳市")
                .get("baseWeight").getAsDouble();
    }

    private static String name(String list, int position, String field) {
        // Reads one text field of the entry at this position in the named server list.
        return Harness.server().data.getAsJsonArray(list).get(position).getAsJsonObject().get(field).getAsString();
    }

    static JsonObject find(JsonArray array, String key, Object value) {
        // Values are compared as text, so the int 403 matches "403" in the JSON. An element
        // lacking the key fails, because Gson's get then returns null.
        for (JsonElement e : array) {
            if (String.valueOf(value).equals(e.getAsJsonObject().get(key).getAsString())) return e.getAsJsonObject();
        }
        // Reached only when no element matches; the message names the key and value.
        throw new AssertionError("no " + key + " " + value);
    }

    static void click(AdapterView<?> list, int position) {
        // A fresh row view is built for the click, and the position also serves as the item id.
        // Settle runs whatever the click started.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Harness.settle();
    }

    /** The demo user logged in and the app started on its home tab. */
    static MainActivity home() {
        // loginDemo has to come first so the main screen starts logged in.
        Harness.loginDemo();
        return Harness.startMain();
    }

    /** The home tab's order form (all three tabs are alive, and share some ids). */
    static View form(MainActivity main) {
        // Searching main directly could hit a view with the same id in another tab.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HomePageFragment) return fragment.getView();
        }
        throw new AssertionError("no home tab");
    }

    /** Starts the screen the caller just asked for, as the system would. */
    static <T extends Activity> T open(Activity caller, Class<T> screen) {
        // getNextStartedActivity pops the queue, so each call consumes one start. If nothing was
        // started, the intent is null and getComponent throws.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building from the very intent the caller queued lets handBack's receiveResult find the
        // caller's request for it.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        Harness.settle();
        return activity;
    }

    /** Hands the finished screen's result to its caller. */
    static void handBack(Activity caller, Activity screen) {
        // Settling first lets a screen that finishes from posted work do so before the check.
        Harness.settle();
        assertTrue(screen.isFinishing());
        // receiveResult matches the screen's intent to the caller's request and calls the caller's
        // onActivityResult with the screen's code and data.
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Harness.settle();
    }

    /**
     * The back key. Robolectric's Activity.onBackPressed marks the activity finished without calling
     * its own finish(), where these screens set their result: call it as the platform would.
     */
    static void pressBack(Activity screen) {
        screen.onBackPressed();
        Harness.settle();
        // finish() is called only when back marked the screen finishing. A refused back, such as
        // one with bad times, leaves the screen open and unfinished.
        if (screen.isFinishing()) screen.finish();
    }

    /** Turns the day, hour and quarter wheels and confirms. */
    private static void turn(Dialog wheel, int day, int hour, int quarter) {
        ((WheelView) wheel.findViewById(R.id.left)).setSeletion(day);
        ((WheelView) wheel.findViewById(R.id.center)).setSeletion(hour);
        ((WheelView) wheel.findViewById(R.id.right)).setSeletion(quarter);
        // Confirm applies all three selections; a refused time keeps the dialog showing.
        wheel.findViewById(R.id.tv_confirm).performClick();
    }

    private static String day(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        // The date is today plus the offset in yyyy-MM-dd, the form the wheels write before the
        // time.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(calendar.getTime());
    }

    /**
     * The three overloads read a TextView's text from an activity, a view or a dialog; each fails
     * if the id is missing or the view is not a TextView.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
