/*
 * Fluent builder that turns a key into a download URL and a cache key, then fills an ImageView
 * from the memory cache, the file cache or a background download, with optional circular cropping.
 * into() shows a default resource image while a LoadQiNiuImageTask runs on one shared background
 * thread. Pending tasks sit in a static list, so when one download finishes, every other pending
 * task for the same key gets that bitmap. A view's tag holds the key it currently wants, and late
 * results for a different key are not drawn. Synchronous file or network loading and a blocking
 * static upload are also offered.
 */
package com.sydenix.ubreath.patient.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.core.HttpClientManager;
import com.sydenix.ubreath.patient.core.SupportJSONObject;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageViewLoader extends ViewLoader<ImageView, Bitmap> {
    /**
     * Default width and height, and also the largest side above which uploadImage lowers its
     * quality value.
     */
    private static final int MAX_IMAGE_WIDTH = 2000;
    /**
     * One thread for all loaders, so downloads run one at a time in the order they were submitted.
     */
    protected static Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Pending download tasks from every loader instance, searched by key when a download
     * completes.
     */
    private static LinkedList<LoadQiNiuImageTask> mLoadImageTasks = new LinkedList<>();
    protected static UploadManager uploadManager = null;
    protected ImageView mView;
    protected int mWidth = MAX_IMAGE_WIDTH;
    protected int mHeight = MAX_IMAGE_WIDTH;
    protected boolean mLocalized = false;
    protected boolean mWithToken = false;
    protected boolean mCircle = false;
    /**
     * Set once buildUrl has rewritten mKey and mUrl, so the rewrite happens once per key; key()
     * clears it.
     */
    private boolean mUrlBuilt = false;
    private static Bitmap testBmp;


    public ImageViewLoader(Context context) {
        super(context);

    }

    @Override
    public void into(ImageView view) {

        if (view == null || mContext == null) {
            return;
        }
        mView = view;

        // A null key, an empty key and the literal text "null" in any letter case all show only
        // the default image.
        if (mKey == null || "null".equalsIgnoreCase(mKey) || mKey.length() == 0) {
            setDefaultImage();
            return;
        }

        // Must run before any cache lookup because it rewrites mKey into the cache key. Example:
        // key "avatar.png" at 2000x2000 gives mUrl AirApplication.URL + "/avatar.png" and mKey
        // "avatar.pngw2000h2000".
        buildUrl();

        // The tag records which key this view now expects; tasks compare against it before
        // drawing.
        mView.setTag(mKey);

        Bitmap bmp = ImageCacheUtils.getBitmap(mKey);

        // These view-size fallbacks run after buildUrl, so the key and URL keep the size values
        // that were set before.
        if (mWidth <= 0) {
            mWidth = mView.getWidth();
        }
        if (mHeight <= 0) {
            mHeight = mView.getHeight();
        }

        if (bmp != null) {
            mView.setImageBitmap(bmp);
        } else {
            // The file cache is read only when localize() was called.
            if (mLocalized) {
                //若本地化

                bmp = ImageCacheUtils.getBitmapFromFileCache(mKey);
            }

            if (bmp != null) {

                mView.setImageBitmap(bmp);
                mView.setTag(mKey);
                ImageCacheUtils.addBitmap(mKey, bmp);
            } else {

                setDefaultImage();
                // A download starts only when a client is set and the URL does not end in "null".
                if (mClient != null && !mUrl.endsWith("null")) {
                    mView.setTag(mKey);
                    LoadQiNiuImageTask task = new LoadQiNiuImageTask(mKey);
                    // Registered before it runs, so a download that finishes earlier for the same
                    // key can hand its bitmap to this task.
                    addLoadImageTask(task);
                    task.executeOnExecutor(executor);

                }
            }
        }

    }

    @Override
    public ImageViewLoader url(String url) {
        return this;
    }

    private synchronized void addLoadImageTask(LoadQiNiuImageTask task) {
        mLoadImageTasks.add(task);
    }

    private synchronized void removeLoadImageTask(LoadQiNiuImageTask task) {

        mLoadImageTasks.remove(task);
    }

    /**
     * Gives a freshly loaded bitmap to every pending task with the same key and runs their
     * onPostExecute on the calling thread with result false. That keeps those tasks from removing
     * themselves or fanning out again. They are removed in one batch after the loop, so the list
     * does not shift while it is being indexed.
     */
    private synchronized void executorSameKeyTasks(String key, Bitmap bmp) {
        List<LoadQiNiuImageTask> executedTasks = new ArrayList<>();

        for (int i = 0; i < mLoadImageTasks.size(); i++) {
            LoadQiNiuImageTask task = mLoadImageTasks.get(i);
            if (key.equals(task.mKey)) {
                task.bmp = bmp;
                task.fromLocal = true;
                mLoadImageTasks.get(i).onPostExecute(false);
                executedTasks.add(task);
            }
        }
        mLoadImageTasks.removeAll(executedTasks);

    }

    /**
     * A zero for either side makes buildUrl skip the size part of both the URL and the cache key.
     */
    public ImageViewLoader size(int w, int h) {
        mWidth = w;
        mHeight = h;
        return this;
    }

    public ImageViewLoader localize() {
        mLocalized = true;
        return this;
    }

    public ImageViewLoader withToken() {
        mWithToken = true;
        return this;
    }

    public ImageViewLoader circle() {
        mCircle = true;
        return this;
    }

    @Override
    public String getKey() {
        buildUrl();
        return mKey;
    }

    @Override
    public String getUrl() {
        buildUrl();
        return mUrl;
    }

    @Override
    public ImageViewLoader client(OkHttpClient client) {
        super.client(client);
        return this;
    }

    @Override
    public ImageViewLoader holdDefault(int resourceId) {
        super.holdDefault(resourceId);
        return this;
    }

    @Override
    public ImageViewLoader key(String key) {
        mUrlBuilt = false;
        super.key(key);
        return this;
    }

    /**
     * Decodes a local file on the calling thread without buildUrl, using the file path as the key
     * when none was set. Returns null when the file has no readable size.
     */
    public Bitmap load(String filePath) {
        if (mKey == null) {
            mKey = filePath;
        }
        Bitmap bmp = ImageCacheUtils.getBitmap(mKey);
        if (bmp == null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first pass reads only the dimensions; both are 0 when the file is missing or
            // cannot be decoded.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, opts);

            int maxViewWidth = Math.max(mWidth, mHeight);
            int minImageWidth = Math.min(opts.outWidth, opts.outHeight);
            if (minImageWidth == 0) {
                bmp = null;
            } else {

                opts.inJustDecodeBounds = false;
                // Downsamples by an integer ratio of the image's short side to the requested long
                // side. Example: a 4000x3000 file with size(1000, 500) gives 3000 / 1000 = 3.
                if (minImageWidth > maxViewWidth && maxViewWidth > 0) {
                    opts.inSampleSize = minImageWidth / maxViewWidth;
                }

                bmp = BitmapFactory.decodeFile(filePath, opts);

                bmp = cutCircle(bmp);
                ImageCacheUtils.addBitmap(mKey, bmp);
            }
        }


        return bmp;
    }

    public Bitmap loadFromCache() {
        Bitmap bmp = null;
        if (mKey != null) {
            buildUrl();

            bmp = ImageCacheUtils.getBitmap(mKey);
        }

        return bmp;
    }

    /**
     * Runs the download on the calling thread, skipping onPreExecute, onPostExecute and the
     * pending-task list, so it blocks for the whole network round trip.
     */
    public Bitmap load() {

        Bitmap bmp = null;
        if (mClient != null && mKey != null) {

            buildUrl();
            LoadQiNiuImageTask task = new LoadQiNiuImageTask(mKey);
            task.doInBackground();
            bmp = task.bmp;

        }

        return bmp;
    }

    /**
     * Blocks the caller until the upload's completion handler reports back. Synchronized on the
     * class, so only one upload waits at a time. Throws IOException when no response info arrives
     * or it is not OK.
     */
    public synchronized static void uploadImage(Bitmap bmp, String key, String token)
            throws IOException, InterruptedException {
        if (uploadManager == null) {
            uploadManager = new UploadManager();
        }
        int maxWidth = Math.max(bmp.getWidth(), bmp.getHeight());
        int quality = 100;
        if (maxWidth > MAX_IMAGE_WIDTH) {
            // Quality shrinks in proportion to the long side. Example: a 4000-pixel side gives
            // 200000 / 4000 = 50, and anything up to 2000 pixels keeps 100.
            quality = 200000 / maxWidth;
        }


        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, quality, baos);

        byte[] data = baos.toByteArray();

        baos.close();

        // One-element arrays let the anonymous handler hand its result back to the waiting thread.
        final boolean[] done = new boolean[1];
        final ResponseInfo[] result = new ResponseInfo[1];
        UpCompletionHandler completionHandler = new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                // Locks the handler object, the same monitor as the wait below. The done flag is
                // set under that lock, so a completion that arrives before waiting starts is not
                // missed.
                synchronized (this) {
                    result[0] = info;
                    done[0] = true;
                    this.notifyAll();
                }
            }
        };
        uploadManager.put(data, key, token, completionHandler, null);
        synchronized (completionHandler) {
            // Loops on the flag so a spurious wakeup does not end the wait early.
            while (!done[0]) {
                completionHandler.wait();
            }

        }
        if (result[0] == null || !result[0].isOK()) {
            throw new IOException("Upload failed: " + result[0]);
        }

    }

    /**
     * Posts the URL to the server and returns the "url" field only for HTTP 200 with state "0". In
     * every other case, including IO and JSON errors, it returns the input unchanged.
     */
    private String getPrivateUrl(String url) {
        String result = url;
        String urlPath = AirApplication.URL + "/Home/User/getPrivateUrl";
        RequestBody body = new FormEncodingBuilder().add("url", url).build();
        Request request = new Request.Builder()
                .url(urlPath).post(body).build();
        Response response;


        try {
            response = HttpClientManager.getInstance().getClient().newCall(request).execute();
            if (response.code() == 200) {
                String response_str = response.body().string();
                SupportJSONObject json = new SupportJSONObject(response_str);
                String state = json.getString("state");
                if ("0".equals(state)) {
                    String privateUrl = json.getString("url");
                    result = privateUrl;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;

    }

    /**
     * Example: an http key whose host ends in ".com" with path "a/b.jpg", at 100x100, gets
     * "?imageView/2/w/100/h/100" appended to mUrl. mKey then becomes
     * "a&&b.jpg?imageView&&2&&w&&100&&h&&100".
     */
    private void buildQiNiuUrl() {

        // With a zero size the URL is the key itself, and mKey stays the full URL without the
        // slash replacement.
        if (mWidth == 0 || mHeight == 0) {
            mUrl = mKey;
            return;
        }

        mUrl = mKey + "?imageView/2/w/"+mWidth+"/h/"+mHeight;
        // Keeps only what follows the first ".com/", or the first ".cn/" when there is none. With
        // neither, mKey stays the full URL.
        int index = mUrl.indexOf(".com/");
        if (index >= 0) {
            mKey = mUrl.substring(index + 5);
        }
        if (index < 0) {
            index = mUrl.indexOf(".cn/");
            if (index >= 0) {
                mKey = mUrl.substring(index + 4);
            }

        }
        // Every slash becomes "&&", so the cache key holds no path separators.
        mKey = mKey.replace("/", "&&");


    }

    private void buildCommonUrl() {
        mUrl = AirApplication.URL + "/" +mKey;
        // Adding the size makes each size of the same image a separate cache entry.
        if(mWidth != 0 && mHeight != 0){
            mKey = mKey + "w" + mWidth + "h" + mHeight;
        }
    }

    private void buildUrl() {
        if (mUrlBuilt) {
            return;
        }
        mUrlBuilt = true;
        // Only keys that are full http or https URLs take the query-parameter path; anything else
        // is treated as a path relative to AirApplication.URL.
        if (mKey.startsWith("http://") || mKey.startsWith("https://")) {
            buildQiNiuUrl();
        } else {
            buildCommonUrl();
        }

    }

    /**
     * Does nothing when no resource id is set. The decoded default is cached under "default_" plus
     * the id, and it is circle-cropped only when first decoded. Later loaders get whatever shape
     * was cached first, whatever their own circle setting.
     */
    private void setDefaultImage() {
        if (mResourceId != 0) {
            String defaultKey = "default_" + mResourceId;
            Bitmap bmp = ImageCacheUtils.getBitmap(defaultKey);
            if (bmp == null) {
                bmp = BitmapFactory.decodeResource(mContext.getResources(), mResourceId);

                if (mCircle) {
                    bmp = cutCircle(bmp);
                }

                ImageCacheUtils.addBitmap(defaultKey, bmp);
            }

            mView.setImageBitmap(bmp);
        }
    }

    /**
     * Example: a 300x200 bitmap gives a 200x200 result with a circle of radius 100 centred at
     * (100, 100). SRC_IN then keeps only the bitmap pixels inside that circle, so the crop covers
     * the top-left square. The red fill only supplies opaque coverage; its colour is replaced.
     */
    protected Bitmap cutCircle(Bitmap bmp) {
        Bitmap result = bmp;
        if (bmp != null) {

            if (mCircle) {
                int length = Math.min(bmp.getWidth(), bmp.getHeight());
                result = Bitmap.createBitmap(length, length, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setColor(Color.RED);
                canvas.drawCircle(length / 2, length / 2, length / 2, paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(bmp, 0, 0, paint);

            }
        }
        return result;

    }

    /**
     * Captures the key at construction, since the loader's mKey and the view's tag may change
     * before the task finishes.
     */
    private class LoadQiNiuImageTask extends AsyncTask<String, Void, Boolean> {
        boolean fromLocal = false;
        private String mKey;
        private Bitmap bmp;


        public LoadQiNiuImageTask(String key) {
            super();
            mKey = key;
        }

        @Override
        public void onPreExecute() {
            // When this task already holds a bitmap, the bitmap is cleared and the task cancelled.
            // When the view's tag has moved to another key, the task is cancelled too.
            if (bmp != null) {
                bmp = null;
                cancel(false);
            } else if (!mKey.equals(mView.getTag())) {
                cancel(false);
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Checks memory again, because an earlier task for the same key may have filled the
            // cache while this one waited in the queue.
            bmp = ImageCacheUtils.getBitmap(mKey);

            if (bmp != null) {
                fromLocal = true;
                return true;
            }

            if (mWithToken) {
                // With a token, the URL is swapped for the one the server returns before fetching.
                mUrl = getPrivateUrl(mUrl);
            }

            Request urlRequest = new Request.Builder().url(mUrl)
                    .get().build();
            Response response;

            try {
                response = mClient.newCall(urlRequest).execute();

                byte[] data = response.body().bytes();

                if (data == null) {
                    return true;
                }

                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;

                BitmapFactory.decodeByteArray(data, 0, data.length, opts);

                // A fixed 1000-pixel threshold, independent of the requested size. Example:
                // 2500x3000 gives 2500 / 1000 = 2.
                int maxViewWidth = 1000;
                int minImageWidth = Math.min(opts.outWidth, opts.outHeight);

                opts.inJustDecodeBounds = false;
                if (minImageWidth > maxViewWidth) {
                    opts.inSampleSize = minImageWidth / maxViewWidth;
                }

                bmp = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                bmp = cutCircle(bmp);

                ImageCacheUtils.addBitmap(mKey, bmp);

                // Writes to disk only when localize() was requested and the bitmap came from the
                // download rather than a cache.
                if (mLocalized && !fromLocal) {
                    ImageCacheUtils.addBitmapToFileCache(mKey, bmp);
                }

            } catch (IOException e1) {
                e1.printStackTrace();
            }

            // Returns true even after an IOException, so bmp stays null and onPostExecute shows
            // the default image.
            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {

            // Only tasks run through the executor get true and remove themselves; tasks fed by
            // executorSameKeyTasks get false and are removed there.
            if (result) {
                removeLoadImageTask(this);
            }
            if (bmp == null) {
                if (mKey.equals(mView.getTag())) {
                    setDefaultImage();
                }
            } else {
                // A bitmap with a zero side is recycled and never shown.
                if (bmp.getWidth() == 0 || bmp.getHeight() == 0) {
                    bmp.recycle();
                } else {
                    if (mKey.equals(mView.getTag())) {
                        mView.setImageBitmap(bmp);
                    }
                    if (result) {
                        executorSameKeyTasks(mKey, bmp);
                    }
                }


            }
        }


    }


}
