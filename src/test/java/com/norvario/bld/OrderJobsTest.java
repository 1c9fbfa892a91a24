package com.norvario.bld;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.norvario.bld.activity.MainActivity;
import com.norvario.bld.activity.home_page.RemarkActivity;
import com.norvario.bld.activity.home_page.SelectOrderTypeActivity;
import com.norvario.bld.fragment.home_page.HomePageFragment;
import com.norvario.bld.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Placing a regular order from the home tab: addresses, order type, item info, team, remark, price (J14–J19). */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {

    @Before
    public void setUp() {
        Harness.fresh();
    }

    @Test
    public void j15AppointmentOrderTakesPickupAndDeliveryTimesFromTheWheels() {
        MainActivity main = home();
        form(main).findViewById(R.id.tv_order_type).performClick();
        SelectOrderTypeActivity type = open(main, SelectOrderTypeActivity.class);

        type.findViewById(R.id.ll_appointment_order).performClick();
        turn(ShadowDialog.getLatestDialog(), 1, 10, 2);
        assertEquals(day(1) + " 10:30", text(type, R.id.tv_pick_up_time));
        type.findViewById(R.id.tv_send_time_selected).performClick();
        turn(ShadowDialog.getLatestDialog(), 2, 9, 0);
        assertEquals(day(2) + " 09:00", text(type, R.id.tv_send_time_selected));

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
        turn(wheel, 0, Calendar.getInstance().get(Calendar.HOUR_OF_DAY), 0);
        assertTrue(wheel.isShowing());
        assertEquals("预约时间须大于当前一个小时", text(wheel, R.id.tv_time));
        wheel.findViewById(R.id.tv_cancel).performClick();
        assertTrue(((RadioButton) type.findViewById(R.id.rb_real_time)).isChecked());

        // Pickup tomorrow: delivery today is refused, the day after is taken.
        type.findViewById(R.id.ll_appointment_order).performClick();
        turn(wheel, 1, 10, 0);
        type.findViewById(R.id.tv_send_time_selected).performClick();
        turn(wheel, 0, 23, 3);
        assertEquals("送达时间须大于预约时间", text(wheel, R.id.tv_time));
        turn(wheel, 2, 10, 0);
        assertFalse(wheel.isShowing());

        // Pickup moved past the delivery: back is refused.
        type.findViewById(R.id.ll_appointment_order).performClick();
        turn(wheel, 3, 10, 0);
        pressBack(type);
        assertEquals("送达时间不能小于预约时间", ShadowToast.getTextOfLatestToast());
        assertFalse(type.isFinishing());
    }

    @Test
    public void j18RemarkIsTypedAndShownOnTheForm() {
        MainActivity main = home();
        form(main).findViewById(R.id.tv_remark).performClick();
        RemarkActivity remark = open(main, RemarkActivity.class);
        ((EditText) remark.findViewById(R.id.et_remark)).setText("轻拿轻放");
        remark.findViewById(R.id.btn_confirm).performClick();
        handBack(main, remark);
        assertEquals("轻拿轻放", text(form(main), R.id.tv_remark));
    }

    // ---- helpers ----

    /** The demo user logged in and the app started on its home tab. */
    private MainActivity home() {
        Harness.loginDemo();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Harness.settle();
        return main;
    }

    /** The home tab's order form (all three tabs are alive, and share some ids). */
    private static View form(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HomePageFragment) return fragment.getView();
        }
        throw new AssertionError("no home tab");
    }

    /** Starts the screen the caller just asked for, as the system would. */
    private static <T extends Activity> T open(Activity caller, Class<T> screen) {
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        Harness.settle();
        return activity;
    }

    /** Hands the finished screen's result to its caller. */
    private static void handBack(Activity caller, Activity screen) {
        Harness.settle();
        assertTrue(screen.isFinishing());
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Harness.settle();
    }

    /**
     * The back key. Robolectric's Activity.onBackPressed marks the activity finished without calling
     * its own finish(), where these screens set their result: call it as the platform would.
     */
    private static void pressBack(Activity screen) {
        screen.onBackPressed();
        Harness.settle();
        if (screen.isFinishing()) screen.finish();
    }

    /** Turns the day, hour and quarter wheels and confirms. */
    private static void turn(Dialog wheel, int day, int hour, int quarter) {
        ((WheelView) wheel.findViewById(R.id.left)).setSeletion(day);
        ((WheelView) wheel.findViewById(R.id.center)).setSeletion(hour);
        ((WheelView) wheel.findViewById(R.id.right)).setSeletion(quarter);
        wheel.findViewById(R.id.tv_confirm).performClick();
    }

    private static String day(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(calendar.getTime());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
