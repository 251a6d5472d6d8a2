/*
 * Replacement of the app's server (AirApplication.URL) and of the Qiniu upload host, for running
 * the app here. This file: the user's own records: health record (api.md 5), diagnosis records
 * (6.1-6.4), medicine (7), reminders (8), PEF and asthma plan (9), ACT (10), questionnaire list
 * (11) and desensitization (12).
 */
package stubserver;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.AppServer.num;
import static stubserver.AppServer.ok;
import static stubserver.AppServer.sorted;
import static stubserver.AppServer.state;
import static stubserver.AppServer.str;

final class Records {
    private Records() {}

    private static final String[] HR_TEXT = {"name", "illness", "allergy", "note", "diagnosed", "diagnosed_detail"};
    private static final String[] HR_NUM = {"sex", "birth", "height", "weight"};
    private static final String[] PEF_SYMPTOMS = {"dyspnea", "cough", "breathing", "emergencymedicine", "wakeup", "activitylimited"};

    static void register(AppServer s) {
        // ---- 5 health record
        s.on("user/get_healthrecord", true, r -> {
            Map<String, Object> rec = s.record(r.uid);
            if (rec == null) return state(20000);
            Map<String, Object> o = Json.obj("id", num(rec.get("id")), "user_id", num(rec.get("user_id")));
            for (String k : HR_TEXT) o.put(k, str(rec.get(k)));
            for (String k : HR_NUM) o.put(k, num(rec.get(k)));
            return ok("healthrecord", o);
        });
        s.on("user/create_healthrecord", true, r -> {
            if (s.record(r.uid) != null) return state(20005);
            Map<String, Object> rec = Json.obj("user_id", r.uid);
            for (String k : HR_TEXT) rec.put(k, r.s(k, "").trim());
            for (String k : HR_NUM) rec.put(k, r.l(k));
            rec = s.db.insert("healthrecords", rec);
            return ok("health_id", num(rec.get("id")));
        });
        s.on("user/edit_healthrecord", true, r -> {
            Map<String, Object> rec = s.record(r.uid);
            if (rec == null) return state(20000);
            for (String k : HR_TEXT) if (r.has(k)) rec.put(k, r.s(k).trim());
            for (String k : HR_NUM) if (r.has(k)) rec.put(k, r.l(k));
            return ok();
        });

        // ---- 6 diagnosis records
        s.on("user/get_diagnosisrecord", true, r -> {
            if (!r.has("id")) return state(10009);
            Map<String, Object> rec = s.db.get("healthrecords", r.l("id"));
            if (rec == null || num(rec.get("user_id")) != r.uid) return state(20006);
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> d : sorted(s.db.where("diagnosis", "health_id", rec.get("id")), "time", false)) {
                List<Object> imgs = new ArrayList<>();
                for (Object k : Social.list(d.get("images"))) imgs.add(Json.obj("url", Qiniu.absolute(r.base, str(k))));
                l.add(Json.obj("id", num(d.get("id")), "health_id", num(d.get("health_id")), "time", num(d.get("time")),
                        "text", str(d.get("text")), "hospital", str(d.get("hospital")), "in_time", num(d.get("in_time")),
                        "illness", str(d.get("illness")), "imglist", imgs));
            }
            return ok("diagnosisrecords", l);
        });
        s.on("user/add_diagnosisrecord", true, r -> {
            if (!r.has("hid") || !r.has("time")) return state(10009);
            Map<String, Object> rec = s.db.get("healthrecords", r.l("hid"));
            if (rec == null || num(rec.get("user_id")) != r.uid) return state(20006);
            int n = (int) Math.max(0, Math.min(20, r.l("qiniu_photo")));
            List<Object> tokens = Qiniu.tokens(s, "diag/u" + r.uid, n);
            Map<String, Object> d = Json.obj("health_id", num(rec.get("id")), "user_id", r.uid, "time", r.l("time"),
                    "text", r.s("text", ""), "hospital", r.s("hospital", ""), "in_time", s.now(),
                    "illness", r.s("illness", ""), "images", keys(tokens));
            if (r.has("photo")) d.put("photo", r.s("photo"));
            s.db.insert("diagnosis", d);
            return ok("qiniu_token", tokens);
        });
        s.on("user/edit_diagnosisrecord", true, r -> {
            if (!r.has("id")) return state(10009);
            Map<String, Object> d = s.db.get("diagnosis", r.l("id"));
            if (d == null || num(d.get("user_id")) != r.uid) return state(20006);
            if (r.has("time")) d.put("time", r.l("time"));
            for (String k : new String[] {"text", "hospital", "illness"}) if (r.has(k)) d.put(k, r.s(k));
            int n = (int) Math.max(0, Math.min(20, r.l("qiniu_photo")));
            List<Object> tokens = Qiniu.tokens(s, "diag/u" + r.uid, n);
            d.put("images", keys(tokens));
            return ok("qiniu_token", tokens);
        });
        s.on("user/delete_diagnosisrecord", true, r -> {
            if (!r.has("id")) return state(10009);
            Map<String, Object> d = s.db.get("diagnosis", r.l("id"));
            if (d == null || num(d.get("user_id")) != r.uid) return state(20006);
            s.db.t("diagnosis").remove(d);
            return ok();
        });

        // ---- 7 medicine
        s.on("user/getMedicineInfo", false, r -> {
            List<Object> cat = new ArrayList<>(), unit = new ArrayList<>();
            for (Map<String, Object> m : sorted(s.db.t("medicine_catalog"), "priority", false))
                cat.add(Json.obj("medicine_name", str(m.get("medicine_name")), "priority", num(m.get("priority"))));
            for (Map<String, Object> m : sorted(s.db.t("medicine_units"), "priority", false))
                unit.add(Json.obj("medicine_unit", str(m.get("medicine_unit")), "priority", num(m.get("priority"))));
            return ok("catalog", cat, "unit", unit);
        });
        s.on("user/get_medicinerecord", true, r -> {
            Map<String, List<Object>> groups = new LinkedHashMap<>();
            for (Map<String, Object> m : sorted(s.db.where("medicinerecords", "uid", r.uid), "time", false))
                groups.computeIfAbsent(str(m.get("medicine")), k -> new ArrayList<>()).add(medicine(m));
            return ok("medicinerecord", new ArrayList<Object>(groups.values()));
        });
        s.on("user/add_medicinerecord", true, r -> {
            if (!r.has("time") || r.s("medicine", "").isEmpty()) return state(10009);
            s.db.insert("medicinerecords", fillMedicine(Json.obj("uid", r.uid), r));
            return ok();
        });
        s.on("user/edit_medicinerecord", true, r -> {
            if (!r.has("id")) return state(10009);
            Map<String, Object> m = s.db.get("medicinerecords", r.l("id"));
            if (m == null || num(m.get("uid")) != r.uid) return state(20006);
            fillMedicine(m, r);
            return ok();
        });
        s.on("user/del_medicinerecord", true, r -> {
            if (!r.has("mc_id")) return state(10009);
            Map<String, Object> m = s.db.get("medicinerecords", r.l("mc_id"));
            if (m == null || num(m.get("uid")) != r.uid) return state(20006);
            s.db.t("medicinerecords").remove(m);
            return ok();
        });

        // ---- 8 reminders
        s.on("user/get_remind", true, r -> {
            Map<Long, List<Object>> days = new LinkedHashMap<>();
            for (Map<String, Object> m : sorted(s.db.where("reminds", "user_id", r.uid), "time", true))
                days.computeIfAbsent(s.dayOf(num(m.get("time"))), k -> new ArrayList<>()).add(Json.obj(
                        "id", num(m.get("id")), "user_id", num(m.get("user_id")), "title", str(m.get("title")),
                        "time", num(m.get("time")), "is_remind", num(m.get("is_remind")),
                        "remind_time", num(m.get("remind_time")), "note", str(m.get("note"))));
            return ok("remind", new ArrayList<Object>(days.values()));
        });
        s.on("user/add_remind", true, r -> {
            if (r.s("title", "").isEmpty() || !r.has("time")) return state(10009);
            s.db.insert("reminds", fillRemind(Json.obj("user_id", r.uid), r));
            return ok();
        });
        s.on("user/edit_remind", true, r -> {
            if (!r.has("id")) return state(10009);
            Map<String, Object> m = s.db.get("reminds", r.l("id"));
            if (m == null || num(m.get("user_id")) != r.uid) return state(20007);
            // nothing changed: the server's update touches no row, which the app shows as "未修改"
            Map<String, Object> next = fillRemind(new LinkedHashMap<>(), r);
            boolean same = true;
            for (Map.Entry<String, Object> e : next.entrySet())
                same &= e.getValue() instanceof String ? e.getValue().equals(str(m.get(e.getKey())))
                        : num(e.getValue()) == num(m.get(e.getKey()));
            if (same) return state(10000);
            m.putAll(next);
            return ok();
        });
        s.on("user/del_remind", true, r -> {
            if (!r.has("id")) return state(10009);
            Map<String, Object> m = s.db.get("reminds", r.l("id"));
            if (m == null || num(m.get("user_id")) != r.uid) return state(20007);
            s.db.t("reminds").remove(m);
            return ok();
        });
        s.on("user/delExpiredRemind", true, r -> {
            if (!r.has("time")) return state(10009);
            long cutoff = r.l("time");
            s.db.delete("reminds", m -> num(m.get("user_id")) == r.uid && num(m.get("time")) <= cutoff);
            return ok();
        });

        // ---- 9 PEF
        s.on("user/get_today_pef", true, r -> {
            Map<String, Object> p = pefOf(s, r.uid, s.midnight(0));
            return ok("pef", p == null ? new ArrayList<>() : pef(p));
        });
        s.on("user/edit_today_pef", true, r -> {
            if (!r.has("pef")) return state(10009);
            long today = s.midnight(0);
            Map<String, Object> p = pefOf(s, r.uid, today);
            if (p == null) {
                p = Json.obj("uid", r.uid, "time", today, "pef1", 0L, "pef2", 0L);
                for (String k : PEF_SYMPTOMS) p.put(k, 0L);
                p = s.db.insert("pef", p);
            }
            p.put(s.zNow().getHour() < 14 ? "pef1" : "pef2", Math.max(0, r.l("pef")));
            for (String k : PEF_SYMPTOMS) if (r.has(k)) p.put(k, Math.max(0, r.l(k)));
            p.put("update_time", s.now());
            return ok();
        });
        s.on("user/get_week_pef", true, r -> {
            Map<String, Object> week = new LinkedHashMap<>();
            for (int i = 0; i < 7; i++) {
                long day = s.midnight(i - 6);
                Map<String, Object> p = pefOf(s, r.uid, day);
                week.put(String.valueOf(i), Json.obj("time", day, "pef1", p == null ? 0 : num(p.get("pef1")),
                        "pef2", p == null ? 0 : num(p.get("pef2"))));
            }
            Map<String, Object> rec = s.record(r.uid);
            return ok("pef", week, "birth", rec == null ? 0 : num(rec.get("birth")),
                    "height", rec == null ? 0 : num(rec.get("height")), "sex", rec == null ? 0 : num(rec.get("sex")));
        });
        s.on("user/getAsthmaPlanDesc", false, r -> ok("info", sections(s.db.t("asthma_plan"))));

        // ---- 10 ACT
        s.on("user/setAct", true, r -> {
            if (!r.has("type") || !r.has("score")) return state(10009);
            long type = r.l("type"), score = r.l("score");
            if ((type != 0 && type != 1) || score < 0 || score > 35) return state(10012);
            s.db.insert("act", Json.obj("user_id", r.uid, "type", type, "score", score, "time", s.now()));
            return ok();
        });
        s.on("user/getAct", true, r -> {
            List<Map<String, Object>> a = sorted(s.db.where("act", "user_id", r.uid), "time", false);
            // no result yet: score 0 (the app reads act.score and act.type unconditionally)
            return ok("act", a.isEmpty() ? Json.obj("score", 0, "type", 1)
                    : Json.obj("score", num(a.get(0).get("score")), "type", num(a.get(0).get("type"))));
        });

        // ---- 11 questionnaires (the form pages are in Pages)
        s.on("user/get_myquestionaire", true, r -> {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> q : sorted(s.db.where("questionnaires", "user_id", r.uid), "create_time", false))
                l.add(questionnaire(q));
            return ok("questionnaire", l);
        });

        // ---- 12 desensitization
        s.on("user/getDesensitizationRecord", true, r -> {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> d : sorted(s.db.where("desensitization", "user_id", r.uid), "inject_time", false))
                l.add(desensitization(d));
            return ok("records", l);
        });
        s.on("user/addDesensitizationRecord", true, r -> {
            if (!r.has("inject_num") || !r.has("inject_time")) return state(10009);
            s.db.insert("desensitization", fillDesens(Json.obj("user_id", r.uid), r));
            return ok();
        });
        s.on("user/editDesensitizationRecord", true, r -> {
            if (!r.has("id")) return state(10009);
            Map<String, Object> d = s.db.get("desensitization", r.l("id"));
            if (d == null || num(d.get("user_id")) != r.uid) return state(20006);
            fillDesens(d, r);
            return ok();
        });
        s.on("user/deleteDesensitizationRecord", true, r -> {
            if (!r.has("id")) return state(10009);
            Map<String, Object> d = s.db.get("desensitization", r.l("id"));
            if (d == null || num(d.get("user_id")) != r.uid) return state(20006);
            s.db.t("desensitization").remove(d);
            return ok();
        });
        s.on("user/getDesensitizationDesc", false, r -> {
            if (!r.has("type")) return state(10009);
            return ok("info", sections(s.db.where("desens_desc", "type", r.l("type"))));
        });
    }

    // ------------------------------------------------------------------ helpers

    private static List<Object> keys(List<Object> tokens) {
        List<Object> l = new ArrayList<>();
        for (Object t : tokens) l.add(((Map<?, ?>) t).get("key"));
        return l;
    }

    private static Map<String, Object> medicine(Map<String, Object> m) {
        return Json.obj("id", num(m.get("id")), "uid", num(m.get("uid")), "time", num(m.get("time")),
                "end_time", num(m.get("end_time")), "medicine", str(m.get("medicine")), "dose", str(m.get("dose")),
                "unit", str(m.get("unit")), "rate", str(m.get("rate")), "times", str(m.get("times")), "note", str(m.get("note")));
    }

    /** Overwrites a medicine record from the form; a missing end_time means "still in use" (0). */
    private static Map<String, Object> fillMedicine(Map<String, Object> m, AppServer.Req r) {
        m.put("time", r.l("time"));
        m.put("end_time", r.l("end_time"));
        for (String k : new String[] {"medicine", "dose", "unit", "times", "rate", "note"}) m.put(k, r.s(k, ""));
        return m;
    }

    private static Map<String, Object> fillRemind(Map<String, Object> m, AppServer.Req r) {
        m.put("title", r.s("title", ""));
        m.put("time", r.l("time"));
        m.put("is_remind", r.l("is_remind") == 1 ? 1L : 0L);
        m.put("remind_time", r.has("remind_time") ? r.l("remind_time") : r.l("time"));
        m.put("note", r.s("note", ""));
        return m;
    }

    private static Map<String, Object> fillDesens(Map<String, Object> d, AppServer.Req r) {
        d.put("inject_num", r.l("inject_num"));
        d.put("inject_dose", r.s("inject_dose", ""));
        d.put("inject_time", r.l("inject_time"));
        d.put("is_remind", r.l("is_remind") == 1 ? 1L : 0L);
        d.put("note", r.s("note", ""));
        return d;
    }

    static Map<String, Object> pefOf(AppServer s, long uid, long day) {
        for (Map<String, Object> p : s.db.where("pef", "uid", uid)) if (s.dayOf(num(p.get("time"))) == day) return p;
        return null;
    }

    static Map<String, Object> pef(Map<String, Object> p) {
        Map<String, Object> o = Json.obj("id", num(p.get("id")), "uid", num(p.get("uid")), "time", num(p.get("time")),
                "pef1", num(p.get("pef1")), "pef2", num(p.get("pef2")));
        for (String k : PEF_SYMPTOMS) o.put(k, num(p.get(k)));
        return o;
    }

    static Map<String, Object> questionnaire(Map<String, Object> q) {
        return Json.obj("id", num(q.get("id")), "name", str(q.get("name")), "create_time", num(q.get("create_time")),
                "write_time", num(q.get("write_time")), "score", num(q.get("score")));
    }

    static Map<String, Object> desensitization(Map<String, Object> d) {
        return Json.obj("id", num(d.get("id")), "inject_num", num(d.get("inject_num")), "inject_dose", str(d.get("inject_dose")),
                "is_remind", num(d.get("is_remind")), "note", str(d.get("note")), "inject_time", num(d.get("inject_time")));
    }

    /** Text sections: rows {title, lines[]} become {"title","content":{"1":..,"2":..}} (api.md 9.4 / 12.5). */
    static List<Object> sections(List<Map<String, Object>> rows) {
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> row : sorted(rows, "id", true)) {
            Map<String, Object> content = new LinkedHashMap<>();
            List<Object> lines = Social.list(row.get("lines"));
            for (int i = 0; i < lines.size() && i < 99; i++) content.put(String.valueOf(i + 1), str(lines.get(i)));
            l.add(Json.obj("title", str(row.get("title")), "content", content));
        }
        return l;
    }

    /** Formats seconds as local "yyyy-MM-dd HH:mm" (pages). */
    static String time(AppServer s, long sec) {
        return Instant.ofEpochSecond(sec).atZone(s.zone).toLocalDateTime().toString().replace('T', ' ').substring(0, 16);
    }
}
