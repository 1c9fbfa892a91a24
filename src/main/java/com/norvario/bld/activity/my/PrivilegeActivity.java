/*
 * Shows the VIP privilege page, whose call button fetches the local manager's phone number for the
 * region passed in and opens the dialer with it. startActivity packs the province, city and
 * district names into extras. The click handler sends those names as GET parameters. The pending
 * request is cancelled in onDestroy.
 */
package com.norvario.bld.activity.my;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.LinearLayout;

import com.norvario.bld.R;
import com.norvario.bld.activity.common.BaseActivity;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.DpOrSpConstant;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.model.bean.BaseModel;
import com.norvario.bld.utils.Utils;
import com.norvario.bld.utils.YLog;

import java.util.Map;

import okhttp3.Call;

public class PrivilegeActivity extends BaseActivity {
	private Call getLocalManagerPhoneCall;

	public static void startActivity(Activity activity, String provinceName, String cityName, String districtName) {
		Intent intent = new Intent(activity, PrivilegeActivity.class);
		// String.valueOf turns a null name into the text "null", so each of the three extras is
		// always set.
		intent.putExtra("provinceName", String.valueOf(provinceName));
		intent.putExtra("cityName", String.valueOf(cityName));
		intent.putExtra("districtName", String.valueOf(districtName));
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privilege);
		findCommonToolbar("VIP特权").setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		View view = findViewById(R.id.fuck_caifan);
		((LinearLayout.LayoutParams) view.getLayoutParams()).topMargin = Utils.pixel(110);
		view.requestLayout();
		Utils.getTextView(this, R.id.tv_call_service, DpOrSpConstant._24).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, String> params = new ArrayMap<>(4);
				Intent intent = getIntent();
				params.put("provinceName", intent.getStringExtra("provinceName"));
				params.put("cityName", intent.getStringExtra("cityName"));
				params.put("districtName", intent.getStringExtra("districtName"));
				// Cancelling the previous request means repeated taps keep only the latest one's
				// callback.
				HttpUtil.cancelCall(getLocalManagerPhoneCall);
				getLocalManagerPhoneCall = HttpUtil.sendGet(UrlConstant.getLocalManagerPhone, params, new HTTPCallback<BaseModel<String>>() {
					@Override
					protected void onError(int code, @NonNull String s) {
						YLog.e("getLocalManagerPhone", code + ":" + s);
						if (destroyed()) {
							return;
						}
						showToast("网络异常");
					}

					@Override
					protected void onFailure(int code, @NonNull String s) {
						if (destroyed()) {
							return;
						}
						showToast(s);
					}

					@Override
					protected void onSuccess(BaseModel<String> baseModel) {
						if (destroyed()) {
							return;
						}
						// A response without a number shows a toast instead of opening the dialer.
						if (baseModel.object == null) {
							showToast("获取不到客服电话");
							return;
						}
						// ACTION_DIAL opens the dialer with the number filled in and leaves
						// placing the call to the user.
						Intent intent = new Intent(Intent.ACTION_DIAL);
						intent.setData(Uri.parse("tel:" + baseModel.object));
						startActivity(intent);
					}
				});
			}
		});
	}

	@Override
	protected void onDestroy() {
		HttpUtil.destoryCall(getLocalManagerPhoneCall);
		super.onDestroy();
	}
}
