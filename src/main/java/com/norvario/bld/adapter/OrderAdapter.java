/*
 * Shows a user's orders in CommAdapter's paged list, which ends in a footer, and opens the
 * matching screen on tap. onBindViewHolder fills an OrderViewHolder from the Order at that
 * position, choosing icons and status backgrounds from the order's express type, type name, status
 * code and item type. It also stores the Order as the tag of the row and of its side icon. onClick
 * reads that tag back and starts a detail activity chosen by status, or the map guide from the
 * side icon.
 */
package com.norvario.bld.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvario.bld.R;
import com.norvario.bld.activity.common.AMapGuideActivity;
import com.norvario.bld.activity.my_order.DefaultOrderActivity;
import com.norvario.bld.activity.my_order.DeliveredOrderActivity;
import com.norvario.bld.activity.my_order.EvaluatedOrderActivity;
import com.norvario.bld.activity.my_order.SendingOrderActivity;
import com.norvario.bld.activity.my_order.TakingOrderActivity;
import com.norvario.bld.activity.my_order.UnPayOrderActivity;
import com.norvario.bld.activity.my_order.UnTakeOrderActivity;
import com.norvario.bld.model.bean.Order;

import java.text.DecimalFormat;

public class OrderAdapter extends CommAdapter<Order> implements View.OnClickListener {
    /**
     * Prefixes the yuan sign and keeps at most two decimals with no trailing zeros, e.g. 12.5
     * shows as ¥12.5 and 12.0 as ¥12.
     */
    private DecimalFormat df = new DecimalFormat("¥#.##");

    @Override
    public OrderViewHolder onCreateViewHolder(ViewGroup parent) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_orders_item, parent, false);
        return new OrderViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer holder fails this check, so the extra last position is left to CommAdapter.
        if (holder instanceof OrderViewHolder) {
            Order order = data.get(holder.getLayoutPosition());
            OrderViewHolder vh = (OrderViewHolder) holder;
            // Express orders (type 2) show a fixed recipient text and the express icon; other
            // orders show the receiver name and pick the icon by whether orderTypeName equals
            // 实时订单.
            if (order.expressOrderType == 2) {
                vh.tv_recipients.setText("见详情");
                vh.iv_order_type.setImageResource(R.mipmap.icon_express_order);
            } else {
                vh.tv_recipients.setText(order.receiverName);
                if ("实时订单".equals(order.orderTypeName)) {
                    vh.iv_order_type.setImageResource(R.mipmap.icon_fastcity);
                } else {
                    vh.iv_order_type.setImageResource(R.mipmap.icon_order_reservation);
                }
            }
            vh.tv_price.setText(df.format(order.price));
            vh.tv_datatime.setText(order.createTime);
            vh.tv_status.setText(order.statusName);

            // Holders are recycled, so every branch below sets the side icon's listener, tag and
            // visibility again; otherwise a row could keep the icon of an order bound to it
            // before. Statuses 1 to 4 each get their own status background. Status 5 also gets its
            // own, while any other status shares the status-6 background, and neither of these
            // shows the side icon.
            if (order.status != 1 && order.status != 2 && order.status != 3 && order.status != 4) {
                vh.ll_icon.setOnClickListener(null);
                vh.ll_icon.setTag(null);
                vh.ll_icon.setVisibility(View.GONE);
                if (order.status == 5) {
                    vh.tv_status.setBackgroundResource(R.drawable.shape_order_status_5);
                } else {
                    vh.tv_status.setBackgroundResource(R.drawable.shape_order_status_6);
                }
            } else {
                int iconId;
                switch (order.status) {
                    case 1:
                        iconId = R.mipmap.icon_fare02;
                        vh.tv_status.setBackgroundResource(R.drawable.shape_order_status_1);
                        break;
                    case 2:
                        iconId = R.mipmap.icon_fare02;
                        vh.tv_status.setBackgroundResource(R.drawable.shape_order_status_2);
                        break;
                    case 3:
                        vh.tv_status.setBackgroundResource(R.drawable.shape_order_status_3);
                        // A non-positive id marks status 3 as having no side icon, so the check
                        // below hides it.
                        iconId = -2;
                        break;
                    default:
                        iconId = R.mipmap.icon_position02;
                        vh.tv_status.setBackgroundResource(R.drawable.shape_order_status_4);
                        break;
                }
                if (iconId > 0) {
                    vh.ll_icon.setVisibility(View.VISIBLE);
                    vh.iv_icon.setImageResource(iconId);
                    vh.ll_icon.setTag(order);
                    vh.ll_icon.setOnClickListener(this);
                } else {
                    vh.ll_icon.setOnClickListener(null);
                    vh.ll_icon.setTag(null);
                    vh.ll_icon.setVisibility(View.GONE);
                }
            }
            vh.itemView.setTag(order);
            vh.itemView.setOnClickListener(this);

            // A switch on a null String throws NullPointerException, so a missing name is turned
            // into an empty string; this writes back into the Order itself.
            if (order.itemTypeName == null) {
                order.itemTypeName = "";
            }
            // The type name maps to an index and the index to an icon; names outside the five
            // listed keep -1 and fall to the generic icon.
            int index = -1;
            switch (order.itemTypeName) {
                case "卫浴":
                    index = 1;
                    break;
                case "地砖":
                    index = 0;
                    break;
                case "家具":
                    index = 3;
                    break;
                case "建材":
                    index = 2;
                    break;
                case "大件物品":
                    index = 4;
                    break;
            }
            switch (index) {
                case 0:
                    vh.iv_item_type.setImageResource(R.mipmap.ic_cz_nor);
                    break;
                case 1:
                    vh.iv_item_type.setImageResource(R.mipmap.ic_yg_nor);
                    break;
                case 2:
                    vh.iv_item_type.setImageResource(R.mipmap.ic_jc_nor);
                    break;
                case 3:
                    vh.iv_item_type.setImageResource(R.mipmap.ic_jj_nor);
                    break;
                case 4:
                    vh.iv_item_type.setImageResource(R.mipmap.ic_item_nor);
                    break;
                default:
                    vh.iv_item_type.setImageResource(R.mipmap.icon_other);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        Context context = v.getContext();
        Object tag = v.getTag();
        // Both the row and the side icon carry the Order as tag; a click from a view without one,
        // or outside an Activity context, does nothing.
        if (!(context instanceof Activity) || !(tag instanceof Order)) return;
        Activity activity = (Activity) context;
        Order order = (Order) tag;
        // The side icon opens the map guide only for status 3 or 4 and never falls through to the
        // detail screens.
        if (v.getId() == R.id.ll_icon) {
            if (order.status == 3 || order.status == 4) {
                AMapGuideActivity.startActivity(activity, order);
            }
            return;
        }
        // Each status from 1 to 6 opens its own detail screen with the order id and express type;
        // any other value opens the default screen.
        switch (order.status) {
            case 1: {
                UnPayOrderActivity.startActivity(activity, order.orderId, order.expressOrderType);
                break;
            }
            case 3: {
                TakingOrderActivity.startActivity(activity, order.orderId, order.expressOrderType);
                break;
            }
            case 4: {
                SendingOrderActivity.startActivity(activity, order.orderId, order.expressOrderType);
                break;
            }
            case 2: {
                UnTakeOrderActivity.startActivity(activity, order.orderId, order.expressOrderType);
                break;
            }
            case 5: {
                DeliveredOrderActivity.startActivity(activity, order.orderId, order.expressOrderType);
                break;
            }
            case 6: {
                EvaluatedOrderActivity.startActivity(activity, order.orderId, order.expressOrderType);
                break;
            }
            default: {
                DefaultOrderActivity.startActivity(activity, order.orderId, order.expressOrderType);
                break;
            }
        }
    }
}
