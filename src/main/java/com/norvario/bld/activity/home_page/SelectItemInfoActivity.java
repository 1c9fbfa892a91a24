/*
 * Runs a form screen that collects delivery requirements and hands them back to the screen that
 * opened it. The form covers item type, delivery mode, goods value, weight, volume, count,
 * carrying distance, floor count, stairs type, height limit and team assignment. A fragment opens
 * it through startActivity, which copies a RequestData into intent extras. onCreate wires the
 * views, and initData loads two option lists from the server and fills the fields from those
 * extras. The save button checks the inputs and returns them in a result intent. The activity's
 * own intent also stores the team choice, which onActivityResult updates, and a preferences file
 * remembers whether the carry and floor panels are open.
 */
package com.norvario.bld.activity.home_page;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ta.utdid2.android.utils.StringUtils;
import com.norvario.bld.R;
import com.norvario.bld.activity.common.BaseActivity;
import com.norvario.bld.activity.common.DistributionTeamActivity;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.DpOrSpConstant;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.model.bean.BaseModel;
import com.norvario.bld.model.bean.DistributionMode;
import com.norvario.bld.model.bean.QueryItemType;
import com.norvario.bld.model.bean.RequestData;
import com.norvario.bld.utils.SPUtils;
import com.norvario.bld.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

public class SelectItemInfoActivity extends BaseActivity implements View.OnClickListener, DpOrSpConstant {
	private EditText et_item_value;
	private EditText et_weight_unit;
	private EditText et_volume_unit;
	private EditText et_num;
	private EditText et_carry;
	private EditText et_floor;
	private DecimalFormat decimalFormat_kg = new DecimalFormat("#.##KG");
	/**
	 * Handles for the two list requests; each is cancelled before it is resent in initData and
	 * released in onDestroy, so a late response cannot land on a finished screen.
	 */
	private Call queryItemTypeCall;
	private Call queryDistributionModeCall;
	private GridView gv_item_type;
	private GridView gv_send_way;
	private LinearLayout mLlFloor;
	private TextView mTvFloorMore;
	private LinearLayout mLlCarry;
	private CheckBox mCbCarry;
	private CheckBox mCbFloor;
	private RadioGroup mRgStairsType;
	private TextView mTvCarryMore;
	/**
	 * Slide-in animation shared by the carry and floor panels; onClick resets it before each use
	 * so it can replay on the same view.
	 */
	private TranslateAnimation mShowAction;
	private TranslateAnimation mHiddenAction;
	public static final String CARRY_SHOW = "carry_show";
	public static final String FLOOR_SHOW = "floor_show";
	/**
	 * Read from the "priceType" extra in initData (default 1); nothing on this screen changes it
	 * before it is returned on save.
	 */
	private int mPriceType = 1;
	//上楼方式；1：徒步上楼   2：有电梯
	private int mUpstairsType = 1;
	//限高
	private Spinner mSpLimit;
	/**
	 * Empty string means no height limit, matching spinner position 0; otherwise it holds the
	 * chosen entry of R.array.limit_height.
	 */
	private String mLimitHeight = "";//限高
	/**
	 * Each bar mirrors its progress into the matching text field; the fields, not the bars, are
	 * what save reads.
	 */
	private SeekBar sbWeight, sbVolume, sbCarry, sbFloor;
	private RelativeLayout rlVolume;
	private RelativeLayout rlWeight;
	private TextView tv_team;//指定急送队
	/**
	 * Name of the preferences file that stores CARRY_SHOW and FLOOR_SHOW as View visibility
	 * constants.
	 */
	public static final String SP_NAME = "com.norvario.bld";

	/**
	 * Opens this screen for result with request code 3, so the fragment's onActivityResult must
	 * match on 3. Team ids and names are only copied when isAppointTeam is 2; any other value
	 * sends just the flag.
	 */
	public static void startActivity(Fragment context, RequestData data) {
		FragmentActivity activity = context.getActivity();
		// Returns without starting anything if the fragment's host activity is already destroyed.
		if (Utils.isDestroyed(activity)) return;
		Intent intent = new Intent(activity, SelectItemInfoActivity.class);
		if (data.sender != null) {
			intent.putExtra("baseWeight", data.sender.baseWeight);
		}
		intent.putExtra("itemTypeId", data.itemTypeId);
		intent.putExtra("distributionMode", data.distributionMode);
		intent.putExtra("goodsValue", data.goodsValue);
		intent.putExtra("weight", data.weight);
		intent.putExtra("volume", data.volume);
		intent.putExtra("limitHeight", data.limitHeight);
		intent.putExtra("priceType", data.priceType);
		intent.putExtra("upstairsType", data.upstairsType);
		intent.putExtra("horizontalDistance", data.horizontalDistance);
		intent.putExtra("floorNum", data.floorNum);
		intent.putExtra("num", data.num);
		intent.putExtra("isAppointTeam", data.isAppointTeam);
		if (data.isAppointTeam == 2) {
			intent.putExtra("teamIds", data.teamIds);
			intent.putExtra("teamNames", data.teamNames);
		}
		context.startActivityForResult(intent, 3);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_item_info);
		findCommonToolbar("配送需求").setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Only sizes the two section labels; the returned views are not kept.
		Utils.getTextView(this, R.id.tv_item_type, _26);
		Utils.getTextView(this, R.id.tv_send_way, _26);
		int spacing = Utils.pixel(3);
		gv_item_type = findView(R.id.gv_item_type);
		gv_item_type.setHorizontalSpacing(spacing);
		gv_item_type.setVerticalSpacing(spacing);
		gv_send_way = findView(R.id.gv_send_way);
		gv_send_way.setHorizontalSpacing(spacing);
		gv_send_way.setVerticalSpacing(spacing);
		// One listener serves both grids: it moves the adapter's highlighted index to the tapped
		// cell and redraws, so exactly one cell per grid stays highlighted.
		AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				android.widget.Adapter adapter = parent.getAdapter();
				if (adapter instanceof Adapter) {
					Adapter adapter1 = (Adapter) adapter;
					adapter1.checkPosition = position;
					adapter1.notifyDataSetChanged();
				}
			}
		};
		gv_item_type.setOnItemClickListener(itemClickListener);
		gv_send_way.setOnItemClickListener(itemClickListener);
		mSpLimit = (Spinner) findViewById(R.id.sp);

		// Preselects the spinner entry whose text equals the passed height limit; if none matches,
		// the spinner keeps its first entry.
		mLimitHeight = getIntent().getStringExtra("limitHeight");
		if(!StringUtils.isEmpty(mLimitHeight)){
			String[] data = getResources().getStringArray(R.array.limit_height);
			for (int i = 0;i < data.length;i ++){
				if(mLimitHeight.equals(data[i])){
					mSpLimit.setSelection(i);
					break;
				}
			}
		}

		// Position 0 clears the limit, e.g. picking index 2 stores data[2] and picking 0 stores
		// "".
		mSpLimit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String[] data = getResources().getStringArray(R.array.limit_height);
				switch (position){
					case 0:
						mLimitHeight = "";
						break;

					default:
						mLimitHeight = data[position];
						break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		mLlCarry = (LinearLayout) findViewById(R.id.ll_carry);
		mTvCarryMore = (TextView) findViewById(R.id.tv_carry_more);
		mTvCarryMore.setOnClickListener(this);
		mLlFloor = (LinearLayout) findViewById(R.id.ll_floor);
		mTvFloorMore = (TextView) findViewById(R.id.tv_floor_more);
		mTvFloorMore.setOnClickListener(this);
		// Restores each panel's last open or closed state; with nothing saved both start GONE.
		mLlCarry.setVisibility(SPUtils.getInstance(SP_NAME, this).getInt(CARRY_SHOW, View.GONE));
		mLlFloor.setVisibility(SPUtils.getInstance(SP_NAME, this).getInt(FLOOR_SHOW, View.GONE));
		// Fixed grid heights in scaled pixels, since a GridView inside a scrolling form would
		// otherwise not size to its content.
		gv_item_type.getLayoutParams().height = Utils.pixel(261);
		gv_item_type.requestLayout();
		gv_send_way.getLayoutParams().height = Utils.pixel(201);
		gv_send_way.requestLayout();
		Utils.getTextView(this, R.id.value, DpOrSpConstant._28);
		Utils.getTextView(this, R.id.item_value, DpOrSpConstant._28);
		et_item_value = Utils.getTextView(this, R.id.et_item_value, DpOrSpConstant._28);
		if (et_item_value != null) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) et_item_value.getLayoutParams();
			layoutParams.rightMargin = Utils.pixel(20);
			et_item_value.requestLayout();
			// Fills the value field only for a positive amount; initData later overwrites this
			// text with its own formatted value.
			double goodsValue = getIntent().getDoubleExtra("goodsValue", 0);
			if (goodsValue > 0) {
				et_item_value.setText(String.valueOf(goodsValue));
				et_item_value.setSelection(et_item_value.getText().length());
			}
		}
		mCbCarry = (CheckBox) findViewById(R.id.cb_carry);
		mCbFloor = (CheckBox) findViewById(R.id.cb_floor);
		Utils.getTextView(this, R.id.weight, DpOrSpConstant._28);
		et_weight_unit = Utils.getTextView(this, R.id.et_weight_unit, _28);
		et_volume_unit = Utils.getTextView(this, R.id.et_volume_unit, _28);
		et_carry = Utils.getTextView(this, R.id.et_carry, _28);
		et_floor = Utils.getTextView(this, R.id.et_floor, _28);
		et_num = Utils.getTextView(this, R.id.et_num, _28);
		tv_team = Utils.getTextView(this, R.id.tv_team, DpOrSpConstant._28);
		if (tv_team != null) tv_team.setOnClickListener(this);
		findViewById(R.id.ib_weight_reduce).setOnClickListener(this);
		findViewById(R.id.ib_weight_plus).setOnClickListener(this);
		findViewById(R.id.ib_volume_reduce).setOnClickListener(this);
		findViewById(R.id.ib_volume_plus).setOnClickListener(this);
		findViewById(R.id.ib_num_plus).setOnClickListener(this);
		findViewById(R.id.ib_num_reduce).setOnClickListener(this);
		findViewById(R.id.ib_floor_plus).setOnClickListener(this);
		findViewById(R.id.ib_floor_reduce).setOnClickListener(this);
		findViewById(R.id.ib_carry_plus).setOnClickListener(this);
		findViewById(R.id.ib_carry_reduce).setOnClickListener(this);
		View btnSave = Utils.getTextView(this, R.id.btn_save, _32);
		if (btnSave != null) btnSave.setOnClickListener(this);
		rlVolume = (RelativeLayout) findViewById(R.id.rl_volume);
		rlWeight = (RelativeLayout) findViewById(R.id.rl_weight);
		// Checkbox states are restored before their listeners are attached, so restoring does not
		// replay the animation or write preferences again.
		if(SPUtils.getInstance(SP_NAME,this).getInt(CARRY_SHOW) == View.VISIBLE){
			mCbCarry.setChecked(true);
		}
		// An open floor panel also ticks the carry box, because the floor panel is only shown
		// together with the carry panel.
		if(SPUtils.getInstance(SP_NAME,this).getInt(FLOOR_SHOW) == View.VISIBLE ){
			mCbFloor.setChecked(true);
			mCbCarry.setChecked(true);
		}
		// Unticking carry hides its panel only while floor is also unticked; otherwise the panel
		// slides in. The resulting visibility is saved either way.
		mCbCarry.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked && !mCbFloor.isChecked()) {
					mLlCarry.setVisibility(View.GONE);
				} else {
					mLlCarry.startAnimation(mShowAction);
					mLlCarry.setVisibility(View.VISIBLE);
				}
				SPUtils.getInstance(SP_NAME,SelectItemInfoActivity.this).put(CARRY_SHOW,mLlCarry.getVisibility());
			}
		});
		// Ticking floor opens the carry panel first if it is closed, then slides in the floor
		// panel; unticking hides only the floor panel. Only the floor visibility is saved here.
		mCbFloor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) {
					mLlFloor.setVisibility(View.GONE);
				} else {
					if (mLlCarry.getVisibility() != View.VISIBLE) {
						mLlCarry.startAnimation(mShowAction);
						mLlCarry.setVisibility(View.VISIBLE);
					}
					mLlFloor.startAnimation(mShowAction);
					mLlFloor.setVisibility(View.VISIBLE);
				}
				SPUtils.getInstance(SP_NAME,SelectItemInfoActivity.this).put(FLOOR_SHOW,mLlFloor.getVisibility());
			}
		});
		mRgStairsType = (RadioGroup) findViewById(R.id.rg_upstairs_type);
		// Any button other than rb_man counts as type 2.
		mRgStairsType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.rb_man) {
					mUpstairsType = 1;
				} else {
					mUpstairsType = 2;
				}
			}
		});
		sbWeight = (SeekBar) findViewById(R.id.sb_weight);
		sbWeight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				et_weight_unit.setText(progress + "");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		sbVolume = (SeekBar) findViewById(R.id.sb_volume);
		sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Volume bar progress is in hundredths: progress 250 shows "2.50".
				DecimalFormat format = new DecimalFormat("0.00");
				String s = format.format(progress / 100F);
				et_volume_unit.setText(s);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		sbCarry = (SeekBar) findViewById(R.id.sb_carry);
		sbCarry.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				et_carry.setText(progress + "");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		sbFloor = (SeekBar) findViewById(R.id.sb_floor);
		sbFloor.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				et_floor.setText(progress + "");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// Starts one full view width to the left and slides to the resting position over 500 ms.
		mShowAction = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		mShowAction.setDuration(500);
		mHiddenAction = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		mHiddenAction.setDuration(500);
		// Runs after every field is bound, because initData writes into those fields.
		initData();
	}

	@Override
	protected void onDestroy() {
		// Both calls are released before the base teardown, so neither callback runs against this
		// instance afterwards.
		HttpUtil.destoryCall(queryItemTypeCall);
		HttpUtil.destoryCall(queryDistributionModeCall);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Stores the team choice back into this activity's own intent extras, where save and the
		// team label read it. Choosing 2 copies ids and names; any other value removes them so
		// stale teams are not returned.
		if (requestCode == DistributionTeamActivity.REQ_CODE && resultCode == RESULT_OK) {
			if (data != null) {
				int appointTeam = data.getIntExtra("isAppointTeam", 1);
				Intent intent = getIntent();
				intent.putExtra("isAppointTeam", appointTeam);
				if (appointTeam == 2) {
					tv_team.setText("指定配送");
					intent.putExtra("teamIds", data.getIntArrayExtra("teamIds"));
					intent.putExtra("teamNames", data.getStringArrayExtra("teamNames"));
				} else {
					tv_team.setText("自由抢单");
					intent.removeExtra("teamIds");
					intent.removeExtra("teamNames");
				}
			}
		}
	}

	private void initData() {
		// Both requests share this map; a page size of Integer.MAX_VALUE asks for every row in a
		// single page.
		Map<String, String> params = new ArrayMap<>(3);
		params.put("pageNo", "1");
		params.put("pageSize", String.valueOf(Integer.MAX_VALUE));
		HttpUtil.cancelCall(queryItemTypeCall);
		queryItemTypeCall = HttpUtil.sendGet(UrlConstant.queryItemType, params, new HTTPCallback<BaseModel<List<QueryItemType>>>() {
			@Override
			protected void onSuccess(BaseModel<List<QueryItemType>> model) {
				// Skips the work if the screen closed while the request was in flight; an empty or
				// null list leaves the grid without an adapter, which makes save refuse.
				if (destroyed()) return;
				if (model.object == null || model.object.isEmpty()) return;
				List<Data> dataList = new ArrayList<>();
				for (QueryItemType itemType : model.object) {
					Data data;
					// Each known type id gets its own normal and highlighted icon pair; any other
					// id falls back to the generic pair.
					switch (itemType.itemTypeId) {
						case 5:
							data = new Data(R.mipmap.ic_item_nor, R.mipmap.ic_item_pre);
							break;
						case 4:
							data = new Data(R.mipmap.ic_jj_nor, R.mipmap.ic_jj_pre);
							break;
						case 3:
							data = new Data(R.mipmap.ic_jc_nor, R.mipmap.ic_jc_pre);
							break;
						case 2:
							data = new Data(R.mipmap.ic_yg_nor, R.mipmap.ic_yg_pre);
							break;
						case 1:
							data = new Data(R.mipmap.ic_cz_nor, R.mipmap.ic_cz_pre);
							break;
						default:
							data = new Data(R.mipmap.icon_other, R.mipmap.icon_other_sel);
							break;
					}
					data.setIdName(itemType.itemTypeId, itemType.itemTypeName);
					dataList.add(data);
				}
				Adapter adapter = new Adapter(dataList, false);
				// Highlights the cell whose id equals the passed itemTypeId (default 1); if no id
				// matches, checkPosition stays 0 and the first cell is highlighted.
				int defaultId = getIntent().getIntExtra("itemTypeId", 1);
				for (int i = 0; i < adapter.getCount(); i++) {
					Data itemType = adapter.getItem(i);
					if (itemType.id == defaultId) {
						adapter.checkPosition = i;
						break;
					}
				}
				gv_item_type.setAdapter(adapter);
			}

			@Override
			protected void onFailure(int code, @NonNull String respMsg) {
				if (destroyed()) return;
				showToast(respMsg);
			}

			@Override
			protected void onError(int code, @NonNull String respMsg) {
				// Errors reuse onFailure with a fixed network message, so the destroyed check and
				// toast are shared.
				onFailure(code, "网络异常");
			}
		});
		HttpUtil.cancelCall(queryDistributionModeCall);
		queryDistributionModeCall = HttpUtil.sendGet(UrlConstant.queryDistributionMode, params, new HTTPCallback<BaseModel<List<DistributionMode>>>() {
			@Override
			protected void onSuccess(BaseModel<List<DistributionMode>> model) {
				if (destroyed()) return;
				if (model.object == null || model.object.isEmpty()) return;
				List<Data> dataList = new ArrayList<>();
				for (DistributionMode itemType : model.object) {
					Data data;
					switch (itemType.iType) {
						case 6:
							data = new Data(R.mipmap.icon_motorcycle, R.mipmap.icon_motorcycle_sel);
							break;
						case 5:
							data = new Data(R.mipmap.icon_bus, R.mipmap.icon_bus_sel);
							break;
						case 4:
							data = new Data(R.mipmap.icon_selfdrive, R.mipmap.icon_selfdrive_sel);
							break;
						case 3:
							data = new Data(R.mipmap.icon_electromobile, R.mipmap.icon_electromobile_sel);
							break;
						case 2:
							data = new Data(R.mipmap.icon_bicycle, R.mipmap.icon_bicycle_sel);
							break;
						default:
							data = new Data(R.mipmap.icon_unlimited, R.mipmap.icon_unlimited_sel);
							break;
					}
					data.setIdName(itemType.iType, itemType.name);
					dataList.add(data);
				}
				// Delivery modes use the left-icon, shorter-cell layout; item types use the
				// top-icon, taller layout.
				Adapter adapter = new Adapter(dataList, true);
				int defaultId = getIntent().getIntExtra("distributionMode", 1);
				for (int i = 0; i < adapter.getCount(); i++) {
					Data itemType = adapter.getItem(i);
					if (itemType.id == defaultId) {
						adapter.checkPosition = i;
						break;
					}
				}
				gv_send_way.setAdapter(adapter);
			}

			@Override
			protected void onFailure(int code, @NonNull String respMsg) {
				if (destroyed()) return;
				showToast(respMsg);
			}

			@Override
			protected void onError(int code, @NonNull String respMsg) {
				onFailure(code, "网络异常");
			}
		});
		Intent intent = getIntent();
		Double weight = intent.getDoubleExtra("weight", 0);
		Double volume = intent.getDoubleExtra("volume", 0);
		mPriceType = intent.getIntExtra("priceType", 1);
		//默认重量
		et_weight_unit.setText(weight.intValue() + "");
		if (volume > 0) {
			et_volume_unit.setText(volume + "");
		}
		int stirTypeId = intent.getIntExtra("upstairsType", 1);
		// Any stairs type other than 1 checks the lift button, and the group listener then sets
		// mUpstairsType to match.
		mRgStairsType.check(stirTypeId == 1 ? R.id.rb_man : R.id.rb_lift);
		double horizontalDistance = intent.getDoubleExtra("horizontalDistance", 0d);
		if (horizontalDistance > 0) {
			//输入框显示整数
			et_carry.setText(new Double(horizontalDistance).intValue() + "");
		}
		int floorNum = intent.getIntExtra("floorNum", 0);
		if (floorNum > 0) {
			et_floor.setText(floorNum + "");
		}

		double goodsValue = intent.getDoubleExtra("goodsValue", 0);
		// Always writes the value, so with no extra the field shows "0"; "#.##" keeps at most two
		// decimals and drops trailing zeros, e.g. 12.5 shows "12.5".
		DecimalFormat format = new DecimalFormat("#.##");
		et_item_value.setText(format.format(goodsValue));
		et_item_value.setSelection(et_item_value.getText().length());
		int num = intent.getIntExtra("num", 1);
		// A non-positive count leaves whatever text the layout supplied.
		if (num > 0) {
			et_num.setText(num + "");
		}
		int isAppointTeam = getIntent().getIntExtra("isAppointTeam", 1);
		if (isAppointTeam == 2) {
			tv_team.setText("指定配送");
		} else {
			tv_team.setText("自由抢单");
		}
	}

	@Override
	public void onClick(View v) {
		// Resets both animations so a panel toggled again restarts from its first frame.
		mShowAction.reset();
		mHiddenAction.reset();
		switch (v.getId()) {
			case R.id.btn_save:
				Utils.hideSoftInput(et_item_value);
				String itemValue = et_item_value.getText().toString();
				double goodsValue;
				try {
					goodsValue = Double.parseDouble(itemValue);
					// Accepts 0 through 999999.99 inclusive; out-of-range or unparsable text shows
					// an error on the field and keeps the screen open.
					if (goodsValue < 0 || goodsValue > 999999.99) {
						et_item_value.setError("物品价值在0到999999.99之间");
						et_item_value.requestFocus();
						return;
					}

					DecimalFormat format = new DecimalFormat("#.##");
					// Rounds to two decimals by formatting and parsing back, e.g. 10.126 becomes
					// "10.13" and then 10.13.
					goodsValue = Double.parseDouble(format.format(goodsValue));
				} catch (NumberFormatException e) {
					et_item_value.setError("请输入物品价值");
					et_item_value.requestFocus();
					return;
				}
				double weight;
				// Weight and volume are required: a parse failure shows a toast and aborts. Count,
				// distance and floor fall back to 1, 0 and 0.
				try {
					String weightStr = et_weight_unit.getText().toString().trim();
					weight = Double.parseDouble(weightStr);
				} catch (NumberFormatException e) {
					showToast("解析重量错误");
					return;
				}
				//体积
				double volume;
				String etCapacity = et_volume_unit.getText().toString().trim();
				try {
					volume = Double.parseDouble(etCapacity);
				} catch (NumberFormatException e) {
					showToast("请输入正确体积");
					return;
				}
				String numStr = et_num.getText().toString();
				int num;
				try {
					num = Integer.parseInt(numStr);
				} catch (Exception e) {
					num = 1;
				}
				double horizontalDistance;
				String carry = et_carry.getText().toString().trim();
				try {
					horizontalDistance = Double.parseDouble(carry);
				} catch (NumberFormatException e) {
					horizontalDistance = 0;
				}
				int floorNum;
				String floor = et_floor.getText().toString().trim();
				try {
					floorNum = Integer.parseInt(floor);
				} catch (NumberFormatException e) {
					floorNum = 0;
				}
				// A null pair means the grid's list never loaded, so save is blocked until both
				// lists arrive.
				Pair<Integer, String> pair = checkPosition(gv_item_type);
				if (pair == null) {
					showToast("请选择物品类型");
					return;
				}
				Pair<Integer, String> pair2 = checkPosition(gv_send_way);
				if (pair2 == null) {
					showToast("请选择配送方式");
					return;
				}
				Intent intent = new Intent();
				// The goods value is returned under "value", not the "goodsValue" key used when
				// opening this screen.
				intent.putExtra("value", goodsValue);
				intent.putExtra("weight", weight);
				intent.putExtra("volume", volume);
				intent.putExtra("itemTypeId", pair.first);
				intent.putExtra("itemTypeName", pair.second);
				intent.putExtra("distributionMode", pair2.first);
				intent.putExtra("distributionModeName", pair2.second);
				intent.putExtra("priceType", mPriceType);
				intent.putExtra("upstairsType", mUpstairsType);
				intent.putExtra("horizontalDistance", horizontalDistance);
				intent.putExtra("floorNum", floorNum);
				intent.putExtra("num", num);
				intent.putExtra("limitHeight",mLimitHeight);
				// Team assignment is copied from this activity's intent, which onActivityResult
				// keeps current.
				Intent intent1 = getIntent();
				int appointTeam = intent1.getIntExtra("isAppointTeam", 1);
				intent.putExtra("isAppointTeam", appointTeam);
				if (appointTeam == 2) {
					intent.putExtra("teamIds", intent1.getIntArrayExtra("teamIds"));
					intent.putExtra("teamNames", intent1.getStringArrayExtra("teamNames"));
				}
				setResult(RESULT_OK, intent);
				finish();
				break;
			case R.id.ib_weight_reduce:
				// Weight, volume and count stay at 1 or more; floor and carry distance stay at 0
				// or more.
				reducePlus(true, et_weight_unit, 1);
				break;
			case R.id.ib_weight_plus:
				reducePlus(false, et_weight_unit, 1);
				break;
			case R.id.ib_volume_plus:
				reducePlus(false, et_volume_unit, 1);
				break;
			case R.id.ib_volume_reduce:
				reducePlus(true, et_volume_unit, 1);
				break;
			case R.id.ib_num_plus:
				reducePlus(false, et_num, 1);
				break;
			case R.id.ib_num_reduce:
				reducePlus(true, et_num, 1);
				break;
			case R.id.ib_floor_plus:
				reducePlus(false, et_floor, 0);
				break;
			case R.id.ib_floor_reduce:
				reducePlus(true, et_floor, 0);
				break;
			case R.id.ib_carry_plus:
				reducePlus(false, et_carry, 0);
				break;
			case R.id.ib_carry_reduce:
				reducePlus(true, et_carry, 0);
				break;
			case R.id.tv_floor_more:
				if (mLlFloor.getVisibility() == View.VISIBLE) {
					mLlFloor.setVisibility(View.GONE);
				} else {
					mLlFloor.startAnimation(mShowAction);
					mLlFloor.setVisibility(View.VISIBLE);
				}
				// Panel visibility is saved after every toggle, so the next visit opens in the
				// same state.
				SPUtils.getInstance(SP_NAME,SelectItemInfoActivity.this).put(FLOOR_SHOW,mLlFloor.getVisibility());
				break;
			case R.id.tv_carry_more:
				if (mLlCarry.getVisibility() == View.VISIBLE) {
					mLlCarry.setVisibility(View.GONE);
				} else {
					mLlCarry.startAnimation(mShowAction);
					mLlCarry.setVisibility(View.VISIBLE);
				}
				SPUtils.getInstance(SP_NAME,SelectItemInfoActivity.this).put(CARRY_SHOW,mLlCarry.getVisibility());
				break;
			case R.id.tv_team:
				// Passes the current assignment flag, or -1 when none was given, so the team
				// screen can preselect it.
				DistributionTeamActivity.startActivity(this, null, null, null, getIntent().getIntExtra("isAppointTeam", -1));
				break;
			default:
				// Any other view that routes its clicks here loses its click listener.
				v.setOnClickListener(null);
				break;
		}
	}

	/**
	 * Returns the id and label of the highlighted cell. Because checkPosition starts at 0, a
	 * loaded grid always yields a pair; null appears only when no list adapter is set.
	 */
	private Pair<Integer,String> checkPosition(AdapterView<?> adapterView) {
		android.widget.Adapter adapter = adapterView.getAdapter();
		if (adapter instanceof Adapter) {
			Adapter adapter1 = (Adapter) adapter;
			Data item = adapter1.getItem(adapter1.checkPosition);
			return Pair.create(item.id, item.text);
		}
		return null;
	}

	/**
	 * Treats empty text as minNum and truncates decimals before stepping, e.g. "2.50" with plus
	 * becomes "3". Going below minNum shows a toast and writes minNum, e.g. "1" minus with min 1
	 * stays "1". Increasing has no upper bound, and text that cannot be parsed leaves the field
	 * unchanged.
	 */
	private void reducePlus(boolean isReduce, EditText editText, int minNum) {
		String weight = editText.getText().toString().trim();
		try {
			weight = "".equals(weight) ? weight + minNum : weight;
			int weightInt = (int) Double.parseDouble(weight);
			if (isReduce) {
				//减
				int i = weightInt - 1;
				if (i < minNum) {
					//不能小于minNum
					showToast("数值不能小于" + minNum);
					editText.setText(minNum + "");
				} else {
					editText.setText(i + "");
				}
			} else {
				editText.setText(++weightInt + "");
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * One grid cell: resId is drawn normally and resId_light when highlighted; id and text are set
	 * by setIdName after construction.
	 */
	private static class Data {
		private int id;
		private int resId;
		private int resId_light;
		private String text;

		private Data(int resId, int resId_light) {
			this.resId = resId;
			this.resId_light = resId_light;
		}

		private Data setIdName(int id, String name) {
			this.id = id;
			this.text = name;
			return this;
		}
	}

	/**
	 * Backs both grids; checkPosition is the single highlighted index, changed by the item click
	 * listener and by initData's default selection.
	 */
	private static class Adapter extends BaseAdapter {
		private List<Data> data;

		private int checkPosition;
		private boolean isLeft;

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Data getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = parent.getContext();
			ViewHolder holder;
			View view;
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater from = LayoutInflater.from(context);
				view = from.inflate(R.layout.layout_itme_information, parent, false);
				int spacing = Utils.pixel(3);
				// Splits the screen width into three columns after two gaps, e.g. a 1080-pixel
				// screen with a 9-pixel gap gives (1080 - 18) / 3 = 354 pixels.
				int w = Math.round((parent.getResources().getDisplayMetrics().widthPixels - spacing * 2) / 3.0F);
				view.setLayoutParams(new AbsListView.LayoutParams(w, Utils.pixel(isLeft ? 99 : 129)));
				view.requestLayout();
				holder.text = Utils.getTextView(view, R.id.tv, DpOrSpConstant._26);
				holder.iv_checked = (ImageView) view.findViewById(R.id.iv_checked);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			Data data1 = getItem(position);
			Drawable icon;
			// The highlighted cell shows its check mark, an accent text color and its light icon;
			// every other cell hides the mark but keeps its space with INVISIBLE.
			if (checkPosition == position) {
				holder.iv_checked.setVisibility(View.VISIBLE);
				holder.text.setTextColor(Color.parseColor(isLeft ? "#2E74FF" : "#1463FF"));
				icon = ContextCompat.getDrawable(context, data1.resId_light);
			} else {
				holder.iv_checked.setVisibility(View.INVISIBLE);
				holder.text.setTextColor(Color.parseColor("#666666"));
				icon = ContextCompat.getDrawable(context, data1.resId);
			}
			holder.text.setText(data1.text);
			// Left-icon mode puts the icon beside the text; otherwise it sits above it.
			if (isLeft) {
				holder.text.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
			} else {
				holder.text.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
			}
			return view;
		}

		private static class ViewHolder {
			private ImageView iv_checked;
			private TextView text;
		}


		private Adapter(List<Data> data, boolean isLeft) {
			this.data = data;
			this.isLeft = isLeft;
		}
	}
}
