/*
 * Calls onLoadMore when a list scroll comes to rest with the adapter's last position visible:
 * onScrolled records the last visible position, and onScrollStateChanged compares it once the idle
 * state arrives.
 */
package com.norvario.bld.adapter;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public abstract class OnRecycleScrollListener extends RecyclerView.OnScrollListener {
    private int lastVisibleItem;

    @Override
    public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem + 1 == recyclerView.getAdapter().getItemCount()) {
            onLoadMore(recyclerView);
        }
    }

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // The layout manager must be a LinearLayoutManager, or this cast fails.
        lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
    }

    protected abstract void onLoadMore(RecyclerView recyclerView);
}
