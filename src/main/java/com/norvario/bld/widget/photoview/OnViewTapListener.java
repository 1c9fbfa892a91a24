package com.norvario.bld.widget.photoview;

import android.view.View;

/**
 * Single tap on a PhotoView; x and y are in the view's own coordinates.
 */
public interface OnViewTapListener {
    void onViewTap(View view, float x, float y);
}
