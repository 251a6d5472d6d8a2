/*
 * Keeps recently used bitmaps in an LruCache whose budget is an eighth of the app's memory class,
 * with each bitmap counted in bytes. Null keys and null bitmaps are ignored, and recycled bitmaps
 * are dropped when read.
 */
package com.sydenix.ubreath.patient.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * In-memory bitmap cache keyed by free strings, bounded to an eighth of the app's memory class.
 */
public class ImageMemoryCache {

    private final LruCache<String, Bitmap> mCache;

    public ImageMemoryCache(Context context) {
        // The memory class is in megabytes; 16 is used when there is no context or no positive
        // value. With 64, the budget is 64·1024·1024/8 = 8,388,608 bytes.
        int memClass = 16;
        ActivityManager am = context == null ? null
                : (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getMemoryClass() > 0) {
            memClass = am.getMemoryClass();
        }
        mCache = new LruCache<String, Bitmap>(memClass * 1024 * 1024 / 8) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Bytes per row times rows, with a minimum of 1 so every entry counts toward the
                // budget.
                return Math.max(1, value.getRowBytes() * value.getHeight());
            }
        };
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            mCache.put(key, bitmap);
        }
    }

    /** The cached bitmap, or null on a miss or when it has been recycled meanwhile. */
    public Bitmap getBitmapFromCache(String key) {
        if (key == null) {
            return null;
        }
        Bitmap bmp = mCache.get(key);
        if (bmp != null && bmp.isRecycled()) {
            mCache.remove(key);
            return null;
        }
        return bmp;
    }

    /** Drops every entry (memory pressure). */
    public void trimCache() {
        mCache.evictAll();
    }
}
