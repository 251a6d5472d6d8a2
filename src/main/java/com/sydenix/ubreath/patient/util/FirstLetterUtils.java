/*
 * Turns a name into a lower-case initial for alphabetic grouping and sorting. getFirstLetterIndex
 * is built on getFirstLetter, so the two always agree: Latin initials map to 0–25, and "#" or a
 * null name map to 26. Chinese lookups need the GB2312 charset. Without it, every non-ASCII first
 * character gives "#".
 */
package com.sydenix.ubreath.patient.util;

import java.io.UnsupportedEncodingException;

/**
 * First letters of names. Latin letters stand for themselves; Chinese characters of GB2312
 * level 1 (which is ordered by pinyin) map to their pinyin initial through the area-position
 * ranges below. Anything else is "#".
 */
public class FirstLetterUtils {

    /** Area-position code (area × 100 + position) where each initial's range starts. */
    private static final int[] RANGE_STARTS = {1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594, 2787,
            3106, 3212, 3472, 3635, 3722, 3730, 3858, 4027, 4086, 4390, 4558, 4684, 4925, 5249, 5590};
    /**
     * There are 23 letters against 24 range starts. Entry i covers RANGE_STARTS[i] up to but not
     * including RANGE_STARTS[i+1], so the last start only closes the final range. i, u and v have
     * no entry.
     */
    private static final String INITIALS = "abcdefghjklmnopqrstwxyz";

    private FirstLetterUtils() {
    }

    /**
     * Lower-case first letter of the name, "#" when it has none, null for a null or empty name.
     */
    public static String getFirstLetter(String name) {
        if (name == null || name.trim().length() == 0) {
            return null;
        }
        // Leading whitespace is skipped, so " Li" gives "l".
        char c = name.trim().charAt(0);
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
            return String.valueOf(Character.toLowerCase(c));
        }
        // Remaining ASCII, such as digits and punctuation, has no letter.
        if (c < 0x80) {
            return "#";
        }
        try {
            byte[] b = String.valueOf(c).getBytes("GB2312");
            // Only two-byte encodings are looked up. Any other length gives "#".
            if (b.length == 2) {
                // Example: bytes 0xB0 0xA1 give (0xB0−0xA0)×100 + (0xA1−0xA0) = 1601, the first
                // range start, so the result is "a". Codes below 1601, or at or past the last
                // start, fall through to "#".
                int code = ((b[0] & 0xff) - 0xa0) * 100 + ((b[1] & 0xff) - 0xa0);
                for (int i = 0; i < INITIALS.length(); i++) {
                    if (code >= RANGE_STARTS[i] && code < RANGE_STARTS[i + 1]) {
                        return String.valueOf(INITIALS.charAt(i));
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            // no GB2312 charset: fall through
        }
        return "#";
    }

    /**
     * Sort key matching getFirstLetter: a–z give 0–25, everything else (including null) 26.
     */
    public static int getFirstLetterIndex(String name) {
        String letter = getFirstLetter(name);
        if (letter == null || letter.charAt(0) < 'a' || letter.charAt(0) > 'z') {
            return 26;
        }
        return letter.charAt(0) - 'a';
    }
}
