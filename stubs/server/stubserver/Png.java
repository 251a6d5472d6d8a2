/*
 * Replacement of the app's server (AirApplication.URL) and of the Qiniu upload host, for running
 * the app here. This file: a small PNG writer, the seed pictures drawn from their stored colour,
 * and a QR-code encoder (byte mode, level L, versions 1-10, best of 8 masks) for /Home/Index/get_erweima.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Png {
    private Png() {}

    /** Encodes RGB pixels (0xRRGGBB, row by row) as a PNG file. */
    static byte[] encode(int w, int h, int[] rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                byte[] row = new byte[1 + 3 * w];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int p = rgb[y * w + x];
                        row[1 + 3 * x] = (byte) (p >> 16);
                        row[2 + 3 * x] = (byte) (p >> 8);
                        row[3 + 3 * x] = (byte) p;
                    }
                    z.write(row);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            int32(ihdr, w);
            int32(ihdr, h);
            ihdr.write(new byte[] {8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void int32(ByteArrayOutputStream o, int v) {
        o.write(v >>> 24); o.write(v >>> 16); o.write(v >>> 8); o.write(v);
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        int32(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        int32(out, (int) crc.getValue());
    }

    /** A seed picture: its colour with a lighter frame and diagonal, so sizes and keys differ visibly. */
    static byte[] picture(int w, int h, int color) {
        int light = ((((color >> 16) & 255) + 255) / 2 << 16) | ((((color >> 8) & 255) + 255) / 2 << 8) | (((color & 255) + 255) / 2);
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                boolean frame = x < 4 || y < 4 || x >= w - 4 || y >= h - 4 || Math.abs(x * h - y * w) < 3 * Math.max(w, h);
                px[y * w + x] = frame ? light : color;
            }
        return encode(w, h, px);
    }

    // ---------------------------------------------------------------- QR code
    private static final int[] ECC_L = {0, 7, 10, 15, 20, 26, 18, 20, 24, 30, 18};
    private static final int[] BLOCKS_L = {0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 4};

    /** A QR code (level L) of the text as a PNG, `scale` pixels per module, 4-module quiet zone. */
    static byte[] qr(String text, int scale) {
        boolean[][] m = qrModules(text.getBytes(StandardCharsets.UTF_8));
        int n = m.length, size = (n + 8) * scale;
        int[] px = new int[size * size];
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) {
                int mx = x / scale - 4, my = y / scale - 4;
                boolean dark = mx >= 0 && my >= 0 && mx < n && my < n && m[my][mx];
                px[y * size + x] = dark ? 0 : 0xFFFFFF;
            }
        return encode(size, size, px);
    }

    static boolean[][] qrModules(byte[] data) {
        int ver = 1;
        while (true) {
            if (ver > 10) throw new IllegalArgumentException("text too long for QR");
            int cap = (rawModules(ver) / 8 - ECC_L[ver] * BLOCKS_L[ver]) * 8;
            if (4 + (ver < 10 ? 8 : 16) + data.length * 8 <= cap) break;
            ver++;
        }
        int capBytes = rawModules(ver) / 8 - ECC_L[ver] * BLOCKS_L[ver];
        // data bits: byte mode, count, bytes, terminator, padding
        Bits bb = new Bits();
        bb.put(4, 4);
        bb.put(data.length, ver < 10 ? 8 : 16);
        for (byte b : data) bb.put(b & 255, 8);
        bb.put(0, Math.min(4, capBytes * 8 - bb.len));
        bb.put(0, (8 - bb.len % 8) % 8);
        for (int pad = 0xEC; bb.len < capBytes * 8; pad ^= 0xEC ^ 0x11) bb.put(pad, 8);
        byte[] codewords = interleave(ver, bb.bytes(capBytes));

        int size = ver * 4 + 17;
        boolean[][] mod = new boolean[size][size];
        boolean[][] fn = new boolean[size][size];
        for (int i = 0; i < size; i++) {
            set(mod, fn, 6, i, i % 2 == 0);
            set(mod, fn, i, 6, i % 2 == 0);
        }
        finder(mod, fn, 3, 3);
        finder(mod, fn, size - 4, 3);
        finder(mod, fn, 3, size - 4);
        int[] al = alignPositions(ver);
        for (int i = 0; i < al.length; i++)
            for (int j = 0; j < al.length; j++) {
                if ((i == 0 && j == 0) || (i == 0 && j == al.length - 1) || (i == al.length - 1 && j == 0)) continue;
                for (int dy = -2; dy <= 2; dy++)
                    for (int dx = -2; dx <= 2; dx++)
                        set(mod, fn, al[i] + dx, al[j] + dy, Math.max(Math.abs(dx), Math.abs(dy)) != 1);
            }
        format(mod, fn, 0); // reserve
        if (ver >= 7) {
            int rem = ver;
            for (int i = 0; i < 12; i++) rem = (rem << 1) ^ ((rem >>> 11) * 0x1F25);
            long bits = (long) ver << 12 | rem;
            for (int i = 0; i < 18; i++) {
                boolean bit = ((bits >>> i) & 1) != 0;
                int a = size - 11 + i % 3, b = i / 3;
                set(mod, fn, a, b, bit);
                set(mod, fn, b, a, bit);
            }
        }
        // codewords, zigzag
        int i = 0;
        for (int right = size - 1; right >= 1; right -= 2) {
            if (right == 6) right = 5;
            for (int vert = 0; vert < size; vert++)
                for (int j = 0; j < 2; j++) {
                    int x = right - j;
                    boolean upward = ((right + 1) & 2) == 0;
                    int y = upward ? size - 1 - vert : vert;
                    if (!fn[y][x] && i < codewords.length * 8) {
                        mod[y][x] = ((codewords[i >>> 3] >>> (7 - (i & 7))) & 1) != 0;
                        i++;
                    }
                }
        }
        // the mask with the lowest penalty (finder-like patterns, long runs, blocks, imbalance)
        boolean[][] best = null;
        int bestPenalty = Integer.MAX_VALUE;
        for (int mask = 0; mask < 8; mask++) {
            boolean[][] m = new boolean[size][];
            for (int y = 0; y < size; y++) m[y] = mod[y].clone();
            for (int y = 0; y < size; y++)
                for (int x = 0; x < size; x++)
                    if (!fn[y][x] && masked(mask, x, y)) m[y][x] = !m[y][x];
            format(m, new boolean[size][size], mask);
            int p = penalty(m);
            if (p < bestPenalty) {
                bestPenalty = p;
                best = m;
            }
        }
        return best;
    }

    private static boolean masked(int mask, int x, int y) {
        switch (mask) {
            case 0: return (x + y) % 2 == 0;
            case 1: return y % 2 == 0;
            case 2: return x % 3 == 0;
            case 3: return (x + y) % 3 == 0;
            case 4: return (x / 3 + y / 2) % 2 == 0;
            case 5: return x * y % 2 + x * y % 3 == 0;
            case 6: return (x * y % 2 + x * y % 3) % 2 == 0;
            default: return ((x + y) % 2 + x * y % 3) % 2 == 0;
        }
    }

    private static int penalty(boolean[][] m) {
        int n = m.length, p = 0, dark = 0;
        for (int pass = 0; pass < 2; pass++)
            for (int i = 0; i < n; i++) {
                StringBuilder line = new StringBuilder("0000");
                int run = 0;
                for (int j = 0; j < n; j++) {
                    boolean c = pass == 0 ? m[i][j] : m[j][i];
                    run = j > 0 && c == (pass == 0 ? m[i][j - 1] : m[j - 1][i]) ? run + 1 : 1;
                    p += run == 5 ? 3 : run > 5 ? 1 : 0;
                    line.append(c ? '1' : '0');
                }
                String l = line.append("0000").toString();
                for (String f : new String[] {"10111010000", "00001011101"})
                    for (int k = l.indexOf(f); k >= 0; k = l.indexOf(f, k + 1)) p += 40;
            }
        for (int y = 0; y < n; y++)
            for (int x = 0; x < n; x++) {
                if (m[y][x]) dark++;
                if (x < n - 1 && y < n - 1 && m[y][x] == m[y][x + 1] && m[y][x] == m[y + 1][x] && m[y][x] == m[y + 1][x + 1]) p += 3;
            }
        return p + 10 * Math.max(0, (Math.abs(dark * 20 - n * n * 10) + n * n - 1) / (n * n) - 1);
    }

    private static void set(boolean[][] mod, boolean[][] fn, int x, int y, boolean dark) {
        mod[y][x] = dark;
        fn[y][x] = true;
    }

    private static void finder(boolean[][] mod, boolean[][] fn, int cx, int cy) {
        int n = mod.length;
        for (int dy = -4; dy <= 4; dy++)
            for (int dx = -4; dx <= 4; dx++) {
                int d = Math.max(Math.abs(dx), Math.abs(dy)), x = cx + dx, y = cy + dy;
                if (x >= 0 && x < n && y >= 0 && y < n) set(mod, fn, x, y, d != 2 && d != 4);
            }
    }

    private static void format(boolean[][] mod, boolean[][] fn, int mask) {
        int data = 1 << 3 | mask; // level L = 01
        int rem = data;
        for (int i = 0; i < 10; i++) rem = (rem << 1) ^ ((rem >>> 9) * 0x537);
        int bits = (data << 10 | rem) ^ 0x5412;
        int size = mod.length;
        for (int i = 0; i <= 5; i++) set(mod, fn, 8, i, bit(bits, i));
        set(mod, fn, 8, 7, bit(bits, 6));
        set(mod, fn, 8, 8, bit(bits, 7));
        set(mod, fn, 7, 8, bit(bits, 8));
        for (int i = 9; i < 15; i++) set(mod, fn, 14 - i, 8, bit(bits, i));
        for (int i = 0; i < 8; i++) set(mod, fn, size - 1 - i, 8, bit(bits, i));
        for (int i = 8; i < 15; i++) set(mod, fn, 8, size - 15 + i, bit(bits, i));
        set(mod, fn, 8, size - 8, true);
    }

    private static boolean bit(int v, int i) { return ((v >>> i) & 1) != 0; }

    private static int rawModules(int ver) {
        int r = (16 * ver + 128) * ver + 64;
        if (ver >= 2) {
            int na = ver / 7 + 2;
            r -= (25 * na - 10) * na - 55;
            if (ver >= 7) r -= 36;
        }
        return r;
    }

    private static int[] alignPositions(int ver) {
        if (ver == 1) return new int[0];
        int na = ver / 7 + 2;
        int step = (ver * 4 + na * 2 + 1) / (na * 2 - 2) * 2;
        int[] r = new int[na];
        r[0] = 6;
        for (int i = na - 1, pos = ver * 4 + 10; i >= 1; i--, pos -= step) r[i] = pos;
        return r;
    }

    private static byte[] interleave(int ver, byte[] data) {
        int nb = BLOCKS_L[ver], ecc = ECC_L[ver], raw = rawModules(ver) / 8;
        int shortBlocks = nb - raw % nb, shortLen = raw / nb;
        byte[][] blocks = new byte[nb][];
        byte[] div = rsDivisor(ecc);
        for (int i = 0, k = 0; i < nb; i++) {
            int dl = shortLen - ecc + (i < shortBlocks ? 0 : 1);
            byte[] dat = java.util.Arrays.copyOfRange(data, k, k + dl);
            k += dl;
            byte[] e = rsRemainder(dat, div);
            byte[] b = new byte[shortLen + 1];
            System.arraycopy(dat, 0, b, 0, dl);
            System.arraycopy(e, 0, b, shortLen + 1 - ecc, ecc);
            blocks[i] = b;
        }
        byte[] out = new byte[raw];
        int o = 0;
        for (int i = 0; i < shortLen + 1; i++)
            for (int j = 0; j < nb; j++)
                if (i != shortLen - ecc || j >= shortBlocks) out[o++] = blocks[j][i];
        return out;
    }

    private static int gfMul(int x, int y) {
        int z = 0;
        for (int i = 7; i >= 0; i--) {
            z = (z << 1) ^ ((z >>> 7) * 0x11D);
            z ^= ((y >>> i) & 1) * x;
        }
        return z & 255;
    }

    private static byte[] rsDivisor(int degree) {
        byte[] r = new byte[degree];
        r[degree - 1] = 1;
        int root = 1;
        for (int i = 0; i < degree; i++) {
            for (int j = 0; j < degree; j++) {
                r[j] = (byte) gfMul(r[j] & 255, root);
                if (j + 1 < degree) r[j] ^= r[j + 1];
            }
            root = gfMul(root, 2);
        }
        return r;
    }

    private static byte[] rsRemainder(byte[] data, byte[] div) {
        byte[] r = new byte[div.length];
        for (byte b : data) {
            int f = (b ^ r[0]) & 255;
            System.arraycopy(r, 1, r, 0, r.length - 1);
            r[r.length - 1] = 0;
            for (int i = 0; i < r.length; i++) r[i] ^= (byte) gfMul(div[i] & 255, f);
        }
        return r;
    }

    private static final class Bits {
        final java.util.BitSet set = new java.util.BitSet();
        int len;

        void put(int v, int n) {
            for (int i = n - 1; i >= 0; i--) set.set(len++, ((v >>> i) & 1) != 0);
        }

        byte[] bytes(int n) {
            byte[] r = new byte[n];
            for (int i = 0; i < n * 8; i++) if (set.get(i)) r[i >>> 3] |= (byte) (0x80 >>> (i & 7));
            return r;
        }
    }
}
