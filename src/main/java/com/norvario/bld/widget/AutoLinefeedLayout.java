/*
 * Flow layout: onMeasure measures every child that is not GONE, then runs place as a dry run to
 * learn the content size. onLayout runs place again with the real content width and positions the
 * children. Both passes use the same wrapping rule, so the positions agree with the measured size.
 * The LayoutParams overrides make every child carry MarginLayoutParams, which place casts to
 * without checking.
 */
package com.norvario.bld.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new line when the next child does not fit.
 * Children's margins are honoured.
 */
public class AutoLinefeedLayout extends ViewGroup {

    public AutoLinefeedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Lays the children out again after they were added or changed.
     */
    public void relayoutToAlign() {
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an UNSPECIFIED width nothing ever wraps, and all children go on one line.
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // With zero used space, each child may be as wide as the whole content area.
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            }
        }
        // The dry run only adds up sizes; nothing is positioned yet.
        int[] size = place(maxWidth, false);
        // resolveSize takes the exact size for EXACTLY and caps at the given size for AT_MOST.
        setMeasuredDimension(resolveSize(size[0] + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(size[1] + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Uses the final width, which may differ from the limit onMeasure used when the parent
        // overrides the measurement.
        place(r - l - getPaddingLeft() - getPaddingRight(), true);
    }

    /**
     * Walks the measured children line by line, laying them out when layout is true. Returns the
     * used width and height, without padding.
     */
    private int[] place(int maxWidth, boolean layout) {
        int x = 0, y = 0, lineHeight = 0, usedWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int width = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int height = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // The x > 0 test lets a child wider than the line sit alone on its own line instead of
            // wrapping forever. Example: maxWidth 300 and widths 120, 120, 120: the third child
            // sees 240 + 120 > 300 and moves to y = lineHeight.
            if (x > 0 && x + width > maxWidth) {
                y += lineHeight;
                x = lineHeight = 0;
            }
            if (layout) {
                // Margins shift the child inside its slot; the slot itself already includes them.
                int left = getPaddingLeft() + x + lp.leftMargin;
                int top = getPaddingTop() + y + lp.topMargin;
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            }
            x += width;
            usedWidth = Math.max(usedWidth, x);
            // A line is as tall as its tallest child, margins included.
            lineHeight = Math.max(lineHeight, height);
        }
        // Height is the finished lines plus the last line; with no visible children the result is
        // {0, 0}.
        return new int[]{usedWidth, y + lineHeight};
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Rejecting other types makes the framework convert them through generateLayoutParams, so
        // the cast in place holds.
        return p instanceof MarginLayoutParams;
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Margins are kept when they are already present; plain params get zero margins.
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }
}
