/*
 * Displays one bitmap that the user can drag and pinch-zoom, and pages to a spare bitmap beside it
 * when the image is dragged past the left or right edge. onTouchEvent updates position and scale,
 * clamps them with restrictScale and restrictLocation, and asks the listener for a spare via
 * requestNextBitmap; onDraw paints the current bitmap and the spare next to it. On release,
 * changeNextBitmap swaps the current and spare images when the drag passed 10% of the width;
 * otherwise fixBackImageView snaps the edges back. Both moves run as a stepped animation driven by
 * Handler messages that move mStartX, mStartY and mScale toward dstX, dstY and dstScale.
 */
package com.sydenix.ubreath.patient.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

public class MyImageView extends ImageView {

    // 触摸开始时bitmap的位置，缩放信息
    private int mOriginX;
    private int mOriginY;
    private float mOriginScale = 1;

    // 当前bitmap的位置，缩放信息
    private int mStartX;
    private int mStartY;
    private float mScale = 1;
    private Bitmap mBitmap;

    /**
     * These values record which side the spare belongs to: NEXT_PREVIOUS draws it left of the
     * current image, NEXT_NEXT to the right, and NEXT_IDLE nowhere.
     */
    private static final int NEXT_IDLE = 0;
    private static final int NEXT_PREVIOUS = 1;
    private static final int NEXT_NEXT = 2;

    /**
     * initBitmap resets these to the fit-to-width scale and twice that, and changeNextBitmap
     * resets them after a swap.
     */
    private float minScale = 1;					// 最小缩放比例
    private float maxScale = 2;					// 最大缩放比例

    // 需要的信息
    private float mTouchStartX;					// 单次手指触摸事件开始的位置
    private float mTouchStartY;					// 单次手指触摸事件开始的位置
    private float mTouchStartDistance = 0;			// 双指操作的初始间距

    // 备用的
    private float mNextScale = 1;					// 备用Bitmap的缩放比例
    private Bitmap mNextBitmap;					// 备用Bitmap
    private int mNextStartY = 0;					// 备用Bitmap的位置
    private int mNextState = NEXT_IDLE;				// 备用Bitmap的状态

    private int mNextRequested = 0;
    private OnRequestImageListener mListener;		// 请求备用Bitmap的监听器

    // 动画相关的内容
    private boolean refreshAnimation = false;		// 是否刷新动画
    private int locationStep = 60;					// 移动动画的步长
    private float scaleStep = 0.1f;					// 缩放动画的步长
    private int dstX;								// 目标位置的X坐标
    private int dstY;								// 目标位置的Y坐标
    private float dstScale;							// 目标的缩放比例

    /**
     * Each message steps X, Y and scale once, redraws, and posts the next message 30 ms later
     * while any of the three still moved. All three refresh calls run before the test, so every
     * value steps on each tick. The loop stops when all reach their targets or when ACTION_DOWN
     * clears refreshAnimation.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TYPE_ANIMATION:
                    // 刷新动画状态
                    if (refreshAnimation) {
                        boolean to1 = refreshAnimationX();
                        boolean to2 = refreshAnimationY();
                        boolean to3 = refreshAnimationScale();
                        invalidate();
                        if (to1 || to2 || to3) {
                            // 如果还没到目的地，就继续刷新
                            Message m = new Message();
                            m.what = MSG_TYPE_ANIMATION;
                            mHandler.sendMessageDelayed(m, 30);
                        }
                    }
                    break;
            }
        }
    };
    private static final int MSG_TYPE_ANIMATION = 1;

    public MyImageView(Context context) {
        super(context);
    }
    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public synchronized void setImageBitmap(Bitmap bmp) {
        mBitmap = bmp;
        // initBitmap reads getWidth and getHeight, so onSizeChanged repeats it once the view has
        // its real size.
        initBitmap(mBitmap);
        invalidate();
    }

    /**
     * 设置当Bitmap需要更换前后图片的监听器
     */
    public void setOnRequestImageListener(OnRequestImageListener l) {
        mListener = l;
    }

    public interface OnRequestImageListener {
        /**
         * 当之前的图片右移，就会向前请求一张图片
         */
        public void beforeRequestPrevious();

        /**
         * Called by changeNextBitmap after the previous image has been swapped in; the old image
         * is then the spare on the right.
         */
        public void afterRequestPrevious();

        /**
         * 当之前的图片左移，就会向后请求一张图片
         */
        public void beforeRequestNext();

        /**
         * Called by changeNextBitmap after the next image has been swapped in; the old image is
         * then the spare on the left.
         */
        public void afterRequestNext();
    }

    /**
     * 调用此方法向控件填充备用图片
     */
    public synchronized void setNextBitmap(Bitmap nextBitmap) {
        mNextBitmap = nextBitmap;
        refreshNextBitmap();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // This stays 0 with one pointer, which keeps ACTION_MOVE from scaling.
        float touchDistance = 0;
        if (event.getPointerCount() > 1) {
            float deltaX = event.getX(1) - event.getX(0);
            float deltaY = event.getY(1) - event.getY(0);
            touchDistance = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // 停止动画，记录原始状态
                refreshAnimation = false;
                mTouchStartX = event.getX(0);
                mTouchStartY = event.getY(0);
                mOriginX = mStartX;
                mOriginY = mStartY;
                mOriginScale = mScale;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // 记录双指操作的距离
                mTouchStartDistance = touchDistance;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTouchStartDistance != 0 && touchDistance != 0) {
                    // Example: origin scale 1.0, start distance 200 px and current distance 300 px
                    // give 1.5 before clamping.
                    mScale = mOriginScale * touchDistance / mTouchStartDistance;
                    restrictScale();
                }
                // 整个过程中一点，相对原始位置偏移始终是一样的，但可能收到缩放影响，需要进行转换
                mStartX = (int) (event.getX(0) - (mTouchStartX - mOriginX) / mOriginScale * mScale);
                mStartY = (int) (event.getY(0) - (mTouchStartY - mOriginY) / mOriginScale * mScale);
                // Only Y is clamped; X may pass the edges so a swipe can reveal the spare.
                restrictLocation();

                // 判断是否需要获取备用的Bitmap
                requestNextBitmap();
                break;
            case MotionEvent.ACTION_UP:
                // 记录松手时最终状态
                mOriginX = mStartX;
                mOriginY = mStartY;
                mOriginScale = mScale;

                // A swap starts its own animation, so the edges are snapped back only when no swap
                // happens.
                if (!changeNextBitmap()) {
                    fixBackImageView();
                }

                break;
            case MotionEvent.ACTION_POINTER_UP:
                // 一指脱开，需要更新原始位置，相当于一步新的单指操作
                mTouchStartDistance = 0;
                mOriginX = mStartX;
                mOriginY = mStartY;
                mOriginScale = mScale;
                // ACTION_MOVE reads pointer 0. Resetting the touch start to the pointer that stays
                // down stops the image from jumping when that pointer takes over.
                int remainingIndex = event.getActionIndex() == 0 ? 1 : 0;
                mTouchStartX = event.getX(remainingIndex);
                mTouchStartY = event.getY(remainingIndex);

                break;
        }

        invalidate();

        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // super.onDraw is not called, so only the black fill and the bitmaps drawn here appear.
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.BLACK);
        canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
        drawBitmap(mStartX, mStartY, mScale, mBitmap, canvas, mPaint);

        if (mBitmap != null) {
            // When the image covers the full width there is no gap for the spare, so the side
            // resets to NEXT_IDLE and the next drag past an edge fires a before-request again.
            if (mStartX <= 0 && (mStartX + mBitmap.getWidth() * mScale) >= getWidth()) {
                // cancel
                mNextState = NEXT_IDLE;
            } else if (mNextBitmap != null) {
                int x = 0;
                int y = 0;
                boolean show = false;
                if (mStartX > 0 && mNextState == NEXT_PREVIOUS) {
                    // The previous spare ends flush with the current image's left edge. Example:
                    // mStartX 150 and a spare 540 px wide at scale 2 give x = 150 - 1080 = -930.
                    x = (int) (mStartX - mNextBitmap.getWidth() * mNextScale);
                    y = mNextStartY;
                    show = true;
                } else if ((mStartX + mBitmap.getWidth() * mScale) < getWidth() && mNextState == NEXT_NEXT) {
                    x = (int) (mStartX + mBitmap.getWidth() * mScale);
                    y = mNextStartY;
                    show = true;
                }
                if (show) {
                    drawBitmap(x, y, mNextScale, mNextBitmap, canvas, mPaint);
                }
            }
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        initBitmap(mBitmap);
        refreshNextBitmap();
    }

    /**
     * 修复图片的边界点（保证图片不会左右过分偏移）
     */
    public void fixBackImageView() {
        // 控制边界点
        boolean needAnimation = false;
        if (mBitmap != null) {
            if (mStartX > 0) {
                dstX = 0;
                needAnimation = true;
            }
            // If both gaps exist, which happens when the image is narrower than the view, this
            // later check wins. Example: view 1080, scaled width 1000, mStartX 50 sets dstX to 0
            // and then to 80.
            if (mStartX + mBitmap.getWidth() * mScale < getWidth()) {
                dstX = (int) (getWidth() - mBitmap.getWidth() * mScale);
                needAnimation = true;
            }

            if (needAnimation) {
                // Y and scale are passed unchanged, so only X animates.
                startAnimation(dstX, mStartY, mScale);
            }
        }
    }

    /**
     * 修复图片以达到一种常态（图片宽度与控件相等，且居中显示）
     */
    public void resetImageView() {
        // 图片缩放以及位置都复原
        if (mBitmap != null) {
            // Example: a 1080x1920 view and a 540x720 bitmap give scale 2 and dstY (1920 - 1440) /
            // 2 = 240.
            dstScale = (float)getWidth() / mBitmap.getWidth();
            dstX = 0;
            dstY = (int) ((getHeight() - mBitmap.getHeight() * dstScale) / 2);
            startAnimation(dstX, dstY, dstScale);
        }
    }

    /**
     * 当图片显示越过某个边界，会请求备用图片
     */
    private synchronized boolean requestNextBitmap() {
        if (mBitmap != null) {
            if (mStartX > 0) {
                // mNextState remembers the side already requested, so the before-callback fires
                // once per side change, not on every move.
                if (mNextState != NEXT_PREVIOUS) {
                    if (mListener != null) {
                        mListener.beforeRequestPrevious();
                    }
                    mNextState = NEXT_PREVIOUS;
                    return true;
                }
            } else if (mStartX + mBitmap.getWidth() * mScale < getWidth()) {
                if (mNextState != NEXT_NEXT) {
                    if (mListener != null) {
                        mListener.beforeRequestNext();
                    }
                    mNextState = NEXT_NEXT;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 当图片显示越过某个界限，会让图片和备用图片交换
     */
    private synchronized boolean changeNextBitmap() {
        if (mNextBitmap != null && mBitmap != null) {
            // On a 1000 px view, a left edge past 100 px brings in the previous image and a right
            // edge inside 900 px brings in the next.
            if (mStartX > getWidth() * 0.1f) {
                // 更换为前面
                mStartX = (int) (mStartX - mNextBitmap.getWidth() * mNextScale);
                Log.e("TAG", "CHANGE TO PREVIOUS");
                mNextState = NEXT_PREVIOUS;
            } else if (mStartX + mBitmap.getWidth() * mScale < getWidth() * 0.9f) {
                // 更换为后面
                mStartX  = (int) (mStartX + mBitmap.getWidth() * mScale);
                mNextState = NEXT_NEXT;
                Log.e("TAG", "CHANGE TO NEXT");
            } else {
                return false;
            }

            setTag(null);

            // Position, scale and bitmap are exchanged together, so the old image becomes the
            // spare with its zoomed scale and Y.
            int tmpY = mNextStartY;
            mNextStartY = mStartY;
            mStartY = tmpY;

            float tmpScale = mNextScale;
            mNextScale = mScale;
            mScale = tmpScale;

            Bitmap tmpBitmap = mNextBitmap;
            mNextBitmap = mBitmap;
            mBitmap = tmpBitmap;

            // Zoom limits are rebuilt for the new image: its fit-to-width minimum, and twice the
            // scale it arrives with.
            minScale = (float) getWidth() / mBitmap.getWidth();
            maxScale = 2 * mScale;

            // 交换后，开启动画
            refreshAnimation = true;

            if (mNextState == NEXT_PREVIOUS) {
                if (mListener != null) {
                    mListener.afterRequestPrevious();
                }
                Log.e("TAG", "CHANGE TO PREVIOUS123");
                // The old image now lies on the opposite side, so the state flips to that side.
                mNextState = NEXT_NEXT;
            } else if (mNextState == NEXT_NEXT) {
                if (mListener != null) {
                    mListener.afterRequestNext();
                }
                Log.e("TAG", "CHANGE TO NEXT123");
                mNextState = NEXT_PREVIOUS;
            }

            startAnimation(0, mStartY, mScale);

            return true;
        }

        return false;
    }

    /**
     * 缩放比例不能越过一个范围
     */
    private synchronized void restrictScale() {
        if (mScale < minScale) {
            mScale = minScale;
        }
        if (mScale > maxScale) {
            mScale = maxScale;
        }
    }

    /**
     * 图片显示位置不能越过一个范围
     */
    private void restrictLocation() {
        if (mBitmap != null) {
            int bmpHeight = (int) (mBitmap.getHeight() * mScale);
            // A scaled image shorter than the view is centred; a taller one may show no gap above
            // or below. Example: view height 1920 and scaled height 1440 give mStartY 240.
            if (mBitmap.getHeight() * mScale < getHeight()) {
                mStartY = (getHeight() - bmpHeight) / 2;
            } else {
                if (mStartY > 0) {
                    mStartY = 0;
                } else if ((mStartY + mBitmap.getHeight() * mScale) < getHeight()) {
                    mStartY = (int) (getHeight() - mBitmap.getHeight() * mScale);
                }
            }
        }
    }

    /**
     * 更新动画X坐标
     */
    private synchronized boolean refreshAnimationX() {
        // 动画速度
        boolean result = true;
        // Steps toward dstX without overshooting and returns false only when already there.
        // Example: moving from 200 to 0 gives 140, 80, 20, 0, then false.
        if (mStartX < dstX) {
            mStartX += locationStep;
            if (mStartX > dstX) {
                mStartX = dstX;
            }
        } else if (mStartX > dstX) {
            mStartX -= locationStep;
            if (mStartX < dstX) {
                mStartX = dstX;
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * 更新动画Y坐标
     */
    private synchronized boolean refreshAnimationY() {
        // 动画
        boolean result = true;
        if (mStartY < dstY) {
            mStartY += locationStep;
            if (mStartY > dstY) {
                mStartY = dstY;
            }
        } else if (mStartY > dstY) {
            mStartY -= locationStep;
            if (mStartY < dstY) {
                mStartY = dstY;
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * 更新动画缩放比例
     */
    private synchronized boolean refreshAnimationScale() {
        // 动画
        boolean result = true;
        // Being within 0.01 of the target counts as done, without snapping to it. Example: 1.0 to
        // 1.25 goes 1.1, 1.2, then clamps to 1.25.
        if (mScale < dstScale - 0.01f) {
            mScale += scaleStep;
            if (mScale > dstScale) {
                mScale = dstScale;
            }
        } else if (mScale > dstScale + 0.01f) {
            mScale -= scaleStep;
            if (mScale < dstScale) {
                mScale = dstScale;
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * 通过参数绘制Bitmap
     */
    private synchronized void drawBitmap(int startX, int startY, float scale, Bitmap bmp, Canvas canvas, Paint paint) {
        if (bmp != null) {
            // The whole bitmap is stretched into a rectangle of its size times scale, with its
            // top-left corner at (startX, startY).
            Rect srcR = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
            RectF dstR = new RectF(startX, startY, startX + bmp.getWidth() * scale, startY
                    + bmp.getHeight() * scale);
            canvas.drawBitmap(bmp, srcR, dstR, paint);
        }
    }

    /**
     * 开始动画
     */
    private void startAnimation(int dstX, int dstY, float dstScale) {
        this.dstX = dstX;
        this.dstY = dstY;
        this.dstScale = dstScale;
        // The handler acts only while this flag is set. The first tick is posted at once and later
        // ones every 30 ms.
        refreshAnimation = true;
        Message m = new Message();
        m.what = MSG_TYPE_ANIMATION;
        mHandler.sendMessage(m);
        Log.e("TAG", "START ANIMATION");
    }

    /**
     * 初始化位置，缩放大小
     */
    private synchronized void initBitmap(Bitmap bmp) {
        // 处理Bitmap，设置缩放大小，位移，以及缩放范围
        if (bmp != null) {
            // Example: a 1080 px wide view and a 540 px bitmap give XScale 2, so zoom runs from 2
            // to 4.
            float XScale = (float) getWidth() / bmp.getWidth();
            int x = 0;
            int y = (int) ((getHeight() - bmp.getHeight() * XScale) / 2);
            minScale = XScale;
            maxScale = 2 * minScale;

            // During an animation, Y and scale take the fit at once and only X animates to 0. The
            // handler never clears refreshAnimation, so this branch also runs after an animation
            // ends, until the next ACTION_DOWN.
            if (!refreshAnimation) {
                mStartX = x;
                mStartY = y;
                mScale = XScale;
                invalidate();
            } else {
                mStartY = y;
                mScale = XScale;
                startAnimation(x, y, XScale);
            }
        }
    }

    /**
     * 刷新备用Bitmap状态
     */
    private synchronized void refreshNextBitmap() {
        // 处理备用位图，宽度适配控件并居中显示
        if (mNextBitmap != null) {
            // This is the same fit-to-width and vertical centring as initBitmap, applied to the
            // spare; mNextState is left unchanged.
            float XScale = (float) getWidth() / mNextBitmap.getWidth();
            mNextScale = XScale;
            mNextStartY = (int) ((getHeight() - mNextBitmap.getHeight() * XScale) / 2);
        }
    }
}
