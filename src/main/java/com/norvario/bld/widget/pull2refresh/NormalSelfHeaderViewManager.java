/*
 * Creates one TextView header: text at the bottom, 16dp of bottom padding, 14sp grey text.
 * RefreshLayout switches its label among three fixed texts by calling changeToPull,
 * changeToRelease and changeToRefreshing. The view is made once in the constructor, and
 * getHeaderView returns that same instance, so the layout and this manager resize and relabel one
 * shared view.
 */
package com.norvario.bld.widget.pull2refresh;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Builds the pull-down header of a RefreshLayout: a line of text telling the state of the pull.
 */
public class NormalSelfHeaderViewManager {
    private final TextView headerView;

    /**
     * The header is installed with refreshLayout.setSelfHeaderViewManager(this).
     */
    public NormalSelfHeaderViewManager(Context context, RefreshLayout refreshLayout) {
        headerView = new TextView(context);
        headerView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        // Converts 16dp to pixels for the current screen; for example, 32px at density 2, rounded
        // to a whole pixel.
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics()));
        headerView.setPadding(0, 0, 0, padding);
        headerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        headerView.setTextColor(Color.parseColor("#999999"));
        // Starts with the pull label so the header already reads correctly the first time it
        // opens.
        changeToPull();
    }

    View getHeaderView() {
        return headerView;
    }

    void changeToPull() {
        headerView.setText("下拉刷新");
    }

    void changeToRelease() {
        headerView.setText("释放刷新");
    }

    void changeToRefreshing() {
        headerView.setText("正在刷新...");
    }
}
