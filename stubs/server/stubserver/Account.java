/*
 * Replacement of the app's server (AirApplication.URL) and of the Qiniu upload host, for running
 * the app here. This file: account (api.md section 1: login, chat credentials, logout, register,
 * password reset and change, SMS codes) and user details (section 2: my detail, avatar,
 * nickname, get_info, home page).
 */
package stubserver;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import static stubserver.AppServer.key;
import static stubserver.AppServer.num;
import static stubserver.AppServer.ok;
import static stubserver.AppServer.sorted;
import static stubserver.AppServer.state;
import static stubserver.AppServer.str;

/**
 * Registers the account and user-detail request handlers on the given AppServer; each reads
 * request parameters, checks them in a fixed order and answers with ok() or a numeric state code.
 * Login, register and password reset find users by an 11-digit phone number starting with 1.
 * Register and reset also need a verification code, which issueCode keeps in the server's sms map;
 * it refuses a new code within CODE_INTERVAL of the last one and beyond CODES_PER_DAY per day.
 * codeOk accepts a code only while it is unused and within CODE_LIFETIME of issue, and a
 * successful register or reset marks it used.
 */
final class Account {
    private Account() {}

    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
    /** generatePassword output: no blanks, 6-64 characters (an MD5 hex digest is 32). */
    private static final Pattern PASSWORD = Pattern.compile("^\\S{6,64}$");
    static final long CODE_INTERVAL = 60, CODE_LIFETIME = 600;
    static final int CODES_PER_DAY = 10;

    static void register(AppServer s) {
        s.on("user/login", false, r -> {
            String phone = r.s("phone", "").trim(), pw = r.s("password");
            if (phone.isEmpty() || pw == null) return state(10009);
            if (!PHONE.matcher(phone).matches()) return state(10014);
            Map<String, Object> u = s.db.first("users", "phone", phone);
            if (u == null) return state(10006);
            if (!pw.equals(u.get("password"))) return state(10007);
            s.login(r, num(u.get("id")));
            return ok();
        });
        s.on("user/getHuanxin", true, r -> {
            Map<String, Object> u = s.user(r.uid);
            return ok("username", "user_" + r.uid, "password", str(u.get("huanxin_password")));
        });
        s.on("user/logout", false, r -> {
            s.logout(r);
            return ok();
        });
        s.on("user/reg_getverify", false, r -> {
            String phone = r.s("phone", "").trim();
            if (!PHONE.matcher(phone).matches()) return state(10014);
            if (s.db.first("users", "phone", phone) != null) return state(10002);
            return issueCode(s, phone);
        });
        s.on("user/reg", false, r -> {
            String phone = r.s("phone", "").trim(), code = r.s("code"), pw = r.s("password");
            if (code == null || pw == null) return state(10009);
            if (!PHONE.matcher(phone).matches()) return state(10014);
            if (s.db.first("users", "phone", phone) != null) return state(10002);
            if (!codeOk(s, phone, code)) return state(10004);
            if (!PASSWORD.matcher(pw).matches()) return state(10017);
            s.sms.get(phone).used = true;
            Map<String, Object> u = s.db.insert("users", Json.obj("phone", phone, "password", pw,
                    "nickname", "优呼吸" + phone.substring(phone.length() - 4), "photo", "",
                    "huanxin_password", s.randomHex(6), "created", s.now()));
            s.login(r, num(u.get("id")));
            return ok();
        });
        s.on("user/foundpassword_getcode", false, r -> {
            String phone = r.s("phone", "").trim();
            if (!PHONE.matcher(phone).matches()) return state(10014);
            if (s.db.first("users", "phone", phone) == null) return state(10006);
            return issueCode(s, phone);
        });
        s.on("user/foundpassword_checkcode", false, r -> {
            String phone = r.s("phone", "").trim();
            if (r.s("code") == null) return state(10009);
            if (s.db.first("users", "phone", phone) == null) return state(10006);
            return codeOk(s, phone, r.s("code")) ? ok() : state(10004);
        });
        s.on("user/foundpassword_resetpassword", false, r -> {
            String phone = r.s("phone", "").trim(), pw = r.s("password");
            if (r.s("code") == null || pw == null) return state(10009);
            Map<String, Object> u = s.db.first("users", "phone", phone);
            if (u == null) return state(10006);
            if (!codeOk(s, phone, r.s("code"))) return state(10004);
            if (!PASSWORD.matcher(pw).matches()) return state(10017);
            s.sms.get(phone).used = true;
            u.put("password", pw);
            return ok();
        });
        s.on("user/change_password", true, r -> {
            String old = r.s("oldpassword"), pw = r.s("newpassword");
            if (old == null || pw == null) return state(10009);
            Map<String, Object> u = s.user(r.uid);
            if (!old.equals(u.get("password"))) return state(10007);
            if (!PASSWORD.matcher(pw).matches()) return state(10017);
            u.put("password", pw);
            return ok();
        });

        // ---- section 2
        s.on("user/get_mydetail", true, r -> {
            Map<String, Object> u = s.user(r.uid);
            return ok("name", str(u.get("nickname")), "phone", str(u.get("phone")), "photo", key(u.get("photo")));
        });
        s.on("user/update_myimg", true, r -> {
            int n = (int) Math.max(1, Math.min(9, r.has("qiniu_photo") ? r.l("qiniu_photo") : 1));
            List<Object> tokens = Qiniu.tokens(s, "avatar/u" + r.uid, n);
            s.user(r.uid).put("photo", ((Map<?, ?>) tokens.get(0)).get("key"));
            return ok("qiniu_token", tokens);
        });
        s.on("user/update_mynickname", true, r -> {
            String nick = r.s("nickname", "").trim();
            if (nick.isEmpty()) return state(10009);
            s.user(r.uid).put("nickname", nick);
            return ok();
        });
        s.on("user/get_info", true, r -> {
            if (!r.has("id") || !r.has("type")) return state(10009);
            long id = r.l("id");
            if ("0".equals(r.s("type"))) {
                Map<String, Object> d = s.db.get("doctors", id);
                if (d == null) return state(10018);
                return ok("detail", Json.obj("name", str(d.get("name")), "photo", key(d.get("img"))));
            }
            Map<String, Object> u = s.user(id);
            if (u == null) return state(10018);
            return ok("detail", Json.obj("name", s.displayName(id), "photo", key(u.get("photo"))));
        });
        s.on("user/getUserHomePage", true, r -> {
            List<Map<String, Object>> q = sorted(s.db.where("questionnaires", "user_id", r.uid), "create_time", false);
            List<Map<String, Object>> d = sorted(s.db.where("desensitization", "user_id", r.uid), "inject_time", false);
            List<Map<String, Object>> p = sorted(s.db.where("pef", "uid", r.uid), "time", false);
            List<Map<String, Object>> a = sorted(s.db.where("act", "user_id", r.uid), "time", false);
            Map<String, Object> rec = s.record(r.uid);
            return ok("last_questionnaire", q.isEmpty() ? null : Records.questionnaire(q.get(0)),
                    "desensitization", d.isEmpty() ? null : Records.desensitization(d.get(0)),
                    "last_pef", p.isEmpty() ? new ArrayList<>()
                            : Json.obj("pef1", num(p.get(0).get("pef1")), "pef2", num(p.get(0).get("pef2")), "time", num(p.get(0).get("time"))),
                    "act", a.isEmpty() ? null : Json.obj("score", num(a.get(0).get("score")), "type", num(a.get(0).get("type"))),
                    "user_info", rec == null ? null : Json.obj("realname", str(rec.get("name"))));
        });
    }

    /** Issues a 6-digit code for the phone (the SMS gateway stand-in keeps it for smsCode()). */
    private static Map<String, Object> issueCode(AppServer s, String phone) {
        AppServer.Sms old = s.sms.get(phone);
        LocalDate today = s.zNow().toLocalDate();
        if (old != null && s.now() - old.issued < CODE_INTERVAL) return state(10003);
        int count = old != null && today.equals(old.day) ? old.countToday : 0;
        if (count >= CODES_PER_DAY) return state(10005);
        AppServer.Sms c = new AppServer.Sms();
        c.code = String.format("%06d", s.random.nextInt(1000000));
        c.issued = s.now();
        c.day = today;
        c.countToday = count + 1;
        s.sms.put(phone, c);
        System.out.println("[stubserver] SMS to " + phone + ": verification code " + c.code);
        return ok();
    }

    private static boolean codeOk(AppServer s, String phone, String code) {
        AppServer.Sms c = s.sms.get(phone);
        return c != null && !c.used && c.code.equals(code == null ? null : code.trim()) && s.now() - c.issued <= CODE_LIFETIME;
    }
}
