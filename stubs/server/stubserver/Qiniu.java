/*
 * Replacement of the app's server (AirApplication.URL) and of the Qiniu upload host, for running
 * the app here. This file: upload tokens (api.md 19), the upload host (Qiniu SDK 7.x form upload:
 * multipart POST with token, key, file; plus the chunked mkblk/bput/mkfile calls), getPrivateUrl
 * (6.5) and serving stored files and seed pictures by image key (0.7).
 */
package stubserver;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static stubserver.AppServer.num;
import static stubserver.AppServer.ok;
import static stubserver.AppServer.state;
import static stubserver.AppServer.str;

final class Qiniu {
    private Qiniu() {}

    static final String ACCESS_KEY = "stub-access-key", BUCKET = "ubreath";
    static final long TOKEN_LIFETIME = 3600;

    static void clear(AppServer s) {
        s.uploads.clear();
        s.chunks.clear();
    }

    static void register(AppServer s) {
        s.on("user/getPrivateUrl", true, r -> {
            String url = r.s("url");
            if (url == null || url.isEmpty()) return state(10009);
            return ok("url", privateUrl(s, r, url));
        });
    }

    /** n upload tokens, each for a fresh key "<prefix>/<time>-<random>.png". */
    static List<Object> tokens(AppServer s, String prefix, int n) {
        List<Object> l = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            String key = prefix + "/" + s.now() + "-" + s.randomHex(4) + ".png";
            l.add(Json.obj("key", key, "token", uploadToken(s, key)));
        }
        return l;
    }

    /** "<accessKey>:<urlsafe-b64 HMAC-SHA1(policy)>:<urlsafe-b64 policy>", policy = {"scope":"bucket:key","deadline":..}. */
    static String uploadToken(AppServer s, String key) {
        String policy = b64(Json.write(Json.obj("scope", BUCKET + ":" + key, "deadline", s.now() + TOKEN_LIFETIME))
                .getBytes(StandardCharsets.UTF_8));
        return ACCESS_KEY + ":" + b64(hmac(s, policy)) + ":" + policy;
    }

    /** Checks a token; returns its scope key (may be "" for a bucket-wide scope) or null when invalid. */
    @SuppressWarnings("unchecked")
    private static String checkToken(AppServer s, String token) {
        if (token == null) return null;
        String[] p = token.split(":");
        if (p.length != 3 || !p[0].equals(ACCESS_KEY) || !p[1].equals(b64(hmac(s, p[2])))) return null;
        Map<String, Object> policy;
        try {
            policy = (Map<String, Object>) Json.parse(new String(Base64.getUrlDecoder().decode(p[2]), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            return null;
        }
        if (num(policy.get("deadline")) < s.now()) return null;
        String scope = str(policy.get("scope"));
        if (!scope.startsWith(BUCKET)) return null;
        return scope.length() > BUCKET.length() + 1 ? scope.substring(BUCKET.length() + 1) : "";
    }

    /** Absolute URL of a stored key on this server (diagnosis images must be http(s) URLs, api.md 6.1). */
    static String absolute(String base, String key) {
        if (key.startsWith("http://") || key.startsWith("https://")) return key;
        return base + "/" + key;
    }

    /**
     * getPrivateUrl: a URL on this server gets a download signature (e=deadline&token=..) checked
     * when the file is fetched; the imageView query stays and is ignored. Other URLs come back as given.
     */
    private static String privateUrl(AppServer s, AppServer.Req r, String url) {
        URI u;
        try {
            u = URI.create(url);
        } catch (IllegalArgumentException e) {
            return url;
        }
        String self = r.base.replaceFirst("^http://", "");
        String auth = u.getRawAuthority();
        if (auth == null || !(auth.equals(self) || auth.equals(s.uploadHost()))) return url;
        String key = AppServer.decode(u.getRawPath().replaceFirst("^/+", ""));
        long e = s.now() + TOKEN_LIFETIME;
        String q = u.getRawQuery() == null ? "" : u.getRawQuery() + "&";
        // Qiniu signs the whole download URL, scheme and host included, with the e deadline
        // appended. This stub signs only the key plus "?e=" and the deadline. So hostOrFile
        // accepts the same token on any host and with any other query parameters, since it
        // rebuilds only the key and e.
        return r.base + u.getRawPath() + "?" + q + "e=" + e + "&token=" + ACCESS_KEY + ":" + b64(hmac(s, key + "?e=" + e));
    }

    /** Anything that is not an API route: the upload host's calls, or a file by key. */
    static Object hostOrFile(AppServer s, AppServer.Req r) {
        String path = r.path;
        if ("POST".equals(r.method)) r.outHeaders.add(new String[] {"X-Reqid", s.randomHex(8)});
        if ("POST".equals(r.method) && path.startsWith("/mkblk/")) return mkblk(s, r);
        if ("POST".equals(r.method) && path.startsWith("/bput/")) return bput(s, r);
        if ("POST".equals(r.method) && path.startsWith("/mkfile/")) return mkfile(s, r);
        if ("POST".equals(r.method) && str(r.header("content-type")).toLowerCase().startsWith("multipart/form-data"))
            return formUpload(s, r);
        if (!"GET".equals(r.method) && !"HEAD".equals(r.method)) return notFound();
        String key = path.replaceFirst("^/+", "");
        // A file is served with no signature check at all when the request carries no token
        // parameter. A private Qiniu bucket refuses such a download.
        if (r.has("token")) {
            String want = ACCESS_KEY + ":" + b64(hmac(s, key + "?e=" + r.s("e", "")));
            if (!want.equals(r.s("token")) || num(r.s("e")) < s.now())
                return AppServer.Raw.json(401, Json.obj("error", "bad token"));
        }
        byte[] b = s.uploads.get(key);
        if (b != null) return new AppServer.Raw(200, mime(b), b);
        Map<String, Object> img = s.db.first("images", "key", key);
        if (img != null) {
            int w = (int) Math.max(8, num(img.get("w"))), h = (int) Math.max(8, num(img.get("h")));
            int color = Integer.parseInt(str(img.get("color")).replace("#", ""), 16);
            return new AppServer.Raw(200, "image/png", Png.picture(w, h, color));
        }
        return notFound();
    }

    private static AppServer.Raw notFound() {
        return new AppServer.Raw(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static String mime(byte[] b) {
        if (b.length > 3 && (b[0] & 255) == 0x89 && b[1] == 'P') return "image/png";
        if (b.length > 2 && (b[0] & 255) == 0xFF && (b[1] & 255) == 0xD8) return "image/jpeg";
        return "application/octet-stream";
    }

    /** Form upload: fields token, key, file (and optional crc32, x:vars). */
    private static Object formUpload(AppServer s, AppServer.Req r) {
        String scope = checkToken(s, r.s("token"));
        if (scope == null) return qiniu(401, Json.obj("error", "bad token"));
        byte[] data = r.files.get("file");
        if (data == null) return qiniu(400, Json.obj("error", "file not specified"));
        String key = r.s("key");
        if (key == null) key = scope.isEmpty() ? etag(data) : scope;
        if (!scope.isEmpty() && !scope.equals(key)) return qiniu(403, Json.obj("error", "key doesn't match with scope"));
        if (r.has("crc32")) {
            java.util.zip.CRC32 crc = new java.util.zip.CRC32();
            crc.update(data);
            if (crc.getValue() != num(r.s("crc32"))) return qiniu(406, Json.obj("error", "crc32 not match"));
        }
        s.uploads.put(key, data);
        return qiniu(200, Json.obj("key", key, "hash", etag(data)));
    }

    private static String upToken(AppServer.Req r) {
        String auth = str(r.header("authorization"));
        return auth.startsWith("UpToken ") ? auth.substring(8) : null;
    }

    /**
     * The block size given in the /mkblk/ path is never read. The block is simply whatever bytes
     * this request carries, and bput appends to it without any limit.
     */
    private static Object mkblk(AppServer s, AppServer.Req r) {
        if (checkToken(s, upToken(r)) == null) return qiniu(401, Json.obj("error", "bad token"));
        String ctx = s.randomHex(12);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(r.body, 0, r.body.length);
        s.chunks.put(ctx, o);
        return blockReply(s, r, ctx, o);
    }

    private static Object bput(AppServer s, AppServer.Req r) {
        if (checkToken(s, upToken(r)) == null) return qiniu(401, Json.obj("error", "bad token"));
        String[] p = r.path.split("/");
        ByteArrayOutputStream o = p.length > 3 ? s.chunks.get(p[2]) : null;
        if (o == null || num(p[3]) != o.size()) return qiniu(701, Json.obj("error", "invalid context"));
        o.write(r.body, 0, r.body.length);
        return blockReply(s, r, p[2], o);
    }

    private static Object blockReply(AppServer s, AppServer.Req r, String ctx, ByteArrayOutputStream o) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(r.body);
        return qiniu(200, Json.obj("ctx", ctx, "checksum", etag(r.body), "crc32", crc.getValue(), "offset", (long) o.size(),
                "host", r.base, "expired_at", s.now() + 86400));
    }

    /** /mkfile/<size>[/key/<b64 key>][/mimeType/..][/fname/..][/x:..]; body = block contexts joined by ",". */
    private static Object mkfile(AppServer s, AppServer.Req r) {
        String scope = checkToken(s, upToken(r));
        if (scope == null) return qiniu(401, Json.obj("error", "bad token"));
        String[] p = r.path.split("/");
        String key = null;
        // Only the key segment is read. mimeType, fname and x: variables are skipped, whereas
        // Qiniu keeps the mimeType with the stored file. This stub later serves the file with a
        // type that mime() sniffs from its first bytes.
        for (int i = 3; i + 1 < p.length; i += 2)
            if (p[i].equals("key")) key = new String(Base64.getUrlDecoder().decode(p[i + 1]), StandardCharsets.UTF_8);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        String ctxs = new String(r.body, StandardCharsets.UTF_8).trim();
        for (String c : ctxs.isEmpty() ? new String[0] : ctxs.split(",")) {
            ByteArrayOutputStream o = s.chunks.remove(c.trim());
            if (o == null) return qiniu(701, Json.obj("error", "invalid context"));
            all.write(o.toByteArray(), 0, o.size());
        }
        byte[] data = all.toByteArray();
        if (data.length != num(p.length > 2 ? p[2] : "-1")) return qiniu(400, Json.obj("error", "size mismatch"));
        if (key == null) key = scope.isEmpty() ? etag(data) : scope;
        if (!scope.isEmpty() && !scope.equals(key)) return qiniu(403, Json.obj("error", "key doesn't match with scope"));
        s.uploads.put(key, data);
        return qiniu(200, Json.obj("key", key, "hash", etag(data)));
    }

    /** Upload-host replies (hostOrFile adds X-Reqid, which the SDK uses to tell a Qiniu answer from a proxy's). */
    private static AppServer.Raw qiniu(int status, Map<String, Object> body) {
        return AppServer.Raw.json(status, body);
    }

    /** Qiniu etag of small data: urlsafe-b64(0x16 + sha1(data)). */
    static String etag(byte[] data) {
        try {
            byte[] sha = MessageDigest.getInstance("SHA-1").digest(data);
            byte[] out = new byte[21];
            out[0] = 0x16;
            System.arraycopy(sha, 0, out, 1, 20);
            return b64(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(AppServer s, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(s.secret, "HmacSHA1"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] b) { return Base64.getUrlEncoder().encodeToString(b); }
}
