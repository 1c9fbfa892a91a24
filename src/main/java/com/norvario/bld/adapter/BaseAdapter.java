/*
 * Base for RecyclerView adapters that keep their items in one list and inflate one layout per row:
 * the subclass names the layout id and wraps the inflated view in its holder, and binding stays
 * with the subclass.
 */
package com.norvario.bld.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAdapter<T, E extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<E> {
    protected final List<T> data = new ArrayList<>();

    /**
     * Neither this nor addData notifies the RecyclerView, so the caller does that after changing
     * the items.
     */
    public void setData(List<T> data) {
        this.data.clear();
        if (data == null) return;
        this.data.addAll(data);
    }

    public void addData(List<T> data) {
        if (data == null) return;
        this.data.addAll(data);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public E onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateViewHolder(LayoutInflater.from(parent.getContext()).inflate(getLayoutId(), parent, false));
    }

    protected abstract int getLayoutId();

    protected abstract E onCreateViewHolder(View itemView);
}
