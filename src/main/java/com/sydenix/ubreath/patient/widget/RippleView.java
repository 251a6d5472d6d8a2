/*
 * Draws rounded-square ripples that grow outward from a set center and fade, driven by a
 * background task. start launches an AsyncTask whose loop asks the UI thread to advance the
 * ripples about every 50 ms. onProgressUpdate adds, grows and drops ripple size factors, then
 * invalidates, and onDraw paints one rounded rectangle per factor. Both read and change mRipples
 * only inside blocks locked on the view. The center, width, radius and color setters are read on
 * every frame, so a change shows at the next redraw.
 */
package com.sydenix.ubreath.patient.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedList;

public class RippleView extends View {
    private int mCenterX;
    private int mCenterY;
    private int mStartWidth;
    private int mStartRadius;
    private int mStartColor;

    private RappleTask mRappleTask = null;
    /**
     * Size factors of the live ripples, oldest first. Each factor multiplies mStartWidth and grows
     * by 0.02 per tick from 0.8.
     */
    private LinkedList<Float> mRipples=new LinkedList<Float>();

    public RippleView(Context context) {
        super(context);
    }

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RippleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Paint ripplePaint = new Paint();
        ripplePaint.setColor(Color.WHITE);

        // Paints the background white before the ripples. The same Paint is then recolored for
        // each ripple.
        canvas.drawRect(getLeft(), getTop(), getRight(), getBottom(), ripplePaint);
        synchronized (this) {
            for (int i = 0; i < mRipples.size(); i++) {
                drawRippleView(mRipples.get(i), canvas, ripplePaint);
            }
        }
    }

    protected void drawRippleView(float coeff, Canvas canvas, Paint paint) {
        float currentWidth = coeff * mStartWidth;
        // The straight part of each edge stays fixed while the corners grow. Example: start width
        // 100, radius 20, coeff 1.5 gives width 150 and radius (150 - 60) * 0.5 = 45. At coeff 1
        // the radius is exactly mStartRadius.
        float currentRadius = (currentWidth - (mStartWidth - 2 * mStartRadius)) * 0.5f;
        float x = mCenterX - currentWidth * 0.5f;
        float y = mCenterY - currentWidth * 0.5f;

        // Opacity falls linearly with size: 120 at the starting 0.8, 100 at 1.0 and 0 at 2.0. The
        // clamp covers a factor that passes 2.0 before it is removed.
        int alpha = (int) (100 * (2 - coeff));
        if (alpha < 0) alpha = 0;
        // Only the RGB of mStartColor is used; its own alpha is replaced.
        int color = Color.argb(alpha, Color.red(mStartColor), Color.green(mStartColor), Color.blue(mStartColor));

        paint.setAntiAlias(true);
        paint.setColor(color);

        Path ripplePath = new Path();
        ripplePath.addRoundRect(
                new RectF(x, y, x + currentWidth, y + currentWidth),
                currentRadius,
                currentRadius,
                Path.Direction.CCW);

        canvas.drawPath(ripplePath, paint);
    }

    public void setRippleCenter(int x, int y) {
        mCenterX = x;
        mCenterY = y;
    }

    public void setStartWidth(int width) {
        mStartWidth = width;
    }

    public void setStartRadius(int radius) {
        mStartRadius = radius;
    }

    public void setStartColor(int color) {
        mStartColor = color;
    }

    /**
     * A call while a task is stored does nothing.
     */
    public synchronized void start() {
        if (this.mRappleTask == null) {
            this.mRappleTask = new RappleTask();
            this.mRappleTask.execute();
        }
    }

    /**
     * Only clears the field. The background loop sees null at its next check and ends, and the
     * ripples on screen stay at their last frame.
     */
    public synchronized void stop() {
        this.mRappleTask = null;
    }

    private class RappleTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Runs on a worker thread and only signals. All list changes happen in
            // onProgressUpdate on the UI thread.
            while (mRappleTask != null) {
                publishProgress();
                waitMillis(50);
            }
            mRappleTask = null;
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            synchronized (RippleView.this) {
                // A new ripple at 0.8 starts when the list is empty or the newest one passes 1.3,
                // roughly every 26 ticks. The oldest goes once it passes 2.0, about 61 ticks after
                // it appeared, so two or three ripples show at a time.
                if (mRipples.size() == 0) {
                    mRipples.addLast(0.8f);
                } else {
                    if ((float)mRipples.getLast() > 1.3f) {
                        mRipples.addLast(0.8f);
                    }
                    if ((float)mRipples.getFirst() > 2.0f) {
                        mRipples.removeFirst();
                    }
                }
                for (int i = 0; i < mRipples.size(); i++) {
                    // Every factor, including one just added, advances 0.02 per tick.
                    mRipples.set(i, mRipples.get(i) + 0.02f);
                }
            }
            invalidate();
        }
    }

    // Busy wait; after the time has passed it keeps spinning until the counter wraps back to 0
    private static void waitMillis(long ms) {
        long n0 = System.currentTimeMillis();
        int cnt = 0;
        while ((cnt != 0) || (System.currentTimeMillis() - n0) < ms) {
            cnt++;
            if (cnt == 255) cnt = 0;
        }
    }
}
