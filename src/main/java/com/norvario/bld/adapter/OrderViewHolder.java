/*
 * Finds and sizes the views of one order row for OrderAdapter, which fills them on bind. Text
 * views are obtained through Utils.getTextView with the size constants inherited from
 * DpOrSpConstant. The side icon block gets its divider size and right margin from Utils.pixel,
 * then starts hidden until binding shows it.
 */
package com.norvario.bld.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvario.bld.R;
import com.norvario.bld.model.DpOrSpConstant;
import com.norvario.bld.utils.Utils;

public class OrderViewHolder extends RecyclerView.ViewHolder implements DpOrSpConstant {
    public TextView tv_datatime;
    public ImageView iv_order_type;
    public TextView tv_status;
    public ImageView iv_item_type;
    public TextView tv_recipients;
    public TextView tv_price;
    public View ll_icon;
    public ImageView iv_icon;

    public OrderViewHolder(View itemView) {
        super(itemView);
        tv_datatime = Utils.getTextView(itemView, R.id.tv_datatime, _22);
        iv_order_type = (ImageView) itemView.findViewById(R.id.iv_order_type);

        tv_status = Utils.getTextView(itemView, R.id.tv_status, _24);

        iv_item_type = (ImageView) itemView.findViewById(R.id.iv_item_type);
        // The R.id.recipients view goes through the same call with size _28 but is not stored.
        Utils.getTextView(itemView, R.id.recipients, _28);
        tv_recipients = Utils.getTextView(itemView, R.id.tv_recipients, _28);
        tv_price = Utils.getTextView(itemView, R.id.tv_price, _28);

        //屏蔽itemView的点击相应
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // ll_icon's layout params are cast to RelativeLayout.LayoutParams below, so its parent in
        // the layout must be a RelativeLayout.
        ll_icon = itemView.findViewById(R.id.ll_icon);
        //线
        {
            View view = ll_icon.findViewById(R.id.fuck_caifan);
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            // The divider is set to Utils.pixel(2) wide and Utils.pixel(55) tall whatever the
            // layout file says.
            lp.width = Utils.pixel(2);
            lp.height = Utils.pixel(55);
            view.setLayoutParams(lp);
            view.requestLayout();
        }
        {
            RelativeLayout.LayoutParams lp = ((RelativeLayout.LayoutParams) ll_icon.getLayoutParams());
            lp.rightMargin = Utils.pixel(145);
            ll_icon.requestLayout();
        }
        //小车子
        {
            iv_icon = (ImageView) ll_icon.findViewById(R.id.iv_icon);
        }
        ll_icon.setVisibility(View.GONE);
    }
}
