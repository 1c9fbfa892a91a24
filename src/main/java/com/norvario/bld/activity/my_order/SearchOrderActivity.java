/*
 * Lets the user enter or pick a recipient phone number and opens the order search results for it.
 * Past numbers are kept per user in the app's SharedPreferences as one "_"-joined string under the
 * user id. That string is loaded into HistoryAdapter at start and rewritten by search(). Typing
 * text that RegUtils.isPhoneNo accepts, pressing the keyboard's search action with non-empty text,
 * or tapping a history row each call search(). search() saves the history, starts
 * SearchOrderReslutActivity and finishes this screen. The delete icon wipes both the stored string
 * and the shown list.
 */
package com.norvario.bld.activity.my_order;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norvario.bld.R;
import com.norvario.bld.activity.common.BaseActivity;
import com.norvario.bld.model.DpOrSpConstant;
import com.norvario.bld.model.UserInfo;
import com.norvario.bld.utils.RegUtils;
import com.norvario.bld.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchOrderActivity extends BaseActivity implements DpOrSpConstant {

    private EditText et_search;
    private SharedPreferences mSharedPreferences;
    private HistoryAdapter mHistoryAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_order);

        et_search = Utils.getTextView(this, R.id.et_search, _24);
        mSharedPreferences = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        Utils.getTextView(this, R.id.btn_cancel, _28).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mHistoryAdapter = new HistoryAdapter();

        findViewById(R.id.iv_del).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the key leaves nothing to load on the next start; numbers is still null
                // when no history was stored, hence the null check.
                mSharedPreferences.edit().remove(String.valueOf(UserInfo.getUserId())).apply();
                if (mHistoryAdapter.numbers != null) {
                    mHistoryAdapter.numbers.clear();
                    mHistoryAdapter.notifyDataSetChanged();
                }
            }
        });

        // History is stored per user as numbers joined by "_"
        String history = mSharedPreferences.getString(String.valueOf(UserInfo.getUserId()), null);
        if (history != null) {
            // split drops trailing empty strings, so the trailing "_" written by search() adds no
            // blank row: "111_222_" gives two entries. The else branch runs only for a non-empty
            // string made solely of separators, where split returns an empty array.
            String[] split = history.split("_");
            mHistoryAdapter.numbers = new ArrayList<>();
            if (split.length > 0) {
                mHistoryAdapter.numbers.addAll(Arrays.asList(split));
            } else {
                mHistoryAdapter.numbers.add(history);
            }
        }
        ListView listView = findView(R.id.lv_history);
        listView.setAdapter(mHistoryAdapter);

        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String key = s.toString();
                // Searches as soon as the text is a valid phone number, without any key press;
                // partial input does nothing.
                if (RegUtils.isPhoneNo(key)) {
                    search(key);
                }
            }
        });
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Soft keyboards send a null event; for hardware keys only ACTION_DOWN counts, so
                // one press triggers one search, and returning true consumes it.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        && (null == event || KeyEvent.ACTION_DOWN == event.getAction())) {
                    String key = v.getText().toString();
                    if (TextUtils.isEmpty(key)) {
                        et_search.setError("请输入手机号码");
                        et_search.requestFocus();
                    } else {
                        search(key);
                    }
                    return true;
                }
                return false;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String key = parent.getAdapter().getItem(position).toString();
                search(key);
            }
        });
    }

    /**
     * Moves key to the front of the history by removing it from a copy of the list and reinserting
     * it at index 0, then writes every entry with a trailing "_". History [A, B] with key B
     * becomes "B_A_". addAll returns false for an empty list, which skips a remove that would find
     * nothing.
     */
    private void search(String key) {
        Utils.hideSoftInput(et_search);
        List<String> strings = new ArrayList<>();
        if (mHistoryAdapter.numbers != null && strings.addAll(mHistoryAdapter.numbers)) {
            strings.remove(key);
        }
        strings.add(0, key);
        StringBuilder newHis = new StringBuilder();
        for (String number : strings) {
            newHis.append(number).append("_");
        }
        mSharedPreferences.edit().putString(String.valueOf(UserInfo.getUserId()), newHis.toString()).apply();
        SearchOrderReslutActivity.startActivity(this,key);
        finish();
    }

    private static class HistoryAdapter extends BaseAdapter {

        private List<String> numbers;

        @Override
        public int getCount() {
            return numbers == null ? 0 : numbers.size();
        }

        @Override
        public String getItem(int position) {
            return numbers == null ? null : numbers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_history_searche_record, parent, false);
                textView = Utils.getTextView(convertView, R.id.tv, _28);
            } else {
                // Recycled rows are cast straight to TextView, so this relies on the inflated
                // layout's root being the same TextView that Utils.getTextView returns in the
                // first branch.
                textView = (TextView) convertView;
            }
            textView.setText(getItem(position));
            return textView;
        }
    }
}
