/*
 * Lists sorted names with a letter header shown on the first row of each initial. getView asks
 * getSectionForPosition for the row's section and shows the header only when getPositionForSection
 * finds that same row first; updateListView swaps the whole list and redraws.
 */
package com.norvario.bld.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.norvario.bld.R;
import com.norvario.bld.model.SortModel;

import java.util.List;

public class SortAdapter extends android.widget.BaseAdapter implements SectionIndexer {
    /**
     * Held by reference, not copied; every item needs a non-empty sort string, since its first
     * character is read.
     */
    private List<SortModel> list;

    public SortAdapter(List<SortModel> list) {
        this.list = list;
    }

    public void updateListView(List<SortModel> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public SortModel getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SortModel mContent = getItem(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_city_item, parent, false);
            viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.title);
            viewHolder.tvLetter = (TextView) convertView.findViewById(R.id.catalog);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Rows with the same initial get a header only at the first of them, so for headers to
        // mark groups the list must be ordered by sort letter; e.g. in Aba, Bei, Ash the A header
        // appears on Aba only.
        int section = getSectionForPosition(position);
        if (position == getPositionForSection(section)) {
            viewHolder.tvLetter.setVisibility(View.VISIBLE);
            viewHolder.tvLetter.setText(mContent.getSortLetters());
        } else {
            viewHolder.tvLetter.setVisibility(View.GONE);
        }
        viewHolder.tvTitle.setText(this.list.get(position).getName());
        return convertView;
    }

    @Override
    public int getSectionForPosition(int position) {
        // The section is the character code of the upper-cased first letter, e.g. 'a' or 'A'
        // gives 65, as getPositionForSection compares.
        return list.get(position).getSortLetters().toUpperCase().charAt(0);
    }

    @Override
    public int getPositionForSection(int section) {
        // Linear scan from the top, returning the first row whose upper-cased initial matches, or
        // -1 when none does; getView runs it for every bound row.
        for (int i = 0; i < getCount(); i++) {
            String sortStr = list.get(i).getSortLetters();
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    final static class ViewHolder {
        TextView tvLetter;
        TextView tvTitle;
    }
}
