/*
 * Shows the user's messages as a paged list, with pull-to-refresh and load-more on scroll.
 * onCreate wires the toolbar, the empty view, the refresh layout and the scroll listener, then
 * loads page 1. Refresh and load-more both set pageNo and then call load, which replaces any
 * earlier request with one GET for that page. Each callback does nothing once the activity is
 * destroyed. On success, page 1 replaces the rows and later pages append, then the footer state
 * and the empty view are set from totalPage and the item count. The nested Adapter shows each
 * message's createTime relative to today, and VH opens the detail screen with the message id kept
 * as a view tag.
 */
package com.norvario.bld.activity.my.message;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvario.bld.R;
import com.norvario.bld.activity.common.BaseActivity;
import com.norvario.bld.adapter.CommAdapter;
import com.norvario.bld.adapter.OnRecycleScrollListener;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.DpOrSpConstant;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.model.bean.MyMessage;
import com.norvario.bld.utils.Utils;
import com.norvario.bld.utils.YLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;

/**
 * 我的消息List<br>
 */
public class MyMessageActivity extends BaseActivity implements DpOrSpConstant {


    /**
     * pageNo is the next page to request, starting at 1, moved back to the shown rows' last page
     * when a request fails.
     */
    private RecyclerView recycler_view;
    private SwipeRefreshLayout refresh_layout;
    private Adapter adapter;
    /**
     * Empty-state view; onSuccess shows it only when the last page leaves the adapter with at most
     * one item.
     */
    private View isEmpty;
    private int pageNo;

    //=======================================================

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_message);
        findCommonToolbar("我的消息").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        isEmpty = findViewById(R.id.is_empty);
        Utils.getTextView(isEmpty, R.id.fuck_caifan, _28);

        refresh_layout = findView(R.id.swipe_refresh_widget);
        refresh_layout.setColorSchemeColors(Color.MAGENTA, Color.CYAN, Color.BLUE);
        refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Restarting at page 1 makes onSuccess clear the old rows before adding new ones;
                // the footer is hidden while the spinner runs.
                pageNo = 1;
                adapter.setState(CommAdapter.HIDE);
                MyMessageActivity.this.load();
            }
        });

        recycler_view = findView(R.id.recycler_view);
        recycler_view.setLayoutManager(new LinearLayoutManager(this));
        mOnScrollListener = new OnRecycleScrollListener() {
            @Override
            protected void onLoadMore(RecyclerView recyclerView) {
                // The loading footer shows and pageNo moves on before load reads it, e.g. 2
                // becomes 3 and page 3 is requested; the error callbacks step it back if that page
                // fails.
                adapter.setState(CommAdapter.LOADING);
                pageNo++;
                MyMessageActivity.this.load();
            }
        };
        recycler_view.addOnScrollListener(mOnScrollListener);


        adapter = new Adapter();
        recycler_view.setAdapter(adapter);


        // First load uses the same path as a refresh, only without the spinner.
        pageNo = 1;
        adapter.setState(CommAdapter.HIDE);
        load();
    }

    /**
     * Kept in a field so onDestroy can remove the same listener instance it added.
     */
    private OnRecycleScrollListener mOnScrollListener;

    @Override
    protected void onDestroy() {
        recycler_view.removeOnScrollListener(mOnScrollListener);
        // The current list request goes to HttpUtil.destoryCall before teardown; any response that
        // still arrives is dropped by the destroyed() checks.
        HttpUtil.destoryCall(listUserNewsCall);
        super.onDestroy();
    }

    //=======================================================

    private final int pageSize = 10;
    private Call listUserNewsCall;

    /**
     * 拉取list数据--我的消息
     */
    private void load() {
        // Every request asks for pageSize rows of the current pageNo with userType "1".
        Map<String, String> params = new ArrayMap<>(3);
        params.put("pageNo", String.valueOf(pageNo));
        params.put("pageSize", String.valueOf(pageSize));
        params.put("userType", "1");
        // The previous call goes to cancelCall before the field is overwritten, so only the newest
        // request is tracked.
        HttpUtil.cancelCall(listUserNewsCall);
        listUserNewsCall = HttpUtil.sendGet(UrlConstant.listUserNews, params, new HTTPCallback<MyMessage>() {
            @Override
            protected void onError(int code, @NonNull String msg) {
                // Logged before the destroyed() check, so errors are recorded even after the
                // screen closes.
                YLog.e("listUserNews", code + ":" + msg);
                if (destroyed()) {
                    return;
                }
                showToast("网络异常");
                // Step back so the next load-more asks for the same page again, e.g. 3 fails → 2,
                // then the next scroll makes it 3. A failed first-page load or refresh goes back to
                // the last page the shown rows fill (at least 1), as the rows stay.
                if (--pageNo < 1) pageNo = adapter.pagesShown(pageSize);
                adapter.setState(CommAdapter.ERRO);
                refresh_layout.setRefreshing(false);
            }

            @Override
            protected void onFailure(int code, @NonNull String msg) {
                if (destroyed()) {
                    return;
                }
                showToast(msg);
                // Same page rollback as onError, but the footer is hidden instead of showing the
                // error state.
                if (--pageNo < 1) pageNo = adapter.pagesShown(pageSize);
                refresh_layout.setRefreshing(false);
                adapter.setState(CommAdapter.HIDE);
            }

            @Override
            protected void onSuccess(MyMessage msg) {
                if (destroyed()) {
                    return;
                }
                refresh_layout.setRefreshing(false);
                // The server's currentPage overrides the local counter, so the next load-more
                // continues from the page actually returned.
                pageNo = msg.currentPage;
                if (pageNo == 1) adapter.clearData();
                adapter.addItems(msg.object);
                adapter.notifyDataSetChanged();
                int isEmptyVisible = View.GONE;
                // With totalPage 5: currentPage 3 gives LOADMORE; currentPage 5 with an item count
                // above 1 gives NOMORE; otherwise the footer hides and the empty view appears.
                if (msg.totalPage > pageNo) {
                    adapter.setState(CommAdapter.LOADMORE);
                } else if (adapter.getItemCount() > 1) {//最后一条
                    adapter.setState(CommAdapter.NOMORE);
                } else {//空
                    adapter.setState(CommAdapter.HIDE);
                    isEmptyVisible = View.VISIBLE;
                }
                // Set on every success, so a refresh that brings rows back hides the empty view
                // again.
                isEmpty.setVisibility(isEmptyVisible);
            }
        });
    }


    //=======================================================

    private static class Adapter extends CommAdapter<MyMessage.Message> {
        /**
         * Both are created on the first bind and then reused by every later bind of this adapter.
         */
        private SimpleDateFormat df;
        private Calendar mCalendar;


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_message, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof VH) {
                VH vh = (VH) holder;
                // The row is read by the holder's layout position, not by the position argument.
                MyMessage.Message message = data.get(vh.getLayoutPosition());
                vh.tv_title.setText(message.title);
                vh.tv_content.setText(message.content);
                // The message id is stored as the tag; VH's click handler reads it back to open
                // the detail screen.
                vh.tv_url.setTag(message.id);
                // createTime is split on whitespace into a date part and a time part, e.g. a time
                // part of 08:30:00.
                String[] split = message.createTime.split("\\s+");
                // 日期和时间两部分都在时才按相对时间显示
                if (split.length > 1) {
                    // The date part is shown as received, whatever tv_time ends up showing.
                    vh.tv_date.setText(split[0]);

                    try {
                        // The whole createTime must match this pattern, or parse throws and the
                        // catch below runs.
                        if (df == null) df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                        if (mCalendar == null) mCalendar = Calendar.getInstance();

                        mCalendar.setTime(df.parse(message.createTime));
                        long theTime = mCalendar.getTimeInMillis();
                        long now = System.currentTimeMillis();
                        // The shared calendar is reset to now; year and month are read before the
                        // time fields are zeroed to get midnight boundaries.
                        mCalendar.setTimeInMillis(now);
                        int curr = mCalendar.get(Calendar.YEAR);
                        int month = mCalendar.get(Calendar.MONTH);
                        // 定义今天0点的毫秒值
                        mCalendar.set(Calendar.HOUR_OF_DAY, 0);
                        mCalendar.set(Calendar.MINUTE, 0);
                        mCalendar.set(Calendar.SECOND, 0);
                        long ms_now = mCalendar.getTimeInMillis();
                        // 定义昨天0点的毫秒值
                        mCalendar.add(Calendar.DAY_OF_MONTH, -1);
                        long ms_last = mCalendar.getTimeInMillis();
                        // 定义前天0点的毫秒值
                        mCalendar.add(Calendar.DAY_OF_MONTH, -1);
                        long ms_yesterday = mCalendar.getTimeInMillis();
                        //要转换的时间
                        mCalendar.setTimeInMillis(theTime);
                        int tyear = mCalendar.get(Calendar.YEAR);
                        int tmonth = mCalendar.get(Calendar.MONTH);
                        // Example for a message sent at 08:30:00: before the midnight that starts
                        // the day before yesterday, in the same year and month, it shows "12日
                        // 08:30:00". In another month of the same year, MONTH is zero-based, so 2
                        // shows as "3月". In another year, the raw string shows. Two days ago shows
                        // "前天08:30:00".
                        if (theTime < ms_yesterday) {
                            if (tyear == curr) {//今年
                                int date = mCalendar.get(Calendar.DATE);
                                if (tmonth == month) {
                                    vh.tv_time.setText(date + "日 " + split[1]);
                                } else {
                                    vh.tv_time.setText((tmonth + 1) + "月" + date + "日 " + split[1]);
                                }
                            } else {
                                vh.tv_time.setText(message.createTime);
                            }
                        } else if (theTime < ms_last) {
                            vh.tv_time.setText("前天" + split[1]);
                        } else if (theTime < ms_now) {
                            vh.tv_time.setText("昨天" + split[1]);
                        } else {
                            vh.tv_time.setText("今天" + split[1]);
                        }
                    } catch (ParseException e) {
                        // On a parse failure, tv_date shows the exception message and tv_time
                        // shows only the time part.
                        e.printStackTrace();
                        vh.tv_date.setText(e.getMessage());
                        vh.tv_time.setText(split[1]);
                    }
                } else {
                    // Without a separate time part, both views show the raw createTime.
                    vh.tv_time.setText(message.createTime);
                    vh.tv_date.setText(message.createTime);
                }
            }
        }
    }

    /**
     * Holds one row's text views, each fetched and sized through Utils.getTextView with the size
     * constants inherited from DpOrSpConstant.
     */
    private static class VH extends RecyclerView.ViewHolder {

        private TextView tv_time;
        private TextView tv_title;
        private TextView tv_date;
        private TextView tv_content;
        private TextView tv_url;

        private VH(View itemView) {
            super(itemView);
            tv_time = Utils.getTextView(itemView, R.id.tv_time, _28);
            tv_title = Utils.getTextView(itemView, R.id.tv_title, _30);
            tv_date = Utils.getTextView(itemView, R.id.tv_date, _24);
            tv_content = Utils.getTextView(itemView, R.id.tv_content, _28);
            tv_url = Utils.getTextView(itemView, R.id.tv_url, _28);
            tv_url.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object tag = v.getTag();
                    Context ctx = VH.this.itemView.getContext();
                    // The tag must be the Integer set in onBindViewHolder, and the context must be
                    // an Activity because startSelft needs one; otherwise the click does nothing.
                    if (tag instanceof Integer && ctx instanceof Activity) {
                        MyMsgDetailActivity.startSelft((Activity) ctx, (Integer) tag);
                    }
                }
            });

        }
    }
}
