/*
 * Stateless helpers for date arithmetic and labels, density conversion, a password digest, the
 * app's version code, weekday names and avatar colours. getRemindDateString is built on
 * daysBetween, which compares the local midnights returned by startOfDay. The weekday and colour
 * lookups wrap any int into their arrays, so they never index out of range.
 */
package com.sydenix.ubreath.patient.util;

import android.content.Context;
import android.content.pm.PackageManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Small static helpers shared by screens and widgets.
 */
public class CommonUtils {

    private static final String[] WEEK_DAYS = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

    /** Letter-avatar palette, indexed by the first-letter index modulo its size. */
    private static final int[] CIRCLE_COLORS = {0xFF5CACEE, 0xFFF5A623, 0xFF7ED321, 0xFFE86A6A,
            0xFF9B7FD4, 0xFF4BC1C1, 0xFFF08BB0};

    /**
     * All members are static, so no instance is ever needed.
     */
    private CommonUtils() {
    }

    /**
     * Signed whole calendar days from b to a (a − b): tomorrow versus now gives 1, the same day 0.
     */
    public static int daysBetween(long aMs, long bMs) {
        // Both times are first cut to local midnight, so 23:59 and 00:01 on the next day are 1 day
        // apart. Rounding absorbs the 23- or 25-hour days around a daylight-saving switch.
        return (int) Math.round((startOfDay(aMs) - startOfDay(bMs)) / 86400000.0);
    }

    /**
     * Uses the default time zone, so the day boundary is the device's local midnight.
     */
    private static long startOfDay(long ms) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    public static float dp2Px(Context context, float dp) {
        // Returns an unrounded float. ScreenUtils.dip2px rounds to whole pixels instead.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * One-way digest sent to the server instead of the plain password: lowercase hex MD5 of the
     * UTF-8 text. A null input is treated as "".
     */
    public static String generatePassword(String plain) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((plain == null ? "" : plain).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The mask gives the unsigned byte value, so each of the 16 digest bytes becomes
                // exactly two digits (for example 10 becomes "0a") and the result is always 32
                // characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // Every Java platform must support MD5 and UTF-8, so these checked exceptions are only
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    public static String getApkVersionCode(Context context) throws PackageManager.NameNotFoundException {
        // Returns the versionCode as decimal text. NameNotFoundException is left to the caller.
        return String.valueOf(context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).versionCode);
    }

    /**
     * Date part of a remind label: 昨天, 今天 or 明天 near today, otherwise yyyy-MM-dd.
     */
    public static String getRemindDateString(long ms) {
        switch (daysBetween(ms, System.currentTimeMillis())) {
            case -1:
                return "昨天";
            case 0:
                return "今天";
            case 1:
                return "明天";
            default:
                // Every other difference, past or future, gets the full date. The long is boxed,
                // and DateFormat formats a Number as epoch milliseconds.
                return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(ms);
        }
    }

    /** Chinese weekday name for a Calendar.DAY_OF_WEEK value (1 = Sunday). */
    public static String getWeekDayString(int dayOfWeek) {
        // The double modulo keeps any value inside the array: 1 gives 周日, 7 gives 周六, 0 wraps to
        // 周六 and 8 wraps to 周日.
        return WEEK_DAYS[((dayOfWeek - 1) % 7 + 7) % 7];
    }

    public static int getCircleColor(int index, Context context) {
        // The same wrap handles negative indexes: with 7 colours, 9 maps to 2 and −1 maps to 6.
        return CIRCLE_COLORS[(index % CIRCLE_COLORS.length + CIRCLE_COLORS.length) % CIRCLE_COLORS.length];
    }
}
