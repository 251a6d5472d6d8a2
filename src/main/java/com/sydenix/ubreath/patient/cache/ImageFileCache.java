/*
 * Stores and loads bitmaps as PNG files under the app's cache directory, one file per key. fileFor
 * maps a key to its file and returns null when no file can be named; getImage and saveBitmap then
 * do nothing. Saves go through a temporary file that is renamed into place.
 */
package com.sydenix.ubreath.patient.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sydenix.ubreath.patient.AirApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

/**
 * Bitmap cache on disk, in "images" under the application's cache dir. Keys may hold any
 * character, so each file is named by the MD5 of its key.
 */
public class ImageFileCache {

    public ImageFileCache() {
    }

    private File fileFor(String key) {
        AirApplication app = AirApplication.getInstance();
        // A null key, no application instance or no cache dir all yield null.
        if (key == null || app == null || app.getCacheDir() == null) {
            return null;
        }
        File dir = new File(app.getCacheDir(), "images");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        try {
            StringBuilder sb = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, e.g. 10 becomes "0a", so every
            // name has 32 characters.
            for (byte b : MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return new File(dir, sb.toString());
        } catch (Exception e) {
            return null;
        }
    }

    /** The stored bitmap, or null when none is stored or it cannot be decoded. */
    public Bitmap getImage(String key) {
        File file = fileFor(key);
        if (file == null || !file.isFile()) {
            return null;
        }
        Bitmap bmp = BitmapFactory.decodeFile(file.getPath());
        if (bmp == null) {
            // An undecodable file is deleted so later lookups miss at once and the next save
            // starts fresh.
            file.delete();
        }
        return bmp;
    }

    public void saveBitmap(Bitmap bmp, String key) {
        File file = fileFor(key);
        if (bmp == null || bmp.isRecycled() || file == null) {
            return;
        }
        // Written beside the target and renamed in, so getImage never decodes a half-written file;
        // if the rename fails, the old file, if any, stays.
        File tmp = new File(file.getPath() + ".tmp");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(tmp);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            // Nulling out after close keeps finally from closing it twice.
            out = null;
            if (!tmp.renameTo(file)) {
                tmp.delete();
            }
        } catch (IOException e) {
            tmp.delete();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }
}
