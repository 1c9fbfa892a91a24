/*
 * Shows the districts under one parent area, fetched by parentId, and returns the tapped
 * district's name and code as an activity result. startActivity passes the parent code as an
 * extra, and onCreate reads it before initViews starts the request. processResponse builds the
 * rows, with any 热门城市 group first and the rest sorted. A text box filters the rows by name, and
 * tapping a row ends the screen through onBackPressed(String, int).
 */
package com.norvario.bld.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.norvario.bld.R;
import com.norvario.bld.adapter.SortAdapter;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.SortModel;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.model.bean.CityModel;
import com.norvario.bld.utils.PinyinComparator;
import com.norvario.bld.widget.ClearEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * 选择区县
 */
public class ChooseDistrictActivity extends BaseActivity {

	/**
	 * Request code that ChooseCityActivity.onActivityResult checks; the two keys below name the
	 * extras it reads.
	 */
	public final static int REQ_CHOOSE_DISTRICT = 234;
    public static final String CHOOSE_DISTRICT_NAME = "district_name";
    public static final String CHOOSE_DISTRICT_CODE = "district_code";

	public static void startActivity(Activity act, String districtCode) {
        Intent intent = new Intent(act, ChooseDistrictActivity.class);
        // The key 'parentId' is read back in onCreate and sent as the query parameter of the same
        // name.
        intent.putExtra("parentId", districtCode);
        act.startActivityForResult(intent, REQ_CHOOSE_DISTRICT);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_district);
		// Must be read before initViews, because initViews starts the request that uses it; it is
		// null if the extra is absent.
		parentId = getIntent().getStringExtra("parentId");
		initViews();
	}

	/**
	 * Sets RESULT_OK with both extras only for a non-empty name and a code above zero. A row with
	 * code 0 gives RESULT_CANCELED and an empty intent, so the city screen stays open.
	 */
	public void onBackPressed(String districtName, int districtCode) {
		Intent intent = new Intent();
		int resultCode = RESULT_CANCELED;
		if (!TextUtils.isEmpty(districtName) && districtCode > 0) {
            resultCode = RESULT_OK;
			intent.putExtra(CHOOSE_DISTRICT_NAME, districtName);
			intent.putExtra(CHOOSE_DISTRICT_CODE, districtCode);
		}
		setResult(resultCode, intent);
		super.onBackPressed();
	}

	private ProgressBar mProgressBar;
	/**
	 * 上次页面传过来的参数
	 */
	private String parentId;
	private SortAdapter adapter;
	private List<SortModel> SourceDateList;
	/**
	 * 根据拼音来排列ListView里面的数据类
	 */
	private PinyinComparator pinyinComparator;

	private Call listDistrictCall;

	@Override
	protected void onDestroy() {
		// Ends the pending district request on destruction; the field takes the value destoryCall
		// returns.
		listDistrictCall = HttpUtil.destoryCall(listDistrictCall);
		super.onDestroy();
	}

	private void initViews() {
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		findCommonToolbar("选择区域").setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// 实例化拼音比较器
		pinyinComparator = new PinyinComparator();

		ListView sortListView = (ListView) findViewById(R.id.country_lvcountry);
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SortModel model = adapter.getItem(position);
				// A tap ends this screen at once, and the name and code go back through the
				// result.
				onBackPressed(model.getName(), model.getCode());
            }
		});

		SourceDateList = new ArrayList<>();
		adapter = new SortAdapter(SourceDateList);
		sortListView.setAdapter(adapter);

		requestData();

		// 根据输入框输入得值改变，根据输入框input过滤列表
		((ClearEditText) findView(R.id.filter_edit)).addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	private void requestData() {
		// Holds only the parentId parameter; a null parentId is put in as is.
		Map<String, String> params = new ArrayMap<>(2);
		params.put("parentId", parentId);
		// Drops any earlier district request before sending the new one, so only one can reach
		// processResponse.
		HttpUtil.cancelCall(listDistrictCall);
		listDistrictCall = HttpUtil.sendGet(UrlConstant.listDistrict, params, new HTTPCallback<CityModel>() {
			@Override
			protected void onSuccess(CityModel response) {
				// Each callback returns early once destroyed() reports true, so no view or toast
				// is touched after onDestroy.
				if (destroyed()) {
					return;
				}
				processResponse(response);
			}

			@Override
			protected void onError(int code, @NonNull String reason) {
				Log.e("listDistrict", code + ":" + reason);
				if (destroyed()) {
					return;
				}
				showToast("网络异常");
			}

			@Override
			public void onFailure(int code, @NonNull String reason) {
				if (destroyed()) {
					return;
				}
				showToast(reason);
			}
		});
	}

	private void processResponse(CityModel response) {
		// Hidden on any response, even an empty list; the failure and error paths leave it
		// showing.
		mProgressBar.setVisibility(View.GONE);
		if (response != null && response.object != null) {
			List<CityModel.Data> cityList = response.object;
			if (cityList.size() > 0) {
				SourceDateList.clear();
				List<SortModel> hotCityList = new ArrayList<>();
				SourceDateList = filledData(cityList, hotCityList);

				// 根据a-z进行排序源数据
				Collections.sort(SourceDateList, pinyinComparator);
				// Any hot group in this response is prepended after sorting, so it stays first in
				// server order.
				SourceDateList.addAll(0, hotCityList);
				adapter.updateListView(SourceDateList);
			}
		}
	}

	/**
	 * 为ListView填充数据，热门城市放入 hotCityList
	 *
	 * @return 按字母分组的区域列表
	 */
	private List<SortModel> filledData(List<CityModel.Data> cityList, List<SortModel> hotCityList) {
		List<SortModel> mSortList = new ArrayList<>();

		for (CityModel.Data group : cityList) {
			// Groups with null or empty areas add no rows.
			if (group.areas == null || group.areas.isEmpty())
				continue;
			if (group.name != null && group.name.contains("热门城市")) {
				for (CityModel.Areas city : group.areas) {
					SortModel sortModel = new SortModel();
					sortModel.setName(city.name);
					sortModel.setCode(city.areaId);
					sortModel.setSortLetters(group.name);
					hotCityList.add(sortModel);
				}
				continue;
			}
			for (CityModel.Areas city : group.areas) {
				SortModel sortModel = new SortModel();
				sortModel.setName(city.name);
				sortModel.setCode(city.areaId);
				// Group 'c' becomes section 'C'; longer, non-Latin or null names fall under '#'.
				if (group.name != null) {
					// 分组名转大写
					String pinyin = group.name.toUpperCase();
					// 正则表达式，判断分组名是否为单个英文字母
					if (pinyin.matches("[A-Z]")) {
						sortModel.setSortLetters(pinyin.toUpperCase());
					} else {
						sortModel.setSortLetters("#");
					}
				} else {
					sortModel.setSortLetters("#");
				}

				mSortList.add(sortModel);
			}
		}
		return mSortList;

	}

	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 */
	private void filterData(String filterStr) {
		List<SortModel> filterDateList = new ArrayList<>();

		// An empty query restores the full list. Otherwise, rows whose name contains the text
		// (case-sensitive) are kept and re-sorted with the pinyin comparator.
		if (TextUtils.isEmpty(filterStr)) {
			filterDateList = SourceDateList;
		} else {
			filterDateList.clear();
			for (SortModel sortModel : SourceDateList) {
				String name = sortModel.getName();
				if (name.contains(filterStr)) {
					filterDateList.add(sortModel);
				}
			}
			// 根据a-z进行排序
			Collections.sort(filterDateList, pinyinComparator);
		}

		adapter.updateListView(filterDateList);
	}

}
