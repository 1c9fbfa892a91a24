/*
 * Draws the 28 LETTERS in equal slots down its height and maps the touch Y to a slot index. The
 * field choose is shared by onTouchEvent and onDraw: touch handling sets it and redraws, and
 * onDraw highlights that slot. Up or cancel resets choose to -1, clears the tint and hides the
 * popup.
 */
package com.norvario.bld.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Letter index on the right of the city list: "热" (hot cities), A to Z and "#". While it is
 * touched the letter under the finger is reported, and shown in the popup TextView if one is set.
 */
public class SideBar extends View {
    /**
     * The array order defines the slots from top to bottom; the listener receives these exact
     * strings.
     */
    public static final String[] LETTERS = {"热", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
    private TextView mTextDialog;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Upper limit for the letter size, 12sp in pixels.
     */
    private final float maxTextSize;
    // 当前触摸的字母，-1 为未触摸
    private int choose = -1;

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTextView(TextView textView) {
        mTextDialog = textView;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        onTouchingLetterChangedListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float singleHeight = (float) getHeight() / LETTERS.length;
        // The text takes at most 80% of a slot. Example: height 560 gives slots of 20px, so
        // letters are min(12sp, 16px).
        paint.setTextSize(Math.min(maxTextSize, singleHeight * 0.8F));
        Paint.FontMetrics fm = paint.getFontMetrics();
        for (int i = 0; i < LETTERS.length; i++) {
            boolean chosen = i == choose;
            paint.setColor(chosen ? Color.parseColor("#FF7A1A") : Color.parseColor("#666666"));
            paint.setTypeface(chosen ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            // Subtracting half of ascent plus descent centres the glyph box on the slot centre,
            // not the baseline.
            float y = singleHeight * i + singleHeight / 2 - (fm.ascent + fm.descent) / 2;
            canvas.drawText(LETTERS[i], getWidth() / 2F, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // End of the gesture: the highlight and popup are cleared whatever the position.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            choose = -1;
            setBackgroundColor(Color.TRANSPARENT);
            if (mTextDialog != null) {
                mTextDialog.setVisibility(View.INVISIBLE);
            }
            invalidate();
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            // The tint is set only on down, so a move does not set it again.
            setBackgroundColor(Color.parseColor("#22000000"));
        }
        // Example: height 560 and y 100 give 100 / 560 * 28 = 5, which is "E". Values outside 0 to
        // 27 are filtered out below.
        int c = (int) (event.getY() / getHeight() * LETTERS.length);
        // Each letter is reported once when the finger enters it.
        if (c != choose && c >= 0 && c < LETTERS.length) {
            if (onTouchingLetterChangedListener != null) {
                onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[c]);
            }
            if (mTextDialog != null) {
                mTextDialog.setText(LETTERS[c]);
                mTextDialog.setVisibility(View.VISIBLE);
            }
            choose = c;
            invalidate();
        }
        // Consuming every event keeps the move events coming to this view.
        return true;
    }
}
