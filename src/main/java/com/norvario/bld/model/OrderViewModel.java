/*
 * Builds and fills the widgets of an order-detail screen: a bottom-sheet price picker, an
 * extra-info panel that animates open and shut, and static holder classes that look up their views
 * once in the constructor and later copy fields of an Order or CalPrice into them. The holders
 * share no state with each other. For the expandable panel, the caller must keep the
 * RetractView/ExpandRetractAction pair that dealShowMore returns and pass it back on the next
 * toggle. Several steps wait for the first global layout pass so they can read real view heights,
 * then unregister themselves so they run only once.
 */
package com.norvario.bld.model;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.ta.utdid2.android.utils.StringUtils;
import com.norvario.bld.R;
import com.norvario.bld.adapter.PhotoAdapter;
import com.norvario.bld.model.bean.CalPrice;
import com.norvario.bld.model.bean.Order;
import com.norvario.bld.model.bean.TeamModel;
import com.norvario.bld.utils.GlideAPP;
import com.norvario.bld.utils.Utils;
import com.norvario.bld.widget.AutoLinefeedLayout;
import com.norvario.bld.widget.WaveView;
import com.norvario.bld.widget.WheelView;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class OrderViewModel implements DpOrSpConstant {


	/**
	 * Returns a non-cancelable bottom sheet holding a wheel of prices; the caller still has to
	 * show it. The wheel lists minPrice, minPrice+1 and so on, up to but not including maxPrice,
	 * each written with String.valueOf(double). So min 10 and max 13 give "10.0", "11.0" and
	 * "12.0", and min >= max gives an empty wheel.
	 */
	public static BottomSheetDialog showPlusPriceDialog(Activity activity
			, double minPrice, double maxPrice, final OnPlusPriceListener listener) {
		final BottomSheetDialog dialog = new BottomSheetDialog(activity);
		View contentView = View.inflate(activity, R.layout.layout_plus_price_wheel, null);
		final WheelView wheel_view = (WheelView) contentView.findViewById(R.id.wheel_view);
		List<String> items = new ArrayList<>();
		for (double i = minPrice; i < maxPrice; i++)
			items.add(String.valueOf(i));
		wheel_view.setItems(items);

		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only confirm, and only with a listener, reports a value. Both buttons then reach
				// dialog.cancel(), which is the only way the sheet closes.
				if (v.getId() == R.id.tv_confirm && listener != null) {
					String selectedItem = wheel_view.getSeletedItem();
					try {
						double v1 = Double.parseDouble(selectedItem);
						listener.onSelected(v1);
					} catch (NumberFormatException e) {
						// When the selected text does not parse as a number, the selected index is
						// compared with the midpoint of the two prices, and the listener receives
						// minPrice or maxPrice instead.
						final double seletedIndex = wheel_view.getSeletedIndex();

						if (seletedIndex < (minPrice + maxPrice) / 2)
							listener.onSelected(minPrice);
						else
							listener.onSelected(maxPrice);
					}
				}

				dialog.cancel();
			}
		};
		TextView tv_cancel, tv_confirm;
		tv_cancel = Utils.getTextView(contentView, R.id.tv_cancel, _28);
		if (tv_cancel != null)
			tv_cancel.setOnClickListener(onClickListener);

		Utils.getTextView(contentView, R.id.tv_title, _32);

		tv_confirm = Utils.getTextView(contentView, R.id.tv_confirm, _28);
		if (tv_confirm != null)
			tv_confirm.setOnClickListener(onClickListener);

		dialog.setContentView(contentView);
		// BottomSheetDialog wraps the content in this frame. Its height is known only after
		// layout, which is why the work waits for a one-shot global layout listener.
		final View sheet = dialog.findViewById(R.id.design_bottom_sheet);
		if (sheet != null)
			sheet.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					sheet.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					final BottomSheetBehavior from = BottomSheetBehavior.from(sheet);
					// The peek height is at least Utils.pixel(509), or the sheet's own height if
					// larger, and the state is set to expanded so the whole wheel shows at once.
					from.setPeekHeight(Math.max(Utils.pixel(509), sheet.getHeight()));
					from.setState(BottomSheetBehavior.STATE_EXPANDED);

					sheet.forceLayout();
				}
			});
		// Back presses and outside taps do nothing, so the two buttons must stay wired.
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * After bottom's first layout, sets scroll's bottom margin to bottom's measured height so a
	 * bar over the bottom does not hide the end of the scroll content. scroll must carry
	 * RelativeLayout.LayoutParams or the cast throws. A null bottom does nothing.
	 */
	public static void setMarginBottom(final View scroll, final View bottom) {
		if (bottom == null) return;
		bottom.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				bottom.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) scroll.getLayoutParams();
				layoutParams.bottomMargin = bottom.getHeight();
				scroll.requestLayout();
			}
		});
	}

	public interface OnPlusPriceListener {
		void onSelected(double price);
	}

	/**
	 * show_more's selected flag records whether the panel is open. If selected, the panel
	 * collapses and the label and arrow switch back. If not, the first time (no holder yet, or an
	 * empty panel) layout_expand_order is inflated into ll_more at its natural height with no
	 * animation; later times animate the expansion. The flag flips at the end so the next call
	 * takes the other path.
	 */
	public static Pair<RetractView, ExpandRetractAction> dealShowMore(RetractView v, ExpandRetractAction action, TextView show_more, ViewGroup ll_more, ScrollView scroll) {
		final boolean selected = show_more.isSelected();
		if (selected) {
			action = expandRetract(action, true, ll_more, scroll);
			show_more.setText("展开更多信息");
			show_more.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(show_more.getContext(), R.mipmap.btn_drop_down), null);
		} else {
			if (v == null || ll_more.getChildCount() == 0) {
				// Clears any leftover child so the panel always holds exactly one inflated layout.
				ll_more.removeAllViews();
				final View view = LayoutInflater.from(ll_more.getContext()).inflate(R.layout.layout_expand_order, ll_more, false);
				v = new RetractView(view);
				ll_more.addView(view);
			} else {
				action = expandRetract(action, false, ll_more, scroll);
			}

			show_more.setText("收起更多信息");
			show_more.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(show_more.getContext(), R.mipmap.btn_retract), null);
		}
		show_more.setSelected(!selected);
		return Pair.create(v, action);
	}

	/**
	 * One action is reused per panel. setDiretion cancels any queued step before the new chain is
	 * posted, so a collapse and an expansion never run at the same time. A diretion of true means
	 * collapse.
	 */
	private static ExpandRetractAction expandRetract(ExpandRetractAction action, boolean diretion, ViewGroup ll_more, ScrollView scroll) {
		if (action == null) action = new ExpandRetractAction(ll_more, scroll);
		action.setDiretion(diretion);
		ll_more.post(action);
		return action;
	}

	/**
	 * Changes ll_more's layout height by one step per run and reposts itself until it is done.
	 * Weak references let the views be collected while a step is still queued; run simply stops
	 * once the panel is gone.
	 */
	public static class ExpandRetractAction implements Runnable {

		private WeakReference<ScrollView> scrollView;
		private WeakReference<View> moreView;
		private boolean isRetract;
		/**
		 * Target height for expansion; stays 0 until it is recorded in setDiretion.
		 */
		private int originalHeight;

		public ExpandRetractAction(View moreView, ScrollView scrollView) {
			this.moreView = new WeakReference<>(moreView);
			this.scrollView = new WeakReference<>(scrollView);
		}

		/**
		 * Called before each post. The current height is stored as the expansion target only if it
		 * exceeds Utils.pixel(256) and no such height is stored yet. So the height seen when the
		 * first collapse starts becomes the target for every later expansion.
		 */
		public void setDiretion(boolean isRetract) {
			this.isRetract = isRetract;
			final View view = moreView.get();
			if (view != null) {
				view.removeCallbacks(this);

				final int minExpandedHeight = Utils.pixel(256);
				if (originalHeight < minExpandedHeight) {
					final int h = view.getHeight();
					if (h > minExpandedHeight) originalHeight = h;
				}
			}
		}

		// Steps the height by 30px every 30ms until fully collapsed or expanded
		@Override
		public void run() {
			final View ll_more = moreView.get();
			if (ll_more == null) return;
			int height = ll_more.getHeight();
			if (isRetract) {
				// Collapsing from 100px gives 70, 40, 10; then -20 < 0 pins the height to 0 and
				// ends the chain.
				if ((height -= 30) < 0) {
					ll_more.getLayoutParams().height = 0;
					ll_more.requestLayout();
					return;
				}
			} else {
				// Expanding from 0 toward an originalHeight of 600 gives 30, 60 ... 600; then 630
				// > 600 sets 630 and ends without reposting.
				if ((height += 30) > originalHeight) {
					ll_more.getLayoutParams().height = height;
					ll_more.requestLayout();
					return;
				}
			}

			ll_more.getLayoutParams().height = height;
			ll_more.requestLayout();

			// While expanding, scrolls to the panel's bottom edge so the growing part stays in
			// view.
			if (!isRetract) {
				final ScrollView scrollView = this.scrollView.get();
				if (scrollView != null)
					scrollView.scrollTo(scrollView.getScrollX(), ll_more.getBottom());
			}

			ll_more.postDelayed(this, 30);
		}
	}

	/**
	 * Holds the views of the inflated extra-info panel. Some views are looked up twice by the same
	 * id under two field names: setData writes the camel-case fields and setMoreData writes the
	 * underscore fields.
	 */
	public static class RetractView {
		public final TextView tv_limit;
		public final View ll_team;
		public final TextView tv_distance_carry;
		public final TextView tv_upstairs_type;
		public final TextView tv_floor;
		public final GridView gv_receive;
		public final GridView gv_sign;
		public final LinearLayout ll_sign, ll_receive;
		public final TextView tv_order_type, tv_reach_time, tv_goods, tv_goods_value, tv_goods_weight, tv_carry_way, tvLimitHeight, tvDistanceCarry, tvUpstairsType, tvFloor;
		public final TextView fuck_caifan_4;
		public AutoLinefeedLayout afl_team;
		public final EvaluateView mEvaluateView;

		/**
		 * Evaluation block inside the panel. Every part starts hidden, and each setter shows its
		 * part only when given usable data. Each setter returns the view it is responsible for.
		 */
		public static class EvaluateView {
			private final TextView courier;
			private final TextView tv_name;
			private final LinearLayout ll_rate;
			private final AutoLinefeedLayout tag;
			private final TextView tv_content;

			private EvaluateView(View view) {
				courier = Utils.getTextView(view, R.id.courier, _22);
				tv_name = Utils.getTextView(view, R.id.tv_name, _26);
				ll_rate = (LinearLayout) view.findViewById(R.id.ll_rate);
				tag = (AutoLinefeedLayout) view.findViewById(R.id.tag);
				tv_content = (TextView) view.findViewById(R.id.tv_content);

				// courier and tv_name are null-checked, but the other three views must exist in
				// the layout or these calls throw.
				if (courier != null) courier.setVisibility(View.GONE);
				if (tv_name != null) tv_name.setVisibility(View.GONE);
				ll_rate.setVisibility(View.GONE);
				tag.setVisibility(View.GONE);
				tv_content.setVisibility(View.GONE);
			}

			/**
			 * A null name leaves both views hidden; tv_name is returned either way.
			 */
			public TextView setCourierName(String courierName) {
				if (courierName != null) {
					courier.setVisibility(View.VISIBLE);
					tv_name.setText(courierName);
					tv_name.setVisibility(View.VISIBLE);
				}
				return tv_name;
			}

			/**
			 * Makes sure the text starts with the three-character prefix. The first three
			 * characters get grey, smaller text and the rest get dark, larger text. For example,
			 * "good" becomes the prefix plus "good", seven characters, with spans 0–3 and 3–7.
			 * Null leaves the view hidden.
			 */
			public TextView setEvaluateContent(String evaluateContent) {
				if (evaluateContent != null) {
					if (!evaluateContent.startsWith("评价："))
						evaluateContent = "评价：" + evaluateContent;
					SpannableString spannableString = new SpannableString(evaluateContent);
					spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#969696")), 0, 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					spannableString.setSpan(new AbsoluteSizeSpan(Utils.pixel(22)), 0, 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#010101")), 3, evaluateContent.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					spannableString.setSpan(new AbsoluteSizeSpan(Utils.pixel(26)), 3, evaluateContent.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					tv_content.setText(spannableString);
					tv_content.setVisibility(View.VISIBLE);
				}
				return tv_content;
			}

			/**
			 * A rate outside 0..5 returns the row untouched. Otherwise the row is rebuilt with
			 * five stars: rate 3 gives three icon_five_pointedstar then two
			 * icon_five_pointedstar02, and rate 0 gives five of the second icon. All five images
			 * share one LayoutParams object.
			 */
			public LinearLayout setStarRate(int rate) {
				if (rate < 0 || rate > 5) {
					return ll_rate;
				}

				ll_rate.removeAllViews();
				ll_rate.setVisibility(View.VISIBLE);

				final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				final int margin = Utils.pixel(9);
				layoutParams.leftMargin = layoutParams.topMargin = layoutParams.rightMargin = layoutParams.bottomMargin = margin;
				for (int i = 0; i < 5; i++) {
					final AppCompatImageView imageView = new AppCompatImageView(ll_rate.getContext());
					if (i < rate) {
						imageView.setImageResource(R.mipmap.icon_five_pointedstar);
					} else {
						imageView.setImageResource(R.mipmap.icon_five_pointedstar02);
					}
					imageView.setLayoutParams(layoutParams);
					ll_rate.addView(imageView);
				}

				return ll_rate;
			}

			/**
			 * A null or empty argument returns tag unchanged. Each label becomes a padded TextView
			 * centred inside a FrameLayout with horizontal padding. relayoutToAlign runs once,
			 * after every label is added.
			 */
			public AutoLinefeedLayout setLabels(String... labels) {
				if (labels == null || labels.length <= 0) {
					return tag;
				}
				tag.removeAllViews();
				tag.setVisibility(View.VISIBLE);
				final int textPadding = Utils.pixel(12), marginh = Utils.pixel(16.5F);
				final Context tagContext = tag.getContext();
				final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams.gravity = Gravity.CENTER;
				for (String label : labels) {
					FrameLayout frameLayout = new FrameLayout(tagContext);
					frameLayout.setPadding(marginh, 0, marginh, 0);
					TextView textView = new AppCompatTextView(tagContext);
					textView.setPadding(textPadding, textPadding, textPadding, textPadding);
					textView.setBackgroundResource(R.drawable.shape_corner_aeaeae_dedede);
					textView.setGravity(Gravity.CENTER);
					textView.setText(label);
					textView.setLayoutParams(layoutParams);
					textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, _20);
					frameLayout.addView(textView);
					tag.addView(frameLayout);
				}
				tag.relayoutToAlign();

				return tag;
			}
		}

		public RetractView(View view) {
			tvFloor = Utils.getTextView(view, R.id.tv_floor, _28);
			tvUpstairsType = Utils.getTextView(view, R.id.tv_upstairs_type, _28);
			tvDistanceCarry = Utils.getTextView(view, R.id.tv_distance_carry, _28);
			tvLimitHeight = Utils.getTextView(view, R.id.tv_limit, _28);

			// These Utils.getTextView calls discard their result; the views they touch are never
			// written later.
			Utils.getTextView(view, R.id.fuck_caifan, _26);
			tv_order_type = Utils.getTextView(view, R.id.tv_order_type, _28);
			Utils.getTextView(view, R.id.fuck_caifan_1, _26);
			tv_reach_time = Utils.getTextView(view, R.id.tv_reach_time, _28);
			Utils.getTextView(view, R.id.fuck_caifan_2, _26);
			tv_goods = Utils.getTextView(view, R.id.tv_goods, _28);
			Utils.getTextView(view, R.id.fuck_caifan_3, _26);
			tv_goods_value = Utils.getTextView(view, R.id.tv_goods_value, _28);
			Utils.getTextView(view, R.id.fuck_caifan_4, _26);
			tv_goods_weight = Utils.getTextView(view, R.id.tv_goods_weight, _28);
			Utils.getTextView(view, R.id.fuck_caifan_5, _26);
			tv_carry_way = Utils.getTextView(view, R.id.tv_carry_way, _28);
			Utils.getTextView(view, R.id.fuck_caifan_6, _26);
			ll_team = view.findViewById(R.id.ll_team);
			Utils.getTextView(ll_team, R.id.tv_team, _26);
			// afl_team is looked up inside ll_team, so ll_team must be present in the inflated
			// layout.
			afl_team = (AutoLinefeedLayout) ll_team.findViewById(R.id.afl_team);

			gv_receive = (GridView) view.findViewById(R.id.gv_receive);
			gv_sign = (GridView) view.findViewById(R.id.gv_sign);
			ll_sign = (LinearLayout) view.findViewById(R.id.ll_sign_img);
			ll_receive = (LinearLayout) view.findViewById(R.id.ll_receive_img);

			mEvaluateView = new EvaluateView(view);

			tv_limit = (TextView) view.findViewById(R.id.tv_limit);
			tv_distance_carry = (TextView) view.findViewById(R.id.tv_distance_carry);
			tv_upstairs_type = (TextView) view.findViewById(R.id.tv_upstairs_type);
			tv_floor = (TextView) view.findViewById(R.id.tv_floor);
			fuck_caifan_4 = (TextView) view.findViewById(R.id.fuck_caifan_4);
		}

		/**
		 * Fills the panel from an Order. A null appointServiceTime shows fixed text in place of a
		 * time.
		 */
		public void setData(Order order) {
			tv_order_type.setText(order.orderTypeName);
			if (order.appointServiceTime == null) {
				this.tv_reach_time.setText("尽快送达");
			} else {
				this.tv_reach_time.setText(order.appointServiceTime);
			}
			tv_goods.setText(order.itemTypeName == null ? "" : order.itemTypeName);
			// "#.##元" keeps at most two decimals: 12.5 shows as "12.5元" and 3.0 as "3元".
			tv_goods_value.setText(new DecimalFormat("#.##元").format(order.goodsValue));
			// priceType 1 picks the weight unit; any other value picks the volume unit.
			if (order.priceType == 1) {
				tv_goods_weight.setText(new DecimalFormat("#.##公斤").format(order.weight));
			} else {
				tv_goods_weight.setText(new DecimalFormat("#.##立方").format(order.weight));
			}

			tv_carry_way.setText(order.distributionModeName == null ? "" : order.distributionModeName);
			tvLimitHeight.setText(StringUtils.isEmpty(order.limitHeight) ? "无" : order.limitHeight);
			tvDistanceCarry.setText(order.horizontalDistance + "米");
			tvUpstairsType.setText(order.upstairsType == 1 ? "楼梯" : "电梯");
			tvFloor.setText(order.floorNum + "层");
			// A null team list hides the team row; otherwise the team names are copied in list
			// order.
			if (order.appointTeamList == null) {
				setTeams(null);
			} else {
				String[] teams = new String[order.appointTeamList.size()];
				int i = 0;
				for (TeamModel teamModel : order.appointTeamList) {
					teams[i++] = teamModel.name;
				}
				setTeams(teams);
			}

			// Each image field is a comma-separated URL list. Its section is made visible only
			// when the string is non-empty, and each grid gets its own adapter.
			if (order.receivedImage != null && !"".equals(order.receivedImage)) {
				ll_receive.setVisibility(View.VISIBLE);
				final PhotoAdapter photoAdapter = new PhotoAdapter(183);
				for (String res : order.receivedImage.split(",")) {
					photoAdapter.addPhoto(res);
				}
				gv_receive.setAdapter(photoAdapter);
			}
			if (order.signImage != null && !"".equals(order.signImage)) {
				ll_sign.setVisibility(View.VISIBLE);
				PhotoAdapter photoAdapter;
				photoAdapter = new PhotoAdapter(183);
				for (String sign : order.signImage.split(",")) {
					photoAdapter.addPhoto(sign);
				}
				gv_sign.setAdapter(photoAdapter);
			}
		}

		/**
		 * Fills the same panel from separate values. order_type "2" picks one label; any other
		 * value, null included, picks the other.
		 */
		public void setMoreData(String order_type, String reach_time, String goods, String goods_value,
		                        String goods_weight, String carry_way, String[] teams, int cengshu
				, int weightCubicTon, String jzxd, double flatDistance, int upstairsType) {
			tv_order_type.setText("2".equals(order_type) ? "预约订单" : "实时订单");
			if (reach_time == null) {
				tv_reach_time.setText("尽快送达");
			} else {
				tv_reach_time.setText(reach_time);
			}
			tv_goods.setText(goods == null ? "" : goods);
			tv_goods_value.setText(goods_value + "元");
			tv_carry_way.setText(carry_way == null ? "" : carry_way);
			tv_floor.setText(cengshu + "层");
			// weightCubicTon 1 sets the caption and the "kg" suffix for weight; any other value
			// sets them for volume with "m³".
			fuck_caifan_4.setText(weightCubicTon == 1 ? "重量" : "体积");
			tv_goods_weight.setText(weightCubicTon == 1 ? (goods_weight + "kg") : (goods_weight + "m³"));

			tv_limit.setText(jzxd);
			tv_distance_carry.setText(flatDistance + "米");
			tv_upstairs_type.setText(upstairsType == 1 ? "楼梯" : "电梯");

			setTeams(teams);
		}

		/**
		 * Null hides the row. Otherwise the row is cleared and rebuilt with one chip per name, and
		 * all chips share one LayoutParams with Utils.pixel(20) side margins. An empty array shows
		 * the row with no chips.
		 */
		private void setTeams(String[] teams) {
			if (teams == null) {
				ll_team.setVisibility(View.GONE);
			} else {
				ll_team.setVisibility(View.VISIBLE);
				final Context tagContext = afl_team.getContext();
				afl_team.removeAllViews();
				int marginh = Utils.pixel(18.5F);
				int marginv = Utils.pixel(10.5F);
				final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams.leftMargin = layoutParams.rightMargin = Utils.pixel(20);
				for (String team : teams) {
					TextView textView = new TextView(tagContext);
					textView.setBackgroundResource(R.drawable.shape_corner_eff2f4);
					textView.setPadding(marginh, marginv, marginh, marginv);
					textView.setGravity(Gravity.CENTER);
					textView.setLayoutParams(layoutParams);
					textView.setTextColor(Color.BLACK);
					textView.setText(team);
					afl_team.addView(textView);
				}
			}
		}
	}

	public static class PayButtonView {
		public final View itemView;
		public final TextView tv_need_pay, tv_pay_money, tv_discount, btn_pay;

		public PayButtonView(View view) {
			itemView = view;
			tv_need_pay = Utils.getTextView(view, R.id.tv_need_pay, _26);
			tv_pay_money = Utils.getTextView(view, R.id.tv_pay_money, _30);
			tv_discount = Utils.getTextView(view, R.id.tv_discount, _22);
			btn_pay = Utils.getTextView(view, R.id.btn_pay, _32);
		}

		public void setData(Order order) {
			// The "¥#.##" pattern shows 25.5 as ¥25.5 and 25.456 as ¥25.46.
			tv_pay_money.setText(new DecimalFormat("¥#.##").format(order.price));
			// A discount from 1 to 99 is divided by ten: 85 shows as 8.5 and 80 as 8. Zero, 100
			// and anything outside that range show the no-discount text.
			if (order.discount > 0 && order.discount < 100) {
				DecimalFormat decimalFormat = new DecimalFormat("#.#");
				final String s = decimalFormat.format((double) order.discount / 10);
				tv_discount.setText("已享受协议价折扣：" + s + "折");
			} else {
				tv_discount.setText("未享受协议价折扣");
			}
		}

		/**
		 * Same as setData but reads a CalPrice. The prefix and suffix here are literal text inside
		 * the DecimalFormat pattern, so 85 produces the same string as setData does.
		 */
		public void setPrice(CalPrice price) {
			tv_pay_money.setText(new DecimalFormat("¥#.##").format(price.price));
			if (price.discount > 0 && price.discount < 100) {
				DecimalFormat decimalFormat = new DecimalFormat("已享受协议价折扣：#.#折");
				final String s = decimalFormat.format((double) price.discount / 10);
				tv_discount.setText(s);
			} else {
				tv_discount.setText("未享受协议价折扣");
			}
		}
	}

	public static class OrderHeadView {
		public final WaveView wave_view;
		public final ImageView iv_order_progress;
		public TextView tv_order_id, tv_cancel, tv_modify, tv_goods_position, tv_create_time;

		/**
		 * currentState is a drawable resource id, set directly on the progress image.
		 */
		public OrderHeadView(final Activity activity, int currentState) {
			wave_view = (WaveView) activity.findViewById(R.id.wave_view);
			iv_order_progress = (ImageView) activity.findViewById(R.id.iv_order_progress);
			iv_order_progress.setImageResource(currentState);

			// After the first layout, sets the image's top and bottom margins and sizes the wave
			// to the image plus both margins, with Utils.pixel(153) as the minimum. For example, a
			// 200px image with margins of 32px and 55px gives 287.
			iv_order_progress.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					iv_order_progress.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					final int height = iv_order_progress.getHeight();
					final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) iv_order_progress.getLayoutParams();
					layoutParams.topMargin = Utils.pixel(32);
					layoutParams.bottomMargin = Utils.pixel(55);
					final int totalHeight = height + layoutParams.topMargin + layoutParams.bottomMargin;
					iv_order_progress.setLayoutParams(layoutParams);

					wave_view.getLayoutParams().height = Math.max(totalHeight, Utils.pixel(153));
					iv_order_progress.requestLayout();
					wave_view.requestLayout();
				}
			});

			Utils.getTextView(activity, R.id.fuck_caifan, _26);
			tv_order_id = Utils.getTextView(activity, R.id.tv_order_id, _28);
			tv_cancel = Utils.getTextView(activity, R.id.tv_cancel, _24);
			tv_modify = Utils.getTextView(activity, R.id.tv_modify, _24);
			tv_goods_position = Utils.getTextView(activity, R.id.tv_goods_position, _24);
			Utils.getTextView(activity, R.id.fuck_caifan_1, _26);
			tv_create_time = Utils.getTextView(activity, R.id.tv_create_time, _28);
		}

		public void setData(Order order) {
			tv_order_id.setText(String.valueOf(order.orderId));
			tv_create_time.setText(order.createTime);
		}

		/**
		 * Each state setter changes only the views it names and returns this for chaining. Changes
		 * an earlier setter made to other views stay in place.
		 */
		public OrderHeadView setSending(View.OnClickListener onClickListener) {
			this.tv_goods_position.setVisibility(View.VISIBLE);
			this.tv_goods_position.setOnClickListener(onClickListener);

			this.tv_cancel.setVisibility(View.GONE);
			this.tv_modify.setVisibility(View.GONE);
			return this;
		}

		/**
		 * One listener serves both buttons and receives the clicked view.
		 */
		public OrderHeadView setDelivered(View.OnClickListener onClickListener) {
			tv_cancel.setText("删除");

			tv_modify.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icon_evaluate, 0, 0, 0);
			tv_modify.setText("评价");
			tv_modify.setTextColor(Color.parseColor("#4985FB"));

			tv_modify.setOnClickListener(onClickListener);
			tv_cancel.setOnClickListener(onClickListener);
			return this;
		}

		public OrderHeadView setEvaluated(View.OnClickListener onClickListener) {
			this.tv_goods_position.setVisibility(View.GONE);

			tv_modify.setText("删除");
			tv_modify.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icon_order_delete, 0, 0, 0);
			// Copies the cancel button's background so the modify button matches it.
			tv_modify.setBackgroundDrawable(tv_cancel.getBackground());
			tv_modify.setTextColor(Color.parseColor("#333333"));

			this.tv_cancel.setVisibility(View.GONE);
			tv_modify.setOnClickListener(onClickListener);
			return this;
		}

		/**
		 * Hides both action buttons and the header graphics, and calls stop on the wave view.
		 */
		public OrderHeadView setDefault() {
			tv_modify.setVisibility(View.GONE);
			tv_cancel.setVisibility(View.GONE);

			wave_view.setVisibility(View.GONE);
			iv_order_progress.setVisibility(View.GONE);
			wave_view.stop();
			return this;
		}
	}

	public static class UserInfoView {
		public final TextView tv_sender_address, tv_sender_name_tel, tv_recipient_address, tv_recipient_name_tel;
		public final GridView siv;

		public UserInfoView(View itemView) {
			tv_sender_address = Utils.getTextView(itemView, R.id.tv_sender_address, _28);
			tv_sender_name_tel = Utils.getTextView(itemView, R.id.tv_sender_name_tel, _24);
			tv_recipient_address = Utils.getTextView(itemView, R.id.tv_recipient_address, _28);
			tv_recipient_name_tel = Utils.getTextView(itemView, R.id.tv_recipient_name_tel, _24);

			siv = (GridView) itemView.findViewById(R.id.siv);
		}

		/**
		 * For expressOrderType 2, the overload below gets the sender's name and mobile as its
		 * second argument and receiverMobile as its third. After that overload reorders its
		 * arguments, the name and mobile land in tv_sender_name_tel, the receiver mobile in
		 * tv_recipient_address and the styled remark in tv_recipient_name_tel.
		 */
		public void setUserInfo(Order order) {
			if (order.expressOrderType == 2) {
				setUserInfo(order.senderAddress, order.senderName + "       " + order.senderMobile
						, order.receiverMobile, order.receiveRemark, order.receiveInvoiceImage);
			} else {
				setUserInfo(order.senderAddress, order.receiverAddress,
						order.senderName + "       " + order.senderMobile,
						order.receiverName + "       " + order.receiverMobile);
			}
		}

		/**
		 * A null argument leaves that view's current text unchanged.
		 */
		public void setUserInfo(CharSequence sender_address, CharSequence recipient_address
				, CharSequence sender_name_tel, CharSequence recipient_name_tel) {
			if (sender_address != null)
				tv_sender_address.setText(sender_address);
			if (recipient_address != null)
				tv_recipient_address.setText(recipient_address);
			if (sender_name_tel != null)
				tv_sender_name_tel.setText(sender_name_tel);
			if (recipient_name_tel != null)
				tv_recipient_name_tel.setText(recipient_name_tel);
		}

		public void setUserInfo(String sender_address, String recipient_address
				, String sender_name_tel, String remark, String imgUrls) {
			// The prefix is five characters and always gets grey, smaller styling. Only a non-null
			// remark makes the text longer than five characters and gets the darker, larger span;
			// a null remark shows the prefix alone.
			remark = remark == null ? "补充信息：" : ("补充信息：" + remark);
			final int length = remark.length();
			final SpannableStringBuilder builder = new SpannableStringBuilder(remark);
			builder.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), 0, 5, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			builder.setSpan(new AbsoluteSizeSpan(Utils.pixel(24)), 0, 5, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			if (length > 5) {
				builder.setSpan(new ForegroundColorSpan(Color.parseColor("#323232")), 5, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				builder.setSpan(new AbsoluteSizeSpan(Utils.pixel(28)), 5, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			setUserInfo(sender_address, sender_name_tel, recipient_address, builder);

			if (imgUrls != null) {
				// "a,b" adds two photos. "," splits to an empty array, so the whole string is
				// added as one entry. "" splits to a single empty entry.
				String[] split = imgUrls.split(",");
				final PhotoAdapter adapter = new PhotoAdapter(183);
				if (split.length > 0) {
					for (String aSplit : split)
						adapter.addPhoto(aSplit);
				} else {
					adapter.addPhoto(imgUrls);
				}
				siv.setAdapter(adapter);
			}

		}
	}

	public static class ContactCourierView {
		public final ImageView iv_portrait;
		public final TextView tv_name;

		/**
		 * The portrait is forced to a Utils.pixel(68) square. The call and message buttons share
		 * one listener, which receives whichever view was tapped.
		 */
		public ContactCourierView(View view, View.OnClickListener onClickListener) {
			iv_portrait = (ImageView) view.findViewById(R.id.iv_portrait);
			final ViewGroup.LayoutParams layoutParams = iv_portrait.getLayoutParams();
			final int width = Utils.pixel(68);
			layoutParams.width = layoutParams.height = width;
			iv_portrait.setLayoutParams(layoutParams);
			iv_portrait.requestLayout();

			Utils.getTextView(view, R.id.fuck_caifan, _22);
			tv_name = Utils.getTextView(view, R.id.tv_name, _26);
			view.findViewById(R.id.ib_call).setOnClickListener(onClickListener);
			view.findViewById(R.id.ib_send_msg).setOnClickListener(onClickListener);
		}

		public void setData(Order order) {
			// Loads the photo circle-cropped through GlideAPP, with the default portrait used as
			// both the placeholder and the error image.
			GlideAPP.load(order.photoUrl, new RequestOptions().circleCrop().error(R.mipmap.img_head_portrait).placeholder(R.mipmap.img_head_portrait), iv_portrait);
			tv_name.setText(order.deliverUserName);
		}
	}

	public static class GoodsInfoView {
		public final TextView tv_express_charges, et_real_remark
				, tv_plused, tv_coupon, tv_remark, tv_distance;
		public final View tv_plus;

		public GoodsInfoView(Activity activity, View.OnClickListener onClickListener) {
			Utils.getTextView(activity, R.id.fuck_caifan, _26);
			tv_express_charges = Utils.getTextView(activity, R.id.tv_express_charges, _28);
			tv_distance = Utils.getTextView(activity, R.id.tv_distance, _22);
			et_real_remark = Utils.getTextView(activity, R.id.et_real_remark, _28);
			Utils.getTextView(activity, R.id.fuck_caifan_1, _26);
			tv_plused = Utils.getTextView(activity, R.id.tv_plused, _28);
			tv_plus = Utils.getTextView(activity, R.id.tv_plus, _28);
			// Without a listener, the increase button is hidden.
			if (tv_plus != null) {
				if (onClickListener == null)
					tv_plus.setVisibility(View.GONE);
				else
					tv_plus.setOnClickListener(onClickListener);
			}
			Utils.getTextView(activity, R.id.fuck_caifan_2, _26);
			tv_coupon = Utils.getTextView(activity, R.id.tv_coupon, _28);
			Utils.getTextView(activity, R.id.fuck_caifan_3, _26);
			tv_remark = Utils.getTextView(activity, R.id.tv_remark, _28);
		}

		public void setData(Order order) {
			et_real_remark.setText(order.realTimeRemark);
			tv_express_charges.setText("￥" + order.price + "元");
			String expressCharges = "";
			// Builds the surcharge suffix: weather only, night only, or weather then night
			// separated by a semicolon. With neither surcharge the suffix stays empty.
			if (order.nightAddPrice > 0 || order.weatherAddPrice > 0){
				expressCharges += "，含:";
				if (order.weatherAddPrice > 0){
					expressCharges += "特殊天气" + order.weatherAddPrice + "元";
					if (order.nightAddPrice > 0){
						expressCharges += ";夜间" + order.nightAddPrice + "元";
					}
				}else {
					expressCharges += "夜间" + order.nightAddPrice + "元";
				}
			}
			// Type 2 orders blank the distance line; other types show the distance in brackets,
			// followed by any surcharge suffix.
			if (order.expressOrderType == 2) {
				tv_distance.setText("");
			}else
				tv_distance.setText("（" + order.distance + "公里" + expressCharges + "）");
			tv_plused.setText(new DecimalFormat("#.##元").format(order.orderIncrease));
			tv_coupon.setText(order.couponPrice + "元");
			tv_remark.setText(order.remark);
		}
	}
}
