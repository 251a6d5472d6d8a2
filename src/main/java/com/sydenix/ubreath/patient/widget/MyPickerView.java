/*
 * Draws a vertical wheel picker for a list of strings, with the selected item at the centre and
 * its neighbours shrunk by a cosine curve so the list looks like a turning drum. A drag changes
 * mOffsetY. Each redraw records every drawn item's span, then refreshSelectedItem picks the item
 * covering the vertical centre as the new selection. setSelectedIndex then rebases the offset and
 * the drag baseline so the picked item stays where it was drawn. On release, a fast gesture starts
 * a FlyingTask that feeds decaying offsets to the UI thread, and a slow one snaps to the centre
 * and notifies the listener.
 */
package com.sydenix.ubreath.patient.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.sydenix.ubreath.patient.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class MyPickerView extends View {
    /**
     * Holds each item's text and the span where it was last drawn; refreshSelectedItem hit-tests
     * these spans against the view centre.
     */
    private class ItemView {
        public String text;
        public int top;
        public int bottom;
        public int height;
    }

    /** 项列表 */
    private List<ItemView> mItemViews = new ArrayList<ItemView>();
    /** 是否循环显示 */
    private boolean mRecycle = false;
    /**
     * When true, wrapping is switched on only for lists of more than 30 items, and this is
     * recomputed on every setData.
     */
    private boolean mAutoRecycle = true;
    /** 当前选中项索引 */
    private int mSelectedIndex = 0;

    /**
     * Shift of the selected item's baseline from the centre, in pixels; a positive value moves the
     * items up.
     */
    private int mOffsetY = 0;
    /**
     * Drag baseline; setSelectedIndex rebases mStartScrollY and mStartOffsetY when the selection
     * changes mid-drag, while mStartTouchY and mStartTouchTime stay fixed for the release
     * velocity.
     */
    private int mStartScrollY = 0;
    private int mStartOffsetY = 0;
    private int mCurrentTouchY = 0;
    private int mStartTouchY = 0;
    private long mStartTouchTime = 0;
    private int mTextSize = 30;
    private int mSelectedColor = 0xFF0000FF;
    private int mUnselectedColor = 0xFF000000;

    /**
     * Nothing in this class assigns the gap, so it stays 0 and the gap terms in drawItems and
     * drawItem add nothing.
     */
    private int mItemGab = 0;

    /** 滑动任务 */
    private FlyingTask mFlyingTask = null;
    
    public MyPickerView(Context context) {
        super(context);
        this.init();
    }
    
    public MyPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }
    
    public MyPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }
    
    private void init() {
        // Replaces the 30 px default with 22dp converted to pixels.
        mTextSize = (int)CommonUtils.dp2Px(getContext(), 22);
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing can be drawn before layout or with an empty list, and drawItems would index an
        // empty list.
        if (mItemViews == null || mItemViews.size() == 0 || getHeight() <= 0) {
            return;
        }

        drawItems(canvas);
        // The mask is drawn after the items so that it fades them.
        this.drawMask(canvas);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_UP and every action other than DOWN and MOVE, such as CANCEL, go to onTouchUp, so
        // an interrupted gesture still settles or flings.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            onTouchDown(event);
            break;
        case MotionEvent.ACTION_UP:
        default:
            onTouchUp(event);
            break;
        case MotionEvent.ACTION_MOVE:
            onTouchMove(event);
            break;
        }
        
        // The touch is consumed so that the MOVE and UP events keep arriving here.
        return true;
    }
    
	public void setRecycle(boolean recycle) {
		mRecycle = recycle;
	}
	
	public void setAutoRecycle(boolean autoRecycle) {
		mAutoRecycle = autoRecycle;
		// setAutoRecycle(false) leaves mRecycle as it was.
		if (mAutoRecycle) {
			mRecycle = mItemViews.size() > 30;
		}
	}
	
	public void setData(List<String> data) {
		if (data == null) {
			return;
		}
		
		mItemViews.clear();
		for (int i = 0; i < data.size(); i++) {
			ItemView itemView = new ItemView();
			itemView.text = data.get(i);
			mItemViews.add(itemView);
		}
        // An empty list keeps the old index, which getSelected then reports as null.
        if (mItemViews.size() > 0) {
            mSelectedIndex = 0;
        }
        // Recomputes wrapping for the new list size.
        setAutoRecycle(mAutoRecycle);
        
		invalidate();
	}
	
	public void setSelected(int selected) {
		if (selected < 0 || selected >= mItemViews.size()) {
			return;
		}
		mSelectedIndex = selected;
		mOffsetY = 0;
		// Clears every recorded span so only items drawn around the new selection are hit-tested.
		for (ItemView itemView : mItemViews) {
			itemView.top = 0;
			itemView.bottom = 0;
		}
		invalidate();
	}
	
	public void setSelected(String selected) {
		if (selected == null) {
			return;
		}
		// There is no break, so when a text appears more than once the last match wins.
		for (int i = 0; i < mItemViews.size(); i++) {
			if (selected.equals(mItemViews.get(i).text)) {
				setSelected(i);
			}
		}
	}
	
	public String getSelected() {
		if (mSelectedIndex < 0 || mSelectedIndex >= mItemViews.size()) {
			return null;
		} else {
			return mItemViews.get(mSelectedIndex).text;
		}
	}
	
	public int getSelectedIndex() {
		return mSelectedIndex;
	}

    /** Told the settled item after a drag or fling ends; never called by setData/setSelected. */
    public interface onSelectListener {
        void onSelect(String text, int position);
    }

    private onSelectListener mSelectListener;

    public void setOnSelectListener(onSelectListener listener) {
        mSelectListener = listener;
    }

    /**
     * Called only when a touch ends slowly or a fling finishes on its own.
     */
    private void notifySelected() {
        if (mSelectListener != null && getSelected() != null) {
            mSelectListener.onSelect(getSelected(), mSelectedIndex);
        }
    }

    private void onTouchDown(MotionEvent event) {
        mStartScrollY = (int)event.getY();
        mStartOffsetY = mOffsetY;
        mStartTouchY = mStartScrollY;
        mStartTouchTime = System.currentTimeMillis();
        
        // Stopping a running fling also resets the offset to 0.
        stopFlying();
    }

    private void onTouchUp(MotionEvent event) {
        long upTime = System.currentTimeMillis();
        // Gives 20 times pixels per millisecond; for example, a drag of 150 px down in 100 ms
        // gives 30, and the sign -1 keeps the fling moving the items down.
        int signVelocity = (int)(20f * (event.getY() - mStartTouchY) / (upTime - mStartTouchTime));
        int velocity = Math.abs(signVelocity);
        int sign = signVelocity > 0 ? -1 : 1;
        // A release at 5 or slower snaps the current selection to the centre and reports it.
        if (velocity > 5) {
            startFlying(velocity, sign);
        } else {
            setOffsetY(0);
            invalidate();
            notifySelected();
        }
    }

    private void onTouchMove(MotionEvent event) {
        mCurrentTouchY = (int)event.getY();
        // The offset grows as the finger moves up; for example, a touch down at 300 with a start
        // offset of 0, now at 260, gives an offset of 40.
        setOffsetY(mStartScrollY - mCurrentTouchY + mStartOffsetY);
        invalidate();
    }

    /**
     * Draws the selection first, then walks upward and then downward, stopping when drawItem
     * returns 0 or y leaves the view; with mRecycle the index wraps around. The last step re-picks
     * the selection from the recorded spans.
     */
    private synchronized void drawItems(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);

        // Centres a line of mTextSize vertically; for example, a height of 400 and a text size of
        // 60 give 230 minus the offset.
        int selectedItemY = (getHeight() + mTextSize) / 2 - mOffsetY;
        int height  = drawItem(mItemViews.get(mSelectedIndex), selectedItemY, true, false, canvas, paint);
        int index = mSelectedIndex - 1;
        int y = selectedItemY - height - mItemGab / 2;
        for (; index >= 0 || mRecycle; index--) {
            if (index < 0) {
                index = mItemViews.size() - 1;
            }
            height = drawItem(mItemViews.get(index), y, false, false, canvas, paint);
            if (height < 1) {
                break;
            }
            y -= (height - mItemGab);
            if (y < 0) {
                break;
            }
        }

        index = mSelectedIndex + 1; 
        // Items below are passed their top edge, and drawItem adds the text height to reach the
        // baseline.
        y = selectedItemY + mItemGab;
        for (; index < mItemViews.size() || mRecycle; index++) {
            if (index >= mItemViews.size()) {
                index = 0;
            }
            height = drawItem(mItemViews.get(index), y, false, true, canvas, paint);
            if (height < 1) {
                break;
            }
            y += (height + mItemGab);
            if (y > getHeight()) {
                break;
            }
        }
        refreshSelectedItem();
    }

    /**
     * Maps y onto a drum with sinX = (y - h/2) / (h/2 - 20); for example, h = 400 and y = 290 give
     * 0.5 and cos about 0.866, so a size of 60 becomes about 52. Returns 0 for items off the
     * curve, which ends the drawing loops.
     */
    private int drawItem(ItemView item, int y, boolean selected, boolean isAfter, Canvas canvas, Paint paint) {
        int height = 0;

        if (selected) {
            paint.setColor(mSelectedColor);
        } else {
            paint.setColor(mUnselectedColor);
        }

        float halfHeight = getHeight() / 2;
        float sinX = (y - halfHeight) / (halfHeight - 20f);
        //超出范围不显示
        if (sinX > 1 || sinX < -1) {
            return height;
        }

        float cosX = (float)Math.sqrt(1 - sinX * sinX);
        if (cosX < 0.1) {
            return height;
        }

        float textSize = mTextSize * cosX;
        paint.setTextSize(textSize);
        // Widening by 1/cos offsets the smaller text size, so mostly the height shrinks.
        paint.setTextScaleX(1 / cosX);
        if (isAfter) {
            y += paint.getTextSize();
        }
        canvas.drawText(item.text, getWidth() / 2, y, paint);

        height = (int)textSize;
        // Records the span that refreshSelectedItem tests against the centre.
        item.top = y - height - mItemGab;
        item.bottom = y;
        item.height = height;

        return height;
    }

    private void drawMask(Canvas canvas) {
        // y1 and y2 bound the selection band; the areas outside it get a white gradient that
        // MIRROR makes densest at the top and bottom edges, with grey lines on the band edges.
        int y1 = (getHeight() - mTextSize) / 2;
        
        Paint paint = new Paint();
        LinearGradient lg = new LinearGradient(0, 0, 0, getHeight() / 2,
                0xEEFFFFFF, 0x55FFFFFF,
                Shader.TileMode.MIRROR); //半透明白色渐变遮罩
        paint.setShader(lg); 
        canvas.drawRect(0, 0, getWidth(), y1, paint);
        
        int y2 = y1 + mTextSize + 10;
        canvas.drawRect(0, y2, getWidth(), getHeight(), paint);
        
        paint.reset();
        paint.setColor(0xFFC7C7C7);
        
        canvas.drawLine(0, y1, getWidth(), y1, paint);
        canvas.drawLine(0, y2, getWidth(), y2, paint);
    }

    /**
     * The first item in list order whose recorded span strictly contains the centre becomes the
     * selection.
     */
    private synchronized void refreshSelectedItem() {
        int halfHeight = getHeight() / 2;
        for (int i = 0; i < mItemViews.size(); i++) {
            ItemView itemView = mItemViews.get(i);
            if (itemView.top < halfHeight && itemView.bottom > halfHeight) {
                setSelectedIndex(i, itemView);
                break;
            }
        }
    }

    private synchronized void setOffsetY(int offsetY) {
        // An offset beyond 40% of the height is reset to 0, not clamped; for example, with a
        // height of 400, 170 exceeds 160 and becomes 0.
        if (Math.abs(offsetY) > 0.4 * getHeight()) {
            mOffsetY = 0;
        } else {
            mOffsetY = offsetY;
        }
    }

    private synchronized void setSelectedIndex(int index, ItemView itemView) {
        if (mSelectedIndex != index) {
            mSelectedIndex = index;
            if (itemView == null) {
                setOffsetY(0);
            } else {
                // Keeps the new selection where it was drawn; for example, a height of 400, a text
                // size of 60 and an item bottom of 200 give an offset of 30. The drag baseline
                // moves to the current touch so the next move continues smoothly.
                int offsetY = (getHeight() + mTextSize) / 2 - itemView.bottom;
                setOffsetY(offsetY);
                mStartScrollY = mCurrentTouchY;
                mStartOffsetY = mOffsetY;
            }

            invalidate();
        }
    }

    private synchronized void startFlying(int velocity, int sign) {
        if (mFlyingTask != null) {
            mFlyingTask.stop();
        }

        // Any earlier fling is stopped first so that only one task publishes offsets.
        mFlyingTask = new FlyingTask(velocity, sign);
        mFlyingTask.execute();
    }

    private synchronized void stopFlying() {
        if (isFlying()) {
            mFlyingTask.stop();
        }
    }

    private synchronized boolean isFlying() {
        return mFlyingTask == null ? false : mFlyingTask.mRunning;
    }

    /**
     * Runs the deceleration loop off the UI thread and applies each offset on the UI thread
     * through onProgressUpdate, where the redraw may move the selection.
     */
    private class FlyingTask extends AsyncTask<String, Integer, Boolean> {
        private int mVelocity;
        private int mSign;
        private boolean mRunning = true;

        public FlyingTask(int velocity, int sign) {
            final int HALF_HEIGHT = getHeight() / 2;
            // The starting speed is capped at half the view height.
            mVelocity = velocity > HALF_HEIGHT ? HALF_HEIGHT : velocity;
            mSign = sign;
        }

        public void stop() {
            // Resets the offset right away; the loop sees mRunning false after its current sleep
            // and returns false, so no listener call is made.
            setOffsetY(0);
            mRunning = false;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            while (mRunning) {
                // The decrements always land exactly on 0, because the step of 50 needs more than
                // 100 and the step of 5 needs more than 10. For example, 30 publishes 25, 20, 15,
                // 10 and then 9 down to 1.
                if (mVelocity > 100) {
                    mVelocity -= 50;
                } else if (mVelocity > 10) {
                    mVelocity -= 5;
                } else {
                    mVelocity -= 1;
                }
                
                if (mVelocity == 0) {
                    return true;
                }
                int offsetY = mOffsetY + mSign * mVelocity;

                publishProgress(offsetY);
                
                // A list that does not wrap, sitting at its first or last item with the offset at
                // 0, ends the fling early.
                if (!mRecycle && mOffsetY == 0 && (mSelectedIndex == 0 || mSelectedIndex + 1 == mItemViews.size())) {
                    return true;
                }


                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            setOffsetY(progress[0]);
            invalidate();
        }

        @Override
        public void onPostExecute(Boolean result) {
            // Only a fling that ends on its own snaps the selection to the centre and notifies the
            // listener.
            if (result) {
                setOffsetY(0);
                invalidate();
                notifySelected();
            }
        }
    }
}
