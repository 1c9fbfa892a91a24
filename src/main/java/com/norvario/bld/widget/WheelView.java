/*
 * offsetY is the scroll position in pixels, and row i is centred when offsetY equals i *
 * itemHeight. The GestureDetector turns drags into setOffset calls and flings into OverScroller
 * runs, and computeScroll copies the scroller's position into offsetY on each frame. Once the
 * finger is up and the scroller is idle, snap either starts a 200 ms scroll to the nearest row or,
 * when already resting on it, commits the selection and calls the listener. So a gesture usually
 * ends with two snaps: one that starts the scroll and one from computeScroll after it. moving
 * marks a settle still due, and touching keeps snapping from happening mid-drag. setSeletion skips
 * all of this.
 */
package com.norvario.bld.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel showing five rows; the middle row is the selection. It scrolls with a drag or a
 * fling and always comes to rest on a row; a tap on a row scrolls it to the middle. The listener
 * hears each new selection the user settles on.
 */
public class WheelView extends View {

    public interface OnWheelViewListener {
        void onSelected(int selectedIndex, String item);
    }

    /**
     * Sets the measured height, and onDraw draws one more row beyond these on each side.
     */
    private static final int VISIBLE_COUNT = 5;

    private final List<String> items = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final OverScroller scroller;
    private final GestureDetector detector;
    private final float textSize;
    /**
     * 2.5 times the 16sp text, for example 40px at a density of 1.
     */
    private final int itemHeight;
    // Scroll position in pixels; at rest it is selectedIndex * itemHeight.
    private int offsetY;
    private int selectedIndex;
    /**
     * moving: a settle to a row is still due. touching: a finger is down.
     */
    private boolean moving, touching;
    private OnWheelViewListener onWheelViewListener;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        itemHeight = Math.round(textSize * 2.5F);
        paint.setTextAlign(Paint.Align.CENTER);
        scroller = new OverScroller(context);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops a running fling, so touching the wheel catches it.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                moving = true;
                // distanceY is positive when the finger moves up, which raises the offset and
                // brings later rows into the middle.
                setOffset(offsetY + Math.round(distanceY));
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                moving = true;
                // Velocity is negated to match onScroll's direction. The fling is bounded to 0 to
                // maxOffset.
                scroller.fling(0, offsetY, 0, Math.round(-velocityY), 0, 0, 0, maxOffset());
                ViewCompat.postInvalidateOnAnimation(WheelView.this);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Counts whole rows from the centre. Example: itemHeight 40, height 200 and a tap
                // at y 185 give (185 - 100) / 40 = 2.125, so two rows down.
                int rows = Math.round((e.getY() - getHeight() / 2F) / itemHeight);
                scrollToIndex(selectedIndex + rows);
                return true;
            }
        });
    }

    public void setOnWheelViewListener(OnWheelViewListener listener) {
        onWheelViewListener = listener;
    }

    /**
     * Replaces the rows; the selection is kept where it still fits, otherwise the last row.
     */
    public void setItems(List<String> list) {
        items.clear();
        if (list != null) items.addAll(list);
        // Clamps the old selection to the new size; an empty list gives index 0.
        setSeletion(selectedIndex);
        requestLayout();
    }

    /**
     * Selects and shows the row at once, without telling the listener. Works before layout.
     */
    public void setSeletion(int position) {
        scroller.forceFinished(true);
        moving = false;
        selectedIndex = clamp(position);
        // Jumps straight to rest. snap will then see no change, so the listener stays silent.
        offsetY = selectedIndex * itemHeight;
        invalidate();
    }

    public int getSeletedIndex() {
        return selectedIndex;
    }

    /**
     * The selected row's text, or "" when there are no rows.
     */
    public String getSeletedItem() {
        return items.isEmpty() ? "" : items.get(selectedIndex);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        paint.setTextSize(textSize);
        float textWidth = 0;
        for (String item : items) {
            textWidth = Math.max(textWidth, paint.measureText(item));
        }
        // One row height is added to the widest text as horizontal room.
        int width = Math.round(textWidth) + itemHeight + getPaddingLeft() + getPaddingRight();
        int height = itemHeight * VISIBLE_COUNT + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no rows, touches are not consumed and go to the parent.
        if (items.isEmpty()) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            // Keeps a surrounding bottom sheet or scroll view from taking the drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        int action = event.getActionMasked();
        // Stays true for down and move events, and turns false on up or cancel.
        touching = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
        detector.onTouchEvent(event);
        // The detector runs first, so a fling started by this up event has already made the
        // scroller busy, and computeScroll snaps later. A drag without a fling snaps here.
        if (!touching && scroller.isFinished()) {
            snap();
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            setOffset(scroller.getCurrY());
            ViewCompat.postInvalidateOnAnimation(this);
        } else if (moving && !touching) {
            snap();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Centre of the padded content area; the selection band is one row tall around it.
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2F;
        float centerX = getWidth() / 2F;
        paint.setColor(Color.parseColor("#DDDDDD"));
        canvas.drawLine(0, centerY - itemHeight / 2F, getWidth(), centerY - itemHeight / 2F, paint);
        canvas.drawLine(0, centerY + itemHeight / 2F, getWidth(), centerY + itemHeight / 2F, paint);
        int middle = offsetY / itemHeight;
        // Example: offsetY 120 and itemHeight 40 give middle 3, so rows 0 to 6 are drawn. The
        // extra row on each side covers rows sliding in at the edges.
        int first = Math.max(0, middle - VISIBLE_COUNT / 2 - 1);
        int last = Math.min(items.size() - 1, middle + VISIBLE_COUNT / 2 + 1);
        for (int i = first; i <= last; i++) {
            float dy = i * itemHeight - offsetY;
            // A row is highlighted while it is within half a row of the centre.
            boolean center = Math.abs(dy) < itemHeight / 2F;
            paint.setColor(center ? Color.parseColor("#333333") : Color.parseColor("#AAAAAA"));
            paint.setTextSize(center ? textSize : textSize * 0.85F);
            Paint.FontMetrics fm = paint.getFontMetrics();
            canvas.drawText(items.get(i), centerX, centerY + dy - (fm.ascent + fm.descent) / 2, paint);
        }
    }

    private int clamp(int position) {
        // For an empty list min gives -1, which max lifts to 0.
        return Math.max(0, Math.min(position, items.size() - 1));
    }

    private int maxOffset() {
        return Math.max(0, (items.size() - 1) * itemHeight);
    }

    private void setOffset(int y) {
        // Clamping here means drags and flings never go past the first or last row.
        offsetY = Math.max(0, Math.min(y, maxOffset()));
        invalidate();
    }

    private void scrollToIndex(int index) {
        int target = clamp(index) * itemHeight;
        moving = true;
        // Always 200 ms, however far the target is.
        scroller.startScroll(0, offsetY, 0, target - offsetY, 200);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Scrolls to the nearest row, or, once resting on it, makes it the selection.
     */
    private void snap() {
        // Example: offsetY 130 and itemHeight 40 give 3.25, rounded to 3. Target 120 differs from
        // 130, so a scroll starts instead of a commit.
        int index = clamp(Math.round((float) offsetY / itemHeight));
        if (index * itemHeight != offsetY) {
            scrollToIndex(index);
            return;
        }
        moving = false;
        // Coming back to the same row does not call the listener again.
        if (index != selectedIndex) {
            selectedIndex = index;
            if (onWheelViewListener != null) {
                onWheelViewListener.onSelected(index, items.get(index));
            }
        }
    }
}
