/*
 * Feeds a ListView with address search results: setData replaces the held list, and getView turns
 * each AddressModel into a two-line row. Whether the row has a POI name decides what goes on its
 * title line and its second line. Rows use the view-holder pattern, so the two text views are
 * found and sized once per inflated row and then reused.
 */
package com.norvario.bld.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvario.bld.R;
import com.norvario.bld.model.AddressModel;
import com.norvario.bld.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class AddressAdapter extends android.widget.BaseAdapter {
    /**
     * Owned by the adapter: setData copies the caller's items in, so later additions to or
     * removals from the caller's list are not seen until setData runs again.
     */
    private List<AddressModel> data = new ArrayList<>();

    public AddressAdapter(float poiNameTextSize, float addressTextSize) {
        this.poiNameTextSize = poiNameTextSize;
        this.addressTextSize = addressTextSize;
    }

    private float poiNameTextSize;
    private float addressTextSize;

    /**
     * A null list leaves the adapter empty; either way the ListView is told to redraw.
     */
    public void setData(List<AddressModel> data) {
        this.data.clear();
        if (data != null) this.data.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public AddressModel getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VH holder;
        if (convertView == null) {
            holder = new VH();
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_address_item_seach, parent, false);
            // The text sizes given to the constructor are applied here only, when a row is first
            // inflated; recycled rows keep them.
            holder.tv_poiName = Utils.getTextView(convertView, R.id.tv_poiName, poiNameTextSize);
            holder.tv_address = Utils.getTextView(convertView, R.id.tv_address, addressTextSize);
            convertView.setTag(holder);
        } else {
            holder = (VH) convertView.getTag();
        }
        AddressModel addressModel = getItem(position);
        // With no POI name, the address moves up to the title line and the detail, or nothing when
        // there is none, goes on the second line.
        if (TextUtils.isEmpty(addressModel.poiName)) {
            holder.tv_poiName.setText(addressModel.address);
            holder.tv_address.setText(addressModel.detail);
        } else {
            holder.tv_poiName.setText(addressModel.poiName);
            holder.tv_address.setText(addressModel.address);
        }
        return convertView;
    }

    private static class VH {
        private TextView tv_poiName;
        private TextView tv_address;
    }
}
