/*
 * Backs a grid of picked photo paths that ends in an add cell: the list always holds a trailing
 * null, addPhoto inserts before it, and getView shows each path through GlideAPP and the last cell
 * as the camera image. At most one cell shows its delete button, chosen by setCloseBtnIndex;
 * adding, removing or resetting photos clears that choice and redraws.
 */
package com.norvario.bld.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.bumptech.glide.request.RequestOptions;
import com.norvario.bld.R;
import com.norvario.bld.model.DpOrSpConstant;
import com.norvario.bld.utils.GlideAPP;
import com.norvario.bld.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class PhotoAdapter extends android.widget.BaseAdapter {
    private final List<String> data = new ArrayList<>();
    /**
     * Position whose delete button is visible, or -1 for none.
     */
    private int index = -1;
    private final float pixelSize;
    private RequestOptions options;
    private final int maxCount;
    private final int mipmapCamera;

    public PhotoAdapter(float pixelSize, int maxCount, int mipmapCamera) {
        this.pixelSize = pixelSize;
        this.maxCount = maxCount;
        this.mipmapCamera = mipmapCamera;
        this.data.add(null);
    }

    public PhotoAdapter(float pixelSize) {
        this(pixelSize, 0, 0);
    }

    public void resetCloseBtn() {
        this.index = -1;
        notifyDataSetChanged();
    }

    public int closeBtnIndex() {
        return this.index;
    }

    public void setCloseBtnIndex(int index) {
        this.index = index;
        notifyDataSetChanged();
    }

    public void addPhoto(String path) {
        if (path == null) return;
        // Inserting at size - 1 keeps the null add cell last; with photos a and b the list goes
        // from a, b, null to a, b, path, null.
        data.add(data.size() - 1, path);
        resetCloseBtn();
    }

    public void reset() {
        data.clear();
        data.add(null);
        resetCloseBtn();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public String getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VH holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_img_del, parent, false);
            // Each cell is a square of the scaled pixelSize plus a density-based margin, fixed
            // once per inflated view.
            int size = Utils.pixel(pixelSize) + Math.round(6.5F * (DpOrSpConstant.densityDpi / 160 + DpOrSpConstant.density));
            convertView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            holder = new VH();
            holder.iv_img = (ImageView) convertView.findViewById(R.id.iv_img);
            holder.ib_del = (ImageView) convertView.findViewById(R.id.ib_del);
            holder.ib_del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object tag = v.getTag();
                    // The tag is the path bound last; remove drops its first equal entry, so with
                    // the same path added twice only one copy goes per tap.
                    if (tag instanceof String && data.remove(tag)) resetCloseBtn();
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (VH) convertView.getTag();
        }
        String path = getItem(position);
        holder.ib_del.setTag(path);
        if (path == null || position == getCount() - 1) {
            // With mipmapCamera 0, as from the one-argument constructor, nothing is loaded here.
            if (mipmapCamera > 0) GlideAPP.load(Integer.valueOf(mipmapCamera), holder.iv_img);
            // The add cell shows only while the count, photos plus the add cell, is at most
            // maxCount: with maxCount 3, two photos give a count of 3 and it shows, three photos
            // give 4 and it hides. With the one-argument constructor maxCount is 0, so it is
            // always hidden.
            if (getCount() > maxCount) {
                convertView.setVisibility(View.GONE);
            } else {
                convertView.setVisibility(View.VISIBLE);
            }
        } else {
            // A cell hidden as the add cell can come back here for a photo.
            convertView.setVisibility(View.VISIBLE);
            if (options == null) {
                options = new RequestOptions()
                        .placeholder(R.mipmap.uni_loading_circle_pic)
                        .error(R.mipmap.img_photo02)
                        .centerCrop()
                        //设置如果不设置则按照默认的宽高
                        .override(Utils.pixel(pixelSize));
            }
            GlideAPP.load(path, options, holder.iv_img);
        }
        if (index == position) {
            holder.ib_del.setVisibility(View.VISIBLE);
        } else {
            holder.ib_del.setVisibility(View.GONE);
        }
        return convertView;
    }

    private static class VH {
        private ImageView iv_img;
        private ImageView ib_del;
    }
}
