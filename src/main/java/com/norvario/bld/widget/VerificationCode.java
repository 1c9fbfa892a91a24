/*
 * Turns a text view into a resend button with a 60-second countdown. startCountdown disables it
 * and shows the seconds left once per second. When the count runs out, or stopCountdown is called,
 * the button is enabled again and shows its saved text, or a fixed prompt when none is saved.
 */
package com.norvario.bld.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.TintContextWrapper;
import android.text.TextUtils;
import android.util.AttributeSet;

public class VerificationCode extends AppCompatTextView {
    private Runnable mCountdownTask;
    private String text;
    private int mCountdownTimes;

    public VerificationCode(Context context) {
        this(context, null);
    }

    public VerificationCode(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public VerificationCode(Context context, AttributeSet attrs, int defStyle) {
        super(TintContextWrapper.wrap(context), attrs, defStyle);
    }

    public void startCountdown() {
        // The label is saved only when none is stored yet, so a restart does not save the
        // countdown text as the label.
        if (TextUtils.isEmpty(text)) {
            text = getText().toString();
        }
        if (mCountdownTask == null) {
            mCountdownTask = new Runnable() {
                public void run() {
                    // Each tick decrements first, so 60 shows 59 after one second. The tick that
                    // reaches 0, about 60 seconds in, restores the label.
                    if (--mCountdownTimes > 0) {
                        setText("重新发送（" + mCountdownTimes + "）");
                        postDelayed(this, 1000L);
                    } else {
                        setEnabled(true);
                        setText("重新发送（0）");
                        removeCallbacks(this);
                        if (TextUtils.isEmpty(text)) {
                            setText("获取验证码");
                        } else {
                            setText(text);
                        }
                    }
                }
            };
        } else {
            // Removes a pending tick, so a restart never runs two countdown chains.
            removeCallbacks(mCountdownTask);
        }
        mCountdownTimes = 60;
        setText("重新发送（60）");
        postDelayed(mCountdownTask, 1000L);
        setEnabled(false);
    }

    public void stopCountdown(String Text) {
        mCountdownTimes = 0;
        text = Text;
        if (mCountdownTask != null) {
            removeCallbacks(mCountdownTask);
            // Nulling the task makes the next start build a new one.
            mCountdownTask = null;
        }
        setEnabled(true);
        setText(TextUtils.isEmpty(Text) ? "获取验证码" : Text);
    }
}
