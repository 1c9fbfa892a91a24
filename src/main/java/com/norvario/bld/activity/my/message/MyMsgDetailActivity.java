/*
 * Shows the detail of one message, whose id startSelft passes in the intent. onCreate binds the
 * views, then sends one GET with that id. On success it fills the title, the date from createTime,
 * the intro and the content, and shows the image only when a url is present. On failure it fills
 * placeholder text and toasts the code and message; on error it only toasts. onDestroy passes the
 * request to HttpUtil.destoryCall and stores what it returns.
 */
package com.norvario.bld.activity.my.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvario.bld.R;
import com.norvario.bld.activity.common.BaseActivity;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.model.bean.BaseModel;
import com.norvario.bld.model.bean.MsgDetail;
import com.norvario.bld.utils.GlideAPP;
import com.norvario.bld.utils.YLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;

/**
 * 我的消息 消息详情<br>
 */

public class MyMsgDetailActivity extends BaseActivity {


    private TextView tv_title_;
    private TextView tv_time;
    private TextView tv_content_top;
    private TextView tv_content_bottom;
    private ImageView iv_center;

    //=======================================================

    public static void startSelft(Activity act, int id) {
        // The "msgId" key must match the one onCreate reads back.
        Intent intent = new Intent(act, MyMsgDetailActivity.class);
        intent.putExtra("msgId", id);
        act.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_detail);
        findCommonToolbar("我的消息").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        tv_title_ = findView(R.id.tv_title);
        tv_time = findView(R.id.tv_time);
        tv_content_top = findView(R.id.tv_content_top);
        tv_content_bottom = findView(R.id.tv_content_bottom);
        iv_center = findView(R.id.iv_center);


        Map<String, String> params = new ArrayMap<>(2);
        // A missing extra sends id 0.
        params.put("id", String.valueOf(getIntent().getIntExtra("msgId", 0)));

        HttpUtil.cancelCall(selectUserNewsDetailsCall);
        selectUserNewsDetailsCall = HttpUtil.sendGet(UrlConstant.selectUserNewsDetails, params, new HTTPCallback<BaseModel<MsgDetail>>() {

            // This date-only formatter belongs to the callback and serves both success and
            // failure.
            private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

            @Override
            protected void onSuccess(BaseModel<MsgDetail> msg) {
                if (destroyed()) return;

                tv_title_.setText(msg.object.title);
                // Unlike the list screen's string, createTime here is passed to Date as a
                // millisecond value.
                tv_time.setText(sdf.format(new Date(msg.object.createTime)));
                tv_content_top.setText(msg.object.briefIntroduction);
                tv_content_bottom.setText(msg.object.content);

                // A missing url makes the image INVISIBLE, so it keeps its layout space; failure
                // uses GONE, which removes it.
                if (msg.object.url != null) {
                    iv_center.setVisibility(View.VISIBLE);
                    GlideAPP.load(MyMsgDetailActivity.this, msg.object.url, iv_center);
                } else {
                    iv_center.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            protected void onError(int code, @NonNull String msg) {
                YLog.e("selectUserNewsDetails", code + ":" + msg);
                if (destroyed()) return;

                showToast("网络异常");
            }

            @Override
            public void onFailure(int code, @NonNull String msg) {
                if (destroyed()) return;
                // Placeholder content uses today's date, formatted the same way as a real message.
                tv_title_.setText("搬老大");
                tv_time.setText(sdf.format(new Date()));
                tv_content_top.setText("没有消息");
                iv_center.setVisibility(View.GONE);
                tv_content_bottom.setText("没有消息");
                showToast(code + ":" + msg);
            }
        });
    }

    //=======================================================


    private Call selectUserNewsDetailsCall;

    @Override
    protected void onDestroy() {
        // The field takes whatever destoryCall returns in place of the old call.
        selectUserNewsDetailsCall = HttpUtil.destoryCall(selectUserNewsDetailsCall);
        super.onDestroy();
    }

    //=======================================================


}
