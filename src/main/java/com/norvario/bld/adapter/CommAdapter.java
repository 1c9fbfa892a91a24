/*
 * Base for paged RecyclerView lists that end in a loading footer: the count is the rows plus one,
 * the last position has view type 1 and gets the shared Footer holder, and every other position is
 * built by the subclass. Callers add pages with addItems, reset with clearData, and report load
 * progress through setState, which changes the footer's icon and text. pagesShown turns the row
 * count back into a page number.
 */
package com.norvario.bld.adapter;

import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvario.bld.R;

import java.util.ArrayList;
import java.util.List;

public abstract class CommAdapter<T> extends RecyclerView.Adapter {
    protected final List<T> data = new ArrayList<>();

    /**
     * Neither addItems nor clearData notifies the RecyclerView; the caller does that after
     * changing rows.
     */
    public void addItems(List<T> items) {
        if (items == null) return;
        data.addAll(items);
    }

    public void clearData() {
        data.clear();
    }

    /**
     * The pages of pageSize rows that the shown rows fill, at least 1: where a failed refresh
     * leaves the page counter, as its rows stay.
     */
    public int pagesShown(int pageSize) {
        // pageSize must be positive. With pageSize 10, 25 rows give (25 + 9) / 10 = 3 pages, and
        // no rows give 1.
        return Math.max(1, (data.size() + pageSize - 1) / pageSize);
    }

    public static final int LOADING = 0;//加载中
    public static final int NOMORE = 1;//没有更多数据了
    public static final int ERRO = 2;//网络出错了
    public static final int LOADMORE = 3;//显示可以加载更多
    public static final int HIDE = 4;//暂时隐藏

    /**
     * Does nothing until the footer holder has been created, that is until the footer position has
     * been laid out once.
     */
    public void setState(int state) {
        if (mFooter != null)
            mFooter.setState(state);
    }

    @Override
    public int getItemCount() {
        // The extra position is the footer, so subclasses binding rows must skip the last
        // position, as OrderAdapter does by checking the holder type.
        return data.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < data.size()) return 0;
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            // The footer holder is reused while it is not attached; one still attached (as during
            // a change animation) gets a fresh one, which setState then reaches.
            if (mFooter == null || mFooter.itemView.getParent() != null) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_recycleview_foot, parent, false);
                mFooter = new Footer(view);
            }
            return mFooter;
        }
        return onCreateViewHolder(parent);
    }

    protected abstract RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent);

    private Footer mFooter;

    private static class Footer extends RecyclerView.ViewHolder {
        private ImageView iv;
        private TextView tv;
        private AnimationDrawable ad;

        /**
         * The icon's drawable must be an AnimationDrawable, or the cast fails; setState starts and
         * stops it.
         */
        private Footer(View view) {
            super(view);
            iv = (ImageView) view.findViewById(R.id.iv_normal_refresh_header_chrysanthemum);
            ad = (AnimationDrawable) iv.getDrawable();
            tv = (TextView) view.findViewById(R.id.tv_normal_refresh_header_status);
        }

        /**
         * 设置最后一个条目的状态
         */
        private void setState(int state) {
            // LOADING shows the spinning icon with its text; NOMORE, ERRO and LOADMORE stop the
            // animation and show text only; HIDE hides both. Any other value only sets the
            // load-more text and leaves visibility and animation as they were.
            switch (state) {
                case LOADING:
                    iv.setVisibility(View.VISIBLE);
                    tv.setVisibility(View.VISIBLE);
                    if (!ad.isRunning()) ad.start();
                    tv.setText("加载中...");
                    break;
                case NOMORE:
                    tv.setVisibility(View.VISIBLE);
                    if (ad.isRunning()) ad.stop();
                    iv.setVisibility(View.GONE);
                    tv.setText("没有更多了");
                    break;
                case ERRO:
                    tv.setVisibility(View.VISIBLE);
                    if (ad.isRunning()) ad.stop();
                    iv.setVisibility(View.GONE);
                    tv.setText("网络错误");
                    break;
                case LOADMORE:
                    tv.setVisibility(View.VISIBLE);
                    if (ad.isRunning()) ad.stop();
                    iv.setVisibility(View.GONE);
                    tv.setText("上拉加载更多");
                    break;
                case HIDE:
                    tv.setVisibility(View.GONE);
                    if (ad.isRunning()) ad.stop();
                    iv.setVisibility(View.GONE);
                    break;
                default:
                    tv.setText("上拉加载更多");
                    break;
            }
        }
    }
}
