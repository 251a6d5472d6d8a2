/*
 * Replacement of the app's server (AirApplication.URL) and of the Qiniu upload host, for running
 * the app here. This file: hospitals and doctors (api.md section 3), groups and group notices
 * (section 4), and the QR-scan action del_erweima (3.7 doctor e-card, 4.8 join group).
 */
package stubserver;

import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stubserver.AppServer.key;
import static stubserver.AppServer.num;
import static stubserver.AppServer.ok;
import static stubserver.AppServer.sorted;
import static stubserver.AppServer.state;
import static stubserver.AppServer.str;

final class Social {
    private Social() {}

    static void register(AppServer s) {
        // ---- hospitals & doctors
        s.on("user/get_hospital_list", false, r -> {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> h : s.db.t("hospitals"))
                l.add(Json.obj("id", num(h.get("id")), "name", str(h.get("name")), "provinces", str(h.get("provinces"))));
            return ok("hospital", l);
        });
        s.on("user/my_doctor", true, r -> {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> rel : sorted(s.db.where("my_doctors", "user_id", r.uid), "time", false)) {
                Map<String, Object> d = s.db.get("doctors", num(rel.get("doctor_id")));
                if (d == null) continue;
                Map<String, Object> det = doctor(d);
                det.put("img", key(d.get("img")) == null ? "" : Json.obj("url", d.get("img")));
                det.put("is_authenticate", num(d.get("is_authenticate")));
                l.add(Json.obj("detail", det));
            }
            return ok("doctor_list", l);
        });
        s.on("user/get_doctor_list", false, r -> {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> d : s.db.t("doctors")) l.add(doctor(d));
            return ok("doctorlist", l);
        });
        s.on("user/getRecommendDoctors", true, r -> {
            Set<Long> mine = myDoctorIds(s, r.uid);
            Set<String> hospitals = new LinkedHashSet<>();
            for (long id : mine) hospitals.add(str(s.db.get("doctors", id).get("hospital")));
            for (Map<String, Object> g : myGroups(s, r.uid)) hospitals.add(str(g.get("hospital")));
            for (Map<String, Object> dr : s.db.where("diagnosis", "user_id", r.uid)) hospitals.add(str(dr.get("hospital")));
            List<Object> near = new ArrayList<>(), rest = new ArrayList<>();
            for (Map<String, Object> d : s.db.t("doctors")) {
                if (mine.contains(num(d.get("id")))) continue;
                (hospitals.contains(str(d.get("hospital"))) ? near : rest).add(doctor(d));
            }
            near.addAll(rest);
            return ok("doctorlist", near);
        });
        s.on("user/get_doctor", true, r -> {
            if (!r.has("doctor_id")) return state(10009);
            Map<String, Object> d = s.db.get("doctors", r.l("doctor_id"));
            if (d == null) return state(10012);
            return ok("is_relationship", myDoctorIds(s, r.uid).contains(num(d.get("id"))) ? 1 : 0, "doctor", doctor(d));
        });
        s.on("user/add_doctor", true, r -> {
            if (!r.has("doctor_id")) return state(10009);
            return signDoctor(s, r.uid, r.l("doctor_id"), r.s("realname", s.displayName(r.uid)), r.s("description", ""));
        });

        // ---- groups
        s.on("user/my_group", true, r -> {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> g : myGroups(s, r.uid)) {
                List<Map<String, Object>> ns = sorted(s.db.where("group_notices", "group_id", g.get("id")), "time", false);
                Object last = null;
                if (!ns.isEmpty()) {
                    Map<String, Object> n = ns.get(0);
                    last = Json.obj("id", num(n.get("id")), "name", str(n.get("name")), "time", num(n.get("time")),
                            "content", str(n.get("contents")), "doctor_id", num(n.get("doctor_id")),
                            "group_id", num(n.get("group_id")), "doctor_name", doctorName(s, n.get("doctor_id")));
                }
                l.add(Json.obj("chat_group_id", num(g.get("id")), "name", str(g.get("name")), "img", key(g.get("img")),
                        "huanxin_id", str(g.get("huanxin_id")), "type", num(g.get("type")), "hospital", str(g.get("hospital")),
                        "max_capacity", num(g.get("max_capacity")), "member_count", memberCount(s, g),
                        "photo_checksum", checksum(photos(s, g)), "doctor", doctorNames(s, g),
                        "photo_resource", photos(s, g), "last_notice", last));
            }
            return ok("group", l);
        });
        s.on("user/getRecommendGroups", true, r -> {
            Set<Long> mine = myDoctorIds(s, r.uid);
            List<Object> my = new ArrayList<>(), other = new ArrayList<>();
            for (Map<String, Object> g : s.db.t("groups")) {
                boolean ofMine = false;
                for (Object d : list(g.get("doctor_ids"))) ofMine |= mine.contains(num(d));
                Map<String, Object> o = Json.obj("group_id", num(g.get("id")), "name", str(g.get("name")),
                        "huanxin_id", str(g.get("huanxin_id")), "hospital_name", str(g.get("hospital")), "photo", key(g.get("img")),
                        "is_enter", isMember(s, g, r.uid) ? 1 : 0, "max_capacity", num(g.get("max_capacity")),
                        "member_count", memberCount(s, g), "doctor_list", doctorNames(s, g),
                        "photo_resource", photos(s, g), "photo_checksum", checksum(photos(s, g)));
                (ofMine ? my : other).add(o);
            }
            return ok("my_rcmd_group", my, "other_rcmd_group", other);
        });
        s.on("user/getChatGroupById", true, r -> {
            if (!r.has("group_id")) return state(10009);
            Map<String, Object> g = s.db.get("groups", r.l("group_id"));
            if (g == null) return ok("data", Json.arr()); // no such group: an empty list
            return ok("data", Json.arr(Json.obj("id", num(g.get("id")), "name", str(g.get("name")),
                    "huanxin_id", str(g.get("huanxin_id")), "hospital_name", str(g.get("hospital")), "photo", key(g.get("img")),
                    "is_enter", isMember(s, g, r.uid) ? 1 : 0, "doctor_list", doctorNames(s, g),
                    "max_capacity", num(g.get("max_capacity")), "member_count", memberCount(s, g), "type", num(g.get("type")))));
        });
        s.on("user/getAllChatGroupCapacity", true, r -> {
            if (!r.has("huanxin_id")) return state(10009);
            Object ids;
            try {
                ids = Json.parse(r.s("huanxin_id"));
            } catch (RuntimeException e) {
                return state(10012);
            }
            List<Object> l = new ArrayList<>();
            for (Object id : list(ids)) {
                Map<String, Object> g = s.db.first("groups", "huanxin_id", str(id));
                if (g != null)
                    l.add(Json.obj("huanxin_id", str(id), "maxusers", num(g.get("max_capacity")), "affiliations_count", memberCount(s, g)));
            }
            return ok("capacity", l);
        });
        s.on("user/get_groupmember", true, r -> {
            if (!r.has("huanxin_group")) return state(10009);
            Map<String, Object> g = s.db.first("groups", "huanxin_id", r.s("huanxin_group"));
            if (g == null) return state(10012);
            List<Object> docs = new ArrayList<>(), pats = new ArrayList<>();
            for (Object id : list(g.get("doctor_ids"))) {
                Map<String, Object> d = s.db.get("doctors", num(id));
                if (d != null) docs.add(Json.obj("doctor_id", num(d.get("id")), "name", str(d.get("name")),
                        "position", str(d.get("position")), "department", str(d.get("department"))));
            }
            for (Map<String, Object> m : sorted(s.db.where("group_members", "group_id", g.get("id")), "time", true))
                pats.add(Json.obj("user_id", num(m.get("user_id")), "name", s.displayName(num(m.get("user_id")))));
            return ok("doctorlist", docs, "patientlist", pats);
        });
        s.on("user/addChatGroupRequest", true, r -> {
            if (!r.has("chatgroup_id")) return state(10009);
            return join(s, r.uid, r.l("chatgroup_id"));
        });
        s.on("user/getNoticeOfChatGroup", true, r -> {
            if (!r.has("chat_group_id")) return state(10009);
            Map<String, Object> g = s.db.get("groups", r.l("chat_group_id"));
            if (g == null) return state(10012);
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> n : sorted(s.db.where("group_notices", "group_id", g.get("id")), "time", false))
                l.add(Json.obj("id", num(n.get("id")), "name", str(n.get("name")), "contents", str(n.get("contents")),
                        "time", num(n.get("time")), "doctor_id", num(n.get("doctor_id")), "chat_group_id", num(n.get("group_id")),
                        "doctor_name", doctorName(s, n.get("doctor_id"))));
            return ok("notices_of_chat_group", l);
        });
        s.on("user/exitChatGroup", true, r -> {
            if (!r.has("id")) return state(10009);
            Map<String, Object> g = s.db.get("groups", r.l("id"));
            if (g == null) return state(10012);
            int n = s.db.delete("group_members", m -> num(m.get("group_id")) == num(g.get("id")) && num(m.get("user_id")) == r.uid);
            return n == 0 ? state(20004) : ok();
        });

        // ---- QR action: POST from the app (JSON, session); GET from a browser (HTML page)
        s.on("index/del_erweima", false, r -> {
            if (!"POST".equals(r.method)) return Pages.qrLanding(s, r);
            if (r.uid == null) return state(10001);
            if (!r.has("type") || !r.has("id")) return state(10009);
            if ("1".equals(r.s("type"))) return signDoctor(s, r.uid, r.l("id"), s.displayName(r.uid), "");
            if ("0".equals(r.s("type"))) return join(s, r.uid, r.l("id"));
            return state(10012);
        });
    }

    // ------------------------------------------------------------------ helpers

    /** The doctor fields shared by get_doctor_list, getRecommendDoctors and get_doctor (img = plain key). */
    static Map<String, Object> doctor(Map<String, Object> d) {
        Map<String, Object> o = Json.obj("id", num(d.get("id")), "img", key(d.get("img")), "name", str(d.get("name")),
                "hospital", str(d.get("hospital")), "department", str(d.get("department")), "position", str(d.get("position")),
                "good_at", str(d.get("good_at")), "sex", num(d.get("sex")), "is_authenticate", num(d.get("is_authenticate")),
                "phone", str(d.get("phone")), "clinichours", clinic(d.get("clinichours")), "introduce", str(d.get("introduce")));
        for (String k : new String[] {"phone_advisory_repeat", "phone_advisory_open", "phone_advisory_price",
                "phone_advisory_time", "phone_advisory_time_start", "phone_advisory_time_end"})
            o.put(k, num(d.get(k)));
        return o;
    }

    private static String clinic(Object v) {
        StringBuilder b = new StringBuilder(str(v).replaceAll("[^01]", ""));
        while (b.length() < 21) b.append('0');
        return b.substring(0, 21);
    }

    static Set<Long> myDoctorIds(AppServer s, long uid) {
        Set<Long> ids = new LinkedHashSet<>();
        for (Map<String, Object> rel : s.db.where("my_doctors", "user_id", uid)) ids.add(num(rel.get("doctor_id")));
        return ids;
    }

    private static Map<String, Object> signDoctor(AppServer s, long uid, long doctorId, String realname, String description) {
        if (s.db.get("doctors", doctorId) == null) return state(10012);
        if (myDoctorIds(s, uid).contains(doctorId)) return state(20001);
        s.db.insert("my_doctors", Json.obj("user_id", uid, "doctor_id", doctorId, "realname", realname,
                "description", description, "time", s.now()));
        return ok();
    }

    private static Map<String, Object> join(AppServer s, long uid, long groupId) {
        Map<String, Object> g = s.db.get("groups", groupId);
        if (g == null) return state(10012);
        if (isMember(s, g, uid)) return state(20003);
        if (memberCount(s, g) >= num(g.get("max_capacity"))) return state(10013);
        s.db.insert("group_members", Json.obj("group_id", groupId, "user_id", uid, "time", s.now()));
        return ok();
    }

    static List<Map<String, Object>> myGroups(AppServer s, long uid) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> m : sorted(s.db.where("group_members", "user_id", uid), "time", false)) {
            Map<String, Object> g = s.db.get("groups", num(m.get("group_id")));
            if (g != null) l.add(g);
        }
        return l;
    }

    static boolean isMember(AppServer s, Map<String, Object> g, Long uid) {
        if (uid == null) return false;
        for (Map<String, Object> m : s.db.where("group_members", "group_id", g.get("id")))
            if (num(m.get("user_id")) == uid) return true;
        return false;
    }

    /** Members = the group's doctors and its patients. */
    static long memberCount(AppServer s, Map<String, Object> g) {
        return list(g.get("doctor_ids")).size() + s.db.where("group_members", "group_id", g.get("id")).size();
    }

    private static List<Object> doctorNames(AppServer s, Map<String, Object> g) {
        List<Object> l = new ArrayList<>();
        for (Object id : list(g.get("doctor_ids"))) l.add(Json.obj("name", doctorName(s, id)));
        return l;
    }

    static String doctorName(AppServer s, Object id) {
        Map<String, Object> d = s.db.get("doctors", num(id));
        return d == null ? "" : str(d.get("name"));
    }

    /** Avatar keys of up to 5 members (doctors first), from which the app composes the group icon. */
    private static List<Object> photos(AppServer s, Map<String, Object> g) {
        List<Object> l = new ArrayList<>();
        for (Object id : list(g.get("doctor_ids"))) {
            Map<String, Object> d = s.db.get("doctors", num(id));
            if (d != null && key(d.get("img")) != null) l.add(d.get("img"));
        }
        for (Map<String, Object> m : sorted(s.db.where("group_members", "group_id", g.get("id")), "time", true)) {
            Map<String, Object> u = s.user(num(m.get("user_id")));
            if (u != null && key(u.get("photo")) != null) l.add(u.get("photo"));
        }
        return l.size() > 5 ? new ArrayList<>(l.subList(0, 5)) : l;
    }

    private static String checksum(List<Object> photos) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(Json.write(photos).getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : d) b.append(String.format("%02x", x & 255));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object v) { return v instanceof List ? (List<Object>) v : new ArrayList<>(); }
}
