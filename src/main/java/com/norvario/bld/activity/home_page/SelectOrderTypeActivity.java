/*
 * Lets the user choose between a real-time order (type 1) and an appointment order (type 2), and
 * pick an appointment time and a delivery time. Every choice is written back into this activity's
 * own launch Intent as the extras "orderType", "pickUpTime" and "appointServiceTime", with times
 * in "yyyy-MM-dd HH:mm:ss" form. finish returns that Intent as the result, so whatever it holds at
 * closing is what the caller receives. Both times are picked in one lazily built bottom sheet of
 * three wheels, and reachTime records which time the current session fills. onBackPressed blocks
 * leaving while the delivery time is earlier than the appointment time.
 */
package com.norvario.bld.activity.home_page;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.norvario.bld.R;
import com.norvario.bld.activity.common.BaseActivity;
import com.norvario.bld.model.DpOrSpConstant;
import com.norvario.bld.utils.Utils;
import com.norvario.bld.widget.WheelView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SelectOrderTypeActivity extends BaseActivity implements DpOrSpConstant {

    private TextView tv_pick_up_time;
    private TextView tv_send_time_selected;
    private RadioButton rb_real_time;
    private RadioButton rb_appointment_order;
    private WheelView left;
    private WheelView center;
    private WheelView right;
    private BottomSheetDialog mBottomSheetDialog;
    private TextView tv_time;
    private TextView tv_title;
    /**
     * This is true while the sheet is picking the delivery time and false while it is picking the
     * appointment time. The confirm listener is created only once, so it reads this field instead
     * of capturing the argument.
     */
    private boolean reachTime;//送达时间


    public static void startActivity(Fragment fragment, int orderType, String pickUpTime, String appointServiceTime){
        FragmentActivity activity = fragment.getActivity();
        // Nothing is started if the fragment's host activity is already destroyed.
        if(Utils.isDestroyed(activity)) return;
        Intent intent = new Intent(activity, SelectOrderTypeActivity.class);
        intent.putExtra("orderType", orderType);
        intent.putExtra("pickUpTime", pickUpTime);
        intent.putExtra("appointServiceTime", appointServiceTime);
        // The activity is started through the fragment with request code 2, so the fragment
        // receives the result. Null time strings are allowed and mean "not set".
        fragment.startActivityForResult(intent, 2);
    }



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_order_type);
        findCommonToolbar("订单类型").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        Utils.getTextView(this, R.id.tv_order_type, _26);
        Utils.getTextView(this, R.id.tv_real_time, _28);
        Utils.getTextView(this, R.id.tv_appointment_order, _28);
        tv_pick_up_time = Utils.getTextView(this, R.id.tv_pick_up_time, _28);
        Utils.getTextView(this, R.id.tv_send_time, _26);
        Utils.getTextView(this, R.id.send_time, _28);
        tv_send_time_selected = Utils.getTextView(this, R.id.tv_send_time_selected, _28);
        tv_send_time_selected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimeWheel(true);
            }
        });
        String appointServiceTime = getIntent().getStringExtra("appointServiceTime");
        if(appointServiceTime != null){
            // This drops the trailing ":ss", so "yyyy-MM-dd 14:30:00" is shown as "yyyy-MM-dd
            // 14:30". A string without a colon after position 0 is shown unchanged.
            int i = appointServiceTime.lastIndexOf(":");
            if(i > 0){
                appointServiceTime = appointServiceTime.substring(0, i);
            }
            tv_send_time_selected.setText(appointServiceTime);
        }

        rb_real_time = (RadioButton) findViewById(R.id.rb_real_time);
        rb_appointment_order = (RadioButton) findViewById(R.id.rb_appointment_order);
        // Switching to real-time discards any stored appointment time, so it is neither returned
        // nor used by the delivery-time checks.
        rb_real_time.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    getIntent().removeExtra("pickUpTime");
                    tv_pick_up_time.setText("");
                }
            }
        });

        View.OnClickListener l =  new View.OnClickListener() {
            {
                int orderType = getIntent().getIntExtra("orderType", 1);
                if(orderType == 2){
                    rb_real_time.setChecked(false);
                    rb_appointment_order.setChecked(true);
                    String pickUpTime = getIntent().getStringExtra("pickUpTime");
                    if(pickUpTime != null){
                        int i = pickUpTime.lastIndexOf(":");
                        if(i > 0){
                            pickUpTime = pickUpTime.substring(0, i);
                        }
                        tv_pick_up_time.setText(pickUpTime);
                    }
                }else {
                    rb_real_time.setChecked(true);
                    rb_appointment_order.setChecked(false);
                }
            }

            @Override
            public void onClick(View v) {
                int id = v.getId();
                // The listener is attached only to ll_real_time and ll_appointment_order, so the
                // else branch means the appointment row.
                if (id == R.id.ll_real_time){//实时
                    rb_real_time.setChecked(true);
                    rb_appointment_order.setChecked(false);
                    getIntent().putExtra("orderType", 1);
                }else {//预约
                    // orderType is set to 2 before the wheel opens. If the user then cancels with
                    // no appointment time stored, the sheet's cancel branch reverts it to 1.
                    getIntent().putExtra("orderType", 2);
                    rb_real_time.setChecked(false);
                    rb_appointment_order.setChecked(true);
                    showTimeWheel(false);
                }
            }
        };
        findViewById(R.id.ll_real_time).setOnClickListener(l);
        findViewById(R.id.ll_appointment_order).setOnClickListener(l);

    }

    @Override
    public void onBackPressed() {
        // Both times are compared with seconds, in their stored form. Equal times pass here,
        // although the wheel itself demands a strictly later delivery time. If either time fails
        // to parse, the error is only logged and leaving is allowed.
        Intent intent = getIntent();
        String pickUpTime = intent.getStringExtra("pickUpTime");
        String appointServiceTime = intent.getStringExtra("appointServiceTime");
        //检查送达时间是否大于接单时间
        if(appointServiceTime != null && pickUpTime != null){
            SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            try {
                Date date1 = sdf3.parse(appointServiceTime);
                Date date2 = sdf3.parse(pickUpTime);
                if(date1.compareTo(date2) < 0) {
                    showToast("送达时间不能小于预约时间");
                    return;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // This leads to finish, which writes the result.
        super.onBackPressed();
    }

    @Override
    public void finish() {
        // RESULT_OK is set on every exit, back navigation included, so the caller always gets the
        // launch Intent with its current extras. No cancellation is signalled.
        setResult(RESULT_OK, getIntent());
        super.finish();
    }

    private void showTimeWheel(boolean reachTime) {
        this.reachTime = reachTime;
        // The first call builds the dialog and its wheels. Later calls only retitle the sheet,
        // clear the message and show it again, so the wheels keep their last positions.
        if (mBottomSheetDialog == null) {
            mBottomSheetDialog = new BottomSheetDialog(this);
            View view = View.inflate(this, R.layout.layout_select_time_wheel, null);
            View.OnClickListener onClickListener = new View.OnClickListener() {
                // sdf gives the on-screen form without seconds. sdf2 gives the stored extra form,
                // and it also parses the stored pickUpTime.
                private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
                private SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                @Override
                public void onClick(View v) {
                    if(v.getId() == R.id.tv_confirm){
                        // The Calendar starts at the current moment, and only the day, hour and
                        // minute are changed. The seconds and milliseconds of now therefore stay
                        // in the result. Each left index adds that many days, so index 2 means two
                        // days ahead and index 0 keeps today.
                        Calendar calendar = Calendar.getInstance();
                        switch (left.getSeletedIndex()) {
                            case 0:
                                break;
                            case 1:
                                calendar.add(Calendar.DAY_OF_MONTH, 1);
                                break;
                            case 2:
                                calendar.add(Calendar.DAY_OF_MONTH, 2);
                                break;
                            case 3:
                                calendar.add(Calendar.DAY_OF_MONTH, 3);
                                break;
                            case 4:
                                calendar.add(Calendar.DAY_OF_MONTH, 4);
                                break;
                            case 5:
                                calendar.add(Calendar.DAY_OF_MONTH, 5);
                                break;
                            case 6:
                                calendar.add(Calendar.DAY_OF_MONTH, 6);
                                break;
                        }
                        // The hour wheel lists 0点 to 23点, so its index is the hour itself.
                        calendar.set(Calendar.HOUR_OF_DAY, center.getSeletedIndex());
                        // Minute indexes 0 to 3 map to 0, 15, 30 and 45 minutes.
                        switch (right.getSeletedIndex()){
                            case 0:
                                calendar.set(Calendar.MINUTE, 0);
                                break;
                            case 1:
                                calendar.set(Calendar.MINUTE, 15);
                                break;
                            case 2:
                                calendar.set(Calendar.MINUTE, 30);
                                break;
                            case 3:
                                calendar.set(Calendar.MINUTE, 45);
                                break;
                        }
                        long timeInMillis = calendar.getTimeInMillis();
                        // A delivery time must be strictly later than the stored appointment time.
                        // If none is stored, parse(null) throws NullPointerException; if the text
                        // does not parse, ParseException is thrown. In both cases it only has to
                        // be no earlier than now. Every early return keeps the sheet open and
                        // shows the reason in tv_time.
                        if(SelectOrderTypeActivity.this.reachTime){
                            String pickUpTime = getIntent().getStringExtra("pickUpTime");
                            try {
                                if(timeInMillis <= sdf2.parse(pickUpTime).getTime()){
                                    tv_time.setText("送达时间须大于预约时间");
                                    return;
                                }
                            } catch (NullPointerException | ParseException e) {
                                if(timeInMillis < System.currentTimeMillis()){
                                    tv_time.setText("送达时间须大于当前时间");
                                    return;
                                }
                            }
                        }else {
                            // An appointment must lie more than 3,600,000 ms (one hour) ahead.
                            // With now at 10:20, picking 11:15 today gives 55 minutes and is
                            // rejected. Picking 11:30 gives about 70 minutes and is accepted.
                            if(timeInMillis - System.currentTimeMillis() <= 3600000) {
                                tv_time.setText("预约时间须大于当前一个小时");
                                return;
                            }
                        }
                        // The text view gets the time without seconds, and the Intent extra gets
                        // it with seconds.
                        if (SelectOrderTypeActivity.this.reachTime) {
                            tv_send_time_selected.setText(sdf.format(new Date(timeInMillis)));
                            getIntent().putExtra("appointServiceTime", sdf2.format(new Date(timeInMillis)));
                        }else {
                            tv_pick_up_time.setText(sdf.format(new Date(timeInMillis)));
                            getIntent().putExtra("pickUpTime", sdf2.format(new Date(timeInMillis)));
                        }
                    } else if(!SelectOrderTypeActivity.this.reachTime && getIntent().getStringExtra("pickUpTime") == null){
                        rb_real_time.setChecked(true);
                        rb_appointment_order.setChecked(false);
                        getIntent().putExtra("orderType", 1);
                    }
                    // The sheet closes after a confirm that passed the checks or after any cancel.
                    mBottomSheetDialog.cancel();
                }
            };
            Utils.getTextView(view, R.id.tv_cancel, _28).setOnClickListener(onClickListener);
            tv_title = Utils.getTextView(view, R.id.tv_title, _32);
            tv_time = Utils.getTextView(view, R.id.tv_time, _22);
            Utils.getTextView(view, R.id.tv_confirm, _28).setOnClickListener(onClickListener);

            // Each wheel gets one third of the screen width, taken from the system display
            // metrics.
            int width = Resources.getSystem().getDisplayMetrics().widthPixels/3;

            left = (WheelView) view.findViewById(R.id.left);
            left.getLayoutParams().width = width;
            left.requestLayout();

            center = (WheelView) view.findViewById(R.id.center);
            center.getLayoutParams().width = width;
            center.requestLayout();

            right = (WheelView) view.findViewById(R.id.right);
            right.getLayoutParams().width = width;
            right.requestLayout();

            // Moving any wheel clears the previous validation message.
            WheelView.OnWheelViewListener onWheelViewListener = new WheelView.OnWheelViewListener(){
                @Override
                public void onSelected(int selectedIndex, String item) {
                    tv_time.setText("");
                }
            };

            left.setOnWheelViewListener(onWheelViewListener);
            center.setOnWheelViewListener(onWheelViewListener);
            right.setOnWheelViewListener(onWheelViewListener);

            // Seven day labels are built: three fixed words for today, tomorrow and the day after,
            // then four "month-day" labels. Calendar.MONTH counts from 0, hence the +1.
            // Calendar.add rolls over month ends, so a label can fall in the next month. The seven
            // entries match the left indexes 0 to 6 used on confirm.
            Calendar calendar = Calendar.getInstance();
            List<String> items = new ArrayList<>();
            items.add("今天");
            items.add("明天");
            items.add("后天");
            calendar.add(Calendar.DAY_OF_MONTH, 3);
            items.add(calendar.get(Calendar.MONTH) + 1  + "-" + calendar.get(Calendar.DAY_OF_MONTH));
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            items.add(calendar.get(Calendar.MONTH) + 1  + "-" + calendar.get(Calendar.DAY_OF_MONTH));
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            items.add(calendar.get(Calendar.MONTH) + 1  + "-" + calendar.get(Calendar.DAY_OF_MONTH));
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            items.add(calendar.get(Calendar.MONTH) + 1  + "-" + calendar.get(Calendar.DAY_OF_MONTH));

            left.setItems(items);// 底部数据
            List<String> items1 = new ArrayList<>();
            for (int i = 0; i < 24; i++) {
                items1.add(i + "点");
            }
            center.setItems(items1);
            items1 = new ArrayList<>();
            items1.add("0分");
            items1.add("15分");
            items1.add("30分");
            items1.add("45分");
            right.setItems(items1);
            mBottomSheetDialog.setContentView(view);
            // This looks up the sheet container of the support BottomSheetDialog. After its first
            // layout, the listener removes itself so it runs once. It then sets the peek height to
            // the larger of Utils.pixel(509.0F) and the sheet's height, and expands the sheet so
            // the whole picker shows.
            final View sheet = mBottomSheetDialog.findViewById(R.id.design_bottom_sheet);
            if (sheet != null) {
                sheet.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                sheet.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                BottomSheetBehavior behavior = BottomSheetBehavior.from(sheet);
                                behavior.setPeekHeight(Math.max(Utils.pixel(509.0F), sheet.getHeight()));
                                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                                sheet.forceLayout();
                            }
                        });
            }
            // The sheet is not cancelable, so only the cancel and confirm buttons close it, and
            // the cancel-branch revert cannot be skipped.
            mBottomSheetDialog.setCancelable(false);

            // On first build the hour wheel starts at the current hour and the minute wheel at 0
            // minutes.
            calendar = Calendar.getInstance();
            center.setSeletion(calendar.get(Calendar.HOUR_OF_DAY));
            right.setSeletion(0);
        }
        // The title is reset on every open, so the reused sheet names the time it is picking now.
        if(tv_title != null) tv_title.setText(this.reachTime ? "送达时间" : "预约时间");
        tv_time.setText("");
        mBottomSheetDialog.show();
    }
}
