/*
 * Draws a fixed-length password entry as one row of cells, with a filled circle for each typed
 * character in place of the text. onSizeChanged splits the width into maxCount equal cells, and
 * every draw method reuses that cell width, center and underline length. onTextChanged records the
 * character count and the caret index, then redraws. onSelectionChanged pins the caret to the end,
 * so input only grows or shrinks from the right. The psdType attribute picks either a bordered row
 * with dividers and a highlighted current cell, or a short underline under each cell.
 */
package com.norvario.bld.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;

import com.norvario.bld.R;

public class PayPsdInputView extends AppCompatEditText {
    /**
     * Values of psdType; any other value draws only the circles, with no border or underline.
     */
    private static final int psdType_weChat = 0;
    private static final int psdType_bottomLine = 1;
    private Paint circlePaint;
    private Paint bottomLinePaint;
    private int radius = 10;
    private float cX;
    private int textLength = 0;
    private int maxCount = 6;
    private int circleColor = Color.BLACK;
    private int bottomLineColor = Color.GRAY;
    private int bottomLineLength;
    private int height;

    private int borderColor = Color.GRAY;
    private int divideLineWidth = 2;
    private int divideLineColor = Color.GRAY;

    private int focusedColor = Color.BLUE;
    private RectF rectF = new RectF();
    private RectF focusedRecF = new RectF();

    private Paint borderPaint;
    private Paint divideLinePaint;
    private int divideLineWStartX;

    private int psdType = psdType_weChat;
    private int rectAngle = 0;

    private int position = 0;
    private float startX, startY;

    private OnTextChangedListener mOnTextChangedListener;

    public PayPsdInputView(Context context) {
        super(context);
        initPaint();
        setBackgroundColor(Color.TRANSPARENT);
        setCursorVisible(false);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxCount)});
    }

    /**
     * Reads layout attributes over the field defaults. It must run before initPaint and the length
     * filter, because the paints copy the colors and widths when they are created and the filter
     * copies maxCount. The one-argument constructor skips it and keeps the defaults.
     */
    private void getAtt(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PayPsdInputView);
        try {
            maxCount = typedArray.getInt(R.styleable.PayPsdInputView_maxCount, maxCount);
            circleColor = typedArray.getColor(R.styleable.PayPsdInputView_circleColor, circleColor);
            bottomLineColor = typedArray.getColor(R.styleable.PayPsdInputView_bottomLineColor, bottomLineColor);
            radius = typedArray.getDimensionPixelOffset(R.styleable.PayPsdInputView_radius, radius);
            divideLineWidth = typedArray.getDimensionPixelSize(R.styleable.PayPsdInputView_divideLineWidth, divideLineWidth);
            divideLineColor = typedArray.getColor(R.styleable.PayPsdInputView_divideLineColor, divideLineColor);
            psdType = typedArray.getInt(R.styleable.PayPsdInputView_psdType, psdType);
            rectAngle = typedArray.getDimensionPixelOffset(R.styleable.PayPsdInputView_rectAngle, rectAngle);
            focusedColor = typedArray.getColor(R.styleable.PayPsdInputView_focusedColor, focusedColor);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            typedArray.recycle();
        }
    }

    public PayPsdInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getAtt(context, attrs);
        initPaint();
        setBackgroundColor(Color.TRANSPARENT);
        setCursorVisible(false);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxCount)});
    }

    private void initPaint() {
        circlePaint = getPaint(5, Paint.Style.FILL, circleColor);
        bottomLinePaint = getPaint(2, Paint.Style.FILL, bottomLineColor);
        borderPaint = getPaint(3, Paint.Style.STROKE, borderColor);
        divideLinePaint = getPaint(divideLineWidth, Paint.Style.FILL, divideLineColor);
    }

    private Paint getPaint(int strokeWidth, Paint.Style style, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(style);
        paint.setColor(color);
        paint.setAntiAlias(true);
        return paint;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        height = h;
        // Cell geometry uses integer division. For w = 600 and maxCount = 6, a cell is 100 px wide
        // and the first center startX is 50. Circles sit at 50, 150, 250 and so on, and each
        // underline is 600 / 8 = 75 px long.
        divideLineWStartX = w / maxCount;
        startX = w / maxCount / 2;
        startY = h / 2;
        bottomLineLength = w / (maxCount + 2);
        rectF.set(0, 0, w, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        switch (psdType) {
            case psdType_weChat:
                drawWeChatBorder(canvas);
                drawItemFocused(canvas, position);
                break;
            case psdType_bottomLine:
                drawBottomBorder(canvas);
                break;
        }
        drawPsdCircle(canvas);
    }

    private void drawWeChatBorder(Canvas canvas) {
        canvas.drawRoundRect(rectF, rectAngle, rectAngle, borderPaint);
        int i = 0;
        // Draws maxCount - 1 inner dividers. The pre-increment in the first argument is evaluated
        // before the third argument, so both ends share the same x. For six 100 px cells this
        // gives lines at 100, 200, up to 500.
        while (i < maxCount - 1) {
            canvas.drawLine(divideLineWStartX * (++i), 0, divideLineWStartX * i, height, divideLinePaint);
        }
    }

    private void drawItemFocused(Canvas canvas, int position) {
        // Once every cell is filled, the caret index equals maxCount, which has no cell, so no
        // highlight is drawn.
        if (position > maxCount - 1) return;
        focusedRecF.set(position * divideLineWStartX, 0, (position + 1) * divideLineWStartX, height);
        canvas.drawRoundRect(focusedRecF, rectAngle, rectAngle, getPaint(3, Paint.Style.STROKE, focusedColor));
    }

    private void drawBottomBorder(Canvas canvas) {
        for (int i = 0; i < maxCount; i++) {
            // Each underline is centered on its cell center, the same x that the circles use.
            cX = startX + i * 2 * startX;
            canvas.drawLine(cX - bottomLineLength / 2, height, bottomLineLength / 2 + cX, height, bottomLinePaint);
        }
    }

    private void drawPsdCircle(Canvas canvas) {
        for (int i = 0; i < textLength; i++) {
            canvas.drawCircle(startX + i * 2 * startX, startY, radius, circlePaint);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // start + lengthAfter is the caret index after the edit. Typing the third character gives
        // 2 + 1 = 3, so the fourth cell is highlighted; deleting that character again gives 2 + 0
        // = 2.
        position = start + lengthAfter;
        // The circle count follows the full text length, not the caret.
        textLength = text.toString().length();
        invalidate();
        if (mOnTextChangedListener != null) mOnTextChangedListener.onTextChanged(this);
    }


    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // A collapsed caret is moved to the end, so edits happen only at the end and the caret
        // index stays equal to the text length. A range selection is left alone.
        if (selStart == selEnd) {
            setSelection(getText().length());
        }
    }

    public void setOnTextChangedListener(OnTextChangedListener onTextChangedListener) {
        this.mOnTextChangedListener = onTextChangedListener;
    }

    public interface OnTextChangedListener {
        void onTextChanged(EditText v);
    }

}
