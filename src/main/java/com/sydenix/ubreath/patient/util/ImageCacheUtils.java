/*
 * Two-level bitmap cache keyed by string: a memory cache built from the application context and a
 * file cache. Lookups try memory first and, on a miss, read the file cache and copy any hit into
 * memory; combined writes go to the file cache and then to memory. It also creates ImageViewLoader
 * builders and turns a bitmap into Base64 JPEG text.
 */
package com.sydenix.ubreath.patient.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.cache.ImageFileCache;
import com.sydenix.ubreath.patient.cache.ImageMemoryCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ImageCacheUtils {

    private static final String TAG = "ImageCacheUtils";
    /**
     * Built when the class is first loaded, so AirApplication must already hold its instance by
     * the time any method here is called.
     */
    private static ImageMemoryCache memoryCache = new ImageMemoryCache(AirApplication.getInstance().getApplicationContext());
    private static ImageFileCache fileCache = new ImageFileCache();
    private static Executor exe = Executors.newCachedThreadPool();

    private ImageCacheUtils() {
    }

    public static void addBitmap(String key, Bitmap bmp) {
        // Null and recycled bitmaps are never stored, because recycled pixels can no longer be
        // drawn.
        if (bmp != null && !bmp.isRecycled()) {
            memoryCache.addBitmapToCache(key, bmp);

        }
    }

    public static Bitmap getBitmap(String key) {

        return memoryCache.getBitmapFromCache(key);
    }

    public static Bitmap getBitmapFromFileCache(String key) {
        return fileCache.getImage(key);
    }

    public static void addBitmapToFileCache(String key, Bitmap bmp) {
        fileCache.saveBitmap(bmp, key);
    }

    /**
     * Synchronized on the class, so these lookups and their memory promotions run one at a time.
     */
    public static synchronized Bitmap getBitmapFromCache(String key) {
        Bitmap bmp = getBitmap(key);
        if (bmp == null) {
            bmp = getBitmapFromFileCache(key);
            if (bmp != null) {
                addBitmap(key, bmp);
            }
        }

        return bmp;
    }

    /**
     * The file cache gets the bitmap before memory does; addBitmap's null and recycled check
     * applies only to the memory step.
     */
    public static void addBitmapToCache(String key, Bitmap bmp) {
        addBitmapToFileCache(key, bmp);
        addBitmap(key, bmp);
    }

    public static ImageViewLoader with(Context context) {
        return new ImageViewLoader(context);
    }

    /**
     * Bitmap转Base64
     */
    public static String bitmap2Base64(Bitmap bitmap) {
        // Stays null when the bitmap is null or recycled, or when an IOException occurs.
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null && !bitmap.isRecycled()) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                baos.flush();
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                // Base64.DEFAULT breaks the output into lines, so callers get multi-line text
                // rather than one unbroken string.
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
            }
        }
        return result;
    }

    public static void trimCache() {
        memoryCache.trimCache();
    }

    public interface LoadImageCallback {

        public void onSuccess(String loadKey, Bitmap bmp);
    }


}
