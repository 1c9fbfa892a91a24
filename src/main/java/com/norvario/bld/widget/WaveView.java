/*
 * Animates by advancing phase on each frame: the frame runnable reposts itself every 16 ms while
 * running is set and asks for a redraw. onDraw fills two sine-edged shapes from the top edge down
 * to a wave near the bottom, the translucent one first so the solid one is drawn over it. start
 * posts the first frame unless the loop is already going; stop clears the flag and removes any
 * pending frame.
 */
package com.norvario.bld.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Orange header whose bottom edge is two moving waves. start() runs the animation, stop() halts it.
 */
public class WaveView extends View {
    /**
     * About 60 frames per second.
     */
    private static final long FRAME_DELAY = 16L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float phase;
    private boolean running;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            // The modulo keeps phase within one period. At 0.08 rad per frame a full cycle takes
            // about 79 frames, roughly 1.3 s.
            phase = (float) ((phase + 0.08F) % (2 * Math.PI));
            invalidate();
            if (running) postDelayed(this, FRAME_DELAY);
        }
    };

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        // Prevents a second chain of frames, which would double the speed.
        if (running) return;
        running = true;
        postDelayed(frame, FRAME_DELAY);
    }

    public void stop() {
        running = false;
        removeCallbacks(frame);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn before the view has a size, and drawWave divides by the width.
        if (getWidth() == 0 || getHeight() == 0) return;
        // The lighter wave behind, a quarter period ahead of the front one.
        drawWave(canvas, phase + (float) Math.PI / 2, Color.parseColor("#80FF7A1A"));
        drawWave(canvas, phase, Color.parseColor("#FF7A1A"));
    }

    private void drawWave(Canvas canvas, float shift, int color) {
        int width = getWidth();
        float amplitude = getHeight() / 16F;
        // Example: height 160 gives amplitude 10 and level 145, so the wave stays between 135 and
        // 155, inside the view.
        float level = getHeight() - amplitude * 1.5F;
        path.reset();
        path.moveTo(0, 0);
        // One sine period spans the full width, sampled every 4px.
        for (int x = 0; x <= width; x += 4) {
            path.lineTo(x, level + amplitude * (float) Math.sin(2 * Math.PI * x / width + shift));
        }
        // Ends exactly at the right edge when the width is not a multiple of 4.
        path.lineTo(width, level + amplitude * (float) Math.sin(2 * Math.PI + shift));
        // Goes back up to the top-right corner; close returns to (0, 0), so the area above the
        // wave is filled.
        path.lineTo(width, 0);
        path.close();
        paint.setColor(color);
        canvas.drawPath(path, paint);
    }
}
