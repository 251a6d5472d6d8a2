/*
 * Helpers for toasts, list sizing, bitmaps and density. The bitmap methods can be chained.
 * getPathBitmap decodes a content Uri at reduced size, and readPictureDegree reads a file's EXIF
 * rotation. rotateBitmap applies that rotation, and reduce scales the result to exact bounds. A
 * null bitmap passes straight through both rotateBitmap and reduce.
 */
package com.sydenix.ubreath.patient.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Screen helpers: toasts, list heights, bitmap loading and unit conversion.
 */
public class ScreenUtils {

    /** Shows msg as a toast (not a dialog, so it survives the caller finishing); b = short. */
    public void showAlert(String msg, boolean b, Context c) {
        // Using the application context keeps the toast from holding a reference to an activity. c
        // itself is used only when it returns none.
        Context ctx = c.getApplicationContext() != null ? c.getApplicationContext() : c;
        Toast.makeText(ctx, msg, b ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
    }

    /** Sizes a ListView to all its rows, for a list inside a ScrollView. */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        // Before the first layout the width is 0, so rows are measured without a width limit.
        // After layout, rows may not be wider than the list.
        int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
                listView.getWidth() > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED);
        int total = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for every position, so
            // nothing is reused across the loop.
            View item = adapter.getView(i, null, listView);
            // An unspecified height lets each row report its full wrapped height.
            item.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            total += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        if (params == null) {
            // A list that is not yet attached has no params, so a new MATCH_PARENT one carries the
            // height.
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        }
        // Dividers sit only between rows. Example: 3 rows of 48 px, 1 px dividers and no padding
        // give 144 + 2 = 146.
        params.height = total + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1)
                + listView.getPaddingTop() + listView.getPaddingBottom();
        listView.setLayoutParams(params);
    }

    /** Decodes the image at uri, subsampled to roughly w × h. */
    public Bitmap getPathBitmap(Uri uri, int w, int h, Context context) throws FileNotFoundException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // The first pass reads only the image size. That pass consumes the stream, so a second
        // stream is opened for the real decode.
        InputStream in = context.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(in, null, opts);
        close(in);
        int sample = 1;
        // Halves while the next halving still covers both targets. Example: 4000×3000 for 800×600
        // gives 2 (2000×1500), then 4 (1000×750), and stops before 8 because 500 < 800, so
        // inSampleSize is 4. A non-positive w or h keeps 1, the full size.
        while (w > 0 && h > 0 && opts.outWidth / (sample * 2) >= w && opts.outHeight / (sample * 2) >= h) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        in = context.getContentResolver().openInputStream(uri);
        Bitmap bmp = BitmapFactory.decodeStream(in, null, opts);
        close(in);
        return bmp;
    }

    /**
     * Closes the streams of both passes. A null stream is skipped.
     */
    private static void close(InputStream in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            // ignored
        }
    }

    /** Scales to w × h; with keepAspect the result fits inside w × h. A null bitmap gives null. */
    public Bitmap reduce(Bitmap bmp, int w, int h, boolean keepAspect) {
        // A non-positive target returns the input unchanged instead of requesting an invalid size.
        if (bmp == null || w <= 0 || h <= 0) {
            return bmp;
        }
        if (keepAspect) {
            // Example: 400×200 into 100×100 gives scale = min(0.25, 0.5) = 0.25, so the result is
            // 100×50.
            float scale = Math.min((float) w / bmp.getWidth(), (float) h / bmp.getHeight());
            // Each side is at least 1 px, since a bitmap of zero size can't be created. For
            // example, 1000×2 into 100×100 gives 100×1 rather than 100×0.
            w = Math.max(1, Math.round(bmp.getWidth() * scale));
            h = Math.max(1, Math.round(bmp.getHeight() * scale));
        }
        // Without keepAspect the image is stretched to exactly w × h. Filtering smooths the scaled
        // pixels.
        return Bitmap.createScaledBitmap(bmp, w, h, true);
    }

    /** EXIF orientation of the image file as 0, 90, 180 or 270 degrees. */
    public static int readPictureDegree(String path) {
        try {
            int o = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Flipped or transposed orientations, and a missing tag, all give 0.
            if (o == ExifInterface.ORIENTATION_ROTATE_90) {
                return 90;
            } else if (o == ExifInterface.ORIENTATION_ROTATE_180) {
                return 180;
            } else if (o == ExifInterface.ORIENTATION_ROTATE_270) {
                return 270;
            }
        } catch (IOException e) {
            // unreadable: no rotation
        }
        return 0;
    }

    public static Bitmap rotateBitmap(Bitmap bmp, int degree) {
        // Whole turns, including 0 and −360, return the same instance. Other negative values, such
        // as −90, rotate counter-clockwise.
        if (bmp == null || degree % 360 == 0) {
            return bmp;
        }
        Matrix m = new Matrix();
        m.postRotate(degree);
        // After a 90 or 270 degree rotation the result has its width and height swapped.
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 1.5 dp at density 1.5 is 2.25,
        // giving 2, and 1 dp at density 2.75 gives 3.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
