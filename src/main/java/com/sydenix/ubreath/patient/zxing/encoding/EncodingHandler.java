/*
 * Encodes text as a QR code with the ZXing QRCodeWriter and copies the resulting module matrix
 * into an ARGB bitmap, one pixel per matrix cell.
 */
package com.sydenix.ubreath.patient.zxing.encoding;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * QR code images. Dark modules are opaque black; every other pixel, the quiet zone included,
 * is 0 (transparent), which the callers rely on to crop the margin.
 */
public class EncodingHandler {

    /**
     * Only the static method is meant to be used; no instances are made.
     */
    private EncodingHandler() {
    }

    /** A size × size QR code of content (UTF-8), or null if it cannot be encoded. */
    public static Bitmap createQRCode(String content, int size) {
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        // The character-set hint makes the encoder write the content as UTF-8, so non-ASCII text
        // survives.
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
        // The bitmap takes the matrix's own size rather than size, so it covers every module the
        // writer returned.
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (matrix.get(x, y)) {
                    pixels[y * w + x] = 0xFF000000;
                }
            }
        }
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.setPixels(pixels, 0, w, 0, 0, w, h);
        return bmp;
    }
}
