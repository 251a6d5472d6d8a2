/*
 * Draws a line chart of peak-flow readings from a PEFReviewInfo. Each list entry gets one column
 * on the x axis, labelled by day of month, and up to two nonzero readings are plotted inside that
 * column over a filled area, with optional reference lines derived from a predicted value.
 * setPEFReview and setPredictedValue both call refreshData, which sorts the entries by time and
 * recomputes the column count, y range, step and label sizes; invalidate then triggers onDraw. All
 * mapping from data to pixels goes through getXByValue and getYByValue, so they depend on the
 * fields refreshData fills in, and only the background is drawn until a review has been set.
 */
package com.sydenix.ubreath.patient.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.sydenix.ubreath.patient.core.data.PEFReviewInfo;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 峰值流速
 */
public class PEFChartView extends View {

    /**
     * Null until setPEFReview is called; while it stays null, onDraw paints only the background.
     */
    private PEFReviewInfo mPEFReview = null;
    /**
     * Entries from the review, sorted by time in place by refreshData; index i is the column
     * number that every draw method uses.
     */
    private List<PEFReviewInfo.BriefPEFInfo> mBriefPEFs;
    /**
     * Zero skips the reference lines; a nonzero value also raises the y maximum and sets the
     * starting lower bound in refreshData.
     */
    private int mPredictedValue = 0;

    // 各种长度都单位都以px为；
    // 背景色，划线的颜色，阴影的颜色，标签的颜色
    private int backgroundColor = Color.WHITE;
    private int lineColor = 0xff23ade5;
    private int shadowColor = 0xfff3fbff;
    private int textColor = 0xff88888d;

    // 内边距（Padding）
    private int mPaddingLeft = 10;
    private int mPaddingRight = 10;
    private int mPaddingTop = 10;
    private int mPaddingBottom = 10;

    // 外边距（Margin）
    private int mMarginLeft = 10;
    private int mMarginRight = 10;
    private int mMarginTop = 10;
    private int mMarginBottom = 10;

    // 最大的x和y值
    private int mMaxX;
    /**
     * Upper bound of the y scale after refreshData's rounding, always a multiple of 100 and at
     * least 400, so mStepY (half of it) is at least 200.
     */
    private int mMaxY;
    /**
     * Computed from the smallest reading but then forced to 0 in refreshData, so the y axis always
     * starts at zero.
     */
    private int mMinY;

    // x轴和y轴的标签文字大小
    private int mLabelTextSize = 10;
    /**
     * Measured from the text of mMaxY and reserved left of the plot for the y labels.
     */
    private int mLabelWidthY;
    /**
     * Also measured from the mMaxY digits, and used as the height reserved below the plot for the
     * day labels.
     */
    private int mLabelHeightX;

    // Y 轴刻度步长
    private int mStepY;

    private int mStartIndex = 0;
    private int mEndIndex = 0;

    public PEFChartView(Context context) {
        super(context);
        initDefaultDemensions();
    }

    public PEFChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDefaultDemensions();
    }

    public PEFChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDefaultDemensions();
    }

    /**
     * Rounds to the nearest pixel: 11dp at density 1.5 gives 16.5 + 0.5 = 17px.
     */
    private int dp2Px(float dp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    private void initDefaultDemensions() {
        // Overwrites the field defaults with density-scaled pixels; at density 2.0 the 20dp side
        // margins become 40px and the 11dp text 22px.
        mMarginLeft = dp2Px(20);
        mMarginRight = dp2Px(20);
        mMarginTop = dp2Px(10);
        mMarginBottom = dp2Px(10);

        mPaddingLeft = dp2Px(5);
        mPaddingRight = dp2Px(5);
        mPaddingTop = dp2Px(5);
        mPaddingBottom = dp2Px(5);

        mLabelTextSize = dp2Px(11);
    }

    @Override
    public void onDraw(Canvas canvas) {
        final Rect rectBackground = new Rect(0, 0, getWidth(), getHeight());
        final Paint paint = new Paint();
        // 设置抗锯齿
        paint.setAntiAlias(true);
        // 画背景
        paint.setColor(backgroundColor);
        canvas.drawRect(rectBackground, paint);

        // Layers are drawn back to front, so the shadow goes first and the axes, line and dots
        // paint over it. One Paint is shared by all draw methods and each sets the colour it
        // needs; drawAxisY sets no style and keeps the one drawAxisX left.
        if (mPEFReview != null) {
            // 画阴影
            drawShadow(canvas, paint);
            // 画x轴的数字
            drawAxisX(canvas, paint);
            // 画y轴的数字
            drawAxisY(canvas, paint);

            // 划线
            drawLine(canvas, paint);

            drawDots(canvas, paint);

            if (mPredictedValue != 0) {
                // 画三个预测线
                drawPredictedLines(canvas, paint);
            }
        }
    }

    /**
     * Order of calls with setPredictedValue does not matter, because each setter reruns
     * refreshData with both current values.
     */
    public void setPEFReview(PEFReviewInfo pEFReview) {
        this.mPEFReview = pEFReview;

        refreshData();

        invalidate();
    }

    public void setPredictedValue(int predictedValue) {
        this.mPredictedValue = predictedValue;

        refreshData();

        invalidate();
    }

    // =============== private methods ===================

    private void drawAxisX(Canvas canvas, Paint paint) {
        // 每隔多少数字画一个刻度
        int step = 1;
        // With more than 10 entries, only every fifth column (0, 5, 10, ...) gets a label so the
        // day numbers do not crowd.
        if (mMaxX > 10) {
            step = 5;
        }
        // Labels show only the day of month; entry times are multiplied by 1000, so they are
        // treated as seconds.
        SimpleDateFormat format = new SimpleDateFormat("dd");
        paint.setColor(textColor);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(1);
        paint.setTextSize(mLabelTextSize);
        paint.setTextAlign(Paint.Align.CENTER);
        Rect rectText = new Rect();

        // 画横线
        int x0 = getXByValue(0);
        int xn = getXByValue(mMaxX);
        // The x axis sits on the same baseline that getYByValue maps the y minimum to.
        int yStart = getHeight() - mMarginBottom - mLabelHeightX - mPaddingBottom;
        canvas.drawLine(x0, yStart, xn, yStart, paint);

        // 画文字
        int yText = getHeight() - mMarginBottom;
        // Tick i marks the left edge of column i and is labelled with that entry's date.
        for (int i = 0; i < mMaxX; i += step) {
            String strXValue = format.format(mBriefPEFs.get(i).getTime() * 1000L);
            paint.getTextBounds(strXValue, 0, strXValue.length(), rectText);
            int xText = getXByValue(i);
            canvas.drawText(strXValue, xText, yText, paint);
            canvas.drawCircle(xText, yStart, 3, paint);
        }

        // Adds a closing tick at the right edge, labelled one day (86,400,000 ms) after the last
        // entry, so the last column ends on the following day's label.
        if (mMaxX > 0) {
            String strXValue = format.format(mBriefPEFs.get(mMaxX - 1).getTime() * 1000L + 24L * 60L * 60L * 1000L);
            paint.getTextBounds(strXValue, 0, strXValue.length(), rectText);
            int xText = getXByValue(mMaxX);
            canvas.drawText(strXValue, xText, yText, paint);
            canvas.drawCircle(xText, yStart, 3, paint);
        }
    }

    private void drawAxisY(Canvas canvas, Paint paint) {
        paint.setColor(textColor);
        paint.setTextSize(mLabelTextSize);
        paint.setTextAlign(Paint.Align.RIGHT);
        Rect rectText = new Rect();
        // 写纵坐标数值
        int x = mMarginLeft + mLabelWidthY;
        // Starting one step above mMinY skips the zero label; with mMaxY 400 and step 200, this
        // draws 200 and 400.
        for (int i = mMinY + mStepY; i <= mMaxY; i += mStepY) {
            String strYValue = String.valueOf(i);
            paint.getTextBounds(strYValue, 0, strYValue.length(), rectText);
            // Adding half the text height centres the digits vertically on the value's y position.
            int y = (int) (getYByValue(i) + 0.5f * rectText.height());
            canvas.drawText(strYValue, x, y, paint);

        }
    }

    private void drawLine(Canvas canvas, Paint paint) {
        // With one entry or none, no line is drawn; zero readings are skipped as missing, so the
        // path below still needs two nonzero points before it is stroked.
        if (mBriefPEFs.size() <= 1) {
            return;// 数据太少就不划线了
        }
        // 画单线
        boolean isFirst = true;
        Path path = new Path();
        int pointCount = 0;
        for (int i = 0; i < mBriefPEFs.size(); i++) {
            PEFReviewInfo.BriefPEFInfo briefPEF = mBriefPEFs.get(i);
            if (briefPEF.getPef1() != 0) {
                // The first reading sits one third of the way into column i and the second two
                // thirds, keeping both readings of one entry inside its column.
                int x = getXByValue(i + 0.333f);
                int y = getYByValue(briefPEF.getPef1());
                if (isFirst) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
                pointCount++;
                isFirst = false;
            }
            if (briefPEF.getPef2() != 0) {
                int x = getXByValue(i + 0.666f);
                int y = getYByValue(briefPEF.getPef2());
                if (isFirst) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
                pointCount++;
                isFirst = false;
            }
        }

        if (pointCount > 1) {
            // 有两个点以上才划线
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(lineColor);
            paint.setStrokeWidth(1);
            canvas.drawPath(path, paint);
        }
        // 单线结束
    }

    private void drawDots(Canvas canvas, Paint paint) {
        paint.setColor(lineColor);
        paint.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < mBriefPEFs.size(); i++) {
            PEFReviewInfo.BriefPEFInfo briefPEF = mBriefPEFs.get(i);
            if (briefPEF.getPef1() != 0) {
                int x = getXByValue(i + 0.333f);
                int y = getYByValue(briefPEF.getPef1());
                drawDot(x, y, canvas, paint);
            }
            if (briefPEF.getPef2() != 0) {
                int x = getXByValue(i + 0.666f);
                int y = getYByValue(briefPEF.getPef2());
                drawDot(x, y, canvas, paint);
            }
        }
    }

    /**
     * Fills a background-coloured circle and then strokes its outline, so the dot looks hollow and
     * hides the line passing through it.
     */
    private void drawDot(int x, int y, Canvas canvas, Paint paint) {

        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(x, y, 3, paint);

        paint.setColor(lineColor);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(x, y, 3, paint);
    }

    /**
     * Traces the same polyline as drawLine, then drops to the x-axis baseline under the last and
     * first points and closes the path, filling the area under the readings.
     */
    private void drawShadow(Canvas canvas, Paint paint) {
        Path path = new Path();
        int pointCount = 0;
        boolean isFirst = true;
        int beginX = 0;
        int endX = 0;
        for (int i = 0; i < mBriefPEFs.size(); i++) {
            PEFReviewInfo.BriefPEFInfo briefPEF = mBriefPEFs.get(i);
            if (briefPEF.getPef1() != 0) {
                int x = getXByValue(i + 0.333f);
                int y = getYByValue(briefPEF.getPef1());
                if (isFirst) {
                    path.moveTo(x, y);
                    beginX = x;
                } else {
                    path.lineTo(x, y);
                    endX = x;
                }
                pointCount++;
                isFirst = false;
            }
            if (briefPEF.getPef2() != 0) {
                int x = getXByValue(i + 0.666f);
                int y = getYByValue(briefPEF.getPef2());
                if (isFirst) {
                    path.moveTo(x, y);
                    beginX = x;
                } else {
                    path.lineTo(x, y);
                    endX = x;
                }
                pointCount++;
                isFirst = false;
            }
        }

        // beginX comes from the first nonzero point and endX from the last later one; requiring
        // more than one point guarantees endX was set.
        if (pointCount > 1) {
            int y = getHeight() - mMarginBottom - mLabelHeightX - mPaddingBottom;
            path.lineTo(endX, y);
            path.lineTo(beginX, y);
            path.close();
            paint.setColor(shadowColor);
            paint.setStyle(Paint.Style.FILL);

            canvas.drawPath(path, paint);

        }

    }

    /**
     * Draws three horizontal lines across the plot: the top of the scale, then green at 80% and
     * red at 60% of the predicted value; with a predicted value of 500 these sit at 400 and 300.
     */
    private void drawPredictedLines(Canvas canvas, Paint paint) {
        paint.setStrokeWidth(1);

        int xStart = getXByValue(0);
        int xEnd = getXByValue(mMaxX);

        // 顶上的线
        int y = getYByValue(mMaxY);
        paint.setColor(textColor);
        canvas.drawLine(xStart, y, xEnd, y, paint);

        // 中间的线
        y = getYByValue(mPredictedValue * 0.8f);
        paint.setColor(0xff23e528);
        canvas.drawLine(xStart, y, xEnd, y, paint);

        // 底下的线
        paint.setColor(0xffff1f1f);
        y = getYByValue(mPredictedValue * 0.6f);
        canvas.drawLine(xStart, y, xEnd, y, paint);
    }

    /**
     * Does nothing without a review, leaving the previous scale in place.
     */
    private synchronized void refreshData() {
        if (mPEFReview != null) {
            mBriefPEFs = mPEFReview.getPEFs();

            // 先按时间从小到大排序
            Collections.sort(mBriefPEFs, new Comparator<PEFReviewInfo.BriefPEFInfo>() {
                @Override
                public int compare(PEFReviewInfo.BriefPEFInfo briefpef1, PEFReviewInfo.BriefPEFInfo briefpef2) {

                    if (briefpef1.getTime() < briefpef2.getTime()) {
                        return -1;
                    } else if (briefpef1.getTime() > briefpef2.getTime()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });

            // There is one column per entry, so the x range equals the entry count.
            mMaxX = mBriefPEFs.size();
            // The y maximum starts at 300 and is raised to the predicted value and to the highest
            // reading.
            mMaxY = 300;
            if (mMaxY < mPredictedValue) {
                mMaxY = mPredictedValue;
            }
            // minValue starts at 40% of the predicted value and is lowered by any smaller nonzero
            // reading, but mMinY is overwritten with 0 below.
            int minValue = (int) (mPredictedValue * 0.4f);
            for (int i = 0; i < mBriefPEFs.size(); i++) {
                PEFReviewInfo.BriefPEFInfo briefPEF = mBriefPEFs.get(i);
                if (mMaxY < briefPEF.getPef1()) {
                    mMaxY = briefPEF.getPef1();
                }
                if (mMaxY < briefPEF.getPef2()) {
                    mMaxY = briefPEF.getPef2();
                }
                if (minValue > briefPEF.getPef1() && briefPEF.getPef1() != 0) {
                    minValue = briefPEF.getPef1();
                }
                if (minValue > briefPEF.getPef2() && briefPEF.getPef2() != 0) {
                    minValue = briefPEF.getPef2();
                }
            }

            // Moves to the next multiple of 100 above the value: 300 becomes 400, 456 becomes 500,
            // 500 becomes 600.
            mMaxY = (mMaxY + 100) / 100 * 100;
            mMinY = minValue / 100 * 100;
            
            // Label sizes are measured from the mMaxY text, since it has the most digits of the
            // two y labels.
            Paint paint = new Paint();
            paint.setTextSize(mLabelTextSize);
            Rect rectText = new Rect();
            String strYValue = String.valueOf(mMaxY);
            paint.getTextBounds(strYValue, 0, strYValue.length(), rectText);
            mLabelWidthY = rectText.width();
            mLabelHeightX = rectText.height();

            // 强制0点开始
            mMinY = 0;
            // 强制固定步长的y刻度
            mStepY = mMaxY / 2;
        }
    }

    /**
     * Plot width between the y label column plus left padding and the right padding and margin.
     */
    private int getChartWidth() {
        return getWidth() - mPaddingLeft - mPaddingRight - mLabelWidthY - mMarginLeft - mMarginRight;
    }

    private int getChartHeight() {
        return getHeight() - mPaddingTop - mPaddingBottom - mLabelHeightX - mMarginTop - mMarginBottom;
    }

    /**
     * Maps a column value to pixels, with 0 at the left plot edge and mMaxX at the right; with a
     * chart width of 600 and 6 entries, 2.333 lands about 233px in.
     */
    private int getXByValue(float x) {
        int viewX = (int) (mMarginLeft + mLabelWidthY + mPaddingLeft + (getChartWidth() * x / mMaxX));
        return viewX;
    }

    /**
     * Maps a reading to pixels, with mMinY on the x-axis baseline and mMaxY at top margin plus
     * padding; with mMinY 0, mMaxY 400 and chart height 300, a reading of 200 sits 150px above the
     * baseline.
     */
    private int getYByValue(float y) {
        int viewY = (int) (getHeight() - mMarginBottom - mLabelHeightX - mPaddingBottom - ((getChartHeight() * (y - mMinY)) / (mMaxY - mMinY)));
        return viewY;
    }

}
