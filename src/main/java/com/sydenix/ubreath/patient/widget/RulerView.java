/*
 * Draws a ruler of tick marks and numbers from minValue to maxValue, laid out horizontally or
 * vertically. onMeasure sizes the view from the value range, giving each unit unitWidth pixels
 * plus head and tail margins. onDraw walks the values and hands each position to drawUnitLine, and
 * also to drawText when the value is divisible by bigUnitSkip. Both methods compute a position
 * along the ruler and one across its width, and swap them for vertical rulers. align picks the
 * edge the ticks grow from, and inverse mirrors positions along the length.
 */
package com.sydenix.ubreath.patient.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class RulerView extends View {

    /**
     * Orientation and alignment codes. Any other value falls back to vertical and to left/top.
     */
    public static final int HORIZONTAL = 1;
    public static final int VERTICAL = 0;

    public static final int ALIGN_LEFT_OR_TOP = 0;
    public static final int ALIGN_RIGHT_OR_BOTTOM = 1;

    private int unitWidth = 15;////两条最小刻度之间的距离
    private int unitSkip = 0;////未使用，永远=0
    private int bigUnitSkip = 10;////大刻度间隔
    private int head = 50;////画笔的起始位置
    private int tail = 50;////尾部留白
    private int unitLineLength = 30;////小刻度的线段长度
    private int bigUnitLineLength = 50;////大刻度的线段长度
    private int rulerWidth = 100;////尺子的宽度
    private int textOffset = 10;////刻度文字的偏移
    private int unitColor = Color.BLACK;//画笔颜色
    private int bigUnitColor = Color.BLACK;//画笔颜色
    private int textColor = Color.BLACK;//文字颜色
    private int minValue = 0;////尺子的最小值，影响到尺子长度和画刻度
    private int maxValue = 250;////尺子的最大值，影响到尺子长度和画刻度
    private int unitValue = 1;////每个unitWidth长度代表的刻度大小
    private int orientation = VERTICAL;//尺子方向是横向，纵向
    private int align = ALIGN_LEFT_OR_TOP;//刻度是在下面或者上面
    private boolean inverse = false;//刻度是否反向绘制
    private boolean showMiddle = true;//是否显示中间刻度

    private int textSize = 20;

    public RulerView(Context context) {
        super(context);
    }

    public RulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RulerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setUnitWidth(int unitWidth) {
        // Non-positive widths are ignored.
        if (unitWidth > 0) {
            this.unitWidth = unitWidth;
        }
    }

    public void setMaxValue(int maxValue) {
        // A maximum below the current minimum is refused. To move from 0–250 to 300–400, call
        // setMaxValue(400) before setMinValue(300), or the minimum is refused.
        if (maxValue >= this.minValue) {
            this.maxValue = maxValue;
        }
    }

    public void setMinValue(int minValue) {
        if (minValue <= this.maxValue) {
            this.minValue = minValue;
        }
    }

    /**
     * These setters only store the value. The new size or look appears at the next measure or
     * draw, except with setInverse, which calls invalidate.
     */
    public void setHead(int head) {
        this.head = head;
    }

    public void setTail(int tail) {
        this.tail = tail;
    }

    public void setRulerWidth(int rulerWidth) {
        this.rulerWidth = rulerWidth;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setAlign(int align) {
        this.align = align;
    }

    public void setInverse(boolean inverse) {
        this.inverse = inverse;

        invalidate();
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setUnitLineLength(int unitLineLength) {
        this.unitLineLength = unitLineLength;
    }

    public void setBigUnitLineLength(int bigUnitLineLength) {
        this.bigUnitLineLength = bigUnitLineLength;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Length covers one unitWidth per value plus the margins. The defaults give 50 + 50 + 250
        // * 15 = 3850 pixels, across a fixed 100. The measure specs are not read, so this size is
        // requested whatever the parent offers.
        int w = rulerWidth;
        int h = head + tail + (maxValue - minValue) * unitWidth;
        // Horizontal rulers swap the pair so the length runs along x.
        if (orientation == HORIZONTAL) {
            setMeasuredDimension(h, w);
        } else {
            setMeasuredDimension(w, h);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Ticks start head pixels from the start edge, so value i lands at head + (i - minValue) *
        // unitWidth.
        int offset = head;
        Paint p1 = new Paint();
        Paint p2 = new Paint();
        Paint pt = new Paint();
        p1.setColor(unitColor);
        p2.setColor(bigUnitColor);
        pt.setColor(textColor);
        pt.setTextSize(textSize);
        pt.setAntiAlias(true);
        for (int i = minValue; i <= maxValue; i += unitValue) {
            // With bigUnitSkip at 10, multiples of 10 get a long labeled tick. Values ending in 5
            // get a middle tick when showMiddle is set, and all others a short tick. Example: 25
            // gets a tick (30 + 50) / 2 = 40 long.
            if (i % bigUnitSkip == 0) {
                drawUnitLine(offset, canvas, 1, p1);
                drawText(offset, canvas, i, pt);
            } else if (i % bigUnitSkip == 5 && showMiddle) {
                drawUnitLine(offset, canvas, 2, p1);
            } else {
                drawUnitLine(offset, canvas, 0, p1);
            }
            offset += unitWidth;
        }
    }

    protected void drawText(int offset, Canvas canvas, int i, Paint pt) {

        int sx = offset;
        int sy = 0;

        switch (align) {
            default:
            case ALIGN_LEFT_OR_TOP:
                // The label sits just past the long ticks: 50 + 10 = 60 from the left or top edge
                // by default, or 100 - 60 = 40 for the far edge, right-aligned so it ends there.
                sy = bigUnitLineLength + textOffset;
                pt.setTextAlign(Paint.Align.LEFT);
                break;
            case ALIGN_RIGHT_OR_BOTTOM:
                sy = rulerWidth - bigUnitLineLength - textOffset;
                pt.setTextAlign(Paint.Align.RIGHT);
                break;
        }
        if (orientation == HORIZONTAL) {
            if (inverse) {
                sx = getWidth() - sx;
            }
            // Horizontal labels are centered on their tick, overriding the alignment chosen above.
            // sy is the text baseline.
            pt.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(String.format("%d", i), sx, sy, pt);
        } else {
            if (inverse) {
                sx = getHeight() - sx;
            }
            // drawText takes a baseline, so the number is shifted down by half the text size to
            // sit roughly centered on its tick. x and y are swapped in the call.
            sx = sx + textSize / 2;
            canvas.drawText(String.format("%d", i), sy, sx, pt);
        }
    }

    /**
     * isBig picks the tick length: 0 short, 1 long, 2 halfway between, and any other value short.
     * The line starts at the aligned edge and runs lengthTmp pixels inward at one position along
     * the ruler.
     */
    protected void drawUnitLine(int offset, Canvas canvas, int isBig, Paint ptLine) {

        int sx = offset;
        int sy = 0;
        int lx = sx;
        int ly = sy;
        int lengthTmp = unitLineLength;
        switch (isBig) {
            default:
            case 0:
                lengthTmp = unitLineLength;
                break;
            case 1:
                lengthTmp = bigUnitLineLength;
                break;
            case 2:
                lengthTmp = (unitLineLength+bigUnitLineLength)/2;
                break;
        }
        switch (align) {
            default:
            case ALIGN_LEFT_OR_TOP:
                ly = sy + lengthTmp;
                break;
            case ALIGN_RIGHT_OR_BOTTOM:
                sy = rulerWidth;
                ly = sy - lengthTmp;
                break;
        }
        if (orientation == HORIZONTAL) {
            if (inverse) {
                // Mirrors along the length: on a 3850-pixel ruler, the first tick at 50 moves to
                // 3800.
                sx = getWidth() - sx;
                lx = getWidth() - lx;
            }
            canvas.drawLine(sx, sy, lx, ly, ptLine);
        } else {
            if (inverse) {
                sx = getHeight() - sx;
                lx = getHeight() - lx;
            }
            // Coordinates are swapped so the tick lies horizontally across a vertical ruler.
            canvas.drawLine(sy, sx, ly, lx, ptLine);
        }
    }
}
