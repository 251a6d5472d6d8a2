/*
 * Draws a round composite group avatar from up to five member avatars and puts it into an
 * ImageView. Callers chain with(), optionally client(), then key() and avatars(), then into().
 * into() tags the view with a group-prefixed key, records a LoadGroupImageTask and runs it on one
 * single-thread executor shared by all loaders. The task tries ImageCacheUtils.getBitmap and then
 * the file cache. Otherwise it loads each avatar with a default-picture fallback, sets sizes in
 * initParams, draws one of five layouts and caches the result. On completion the view is updated
 * only if its tag still equals the key, and a task that drew the bitmap hands it to pending
 * same-key tasks.
 */
package com.sydenix.ubreath.patient.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Xfermode;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.sydenix.ubreath.patient.R;
import com.squareup.okhttp.OkHttpClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class GroupImageViewLoader extends ViewLoader<ImageView,Bitmap> {
    
    /**
     * Tasks created by into(), touched only through the synchronized helpers below; a task that
     * drew a bitmap removes itself and clears the same-key tasks.
     */
    private List<LoadGroupImageTask> mLoadGroupImageTasks = new ArrayList<>();
    
    /**
     * Static, so every loader shares one worker thread: compositions run one at a time in
     * submission order, and a later task can find a bitmap that an earlier one already cached.
     */
    private static Executor mExecutor = Executors.newSingleThreadExecutor();
    
    private String[] mAvatars;

    private String   mGroupId;
    
    /**
     * Tasks read this field when they finish rather than keeping their own view, and they draw
     * only when its tag matches their key.
     */
    private ImageView mView;
    
    protected int mWidth      = 200; //绘制图片宽高
    
    protected int mSmallSize  = 80;  //个人头像宽高
    
    protected int mCenterSize = 0;   //第一个头像距离画布中心点
    
    /**
     * Gap in pixels: it offsets the two-avatar layout from the edges and widens the cut-out
     * circles in the two- and five-avatar layouts.
     */
    protected int mEadge      = 7;
    
    protected int mCenterX    = 100; //画布中心点坐标            
    
    protected int mCenterY    = 100;
    
    protected GroupImageViewLoader(Context context) {
        super(context);
    }
    
    /**
     * Each call gives a new loader, so the size fields changed by initParams start again from
     * their defaults.
     */
    public static GroupImageViewLoader with(Context context) {
        return new GroupImageViewLoader(context);
    }
    
    @Override
    public void into(ImageView view) {
        // With nothing to draw, this returns without touching the view's tag or image.
        if(mAvatars == null || mAvatars.length == 0|| view == null) {
            return;
        }   
        
        // For example, group "g1" and key "abc" give "g1_abc". The field itself is rewritten, so a
        // second into() without a fresh key() call prefixes the group id again.
        mKey = mGroupId + "_" + mKey; 
        mView = view;
        // Blanking only on a tag change avoids a flash when the same composite is requested again,
        // while a recycled view showing another group is cleared until its own image arrives.
        if (!mKey.equals(mView.getTag())) {
            mView.setTag(mKey);
            mView.setImageBitmap(null);
        }
        
        // Registered before execution so executorSameKeyTasks can find it.
        LoadGroupImageTask task = new LoadGroupImageTask(mKey);
        addLoadImageTask(task);
        
        // executeOnExecutor runs onPreExecute at once on the calling thread, then doInBackground
        // on the shared worker.
        task.executeOnExecutor(mExecutor);
    }
    
    @Override
    public GroupImageViewLoader client(OkHttpClient client) {
        super.client(client);
        return this;
    }
    
    @Override
    public GroupImageViewLoader key(String key) {
        mKey = key;
        return this;
    }
    
    public GroupImageViewLoader avatars(String groupId,String[] photos) {
        mGroupId = groupId;
        mAvatars = photos;
        return this;
    }
    
    /**
     * Called by a task that drew a bitmap. Every listed task with the same key gets that bitmap
     * and has onPostExecute(false) run directly, so it neither removes itself nor calls this
     * method again. Matches are collected first and removed after the loop so indices stay valid
     * during iteration; their own queued executions are not cancelled.
     */
    private synchronized void executorSameKeyTasks(String key,Bitmap bmp) {
        List<LoadGroupImageTask> executedTasks = new ArrayList<>();
        for (int i = 0;i < mLoadGroupImageTasks.size(); i++) {
            LoadGroupImageTask task = mLoadGroupImageTasks.get(i);
            if(key.equals(task.mKey)) {
                task.bmp = bmp;
                task.onPostExecute(false);
                executedTasks.add(task);
            }
        }
        
        mLoadGroupImageTasks.removeAll(executedTasks);
    }
    
    private synchronized void addLoadImageTask(LoadGroupImageTask task) {
        this.mLoadGroupImageTasks.add(task);
    }
    
    private synchronized void removeLoadImageTask(LoadGroupImageTask task) {
        this.mLoadGroupImageTasks.remove(task);
    }
    
    /**
     * One task per into() call: mKey is the prefixed key, and bmp carries the result from the
     * background step to the UI callbacks.
     */
    private class LoadGroupImageTask extends AsyncTask<String,Void,Boolean> {
        
        private String mKey;
        
        private Bitmap bmp;
        
        public LoadGroupImageTask(String key) {
            this.mKey = key;
        }
        
        @Override
        public void onPreExecute() {
            // Acts only when a bitmap was assigned before execution began: it shows the bitmap if
            // the tag matches, then cancels the task without interrupting it.
            if (bmp != null) {
                if (mKey.equals(mView.getTag())) {
                    mView.setImageBitmap(bmp);
                }
                
                cancel(false);
            }
        }
        
        @Override
        protected Boolean doInBackground(String... params) {
            // False means a cache supplied the bitmap; true means it was drawn here, which tells
            // onPostExecute to leave the task list and pass the bitmap to same-key tasks.
            bmp = ImageCacheUtils.getBitmap(mKey);
            if (bmp != null) {
                return false;
            } else {
                //不完整的头像数据产生的群头像不存文件
                boolean isIntegrity = true;
                
                bmp = ImageCacheUtils.getBitmapFromFileCache(mKey);
                if (bmp != null) {
                    return false;
                }
                
                // Must run before generateBitmap, because it sets mSmallSize, mCenterSize and
                // mCenterY from the avatar count; it runs on this worker thread.
                initParams();
                List<Bitmap> images = new ArrayList<>();
                // Capped at five, the largest layout generateBitmap handles, so extra members are
                // not drawn.
                for (int i = 0; i < mAvatars.length && i < 5; i++) {
                    Bitmap avatar = ImageCacheUtils.with(mContext).client(mClient).size(mSmallSize,mSmallSize)
                                    .key(mAvatars[i]).holdDefault(R.drawable.default_user_man).load();
                    // A null load is replaced by the default drawable decoded here, and the set is
                    // marked incomplete.
                    if (avatar == null) {
                        avatar = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.default_user_man);
                        isIntegrity = false;
                    }
                    
                    images.add(avatar);
                }
                
                bmp = generateBitmap(images);
                // Always stored under mKey; the file cache gets it only when every avatar loaded,
                // so a composite with placeholder faces is never written to file.
                ImageCacheUtils.addBitmap(mKey,bmp);
                
                if (isIntegrity) {
                    ImageCacheUtils.addBitmapToFileCache(mKey,bmp);
                }
                
                return true;
            }
        }      
        
        @Override
        public void onPostExecute(Boolean result) {
            // Removed before the fan-out so that executorSameKeyTasks does not match this task
            // itself.
            if (result) {
                removeLoadImageTask(this);
            }
            
            // The view may have been rebound to another key while the task ran; this check keeps a
            // stale composite out of it.
            if (mKey.equals(mView.getTag())) {
                mView.setImageBitmap(bmp);
            }
            
            if (result) {
                executorSameKeyTasks(mKey,bmp);
            }
        }
    }
    
    private Bitmap generateBitmap(List<Bitmap> images) {
        // doInBackground always passes one to five images; any other count, including zero, gives
        // null.
        if (images == null || images.size() == 0) {
            return null;
        }
        Bitmap bmp = null;
        switch (images.size()) {
            case 1:
                bmp = generateBitmapOne(images.get(0));
                break;
            
            case 2:
                bmp = generateBitmapTwo(images);
                break;
            
            case 3:
                bmp = generateBitmapThree(images);
                break;
            
            case 4:
                bmp = generateBitmapFour(images);
                break;
            
            case 5:
                bmp = generateBitmapFive(images);
                break;
            default:
                break;
        }
        
        return bmp;
    }
    
    /**
     * Circle crop: a black disc fills a transparent square whose side is the image's shorter edge,
     * then SRC_IN keeps image pixels only inside the disc. The image is drawn unscaled at the
     * origin, so a 100x80 image yields an 80x80 circle of its left 80 columns, and the output is
     * not mWidth in size.
     */
    private Bitmap generateBitmapOne(Bitmap image) {
        int bitmapwidth = Math.min(image.getWidth(), image.getHeight());
        Bitmap bmp = Bitmap.createBitmap(bitmapwidth, bitmapwidth, Config.ARGB_8888);

        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();     
        paint.setAntiAlias(true); 

        paint.setColor(Color.BLACK);     
        canvas.drawCircle(bitmapwidth / 2, bitmapwidth / 2, bitmapwidth / 2, paint);     

        paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
        canvas.drawBitmap(image, 0, 0, paint);
        
        return bmp;
    }
    
    /**
     * Two circles on the diagonal, built in a scratch bitmap: with mSmallSize 131 the radius is 65
     * and the centres are (72,72) and (128,128). The second circle loses a disc of radius 72
     * around the first centre before its avatar is masked in, which leaves a 7 px gap where the
     * two overlap.
     */
    private Bitmap generateBitmapTwo(List<Bitmap> images) {
        Bitmap bmp = Bitmap.createBitmap(mWidth, mWidth, Config.ARGB_8888);
        Bitmap temp = Bitmap.createBitmap(mWidth, mWidth, Config.ARGB_8888);
         
        Canvas tempCanvas = new Canvas(temp);
        Canvas canvas = new Canvas(bmp);
        Paint p = new Paint();
        Paint tp = new Paint();
             
        p.setAntiAlias(true); 
        tp.setAntiAlias(true); 
        // The colour only serves as an opaque mask; SRC_IN then keeps the avatar's own pixels
        // wherever the mask is.
        p.setColor(0XFFFF0000);
        
        Xfermode plusMode = new PorterDuffXfermode(Mode.SRC);
        Xfermode saMode = new PorterDuffXfermode(Mode.SRC_IN);
        Xfermode srcOutMode = new PorterDuffXfermode(Mode.CLEAR);
        Xfermode inMode = new PorterDuffXfermode(Mode.DST_OUT);
        
        //第一张图
        int smallRadius = mSmallSize / 2;
        
        Bitmap small = images.get(0);
        int smallBmpWidth = Math.min(small.getWidth(), small.getHeight());
        int circleX = mSmallSize / 2 + mEadge;//第一个圆中心点X坐标
        int circleY = mSmallSize / 2 + mEadge;
        // Centred square crop of the source; for example, 120x80 gives left 20, top 0, right 100,
        // bottom 80.
        Rect src2 = new Rect((small.getWidth() - smallBmpWidth)/2,(small.getHeight() - smallBmpWidth)/2,
                (small.getWidth() + smallBmpWidth)/2,(small.getHeight() + smallBmpWidth)/2);
        Rect dst2 = new Rect(circleX - smallRadius,circleY - smallRadius,circleX + smallRadius,circleY + smallRadius);
        tempCanvas.drawCircle(circleX, circleY, smallRadius, p);     
        p.setXfermode(saMode);
        tempCanvas.drawBitmap(small, src2, dst2, p);

        canvas.drawBitmap(temp, 0, 0, tp);
        
        p.setXfermode(srcOutMode);
        // Clears the scratch bitmap so the second circle starts from full transparency.
        tempCanvas.drawPaint(p);
        
        //第二张图
        small = images.get(1);
        smallBmpWidth = Math.min(small.getWidth(), small.getHeight());
        circleX = mWidth - circleX;
        circleY = mWidth - circleY;
        src2 = new Rect((small.getWidth() - smallBmpWidth)/2,(small.getHeight() - smallBmpWidth)/2,
                (small.getWidth() + smallBmpWidth)/2,(small.getHeight() + smallBmpWidth)/2);
        dst2 = new Rect(circleX - smallRadius,circleY - smallRadius,circleX + smallRadius,circleY + smallRadius);
        p.setXfermode(plusMode);
        tempCanvas.drawCircle(circleX, circleY, smallRadius, p);     
        p.setXfermode(inMode);
        tempCanvas.drawCircle(mWidth - circleX, mWidth - circleY, smallRadius + mEadge, p);     
        p.setXfermode(saMode);
        tempCanvas.drawBitmap(small, src2, dst2, p);
        
        canvas.drawBitmap(temp, 0, 0, tp);
        
        temp.recycle();
        
        return bmp;
    }
    
    /**
     * Avatars sit on a ring of radius mCenterSize + mSmallSize/2 around (mCenterX, mCenterY),
     * starting at the top and stepping 120°. With initParams' values the ring radius is 53 and the
     * centres are about (100,57), (54.1,136.5) and (145.9,136.5).
     */
    private Bitmap generateBitmapThree(List<Bitmap> images) {
        int number = 3;
        Bitmap bmp = Bitmap.createBitmap(mWidth, mWidth, Config.ARGB_8888);
        Bitmap temp = Bitmap.createBitmap(mWidth, mWidth, Config.ARGB_8888);
         
        Canvas tempCanvas = new Canvas(temp);
        Canvas canvas = new Canvas(bmp);
        Paint p = new Paint();
        Paint tp = new Paint();
             
        p.setAntiAlias(true); 
        tp.setAntiAlias(true); 
        p.setColor(0XFFFF0000); 
        
        Xfermode plusMode = new PorterDuffXfermode(Mode.SRC);
        Xfermode saMode = new PorterDuffXfermode(Mode.SRC_IN);
        Xfermode srcOutMode = new PorterDuffXfermode(Mode.CLEAR);
        Xfermode inMode = new PorterDuffXfermode(Mode.DST_OUT);
        
        Rect dst = new Rect(0,0,mWidth,mWidth);
        
        double ange = 2 * Math.PI / number;
        double start = Math.PI / 2;
        int radius = mCenterSize + mSmallSize / 2;       //小圆半径
        int smallRadius = mSmallSize / 2;                //单个头像半径
        
        for (int i = 0; i < number; i++) {
            Bitmap small = images.get(i);
            int smallBitmapWidth = Math.min(small.getWidth(), small.getHeight());
            // Each pass clears the scratch bitmap, so only the current circle is composited onto
            // bmp.
            p.setXfermode(srcOutMode);
            tempCanvas.drawPaint(p);
            
            p.setXfermode(plusMode);
            float xf = (float) (mCenterX + radius * Math.cos(start));     //A点x
            float yf = (float) (mCenterY - radius * Math.sin(start));     //A点y
            tempCanvas.drawCircle(xf, yf, smallRadius, p);      
            
            // The angle advances before the cut-out, so each avatar loses a disc of radius
            // smallRadius + 5 where the next one sits, and the last is cut by the first, so the
            // circles interlock around the ring.
            start += ange;
            //第一个头像的小图片到大图
            int x = (int) xf;
            int y = (int) yf;
            Rect src = new Rect((small.getWidth() - smallBitmapWidth)/2,(small.getHeight() - smallBitmapWidth)/2,
                    (small.getWidth() + smallBitmapWidth)/2,(small.getHeight() + smallBitmapWidth)/2);
           
            // Uses the centre truncated to whole pixels, while the mask disc keeps the float
            // centre.
            Rect dst2 = new Rect(x - smallRadius, y - smallRadius, x  + smallRadius, y + smallRadius);
            p.setXfermode(inMode);
            xf = (float) (mCenterX + radius * Math.cos(start));
            yf = (float) (mCenterY - radius * Math.sin(start));
            tempCanvas.drawCircle(xf, yf, mSmallSize / 2 + 5, p);   
            p.setXfermode(saMode);
            tempCanvas.drawBitmap(images.get(i), src, dst2, p);
            
            // Drawn with normal blending, so later circles cover earlier ones except where their
            // cut-outs let the earlier ones show.
            canvas.drawBitmap(temp, 0, 0, tp);
        }
        temp.recycle();
        
        return bmp;
    }
    
    /**
     * Four circles at 45°, 135°, 225° and 315°. With initParams' values the radius is 55 and the
     * ring radius is 7 + 55 = 62, so the centres lie about 43.8 px from (100,100) on each axis,
     * the first at (143.8,56.2).
     */
    private Bitmap generateBitmapFour(List<Bitmap> images) {
        int number = 4;
        Bitmap bmp = Bitmap.createBitmap(mWidth, mWidth, Config.ARGB_8888);
        Bitmap temp = Bitmap.createBitmap(mWidth, mWidth, Config.ARGB_8888);
         
        Canvas tempCanvas = new Canvas(temp);
        Canvas canvas = new Canvas(bmp);
        Paint p = new Paint();
        Paint tp = new Paint();
             
        p.setAntiAlias(true); 
        tp.setAntiAlias(true); 
        p.setColor(0XFFFF0000);
        
        Xfermode plusMode = new PorterDuffXfermode(Mode.SRC);
        Xfermode saMode = new PorterDuffXfermode(Mode.SRC_IN);
        Xfermode srcOutMode = new PorterDuffXfermode(Mode.CLEAR);
        Xfermode inMode = new PorterDuffXfermode(Mode.DST_OUT);
        
        Rect dst = new Rect(0,0,mWidth,mWidth);
        
        double start = Math.PI / 4;
        double ange = Math.PI / 2;
        
        int radius = mCenterSize + mSmallSize / 2;       //小圆半径
        int smallRadius = mSmallSize / 2;                //单个头像半径
        
        for (int i = 0; i < number; i++) {
            Bitmap small = images.get(i);
            int smallBitmapWidth = Math.min(small.getWidth(), small.getHeight());
            p.setXfermode(srcOutMode);
            tempCanvas.drawPaint(p);
            
            p.setXfermode(plusMode);
            float xf = (float) (mCenterX + radius * Math.cos(start));
            float yf = (float) (mCenterY - radius * Math.sin(start));
            tempCanvas.drawCircle(xf, yf, smallRadius, p);      
            
            start += ange;
            //第个头像的小图片到大图
            int x = (int) xf;
            int y = (int) yf;
            
            Rect src = new Rect((small.getWidth() - smallBitmapWidth)/2,(small.getHeight() - smallBitmapWidth)/2,
                    (small.getWidth() + smallBitmapWidth)/2,(small.getHeight() + smallBitmapWidth)/2);
           
            Rect dst2 = new Rect(x - smallRadius, y - smallRadius, x  + smallRadius, y + smallRadius);
            p.setXfermode(inMode);
            xf = (float) (mCenterX + radius * Math.cos(start));
            yf = (float) (mCenterY - radius * Math.sin(start));
            tempCanvas.drawCircle(xf, yf, mSmallSize / 2 + 5, p);     
            
            p.setXfermode(saMode);
            tempCanvas.drawBitmap(images.get(i), src, dst2, p);
            
            // dst covers the whole canvas on both sides, so this is an unscaled full copy of the
            // scratch bitmap.
            canvas.drawBitmap(temp, dst, dst, tp);
        }
        temp.recycle();
        
        return bmp;
    }
    
    /**
     * Five circles from the top in 72° steps with the same interlocking cut-outs, widened here by
     * mEadge. With initParams' values the radius is 45, the ring radius is 14 + 45 = 59 and the
     * centre is (100,107), so the top avatar sits at (100,48).
     */
    private Bitmap generateBitmapFive(List<Bitmap> images) {
        int number = 5;
        Bitmap bmp = Bitmap.createBitmap(mWidth, mWidth, Config.ARGB_8888);
        Bitmap temp = Bitmap.createBitmap(mWidth, mWidth, Config.ARGB_8888);
         
        Canvas tempCanvas = new Canvas(temp);
        Canvas canvas = new Canvas(bmp);
        Paint p = new Paint();
        Paint tp = new Paint();
             
        p.setAntiAlias(true); 
        tp.setAntiAlias(true); 
        p.setColor(0XFFFF0000); 
        
        Xfermode plusMode = new PorterDuffXfermode(Mode.SRC);
        Xfermode saMode = new PorterDuffXfermode(Mode.SRC_IN);
        Xfermode srcOutMode = new PorterDuffXfermode(Mode.CLEAR);
        Xfermode inMode = new PorterDuffXfermode(Mode.DST_OUT);
        
        Rect dst = new Rect(0,0,mWidth,mWidth);
        
        double ange = 2 * Math.PI / number;
        double start = Math.PI / 2;
        int radius = mCenterSize + mSmallSize / 2;       //小圆半径
        int smallRadius = mSmallSize / 2;                //单个头像半径

        for (int i = 0; i < number; i++) {
            Bitmap small = images.get(i);
            int smallBitmapWidth = Math.min(small.getWidth(), small.getHeight());
            p.setXfermode(srcOutMode);
            tempCanvas.drawPaint(p);
            
            p.setXfermode(plusMode);
            float xf = (float) (mCenterX + radius * Math.cos(start));
            float yf = (float) (mCenterY - radius * Math.sin(start));
            tempCanvas.drawCircle(xf, yf, smallRadius, p);      
            
            start += ange;
            //第一个头像的小图片到大图
            int x = (int) xf;
            int y = (int) yf;
            
            Rect src = new Rect((small.getWidth() - smallBitmapWidth)/2,(small.getHeight() - smallBitmapWidth)/2,
                    (small.getWidth() + smallBitmapWidth)/2,(small.getHeight() + smallBitmapWidth)/2);
            Rect dst2 = new Rect(x - smallRadius, y - smallRadius, x  + smallRadius, y + smallRadius);
            p.setXfermode(inMode);
            xf = (float) (mCenterX + radius * Math.cos(start));
            yf = (float) (mCenterY - radius * Math.sin(start));
            tempCanvas.drawCircle(xf, yf, mSmallSize / 2 + mEadge, p);    
            
            p.setXfermode(saMode);
            tempCanvas.drawBitmap(images.get(i), src, dst2, p);
            
            canvas.drawBitmap(temp, dst, dst, tp);
        }
        temp.recycle();        
        return bmp;
    }
    
    /**
     * This switches on the avatar count capped at five, matching the image count. With 1 avatar,
     * the field defaults stay (mSmallSize 80, centre (100,100)). The values are written
     * into instance fields, so they persist for later use of this loader.
     */
    private void initParams() {
        switch (Math.min(mAvatars.length, 5)) {
            case 2:
                // A radius of 65 puts the circles at (72,72) and (128,128), each stopping 7 px
                // from opposite edges.
                mSmallSize = 131; 
                mCenterSize = 0;
                break;
            
            case 3:
                // mCenterY 110 moves the triangle down, with the top centre at y 57 and the lower
                // pair at about y 136.5.
                mSmallSize = 107;
                mCenterSize = 0;
                mCenterY = 110;
                break;
                
            case 4:
                mSmallSize = 110;
                mCenterSize = 7;
                break;
                
            case 5:
                mSmallSize = 90;
                mCenterSize = 14;
                mCenterY = 107;
                break;
                
            default:
                break;
        }
    }
}
