/*
 * Shows a rating dialog for one order. A star row sets a score, a grid shows one page of rating
 * labels fetched from the server (up to four can be picked), and a text box takes a comment with a
 * running count. The constructor wires the views and requests the first label page; the replace
 * button advances pageNo and requests the next page. Confirm posts the score, the chosen labels
 * and the text, and on success hands control back through the finish listener with
 * BUTTON_POSITIVE. Dismissing the dialog cancels both in-flight requests.
 */
package com.norvario.bld.widget;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.norvario.bld.R;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.DpOrSpConstant;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.model.UserInfo;
import com.norvario.bld.model.bean.BaseModel;
import com.norvario.bld.model.bean.Label;
import com.norvario.bld.model.bean.Order;
import com.norvario.bld.utils.Utils;
import com.norvario.bld.utils.YLog;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;

public class RateDialog extends CustomDialog implements View.OnClickListener, DpOrSpConstant {
    private ViewGroup rating_bar;
    private GridView grid_view;
    private EditText et_rate_content;
    private TextView tv_count;
    private View ll_progress;
    /**
     * Label page to request next. It starts at 1, the replace button adds one, and an empty later
     * page resets it.
     */
    private int pageNo = 1;
    private final int courierId, orderId,expressOrderType;
    private final DialogInterface.OnClickListener mFinishClickListener;
    /**
     * Handles of the latest label and submit requests, kept so that a repeat request can cancel
     * the previous one and dismissal can cancel both.
     */
    private Call listLabelCall, saveEvaluationCall;

    public RateDialog(Activity activity, Order order, DialogInterface.OnClickListener finishClickListener) {
        super(activity, R.layout.layout_rate_order, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        courierId = order.deliverUserId;
        orderId = order.orderId;
        expressOrderType = order.expressOrderType;
        mFinishClickListener = finishClickListener;
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Dialog width is 90% of the screen width; for example, 1080 px gives 972 px.
            layoutParams.width = Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.9f);
            window.setAttributes(layoutParams);
        }

        View v = findViewById(R.id.layout_rate_order);

        Utils.getTextView(v, R.id.fuck_caifan, _32);

        rating_bar = (ViewGroup) v.findViewById(R.id.ll_rate);
        View.OnClickListener starClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                // Stars whose id is above the tapped one get the icon_five_pointedstar02 image,
                // and the rest get the other image. The tag stores id + 1 as the score: tapping
                // the third star (id 2) marks stars 0 to 2 and stores 3.
                for (int i = 0; i < rating_bar.getChildCount(); i++) {
                    View star = rating_bar.getChildAt(i);
                    if (star instanceof ImageView) {
                        ((ImageView) star).setImageResource(star.getId() > id ? R.mipmap.icon_five_pointedstar02 : R.mipmap.icon_five_pointedstar);
                    }
                    rating_bar.setTag(id + 1);
                }
            }
        };
        // Only ImageView children get the listener, and k numbers them 0, 1, 2 in layout order,
        // skipping other child views, so each id equals the star's position.
        for (int i = 0, k = 0; i < rating_bar.getChildCount(); i++) {
            View star = rating_bar.getChildAt(i);
            if (star instanceof ImageView) {
                star.setOnClickListener(starClick);
                star.setId(k++);
            }
        }

        View tv_replace = Utils.getTextView(v, R.id.tv_replace, _22);
        if (tv_replace != null) {
            tv_replace.setOnClickListener(this);
        }

        grid_view = (GridView) v.findViewById(R.id.grid_view);
        grid_view.setHorizontalSpacing(Utils.pixel(32));
        grid_view.setVerticalSpacing(Utils.pixel(19));

        et_rate_content = Utils.getTextView(v, R.id.et_rate_content, _22);
        if (et_rate_content != null) {
            // Sets the comment box height in pixels from Utils.pixel, then requests a new layout
            // so the height takes effect.
            et_rate_content.getLayoutParams().height = Utils.pixel(164);
            et_rate_content.requestLayout();
        }

        tv_count = Utils.getTextView(v, R.id.tv_count, _22);

        View btn_cancel = Utils.getTextView(v, R.id.btn_cancel, _32);
        if (btn_cancel != null) {
            btn_cancel.setOnClickListener(this);
        }

        View btn_confirm = Utils.getTextView(v, R.id.btn_confirm, _32);
        if (btn_confirm != null) {
            btn_confirm.setOnClickListener(this);
        }

        ll_progress = v.findViewById(R.id.ll_progress);
        ll_progress.setVisibility(View.GONE);

        // Starts loading page 1 right away; its callbacks act only while the dialog is showing.
        replace();

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                HttpUtil.destoryCall(listLabelCall);
                HttpUtil.destoryCall(saveEvaluationCall);
            }
        });

        et_rate_content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The counter shows the current length over 200, for example 37/200.
                tv_count.setText(editable.length() + "/200");
            }
        });

    }

    /**
     * Requests one page of up to 12 labels of type 1 for the current pageNo and shows the loading
     * tip. Any earlier label request is cancelled first, so only the latest page fills the grid.
     */
    private void replace() {
        Map<String, String> params = new ArrayMap<>(4);
        params.put("type", "1");
        params.put("pageNo", String.valueOf(pageNo));
        params.put("pageSize", "12");
        ll_progress.setVisibility(View.VISIBLE);
        ((TextView) ll_progress.findViewById(R.id.tv_tip)).setText("正在加载...");
        HttpUtil.cancelCall(listLabelCall);
        listLabelCall = HttpUtil.sendGet(UrlConstant.listLabel, params
                , new HTTPCallback<BaseModel<List<Label>>>() {
                    @Override
                    protected void onSuccess(BaseModel<List<Label>> model) {
                        // A response that arrives while the dialog is not showing is dropped
                        // without touching the views.
                        if (!isShowing()) return;
                        ll_progress.setVisibility(View.GONE);
                        // An empty or missing page after the first wraps paging back to page 1
                        // and reloads; an empty page 1 leaves the grid as it is.
                        if (model.object == null || model.object.isEmpty()) {
                            if (pageNo > 1) {
                                pageNo = 1;
                                replace();
                            }
                        } else {
                            // A new adapter replaces the old one, so labels chosen on the previous
                            // page are cleared.
                            grid_view.setAdapter(new Adapter(model.object));
                        }
                    }

                    @Override
                    protected void onFailure(int code, @NonNull String msg) {
                        if (!isShowing()) return;
                        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                        ll_progress.setVisibility(View.GONE);
                    }

                    @Override
                    protected void onError(int code, @NonNull String msg) {
                        YLog.e("listLabel", code + ":" + msg);
                        if (!isShowing()) return;
                        Toast.makeText(getContext(), "网络异常", Toast.LENGTH_SHORT).show();
                        ll_progress.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public void show() {
        // Hides the loading tip on each show, because replace makes it visible during
        // construction.
        ll_progress.setVisibility(View.GONE);
        super.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_replace:
                // Advances one page; if that page comes back empty, the success handler wraps back
                // to page 1.
                pageNo += 1;
                replace();
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.btn_confirm:
                Map<String, String> params = new ArrayMap<>();
                params.put("userId", String.valueOf(UserInfo.getUserId()));
                params.put("courierId", String.valueOf(courierId));
                params.put("orderId", String.valueOf(orderId));
                // labels is left out of the request when nothing is chosen.
                String labels = getLabels();
                if (labels != null) {
                    params.put("labels", labels);
                }
                params.put("type", "1");
                params.put("score", String.valueOf(getScore()));
                params.put("content", et_rate_content.getText().toString());
                ll_progress.setVisibility(View.VISIBLE);
                ((TextView) ll_progress.findViewById(R.id.tv_tip)).setText("正提交评价...");
                HttpUtil.cancelCall(saveEvaluationCall);
                // expressOrderType 2 selects the saveEvaluationQuick endpoint; any other value
                // uses saveEvaluation.
                saveEvaluationCall = HttpUtil.sendPost(expressOrderType == 2 ? UrlConstant.saveEvaluationQuick : UrlConstant.saveEvaluation, params
                        , new HTTPCallback<BaseModel>() {

                            @Override
                            protected void onSuccess(BaseModel model) {
                                if(isShowing())
                                    ll_progress.setVisibility(View.GONE);
                                // The finish listener is called even when the dialog is no longer
                                // showing; only the progress view update is guarded.
                                mFinishClickListener.onClick(RateDialog.this, BUTTON_POSITIVE);
                            }

                            @Override
                            protected void onFailure(int code, @NonNull String msg) {
                                if (!isShowing()) return;
                                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                                ll_progress.setVisibility(View.GONE);
                            }

                            @Override
                            protected void onError(int code, @NonNull String msg) {
                                YLog.e("saveEvaluation", code + ":" + msg);
                                if (!isShowing()) return;
                                Toast.makeText(getContext(), "网络异常", Toast.LENGTH_SHORT).show();
                                ll_progress.setVisibility(View.GONE);
                            }
                        });
                break;
            default:
                v.setOnClickListener(null);
                break;
        }
    }

    /**
     * The score is the tag set by the star listener, which is id + 1 of the last tapped star, or 1
     * when no star has been tapped yet.
     */
    private int getScore() {
        Object tag = rating_bar.getTag();
        return tag instanceof Integer ? (int) tag : 1;
    }

    /**
     * Joins the text of the chosen labels with commas, in the set's iteration order rather than
     * the order they were tapped. Returns null when no Adapter is set or nothing is chosen.
     */
    private String getLabels() {
        Adapter adapter = null;
        ListAdapter listAdapter = grid_view.getAdapter();
        if (listAdapter instanceof Adapter)
            adapter = (Adapter) listAdapter;
        if (adapter == null || adapter.index == null || adapter.index.size() <= 0) return null;
        StringBuilder sb = new StringBuilder();
        for (int i : adapter.index) {
            sb.append(adapter.getItem(i).label).append(",");
        }
        // Drops the trailing comma; the loop ran at least once, because the empty case returned
        // above.
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Grid adapter over one label page; it tracks which positions are selected and toggles them on
     * tap, up to four.
     */
    private static class Adapter extends BaseAdapter implements View.OnClickListener {
        /**
         * Positions within this page's list, not label ids, so they are valid only for the adapter
         * that holds them.
         */
        private Set<Integer> index;
        private List<Label> label;
        private int padding = Utils.pixel(17);

        private Adapter(List<Label> label) {
            this.label = label;
            index = new HashSet<>();
        }

        @Override
        public int getCount() {
            return label == null ? 0 : label.size();
        }

        @Override
        public Label getItem(int i) {
            return label == null ? null : label.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // New views get the listener once, and recycled views keep it. The tag is refreshed on
            // every bind, so a tap always maps to the position now shown.
            if (view == null) {
                TextView textView = new TextView(viewGroup.getContext());
                textView.setGravity(Gravity.CENTER);
                textView.setPadding(0, padding, 0, padding);
                textView.setTextColor(Color.BLACK);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, _20);
                textView.setOnClickListener(this);
                view = textView;
            }
            view.setTag(i);
            if (index.contains(i)) {
                view.setBackgroundResource(R.drawable.shape_corner_aeaeae_dedede);
            } else {
                view.setBackgroundResource(R.drawable.shape_corner_aeaeae);
            }
            ((TextView) view).setText(getItem(i).label);
            return view;
        }

        @Override
        public void onClick(View v) {
            // remove here takes the boxed position, since Set only has remove(Object).
            int index = (int) v.getTag();
            if (this.index.contains(index)) {
                this.index.remove(index);
            } else {
                // With four labels already chosen, a fifth tap shows a toast and changes nothing;
                // deselecting still works.
                if (this.index.size() >= 4) {
                    Toast.makeText(v.getContext(), "不能超过4个标签评价", Toast.LENGTH_SHORT).show();
                    return;
                }
                this.index.add(index);
            }
            // Rebinds the visible cells so their backgrounds match the new selection.
            notifyDataSetChanged();
        }
    }
}
