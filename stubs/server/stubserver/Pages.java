/*
 * Replacement of the app's server (AirApplication.URL) and of the Qiniu upload host, for running
 * the app here. This file: the HTML pages the app loads in WebViews or shares (api.md 18: article,
 * questionnaire form with its "turnbacktolistpage" exit, treatmentlog, fls_seven, service
 * agreement, download, asthma plan, desensitization and injection notes), the del_erweima landing
 * page for browsers (4.8) and the QR-code image get_erweima (17.1).
 */
package stubserver;

import java.util.List;
import java.util.Map;

import static stubserver.AppServer.num;
import static stubserver.AppServer.sorted;
import static stubserver.AppServer.str;

final class Pages {
    private Pages() {}

    static final String BACK = "/Home/Index/turnbacktolistpage";

    static void register(AppServer s) {
        s.on("index/article", false, r -> {
            Map<String, Object> a = s.db.get("articles", r.l("id"));
            if (a == null) return AppServer.Raw.html(page("文章不存在", "<p>文章不存在或已删除。</p>"));
            a.put("num", num(a.get("num")) + 1);
            StringBuilder b = new StringBuilder();
            b.append("<h2>").append(esc(a.get("title"))).append("</h2><p class=meta>").append(esc(a.get("source")))
                    .append(" · ").append(Records.time(s, num(a.get("time")))).append(" · 阅读 ").append(num(a.get("num"))).append("</p>");
            if (AppServer.key(a.get("photo")) != null) b.append("<img src=\"/").append(esc(a.get("photo"))).append("\">");
            b.append("<div class=content>").append(str(a.get("content"))).append("</div>");
            if ("1".equals(r.s("share"))) b.append(downloadLink());
            return AppServer.Raw.html(page(str(a.get("title")), b.toString()));
        });
        s.on("index/interview_write", false, r -> questionnaire(s, r));
        s.on("index/turnbacktolistpage", false, r -> AppServer.Raw.html(page("问卷", "<p>问卷已提交，返回列表。</p>")));
        s.on("index/treatmentlog", false, r -> {
            long uid = r.l("uid");
            StringBuilder b = new StringBuilder("<h3>峰流速与症状记录</h3>");
            List<Map<String, Object>> rows = sorted(s.db.where("pef", "uid", uid), "time", false);
            if (s.user(uid) == null || rows.isEmpty()) b.append("<p>暂无记录</p>");
            else {
                b.append("<table><tr><th>日期</th><th>早</th><th>晚</th><th>症状</th></tr>");
                for (Map<String, Object> p : rows)
                    b.append("<tr><td>").append(Records.time(s, num(p.get("time"))).substring(0, 10)).append("</td><td>")
                            .append(num(p.get("pef1"))).append("</td><td>").append(num(p.get("pef2"))).append("</td><td>")
                            .append(symptoms(p)).append("</td></tr>");
                b.append("</table>");
            }
            return AppServer.Raw.html(page("峰流速记录", b.toString()));
        });
        s.on("index/fls_seven", false, r -> {
            long uid = r.l("uid");
            StringBuilder b = new StringBuilder("<h3>最近七天峰流速</h3><table><tr><th>日期</th><th>早</th><th>晚</th></tr>");
            for (int i = -6; i <= 0; i++) {
                Map<String, Object> p = Records.pefOf(s, uid, s.midnight(i));
                b.append("<tr><td>").append(Records.time(s, s.midnight(i)).substring(0, 10)).append("</td><td>")
                        .append(p == null ? "-" : String.valueOf(num(p.get("pef1")))).append("</td><td>")
                        .append(p == null ? "-" : String.valueOf(num(p.get("pef2")))).append("</td></tr>");
            }
            return AppServer.Raw.html(page("七天峰流速", b.append("</table>").toString()));
        });
        s.on("index/fuwuxieyi", false, r -> stored(s, "fuwuxieyi"));
        s.on("index/download", false, r -> stored(s, "download"));
        s.on("index/asthmaplan", false, r -> sectionsPage("哮喘行动计划", s.db.t("asthma_plan"), r));
        s.on("index/desensitization", false, r -> sectionsPage("脱敏治疗介绍", s.db.where("desens_desc", "type", 0L), r));
        s.on("index/beforeinjection", false, r ->
                sectionsPage("打针前注意事项", s.db.where("desens_desc", "title", "打针前注意事项"), r));
        s.on("index/afterinjection", false, r ->
                sectionsPage("打针后注意事项", s.db.where("desens_desc", "title", "打针后注意事项"), r));
        s.on("index/get_erweima", false, r -> {
            String type = r.s("type", "0");
            Map<String, Object> target = s.db.get("1".equals(type) ? "doctors" : "groups", r.l("id"));
            if (target == null) return new AppServer.Raw(404, "text/plain; charset=utf-8", "not found".getBytes("UTF-8"));
            String content = r.base + "/Home/Index/del_erweima?type=" + ("1".equals(type) ? 1 : 0) + "&id=" + num(target.get("id"));
            return new AppServer.Raw(200, "image/png", Png.qr(content, 8));
        });
    }

    /** GET del_erweima from a browser (someone scanning with another app). */
    static Object qrLanding(AppServer s, AppServer.Req r) {
        boolean doctor = "1".equals(r.s("type"));
        Map<String, Object> t = s.db.get(doctor ? "doctors" : "groups", r.l("id"));
        String body = t == null ? "<p>二维码已失效。</p>"
                : doctor ? "<h3>" + esc(t.get("name")) + "</h3><p>" + esc(t.get("hospital")) + " " + esc(t.get("department"))
                        + "</p><p>请使用优呼吸扫一扫，添加为我的医生。</p>"
                : "<h3>" + esc(t.get("name")) + "</h3><p>" + esc(t.get("hospital"))
                        + "</p><p>请使用优呼吸扫一扫，加入该群。</p>";
        return AppServer.Raw.html(page("优呼吸", body + downloadLink()));
    }

    // ------------------------------------------------------------------ questionnaire form (18.2)

    @SuppressWarnings("unchecked")
    private static Object questionnaire(AppServer s, AppServer.Req r) {
        Map<String, Object> q = s.db.get("questionnaires", r.l("id"));
        Map<String, Object> form = q == null ? null : s.db.get("questionnaire_forms", num(q.get("form_id")));
        String back = BACK + "?id=" + r.l("id");
        if (form == null)
            return AppServer.Raw.html(page("问卷", "<p>问卷不存在。</p><a href=\"" + back + "\">返回列表</a>"));
        List<Object> questions = Social.list(form.get("questions"));
        String error = null;
        if ("POST".equals(r.method)) {
            List<Object> answers = new java.util.ArrayList<>();
            long score = 0;
            for (int i = 0; i < questions.size(); i++) {
                List<Object> opts = Social.list(((Map<String, Object>) questions.get(i)).get("options"));
                long a = r.l("q" + (i + 1));
                if (a < 1 || a > opts.size()) {
                    error = "请完成第" + (i + 1) + "题";
                    break;
                }
                answers.add(a);
                score += num(Social.list(opts.get((int) a - 1)).get(1));
            }
            if (error == null) {
                q.put("answers", answers);
                q.put("score", score);
                q.put("write_time", Math.max(s.now(), num(q.get("create_time")) + 1));
                return AppServer.Raw.html(page("提交成功", "<meta http-equiv=\"refresh\" content=\"0;url=" + back + "\">"
                        + "<p>提交成功，得分 " + score + " 分。</p><a id=back href=\"" + back + "\">返回列表</a>"
                        + "<script>location.href=document.getElementById('back').href;</script>"));
            }
        }
        StringBuilder b = new StringBuilder("<h3>").append(esc(q.get("name"))).append("</h3>");
        boolean written = num(q.get("write_time")) > num(q.get("create_time"));
        List<Object> answers = Social.list(q.get("answers"));
        if (written && error == null) {
            b.append("<p class=score>得分：").append(num(q.get("score"))).append(" 分（")
                    .append(Records.time(s, num(q.get("write_time")))).append("）</p><ol>");
            for (int i = 0; i < questions.size(); i++) {
                Map<String, Object> qu = (Map<String, Object>) questions.get(i);
                List<Object> opts = Social.list(qu.get("options"));
                int a = i < answers.size() ? (int) num(answers.get(i)) : 0;
                b.append("<li>").append(esc(qu.get("text"))).append("<br><b>")
                        .append(a >= 1 && a <= opts.size() ? esc(Social.list(opts.get(a - 1)).get(0)) : "未作答").append("</b></li>");
            }
            return AppServer.Raw.html(page(str(q.get("name")), b.append("</ol><a href=\"").append(back).append("\">返回列表</a>").toString()));
        }
        if (error != null) b.append("<p class=error>").append(esc(error)).append("</p>");
        b.append("<form id=f method=post action=\"/Home/Index/interview_write?id=").append(num(q.get("id"))).append("\"><ol>");
        for (int i = 0; i < questions.size(); i++) {
            Map<String, Object> qu = (Map<String, Object>) questions.get(i);
            b.append("<li><p>").append(esc(qu.get("text"))).append("</p>");
            List<Object> opts = Social.list(qu.get("options"));
            for (int k = 0; k < opts.size(); k++)
                b.append("<label><input type=radio name=q").append(i + 1).append(" value=").append(k + 1).append("> ")
                        .append(esc(Social.list(opts.get(k)).get(0))).append("</label><br>");
            b.append("</li>");
        }
        b.append("</ol><button type=submit>提交</button></form><script>\n"
                + "document.getElementById('f').onsubmit=function(e){e.preventDefault();var f=this,d=[];\n"
                + "for(var i=1;i<=" + questions.size() + ";i++){var c=f.querySelector('input[name=q'+i+']:checked');\n"
                + " if(!c){alert('请完成第'+i+'题');return;} d.push('q'+i+'='+c.value);}\n"
                + "var x=new XMLHttpRequest();x.open('POST',f.action);x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');\n"
                + "x.onload=function(){if(x.status==200&&x.responseText.indexOf('turnbacktolistpage')>=0)location.href='" + back + "';\n"
                + " else document.body.innerHTML=x.responseText;};x.send(d.join('&'));};\n</script>");
        return AppServer.Raw.html(page(str(q.get("name")), b.toString()));
    }

    // ------------------------------------------------------------------ helpers

    private static String symptoms(Map<String, Object> p) {
        StringBuilder b = new StringBuilder();
        if (num(p.get("dyspnea")) == 1) b.append("呼吸困难 ");
        if (num(p.get("breathing")) == 1) b.append("喘息 ");
        if (num(p.get("activitylimited")) == 1) b.append("活动受限 ");
        if (num(p.get("cough")) == 1) b.append("咳嗽 ");
        if (num(p.get("wakeup")) > 0) b.append("夜间憋醒").append(num(p.get("wakeup"))).append("次 ");
        if (num(p.get("emergencymedicine")) > 0) b.append("紧急用药").append(num(p.get("emergencymedicine"))).append("次 ");
        return b.length() == 0 ? "无" : b.toString().trim();
    }

    private static Object stored(AppServer s, String name) {
        Map<String, Object> p = s.db.first("pages", "name", name);
        if (p == null) return AppServer.Raw.html(page("", "<p>页面不存在。</p>"));
        return AppServer.Raw.html(page(str(p.get("title")), "<h3>" + esc(p.get("title")) + "</h3>" + str(p.get("html"))));
    }

    private static Object sectionsPage(String title, List<Map<String, Object>> rows, AppServer.Req r) {
        StringBuilder b = new StringBuilder("<h3>").append(esc(title)).append("</h3>");
        for (Map<String, Object> row : sorted(rows, "id", true)) {
            b.append("<h4>").append(esc(row.get("title"))).append("</h4><ol>");
            for (Object line : Social.list(row.get("lines"))) b.append("<li>").append(esc(line)).append("</li>");
            b.append("</ol>");
        }
        if ("1".equals(r.s("share"))) b.append(downloadLink());
        return AppServer.Raw.html(page(title, b.toString()));
    }

    private static String downloadLink() {
        return "<p class=share><a href=\"/Home/Index/download\">下载优呼吸 App</a></p>";
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<title>" + esc(title) + "</title><style>body{font-family:sans-serif;margin:12px;color:#333}img{max-width:100%}"
                + "table{border-collapse:collapse;width:100%}td,th{border:1px solid #ccc;padding:4px;text-align:center}"
                + ".meta{color:#999;font-size:12px}.error{color:#c00}</style></head><body>" + body + "</body></html>";
    }

    static String esc(Object o) {
        return str(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
