/*
 * Lets the user choose between free grabbing and assigning orders to their distribution teams, and
 * returns that choice to the caller as an activity result. onCreate reads the region extras. When
 * all three are present, it shows the region and fetches the local service phone. The team list is
 * loaded in every case. Once the team request ends, setCheck picks the starting radio button from
 * the distributionType extra or, if that is below 1, from the server's user info. In region mode,
 * pressing back first posts the chosen type to the server, and finish packs the type plus team ids
 * and names into the result.
 */
package com.norvario.bld.activity.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.norvario.bld.R;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.DpOrSpConstant;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.model.bean.BaseModel;
import com.norvario.bld.model.bean.TeamModel;
import com.norvario.bld.model.bean.UserInfoResult;
import com.norvario.bld.utils.Utils;

import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * 工单分配到团队
 */
public class DistributionTeamActivity extends BaseActivity implements DpOrSpConstant{

	/**
	 * Request code that startActivity passes to startActivityForResult; callers compare it in
	 * onActivityResult to recognise this screen's result.
	 */
	public static final int REQ_CODE = 1990;

	private RadioGroup rg_grab_type;
	private RadioButton rb_free,rb_order;
	private List<TeamModel> data;
	private String districtName,cityName,provinceName;
	/**
	 * True only when the province, city and district extras are all non-null; it turns on the
	 * region panel and the server save on back.
	 */
	private boolean canDisType;
	/**
	 * Requests in flight; each is cancelled before being reissued and destroyed in onDestroy.
	 */
	private Call getTeamCall,getLocalManagerPhoneCall,getUserInfoCall,setDisTypeCall;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_distribution_team);
		final Intent intent = getIntent();
		provinceName = intent.getStringExtra("provinceName");
		cityName = intent.getStringExtra("cityName");
		districtName = intent.getStringExtra("districtName");
		String title;
		// The assignment sits inside the condition, so canDisType keeps the result for
		// onBackPressed to decide later whether to save the type.
		if (canDisType = provinceName != null && cityName != null && districtName != null){
			setTeam();
			title = "配送团队";
		}else title = "指定配送";
		findCommonToolbar(title).setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		rg_grab_type = findView(R.id.rg_grab_type);
		rb_free = Utils.getTextView(rg_grab_type, R.id.rb_free, _32);
		rb_order = Utils.getTextView(rg_grab_type, R.id.rb_order, _32);
		View.OnClickListener clickListener = new View.OnClickListener() {

			// Loaded on the first setCheck and then reused for both buttons.
			private Drawable drawableChecked;

			@Override
			public void onClick(View v) {
				// Picking order assignment while no teams are loaded falls back to free with a
				// toast, so order can only be selected when data holds at least one team.
				if (v == rb_free) {
					setCheck(true);
				}else if (data == null || data.isEmpty()){
					setCheck(true);
					showToast("您暂无配送团队，请咨询当地客服");
				}else setCheck(false);
			}

			private void setCheck(boolean free){
				if (drawableChecked == null)
					drawableChecked = ContextCompat.getDrawable(getApplicationContext(), R.mipmap.icon_check);
				// The selected button gets the check icon on its right and the other button's icon
				// is cleared, alongside the checked state.
				if (free){
					rb_free.setCompoundDrawablesWithIntrinsicBounds(null, null, drawableChecked, null);
					rb_order.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					rb_free.setChecked(true);
				}else{
					rb_order.setCompoundDrawablesWithIntrinsicBounds(null, null, drawableChecked, null);
					rb_free.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					rb_order.setChecked(true);
				}
			}

		};
		rb_free.setOnClickListener(clickListener);
		rb_order.setOnClickListener(clickListener);
		getTeam();
	}

	/**
	 * Chooses the starting button: a distributionType extra of 2 selects order, 1 or any value
	 * above 2 selects free, and the default -1 or 0 asks the server for the saved type.
	 * performClick goes through the click listener, so the no-team fallback still applies. This
	 * runs only after the team request completes, so data is already set when the listener reads
	 * it.
	 */
	private void setCheck() {
		int distributionType = getIntent().getIntExtra("distributionType", -1);
		if (distributionType < 1){
			HttpUtil.cancelCall(getUserInfoCall);
			getUserInfoCall = HttpUtil.sendPost(UrlConstant.getUserInfo,
					null,
					new HTTPCallback<BaseModel<UserInfoResult>>() {
						@Override
						protected void onSuccess(BaseModel<UserInfoResult> model) {
							if (destroyed())return;
							if (model.object.distributionType == 2)rb_order.performClick();
							else rb_free.performClick();
						}
					});
		}else if (distributionType == 2)rb_order.performClick();
		else rb_free.performClick();
	}

	@Override
	public void finish() {
		final Intent intent = new Intent();
		// isAppointTeam is 2 for order assignment and 1 for free. Team arrays are added only when
		// at least one team is loaded; for example, three teams give teamIds and teamNames of
		// length 3 in list order.
		if (rg_grab_type.getCheckedRadioButtonId() == R.id.rb_order){
			intent.putExtra("isAppointTeam", 2);
			List<TeamModel> data = this.data;
			if (data != null){
				final int size = data.size();
				if (size > 0){
					final int teamIds[] = new int[size];
					final String[] teamNames = new String[size];
					for (int i=0; i<size; i++){
						final TeamModel model = this.data.get(i);
						teamIds[i] = model.teamId;
						teamNames[i] = model.name;
					}
					intent.putExtra("teamIds", teamIds);
					intent.putExtra("teamNames", teamNames);
				}
			}
		}else intent.putExtra("isAppointTeam", 1);
		// The result is RESULT_OK on every exit path, including back, so the caller always
		// receives the current choice.
		setResult(Activity.RESULT_OK, intent);
		super.finish();
	}

	@Override
	public void onBackPressed() {
		// Only region mode saves the chosen type. Leaving waits for the save request to answer,
		// and onError routes to the same path, so a failed save still closes the screen.
		if (canDisType){
			final Map<String, String> parameter = new ArrayMap<>(2);
			parameter.put("distributionType", rg_grab_type.getCheckedRadioButtonId() == R.id.rb_order ? "2" : "1");
			HttpUtil.cancelCall(setDisTypeCall);
			setDisTypeCall = HttpUtil.sendPost(UrlConstant.setDisType, parameter, new HTTPCallback<BaseModel>() {
				@Override
				protected void onResponse(BaseModel model) {
					// If the activity was destroyed meanwhile, finish is tried directly and any
					// exception is only printed; otherwise the normal back handling runs.
					if (destroyed())
						try {finish();}catch (Exception e){e.printStackTrace();}
					else
						DistributionTeamActivity.super.onBackPressed();
				}

				@Override
				protected void onError(int code, @NonNull String error) {onResponse(null);}
			});
		}else super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		HttpUtil.destoryCall(getLocalManagerPhoneCall);
		HttpUtil.destoryCall(getUserInfoCall);
		HttpUtil.destoryCall(getTeamCall);
		HttpUtil.destoryCall(setDisTypeCall);
		super.onDestroy();
	}

//	配送团队列表

	private void getTeam(){
		// Cancels any earlier team request so that only one callback replaces data.
		HttpUtil.cancelCall(getTeamCall);
		getTeamCall = HttpUtil.sendPost(UrlConstant.getTeam,
				null,
				new HTTPCallback<BaseModel<List<TeamModel>>>() {
					@Override
					protected void onSuccess(BaseModel<List<TeamModel>> model) {
						if (destroyed())return;
						ListView listView = findView(R.id.lv_teams);
						// model.object may be null or empty; the adapter counts that as zero rows
						// and the click listener falls back to free.
						data = model.object;
						listView.setAdapter(new Adapter(data));
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								// The instanceof check skips positions whose item is null.
								Object obj = parent.getAdapter().getItem(position);
								if (obj instanceof TeamModel){
									TeamDetailActivity.StartActivity(DistributionTeamActivity.this, (TeamModel) obj);
								}
							}
						});
						// Success, error and failure all end in setCheck while the activity is
						// alive, so a button is selected once the team request settles.
						setCheck();
					}

					@Override
					protected void onError(int code, @NonNull String m) {
						if (destroyed())return;
						showToast("网络异常");
						setCheck();
					}

					@Override
					protected void onFailure(int code, @NonNull String m) {
						if (destroyed())return;
						setCheck();
					}
				}
		);
	}

	/**
	 * Renders each team as a text row built in code, with the name on the left and an arrow icon
	 * on the right.
	 */
	private static class Adapter extends BaseAdapter{

		/**
		 * Pixel paddings from Utils.pixel, computed once per adapter instance.
		 */
		private int paddingLeft = Utils.pixel(57);
		private int paddingTopBottomRight = Utils.pixel(30);
		private AbsListView.LayoutParams params;
		private List<TeamModel> data;

		private Adapter(List<TeamModel> data) {
			this.data = data;
		}

		@Override
		public int getCount() {return data == null ? 0 : data.size();}

		@Override
		public TeamModel getItem(int position) {return data == null ? null : data.get(position);}

		@Override
		public long getItemId(int position) {return position;}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is built only when no recycled view is supplied; one LayoutParams instance is
			// created on first use and shared by every new row.
			if (convertView == null){
				Context context = parent.getContext();
				TextView item = new TextView(context);
				item.setTextColor(Color.BLACK);
				item.setTextSize(TypedValue.COMPLEX_UNIT_SP, _28);

				int paddingTopBottomRight = this.paddingTopBottomRight;
				item.setPadding(paddingLeft, paddingTopBottomRight, paddingTopBottomRight, paddingTopBottomRight);

				if (params == null) params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
				item.setLayoutParams(params);

				item.setBackgroundColor(Color.WHITE);
				item.setGravity(Gravity.CENTER_VERTICAL);
				item.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context, R.mipmap.icon_right_arrow), null);
				convertView = item;
			}
			((TextView)convertView).setText(getItem(position).name);
			return convertView;
		}

	}

//	团队区域信息以及客服电话


	private void setTeam() {
		View fuck_caifan = Utils.getTextView(this, R.id.fuck_caifan, _28);
		if (fuck_caifan != null)fuck_caifan.setVisibility(View.VISIBLE);
		final View ll_district = findViewById(R.id.ll_district);
		ll_district.setVisibility(View.VISIBLE);
		Utils.getTextView(ll_district, R.id.fuck_caifan_1, _28);
		TextView tv_district = Utils.getTextView(ll_district, R.id.tv_district, _28);
		// Names are joined with no separator; for example, province A, city B and district C give
		// ABC.
		if (tv_district!=null) tv_district.setText(provinceName + cityName + districtName);
		View ll_call_tel = findViewById(R.id.ll_call_tel);
		ll_call_tel.setVisibility(View.VISIBLE);
		Utils.getTextView(ll_call_tel, R.id.fuck_caifan_2, _28);
		View fuck_caifan_3 = Utils.getTextView(this, R.id.fuck_caifan_3, _28);
		if (fuck_caifan_3 != null)fuck_caifan_3.setVisibility(View.VISIBLE);
		final TextView tv_call_tel = Utils.getTextView(ll_call_tel, R.id.tv_call_tel, _28);
		if (tv_call_tel == null)return;
		Map<String, String> parameter = new ArrayMap<>(4);
		parameter.put("provinceName", provinceName);
		parameter.put("cityName", cityName);
		parameter.put("districtName", districtName);
		HttpUtil.cancelCall(getLocalManagerPhoneCall);
		getLocalManagerPhoneCall = HttpUtil.sendGet(UrlConstant.getLocalManagerPhone, parameter, new HTTPCallback<BaseModel<String>>() {

			@Override
			protected void onError(int code, @NonNull String error) {onFailure(code, "网络异常");}

			@Override
			protected void onFailure(int code, @NonNull String msg) {
				if (destroyed())return;
				showToast(msg);
			}

			@Override
			protected void onSuccess(BaseModel<String> model) {
				if (destroyed())return;
				// A null phone shows a toast and leaves the row without a click action.
				if (model.object == null)showToast("获取不到客服电话");
				else{
					tv_call_tel.setText(model.object);
					tv_call_tel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Intent.ACTION_DIAL);
							// Dials whatever text the row shows; ACTION_DIAL opens the dialer
							// without placing the call.
							intent.setData(Uri.parse("tel:" + ((TextView) v).getText()));
							startActivity(intent);
						}
					});
				}
			}

		});
	}

//	调用此方法跳转

	public static void startActivity(Activity context, String provinceName, String cityName, String districtName, int distributionType){
		Intent intent = new Intent(context, DistributionTeamActivity.class);
		intent.putExtra("provinceName", provinceName);
		intent.putExtra("cityName", cityName);
		intent.putExtra("districtName", districtName);
		intent.putExtra("distributionType", distributionType);
		context.startActivityForResult(intent, REQ_CODE);
	}

}
