/*
 * Replacement of the app's server (AirApplication.URL) and of the Qiniu upload host, for running
 * the app here. This file: articles, collections and carousels (api.md 13), orders (14) and
 * system notices (15).
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stubserver.AppServer.key;
import static stubserver.AppServer.num;
import static stubserver.AppServer.ok;
import static stubserver.AppServer.page;
import static stubserver.AppServer.sorted;
import static stubserver.AppServer.state;
import static stubserver.AppServer.str;

/**
 * Registers request handlers on AppServer for articles, collections, carousels, orders and
 * notices; each reads or changes the in-memory tables in s.db and answers with ok(...) or a
 * state(code) error. Lists are sorted newest first and cut into pages of PAGE_SIZE: the knowledge
 * and notice lists subtract one from the "page" parameter, while the order list passes it
 * unchanged. The shared helper article builds the reply for one row and sets both collection flags
 * to 1 when collected finds a collections row for the caller's uid; a null uid counts as not
 * collected. del_order only sets deleted to 1, and get_myorder skips such rows. Notices with
 * user_id 0 go to every user.
 */
final class Content {
    private Content() {}

    static final int PAGE_SIZE = 10;

    static void register(AppServer s) {
        s.on("user/get_knowledge", false, r -> {
            if (r.has("article_id")) {
                Map<String, Object> a = s.db.get("articles", r.l("article_id"));
                if (a == null) return state(10015);
                return ok("article", Json.arr(article(s, a, r.uid)));
            }
            if (!r.has("type")) return state(10009);
            int p = (int) Math.max(0, r.l("page") - 1); // 1-based; page <= 1 is the first page (api.md 0.6)
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> a : page(sorted(s.db.where("articles", "type", r.l("type")), "time", false), p, PAGE_SIZE))
                l.add(article(s, a, r.uid));
            return ok("article", l);
        });
        s.on("user/add_collection_article", true, r -> {
            if (!r.has("article_id")) return state(10009);
            Map<String, Object> a = s.db.get("articles", r.l("article_id"));
            if (a == null) return state(10015);
            if (collected(s, r.uid, num(a.get("id")))) return state(10016);
            s.db.insert("collections", Json.obj("user_id", r.uid, "article_id", num(a.get("id")), "time", s.now()));
            return ok();
        });
        s.on("user/cancel_collection_article", true, r -> {
            if (!r.has("article_id")) return state(10009);
            long id = r.l("article_id");
            if (s.db.get("articles", id) == null) return state(10015);
            s.db.delete("collections", c -> num(c.get("user_id")) == r.uid && num(c.get("article_id")) == id);
            return ok();
        });
        s.on("user/get_mycollection", true, r -> {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> c : sorted(s.db.where("collections", "user_id", r.uid), "time", false)) {
                Map<String, Object> a = s.db.get("articles", num(c.get("article_id")));
                if (a == null) continue;
                l.add(Json.obj("article_id", num(a.get("id")), "brief", str(a.get("brief")),
                        "detail", Json.obj("type", num(a.get("type")), "title", str(a.get("title")), "time", num(a.get("time")),
                                "num", num(a.get("num")), "photo", key(a.get("photo")), "source", str(a.get("source")))));
            }
            return ok("list", l);
        });
        s.on("user/get_carousel", false, r -> {
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> c : sorted(s.db.t("carousels"), "rank", false))
                list.add(Json.obj("id", num(c.get("id")), "title", str(c.get("title")), "state", num(c.get("state")),
                        "type", num(c.get("type")), "rank", num(c.get("rank")), "photo", key(c.get("photo")),
                        "url", str(c.get("url")).replace("{base}", r.base)));
            // the newest article of each type 0-3, then the banner ("big image") articles
            Set<Map<String, Object>> picked = new LinkedHashSet<>();
            for (int t = 0; t <= 3; t++) {
                List<Map<String, Object>> ofType = sorted(s.db.where("articles", "type", (long) t), "time", false);
                if (!ofType.isEmpty()) picked.add(ofType.get(0));
            }
            for (Map<String, Object> a : sorted(s.db.t("articles"), "time", false))
                if (num(a.get("bigimgarticle")) == 1) picked.add(a);
            List<Object> arts = new ArrayList<>();
            for (Map<String, Object> a : picked) arts.add(article(s, a, r.uid));
            return ok("list", list, "article", arts);
        });

        // ---- 14 orders
        s.on("user/get_myorder", true, r -> {
            List<Map<String, Object>> mine = new ArrayList<>();
            for (Map<String, Object> o : s.db.where("orders", "user_id", r.uid)) {
                if (num(o.get("deleted")) == 1) continue;
                if (r.has("state") && !r.s("state").isEmpty() && num(o.get("state")) != r.l("state")) continue;
                mine.add(o);
            }
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> o : page(sorted(mine, "create_time", false), (int) Math.max(0, r.l("page")), PAGE_SIZE)) {
                Map<String, Object> d = s.db.get("doctors", num(o.get("doctor_id")));
                if (d == null) d = Json.obj();
                l.add(Json.obj("id", num(o.get("id")), "create_time", num(o.get("create_time")), "state", num(o.get("state")),
                        "doctor_id", num(o.get("doctor_id")), "pay_time", num(o.get("pay_time")), "price", num(o.get("price")),
                        "doc_name", str(d.get("name")), "doc_hospital", str(d.get("hospital")),
                        "doc_department", str(d.get("department")), "doc_position", str(d.get("position")),
                        "doc_sex", num(d.get("sex")), "doc_goodat", str(d.get("good_at")),
                        "doc_is_authenticate", num(d.get("is_authenticate")), "doc_img", key(d.get("img"))));
            }
            return ok("orders", l);
        });
        s.on("user/del_order", true, r -> {
            if (!r.has("id")) return state(10009);
            Map<String, Object> o = s.db.get("orders", r.l("id"));
            if (o == null || num(o.get("user_id")) != r.uid || num(o.get("deleted")) == 1) return state(20006);
            o.put("deleted", 1L);
            return ok();
        });

        // ---- 15 system notices (to this user, or user_id 0 = everyone)
        s.on("user/get_notice", true, r -> {
            List<Map<String, Object>> mine = new ArrayList<>();
            for (Map<String, Object> n : s.db.t("notices")) {
                long to = num(n.get("user_id"));
                if (to == 0 || to == r.uid) mine.add(n);
            }
            int p = (int) Math.max(0, r.l("page") - 1);
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> n : page(sorted(mine, "time", false), p, PAGE_SIZE))
                l.add(Json.obj("id", num(n.get("id")), "time", num(n.get("time")), "content", str(n.get("content")),
                        "type", num(n.get("type")), "state", num(n.get("state"))));
            return ok("notice", l);
        });
    }

    static boolean collected(AppServer s, Long uid, long articleId) {
        if (uid == null) return false;
        for (Map<String, Object> c : s.db.where("collections", "user_id", uid))
            if (num(c.get("article_id")) == articleId) return true;
        return false;
    }

    static Map<String, Object> article(AppServer s, Map<String, Object> a, Long uid) {
        int col = collected(s, uid, num(a.get("id"))) ? 1 : 0;
        Map<String, Object> o = Json.obj("id", num(a.get("id")), "title", str(a.get("title")), "type", num(a.get("type")),
                "time", num(a.get("time")), "photo", key(a.get("photo")), "source", str(a.get("source")),
                "num", num(a.get("num")), "brief", str(a.get("brief")), "collection", col,
                "bigimgarticle", num(a.get("bigimgarticle")), "is_collection", col);
        if (!str(a.get("url")).isEmpty()) o.put("url", str(a.get("url")));
        return o;
    }
}
