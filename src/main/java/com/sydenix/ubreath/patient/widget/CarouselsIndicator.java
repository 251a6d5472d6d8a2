/*
 * Draws a row of dots for a carousel, all gray except one white dot marking the current page. The
 * owner calls setCount with the page count and setCurrentIndex with the selected page. Each call
 * sets the white dot's x offset to index times (dot size plus gap) and redraws. An AsyncTask can
 * slide that offset toward the target in shrinking steps every 30 ms, publishing positions back on
 * the UI thread.
 */
package com.sydenix.ubreath.patient.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;

public class CarouselsIndicator extends View{
	private int mCount = 0;
	private int mCurrentIndex;
	private int mCurrentX;
	private AnimationTask mAnimationTask = null;
	private float dotTab;
	private float dotSize;
	private int currentItem;

	public CarouselsIndicator(Context context) {
		super(context);
		init();
	}

	public CarouselsIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CarouselsIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init(){
		dotSize = dp2Px(8);
		dotTab = dp2Px(8);
	}
	
	public void setCurrentIndex(int currentIndex){
		mCurrentIndex = currentIndex;
		// With the 8 dp size and gap, index 2 on a density-2 screen gives 2 * (16.5 + 16.5) = 66
		// px.
		mCurrentX = (int) (mCurrentIndex * (dotSize + dotTab));
		invalidate();
	}
	
	
	public void setCount(int count){
		mCount = count;
		mCurrentX = (int) (mCurrentIndex * (dotSize + dotTab));
		invalidate();
		this.requestLayout();
		// Width depends on the count, so both this view and its parent must lay out again; this
		// assumes the view already has a parent.
		this.getParent().requestLayout();
	}

	@Override
	public void onDraw(Canvas canvas){
		int startX = 0;
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.GRAY);
		
		int radius = (int) (dotSize * 0.5f);
		for(int i = 0; i < mCount; i++){
			canvas.drawCircle(startX + radius, radius, radius, paint);
			startX = (int) (startX + (dotSize + dotTab));
		}
		
		paint.setColor(Color.WHITE);
		// The white dot is drawn last, over the gray dot in the same slot, shifted right by 1 px.
		canvas.drawCircle(mCurrentX + 1 + radius, radius, radius, paint);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		int count = mCount;
		// Before a count is set, the view reserves room for nine dots.
		if(count <= 0){
			count = 9;
		}
		
		float spaceWidth = (count - 1) * dotTab;
		float dotsWidth = count * dotSize;
		
		// Width is count dots plus count-1 gaps; e.g. 3 dots with 16.5 px size and gap give 82.5,
		// truncated to 82 px.
		setMeasuredDimension((int) (spaceWidth + dotsWidth), (int) (dotSize));
	}

	private float dp2Px(float dp) {
		final float scale = getContext().getResources().getDisplayMetrics().density;
		// The added 0.5 makes later int truncation round to nearest.
		return dp * scale + 0.5f;
	}
	
	private synchronized void startAnimationTask(){
		if(mAnimationTask == null){
			mAnimationTask = new AnimationTask();
			mAnimationTask.execute();
		}
	}
	
	private synchronized void stopAnimationTask() {
		mAnimationTask = null;
	}

	private class AnimationTask extends AsyncTask<String, Integer, String>{

		@Override
		protected String doInBackground(String... params) {
			while(true){
				int deltaX = mCurrentX;
				int expectX = (int) (mCurrentIndex * (dotSize + dotTab));
				int distance = (int) (mCurrentIndex * (dotSize + dotTab) - deltaX);
				int distance2 = Math.abs(distance);
				int nextWidth = 0;
				// Step size shrinks near the target: 10 px when more than 10 away, then 5, 2 and
				// 1, so a 23 px gap is closed in steps of 10, 10, 2 and 1.
				if(distance2 > 10){
					nextWidth = 10;
				}else{
					if(distance2 > 5){
						nextWidth = 5;
					}else{
						if(distance2 > 2){
							nextWidth = 2;
						}else{
							nextWidth = 1;
						}
					}
				}
				
				if(distance > 0){
					deltaX += nextWidth;
				}else{
					deltaX -= nextWidth;
				}
				publishProgress(deltaX);
				
				// The loop ends once a pass starts with the offset at the target; until then it
				// sleeps 30 ms per step.
				if(distance == 0){
					return null;
				}
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		public void onProgressUpdate(Integer... progress){
			mCurrentX = progress[0];
			invalidate();
		}
		
		@Override
		public void onPostExecute(String result){
			// Clearing the reference lets startAnimationTask launch a fresh task next time.
			stopAnimationTask();
		}
	}
}
