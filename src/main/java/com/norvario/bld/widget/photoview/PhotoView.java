/*
 * Shows an image scaled with FIT_CENTER and turns single taps into OnViewTapListener callbacks.
 * Every touch event goes to a GestureDetector first, and only events the detector does not consume
 * reach the normal ImageView handling. The listener can be set or replaced at any time; with none
 * set, a tap is not consumed.
 */
package com.norvario.bld.widget.photoview;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * ImageView for a full-screen photo, drawn fit-center, that reports single taps.
 */
public class PhotoView extends AppCompatImageView {
    private final GestureDetector detector;
    private OnViewTapListener onViewTapListener;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // With no listener the up event is left unconsumed and falls through to
                // super.onTouchEvent.
                if (onViewTapListener == null) return false;
                onViewTapListener.onViewTap(PhotoView.this, e.getX(), e.getY());
                return true;
            }
        });
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        onViewTapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The || short-circuits, so the default handling is skipped for any event the detector
        // consumed.
        return detector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
