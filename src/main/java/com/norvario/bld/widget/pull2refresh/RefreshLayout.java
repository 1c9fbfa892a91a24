/*
 * Turns a downward drag over the content into a header that grows above it, and a release far
 * enough down into a refresh. onInterceptTouchEvent takes the gesture from the child once
 * startDragIfPulled sees the finger move down past the touch slop while the last child cannot
 * scroll up. onTouchEvent then sizes the header and picks its label. Both paths share downY,
 * dragging and refreshing. While refreshing, every touch goes to the default handling until
 * endRefreshing collapses the header. Nothing happens until setSelfHeaderViewManager has installed
 * a header, because a null headerView turns both handlers off.
 */
package com.norvario.bld.widget.pull2refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * Pull-to-refresh around one child (a list). Pulling down while the child is at its top opens the
 * header; released past the header's height it starts refreshing and calls the listener, and it
 * stays open until endRefreshing().
 */
public class RefreshLayout extends LinearLayout {

    public interface OnRefreshingListener {
        void onRefresh();
    }

    /**
     * Distance a finger must move before the motion counts as a drag, scaled for this screen by
     * ViewConfiguration.
     */
    private final int touchSlop;
    // Pull needed to refresh, and the header's height while refreshing.
    private final int refreshHeight;
    private NormalSelfHeaderViewManager headerViewManager;
    private View headerView;
    private OnRefreshingListener onRefreshingListener;
    private boolean refreshing, dragging;
    private float downY;

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 56dp in pixels; for example, 168 at density 3.
        refreshHeight = Math.round(56 * getResources().getDisplayMetrics().density);
    }

    public void setSelfHeaderViewManager(NormalSelfHeaderViewManager manager) {
        // Installing a new manager removes the previous header first, so only one header sits at
        // index 0.
        if (headerView != null) removeView(headerView);
        headerViewManager = manager;
        headerView = manager.getHeaderView();
        // Index 0 puts the header above the content. Zero height keeps it hidden until a drag
        // resizes it.
        addView(headerView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
    }

    public void setOnRefreshingListener(OnRefreshingListener listener) {
        onRefreshingListener = listener;
    }

    public void endRefreshing() {
        refreshing = false;
        // setHeaderHeight(0) also puts the label back to the pull text.
        setHeaderHeight(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (headerView == null || refreshing) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each new gesture starts undragged and is measured from where the finger went
                // down.
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfPulled(ev);
                break;
        }
        // Once this returns true, the rest of the gesture comes to onTouchEvent instead of the
        // child.
        return dragging;
    }

    /** A pull down past the touch slop, while the content is at its top, starts the drag from here. */
    private void startDragIfPulled(MotionEvent ev) {
        if (!dragging && ev.getY() - downY > touchSlop && !contentCanScrollUp()) {
            dragging = true;
            // Measuring again from the point where the drag began makes the header grow from zero
            // instead of jumping by the slop.
            downY = ev.getY();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (headerView == null || refreshing) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                // Claiming the down lets this view receive the moves when no child took the
                // gesture.
                return true;
            case MotionEvent.ACTION_MOVE:
                startDragIfPulled(ev);
                if (dragging) {
                    // The header follows the finger at half speed.
                    int height = Math.max(0, Math.round((ev.getY() - downY) / 2));
                    // For example, a 120px pull gives a 60px header. With refreshHeight at 168,
                    // the label turns to release once the finger is 336px below the drag start.
                    setHeaderHeight(height);
                    if (height >= refreshHeight) headerViewManager.changeToRelease();
                    else headerViewManager.changeToPull();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // The choice uses the last height set during the moves, not where the up event
                    // landed.
                    if (headerView.getLayoutParams().height >= refreshHeight) {
                        refreshing = true;
                        // The header snaps to exactly refreshHeight, so a longer pull does not
                        // leave a taller header open.
                        setHeaderHeight(refreshHeight);
                        headerViewManager.changeToRefreshing();
                        // The header stays open from here on; only endRefreshing closes it.
                        if (onRefreshingListener != null) onRefreshingListener.onRefresh();
                    } else {
                        setHeaderHeight(0);
                    }
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private boolean contentCanScrollUp() {
        // The content is taken to be the last child. If the header is the only child, the content
        // counts as unable to scroll, so a pull can still start.
        View content = getChildAt(getChildCount() - 1);
        return content != headerView && content.canScrollVertically(-1);
    }

    private void setHeaderHeight(int height) {
        if (headerView == null) return;
        headerView.getLayoutParams().height = height;
        headerView.requestLayout();
        // Every collapse to zero, whether from a short drag or from endRefreshing, restores the
        // pull label.
        if (height == 0) headerViewManager.changeToPull();
    }
}
