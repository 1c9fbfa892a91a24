/*
 * Lets the user pick a city and then a district, and returns both to the caller as one activity
 * result. startActivity opens this screen for a result. initViews wires the list, side letter bar
 * and search box, then fetches the city list over HTTP. processResponse turns the grouped response
 * into SortModel rows, with hot cities first and the rest sorted, and hands them to the adapter.
 * Tapping a city stores it in model and opens ChooseDistrictActivity with its code. When that
 * screen answers OK, onActivityResult merges the city and the district into this screen's result
 * and leaves.
 */
package com.norvario.bld.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvario.bld.R;
import com.norvario.bld.adapter.SortAdapter;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.SortModel;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.model.bean.CityModel;
import com.norvario.bld.utils.PinyinComparator;
import com.norvario.bld.utils.YLog;
import com.norvario.bld.widget.ClearEditText;
import com.norvario.bld.widget.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;

/**
 * 选择城市
 */
public class ChooseCityActivity extends BaseActivity {

	/**
	 * Request code used by startActivity; the caller receives the result under it, with extras
	 * named by the four keys below.
	 */
	public final static int REQ_CHOOSE_CITY = 123;
	public static final String CHOOSE_CITY_NAME = "city_name";
	public static final String CHOOSE_CITY_CODE = "city_code";
    public static final String CHOOSE_DISTRICT_NAME = "district_name";
    public static final String CHOOSE_DISTRICT_CODE = "district_code";
	// 记录选择的市
    private SortModel model;

	public static void startActivity(Activity act) {
		Intent intent = new Intent();
		intent.setClass(act, ChooseCityActivity.class);
		act.startActivityForResult(intent, REQ_CHOOSE_CITY);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_city);
		initViews();
	}

	/**
	 * Sets RESULT_OK with all four extras only when cityName is non-empty and cityCode is above
	 * zero; otherwise it sets RESULT_CANCELED with an empty intent. The district values are not
	 * checked, so a district code of -1 from onActivityResult is passed on as is. The result is
	 * set before the inherited back handling runs.
	 */
	public void onBackPressed(String cityName, int cityCode, String districtName, int districtCode) {
		Intent intent = new Intent();
		int resultCode = RESULT_CANCELED;
		if (!TextUtils.isEmpty(cityName) && cityCode > 0) {
			resultCode = RESULT_OK;
			intent.putExtra(CHOOSE_CITY_NAME, cityName);
			intent.putExtra(CHOOSE_CITY_CODE, cityCode);
            intent.putExtra(CHOOSE_DISTRICT_NAME, districtName);
            intent.putExtra(CHOOSE_DISTRICT_CODE, districtCode);
		}
		setResult(resultCode, intent);
		super.onBackPressed();
	}

	private ProgressBar mProgressBar;
	private ListView sortListView;
	private SortAdapter adapter;
	private List<SortModel> SourceDateList;
	/**
	 * 根据拼音来排列ListView里面的数据类
	 */
	private PinyinComparator pinyinComparator;

	/**
	 * Pending city-list request, kept so that a new request or onDestroy can cancel it.
	 */
	private Call listCityCall;

	@Override
	protected void onDestroy() {
		// Ends the pending request when the screen goes away; the field takes the value
		// destoryCall returns.
		listCityCall = HttpUtil.destoryCall(listCityCall);
		super.onDestroy();
	}

	private void initViews() {
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		findCommonToolbar("选择城市").setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// 实例化拼音比较器
		pinyinComparator = new PinyinComparator();

		SideBar sideBar = findView(R.id.sidrbar);
		TextView dialog = findView(R.id.dialog);
		sideBar.setTextView(dialog);

		// 设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = adapter.getPositionForSection(s.charAt(0));//返回得到当前字母的位置
				if (position != -1) {
					sortListView.setSelection(position);//绑定在了ListView上面了
				}

			}
		});

		sortListView = (ListView) findViewById(R.id.country_lvcountry);
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Kept in a field because the district screen answers later, in onActivityResult,
                // which needs this city's name and code.
                model = adapter.getItem(position);
                // The city code travels as a string and becomes the district screen's parentId
                // query value.
                ChooseDistrictActivity.startActivity(ChooseCityActivity.this, String.valueOf(model.getCode()));
			}
		});

		// The adapter starts with an empty list; rows appear only after processResponse hands it
		// the loaded data.
		SourceDateList = new ArrayList<>();
		adapter = new SortAdapter(SourceDateList);
		sortListView.setAdapter(adapter);
		// 请求城市数据
		requestData();

		ClearEditText mClearEditText = findView(R.id.filter_edit);

		// 根据输入框输入得值改变
		mClearEditText.addTextChangedListener(new TextWatcher() {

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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// All three checks are needed: only an OK answer to the district request, after a city was
		// tapped, builds a result. A cancelled district pick leaves this screen open.
		if (resultCode == RESULT_OK && requestCode == ChooseDistrictActivity.REQ_CHOOSE_DISTRICT && model != null) {
            if (data != null) {
                // Defaults to -1 when the extra is absent.
                int district = data.getIntExtra(ChooseDistrictActivity.CHOOSE_DISTRICT_CODE, -1);
                String districtName = data.getStringExtra(ChooseDistrictActivity.CHOOSE_DISTRICT_NAME);
                onBackPressed(model.getName(), model.getCode(), districtName, district);
            }
		}
	}

	private void requestData() {
		// Cancels any earlier list request so that only one can deliver a response.
		HttpUtil.cancelCall(listCityCall);
		listCityCall = HttpUtil.sendGet(UrlConstant.listCity, null, new HTTPCallback<CityModel>() {
			@Override
			protected void onSuccess(CityModel response) {
				// Each callback returns early once destroyed() reports true, so no view or toast
				// is touched after the screen is gone.
				if (destroyed()) {
					return;
				}
				processResponse(response);
			}

			@Override
			public void onFailure(int code, @NonNull String reason) {
				if (destroyed()) {
					return;
				}
				showToast(reason);
			}

			@Override
			protected void onError(int code, @NonNull String reason) {
				YLog.e("listCity", code + ":" + reason);
				if (destroyed()) {
					return;
				}
				showToast("网络异常");
			}
		});
	}

	private void processResponse(CityModel response) {
		// The spinner hides on any response, even an empty one; the failure and error paths leave
		// it showing.
		mProgressBar.setVisibility(View.GONE);
		if (response != null && response.object != null) {
			List<CityModel.Data> cityList = response.object;
			if (cityList.size() > 0) {
				SourceDateList.clear();
				List<SortModel> hotCityList = new ArrayList<>();
				// SourceDateList now points at the new list of lettered rows; hot cities go only
				// into hotCityList.
				SourceDateList = filledData(cityList, hotCityList);

				// 根据a-z进行排序源数据
				Collections.sort(SourceDateList, pinyinComparator);
				// Hot cities are inserted after sorting, so they stay at the head in server order,
				// ahead of the A-Z groups.
				SourceDateList.addAll(0, hotCityList);
				adapter.updateListView(SourceDateList);
			}
		}
	}

	/**
	 * 为ListView填充数据，热门城市放入 hotCityList
	 *
	 * @return 按字母分组的城市列表
	 */
	private List<SortModel> filledData(List<CityModel.Data> cityList, List<SortModel> hotCityList) {
		List<SortModel> mSortList = new ArrayList<>();

        for (CityModel.Data group : cityList) {
            // Groups with null or empty areas add no rows.
            if (group.areas == null || group.areas.isEmpty())
                continue;
            // A group whose name contains 热门城市 feeds hotCityList, using the group name itself as
            // the section label, and is kept out of the sorted list.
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
                // The section letter comes from the group name: 'b' becomes 'B' and matches [A-Z];
                // 'AB', a Chinese name or a null name all get '#'.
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

		// An empty query shows the full source list, hot cities first. Any other query keeps the
		// rows whose name contains it as a case-sensitive substring, then sorts the matches, hot
		// cities included, with the pinyin comparator.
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
