/*
 * Keeps the colour in a Paint rather than in the view background. setBackgroundColor stores it,
 * and onDraw paints a circle under the text. Colour 0 means no circle is drawn.
 */
package com.sydenix.ubreath.patient.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Letter avatar: the background colour is painted as a circle behind the centred text instead of
 * filling the whole rectangle.
 */
public class RoundCornerTextView extends TextView {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundCornerTextView(Context context) {
        this(context, null);
    }

    public RoundCornerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        mPaint.setColor(0);
    }

    @Override
    public void setBackgroundColor(int color) {
        // super is not called, so the view's real background stays whatever was set elsewhere.
        mPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mPaint.getColor() != 0) {
            // The radius is half the shorter side. For example, a 40×30 view gets a circle of
            // radius 15 centred at (20, 15).
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, mPaint);
        }
        // Called after the circle is drawn, so the text sits on top.
        super.onDraw(canvas);
    }
}
