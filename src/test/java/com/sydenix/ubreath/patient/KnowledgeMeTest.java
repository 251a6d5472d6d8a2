package com.sydenix.ubreath.patient;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sydenix.ubreath.patient.actconsule.SystemMessageActivity;
import com.sydenix.ubreath.patient.actknowdage.ArticleListFragment;
import com.sydenix.ubreath.patient.actknowdage.WebViewActivity;
import com.sydenix.ubreath.patient.actme.MyCollectionActivity;
import com.sydenix.ubreath.patient.actme.MyMoreActivity;
import com.sydenix.ubreath.patient.actme.MyPersoninfoActivity;
import com.sydenix.ubreath.patient.actshouye.MedicineRecordListActivity;
import com.sydenix.ubreath.patient.actshouye.QuestionnairesActivity;
import com.sydenix.ubreath.patient.actshouye.RemindListActivity;
import com.sydenix.ubreath.patient.actshouye.healthDanganSingleaeditActivity;
import com.sydenix.ubreath.patient.actuser.LoginActivity;
import com.sydenix.ubreath.patient.album.ImgFileListActivity;
import com.sydenix.ubreath.patient.widget.Pull2LoadListView;

import org.junit.Assume;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 67-75: knowledge articles, sharing, collection, and the me tab with its screens. */
public class KnowledgeMeTest extends AppTestBase {

    // ------------------------------------------------------------------ helpers

    /** Reloads the server with extra seed rows put in front of a table's rows (JSON objects, comma separated). */
    static void seedMore(AppServer server, String table, String rows) throws IOException {
        String seed = new String(Files.readAllBytes(Paths.get("stubs/server/stubserver/seed.json")), StandardCharsets.UTF_8);
        File f = File.createTempFile("seed", ".json");
        f.deleteOnExit();
        Files.write(f.toPath(), seed.replace("\"" + table + "\": [", "\"" + table + "\": [" + rows + ",").getBytes(StandardCharsets.UTF_8));
        System.setProperty("stubserver.seed", f.getPath());
        try {
            server.reset();
        } finally {
            System.clearProperty("stubserver.seed");
        }
    }

    static String get(String url) throws IOException {
        try (java.util.Scanner in = new java.util.Scanner(new URL(url).openStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }

    /** The view of the main screen's page hosting a fragment of this type. */
    private static <T extends Fragment> T page(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** The article list of one type in the knowledge tab. */
    private static Pull2LoadListView articleList(MainActivity main, int type) {
        for (Fragment f : page(main, MainActivity.KnowledgeFragment.class).getChildFragmentManager().getFragments()) {
            if (f instanceof ArticleListFragment && f.getArguments().getInt("article_type") == type) {
                return (Pull2LoadListView) f.getView().findViewById(R.id.pl_content);
            }
        }
        throw new AssertionError("no article list of type " + type);
    }

    /** Texts of one view in each row of a list (header and footer rows left out). */
    static List<String> rows(ListView list, int... ids) {
        List<String> out = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            for (int id : ids) {
                TextView t = row.findViewById(id);
                if (t != null) {
                    out.add(t.getText().toString());
                    break;
                }
            }
        }
        return out;
    }

    private static List<String> titles(ListView list) {
        return rows(list, R.id.tv_banner_title, R.id.tv_article_title);
    }

    /** Puts the window in touch mode, as a finger on the screen does. */
    static void touchMode(View v) {
        try {
            Object root = View.class.getMethod("getViewRootImpl").invoke(v);
            root.getClass().getMethod("touchModeChanged", boolean.class).invoke(root, true);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /** A finger scrolls a list to its top (or end), drags it further down (or up) and lets go. */
    private static void pull(ListView list, boolean down) {
        touchMode(list);
        while (list.canScrollList(down ? -1 : 1)) {
            list.scrollListBy(down ? -200 : 200);
            idleFor(20);
        }
        long t = SystemClock.uptimeMillis();
        float from = down ? 10 : list.getHeight() - 10;
        float to = down ? list.getHeight() - 10 : 10;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, from, 0));
        for (int i = 1; i <= 6; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10, from + (to - from) * i / 6, 0));
            idleFor(20);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, to, 0));
        idleFor(500);
    }

    /**
     * Android's part when a screen closes over another: the one under it had been paused and
     * stopped, the closed one is destroyed, and the one under it comes back.
     */
    static void closeOver(Activity closed, Activity under) {
        android.app.Instrumentation i = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        i.callActivityOnPause(under);
        i.callActivityOnStop(under);
        if (closed != null) {
            i.callActivityOnPause(closed);
            i.callActivityOnStop(closed);
            i.callActivityOnDestroy(closed);
        }
        i.callActivityOnRestart(under);
        i.callActivityOnStart(under);
        i.callActivityOnResume(under);
        idle();
    }

    private WebViewActivity openArticle(MainActivity main, int type, String title) {
        click(main, R.id.tv_tab_knowledge);
        ListView list = articleList(main, type);
        waitFor("article " + title, () -> titles(list).contains(title));
        int row = titles(list).indexOf(title) + list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return follow(WebViewActivity.class);
    }

    private static String loadedUrl(WebViewActivity web) {
        return shadowOf((android.webkit.WebView) web.findViewById(R.id.wb_article)).getLastLoadedUrl();
    }

    private static Bitmap shown(ImageView v) {
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
    }

    private MainActivity meTab() {
        MainActivity main = loginToMain();
        click(main, R.id.tv_tab_me);
        return main;
    }

    // ------------------------------------------------------------------ knowledge

    @Test
    public void job67_browseArticlesByType_withPaging() {
        MainActivity main = loginToMain();
        click(main, R.id.tv_tab_knowledge);
        waitFor("four lists", () -> titles(articleList(main, 3)).size() == 2 && titles(articleList(main, 2)).size() == 10);
        // the big-image article is the banner above the others, newest first
        assertEquals(Arrays.asList("认识支气管哮喘", "哮喘的常见诱因"), titles(articleList(main, 0)));
        assertEquals(Arrays.asList("峰流速仪的使用方法", "如何正确使用吸入装置"), titles(articleList(main, 1)));
        assertEquals(Arrays.asList("哮喘患者可以运动吗", "脱敏治疗问答"), titles(articleList(main, 3)));

        Pull2LoadListView list = articleList(main, 2);
        assertEquals("哮喘患者的饮食建议", titles(list).get(0));
        pull(list, false);
        waitFor("page 2", () -> titles(list).size() == 12);
        assertEquals("哮喘患者的心理调适", titles(list).get(11));
        pull(list, false); // past the end: nothing more
        idleFor(1000);
        assertEquals(12, titles(list).size());

        pull(list, true);
        View header = list.getChildAt(0);
        waitFor("reload of page 1", () -> {
            idleFor(100);
            return header.getHeight() == 0;
        });
        assertEquals(12, titles(list).size());
    }

    @Test
    public void job68_readArticle() throws IOException {
        MainActivity main = loginToMain();
        WebViewActivity web = openArticle(main, 1, "如何正确使用吸入装置");
        String url = loadedUrl(web);
        assertEquals(server.url() + "/Home/Index/article?id=3", url);
        assertTrue(get(url).contains("如何正确使用吸入装置"));
        click(web, R.id.iv_back);
        assertTrue(web.isFinishing());
    }

    @Test
    public void job69_collectAndUncollectArticle() {
        MainActivity main = loginToMain();
        WebViewActivity web = openArticle(main, 0, "哮喘的常见诱因");
        click(web, R.id.iv_collect);
        click(web, R.id.iv_collect);
        assertEquals("请稍后再试", ShadowToast.getTextOfLatestToast());
        waitForToast("收藏成功");
        assertTrue(server.dump("collections").contains("\"article_id\":2"));

        click(web, R.id.iv_collect);
        waitForToast("取消收藏");
        assertFalse(server.dump("collections").contains("\"article_id\":2"));
    }

    @Test
    public void job70_shareArticle() {
        MainActivity main = loginToMain();
        WebViewActivity web = openArticle(main, 3, "脱敏治疗问答");
        String link = server.url() + "/Home/Index/article?id=7&share=1";
        int[] targets = {R.id.ll_share2message, R.id.ll_share2qq, R.id.ll_share2qqzone, R.id.ll_share2weixin, R.id.ll_share2moments};
        for (int target : targets) {
            click(web, R.id.iv_share);
            PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(pop.isShowing());
            pop.getContentView().findViewById(target).performClick();
            assertFalse(pop.isShowing());
        }
        Intent sms = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertTrue(sms.getStringExtra("sms_body").endsWith("脱敏治疗问答\n关于脱敏治疗的十个常见问题。\n" + link));
        StringBuilder shared = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("Tencent") || item.tag.equals("WXAPI")) {
                shared.append(item.msg).append('\n');
            }
        }
        assertTrue(shared.toString(), shared.toString().contains("shareToQQ YOUR_QQ_APP_ID Bundle[{") );
        for (String s : new String[]{"shareToQQ", "shareToQzone", "scene=0", "scene=1"}) {
            String line = shared.substring(shared.indexOf(s));
            assertTrue(line, line.substring(0, line.indexOf('\n')).contains(link));
        }
    }

    @Test
    public void job71_readMyCollection_emptyAfterUncollect() {
        MainActivity main = meTab();
        click(main, R.id.rl_more);
        MyMoreActivity more = follow(MyMoreActivity.class);
        click(more, R.id.rl_collect);
        MyCollectionActivity collection = follow(MyCollectionActivity.class);
        ListView list = collection.findViewById(R.id.my_collection_listview);
        waitFor("collection", () -> rows(list, R.id.adapter_my_collection_title).equals(Arrays.asList("如何正确使用吸入装置")));
        assertEquals(View.GONE, collection.findViewById(R.id.ll_no_data).getVisibility());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        WebViewActivity web = follow(WebViewActivity.class);
        assertTrue(loadedUrl(web).endsWith("/Home/Index/article?id=3"));
        click(web, R.id.iv_collect);
        waitForToast("取消收藏");
        click(web, R.id.iv_back);
        closeOver(web, collection);
        assertEquals(View.VISIBLE, collection.findViewById(R.id.ll_no_data).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    // ------------------------------------------------------------------ me

    @Test
    public void job72_profileSummary() {
        MainActivity main = meTab();
        View me = page(main, FourNewFragment.class).getView();
        waitFor("summary", () -> ((TextView) me.findViewById(R.id.tv_name)).getText().length() > 0);
        assertEquals("张*丰", ((TextView) me.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("ACT  21分", ((TextView) me.findViewById(R.id.tv_asthma_evaluate)).getText().toString());
        assertEquals(View.GONE, me.findViewById(R.id.tv_health_record).getVisibility());
        assertEquals(View.GONE, me.findViewById(R.id.tv_pef).getVisibility());
        assertEquals(View.GONE, me.findViewById(R.id.tv_desensitization).getVisibility());
        assertEquals(View.VISIBLE, me.findViewById(R.id.v_unread_more).getVisibility());
        waitFor("nick", () -> ((TextView) me.findViewById(R.id.tv_nick)).getText().toString().equals("张三丰"));
    }

    @Test
    public void job73_editNicknameAndAvatar() throws IOException {
        MainActivity main = meTab();
        click(main, R.id.rl_header);
        MyPersoninfoActivity info = follow(MyPersoninfoActivity.class);
        waitFor("nick", () -> text(info, R.id.tv_personinfo_nick).equals("张三丰"));

        click(info, R.id.rl_personinfo_nick);
        healthDanganSingleaeditActivity edit = follow(healthDanganSingleaeditActivity.class);
        assertEquals("张三丰", text(edit, R.id.healthda_singleedit_edit));
        type(edit, R.id.healthda_singleedit_edit, " 哮喘斗士 ");
        click(edit, R.id.healthdan_singleeidt_submit);
        waitFor("nickname saved", edit::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        returnResult(edit, info);
        assertTrue(server.dump("users").contains("\"nickname\":\"哮喘斗士\""));
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());

        // The Qiniu SDK runs on okhttp3, which needs okio 1.14 or later; with an older okio on the
        // class path its upload thread dies and the app waits for the upload for ever.
        try {
            Class.forName("okio.ForwardingTimeout");
        } catch (ClassNotFoundException e) {
            Assume.assumeNoException("okio >= 1.14 is not on the class path", e);
        }
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/me.png");
        photo.getParentFile().mkdirs();
        Bitmap picked = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.rgb(10, 120, 200));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(info, R.id.rl_personinfo_avatar);
        ImgFileListActivity picker = follow(ImgFileListActivity.class);
        GridView grid = picker.findViewById(R.id.gv_imgfile);
        assertEquals(1, grid.getCount());
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertEquals("确定(1/1)", text(picker, R.id.tv_imgfile_ok));
        click(picker, R.id.tv_imgfile_ok);
        ShadowToast.reset();
        returnResult(picker, info);
        waitForToast("修改成功");
        String key = server.dump("users").replaceAll("(?s).*?\"photo\":\"(avatar/u1[^\"]*)\".*", "$1");
        assertNotNull(server.uploaded(key));
        ImageView avatar = info.findViewById(R.id.iv_personinfo_avatar);
        waitFor("new avatar", () -> shown(avatar) != null && shown(avatar).getPixel(20, 20) == Color.rgb(10, 120, 200));
    }

    @Test
    public void job74_moreMenu() {
        MainActivity main = meTab();
        waitFor("unread", () -> page(main, FourNewFragment.class).getView().findViewById(R.id.v_unread_more).getVisibility() == View.VISIBLE);
        click(main, R.id.rl_more);
        MyMoreActivity more = follow(MyMoreActivity.class);
        assertEquals("1份", text(more, R.id.tv_new_questionnaire));
        assertEquals(View.VISIBLE, more.findViewById(R.id.v_unread_msg).getVisibility());
        int[] rows = {R.id.rl_medicine_record, R.id.rl_consult_remind, R.id.rl_questionnaire, R.id.rl_collect, R.id.rl_sys_msg};
        Class<?>[] screens = {MedicineRecordListActivity.class, RemindListActivity.class, QuestionnairesActivity.class,
                MyCollectionActivity.class, SystemMessageActivity.class};
        for (int i = 0; i < rows.length; i++) {
            click(more, rows[i]);
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }
        click(more, R.id.iv_back);
        assertTrue(more.isFinishing());
    }

    @Test
    public void job75_readSystemMessages_pagedAndMarkedRead() throws IOException {
        StringBuilder older = new StringBuilder();
        for (int i = 1; i <= 9; i++) {
            older.append(i > 1 ? "," : "").append("{\"id\": ").append(100 + i).append(", \"user_id\": 1, \"time\": \"now-")
                    .append(20 + i).append("d\", \"content\": \"旧通知").append(i).append("\", \"type\": 1, \"state\": 1}");
        }
        seedMore(server, "notices", older.toString());
        MainActivity main = meTab();
        click(main, R.id.rl_more);
        MyMoreActivity more = follow(MyMoreActivity.class);
        click(more, R.id.rl_sys_msg);
        SystemMessageActivity messages = follow(SystemMessageActivity.class);
        ListView list = messages.findViewById(R.id.lv_system_messages);
        waitFor("page 1", () -> rows(list, R.id.tv_content).size() == 10);
        assertEquals("世界哮喘日义诊活动即将开始。", rows(list, R.id.tv_content).get(0));
        pull(list, false);
        waitFor("page 2", () -> rows(list, R.id.tv_content).size() == 12);
        assertEquals("旧通知9", rows(list, R.id.tv_content).get(11));
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.v_unread_msg).getVisibility());

        click(messages, R.id.iv_back);
        closeOver(messages, more);
        assertEquals(View.GONE, more.findViewById(R.id.v_unread_msg).getVisibility());
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void article_withoutIdCloses_uncachedIdIsFetched_linkOpensWithoutCollect() {
        loginToMain();
        Intent none = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        assertTrue(launch(WebViewActivity.class, none).isFinishing());

        Intent byId = new Intent(none).putExtra("article_id", "14");
        WebViewActivity web = launch(WebViewActivity.class, byId);
        waitFor("article 14", () -> loadedUrl(web) != null);
        assertEquals(server.url() + "/Home/Index/article?id=14", loadedUrl(web));
        assertEquals(View.VISIBLE, web.findViewById(R.id.iv_share).getVisibility());

        Intent link = new Intent(none).putExtra("url", server.url() + "/Home/Index/asthmaplan?share=1");
        WebViewActivity page = launch(WebViewActivity.class, link);
        assertEquals(server.url() + "/Home/Index/asthmaplan?share=1", loadedUrl(page));
        assertEquals(View.GONE, page.findViewById(R.id.iv_collect).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.iv_share).getVisibility());
    }

    @Test
    public void profileOfNewAccount_showsHints_andDotGoesWhenMessagesRead() {
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.det_phone, "13900139000");
        type(login, R.id.det_password, "test123");
        click(login, R.id.login_button);
        waitFor("login", login::isFinishing);
        MainActivity main = follow(MainActivity.class);
        click(main, R.id.tv_tab_me);
        FourNewFragment four = page(main, FourNewFragment.class);
        View me = four.getView();
        waitFor("unread notices", () -> me.findViewById(R.id.v_unread_more).getVisibility() == View.VISIBLE);
        assertEquals("", ((TextView) me.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("未填写", ((TextView) me.findViewById(R.id.tv_asthma_evaluate)).getText().toString());
        assertEquals(View.VISIBLE, me.findViewById(R.id.tv_health_record).getVisibility());
        assertEquals(View.VISIBLE, me.findViewById(R.id.tv_pef).getVisibility());
        assertEquals(View.VISIBLE, me.findViewById(R.id.tv_desensitization).getVisibility());

        click(main, R.id.rl_more);
        MyMoreActivity more = follow(MyMoreActivity.class);
        assertEquals(View.GONE, more.findViewById(R.id.ll_new_questionnaires).getVisibility());
        click(more, R.id.rl_sys_msg);
        SystemMessageActivity messages = follow(SystemMessageActivity.class);
        ListView list = messages.findViewById(R.id.lv_system_messages);
        waitFor("notices to all", () -> rows(list, R.id.tv_content).size() == 2);
        closeOver(messages, more);
        click(more, R.id.iv_back);
        closeOver(more, main);
        assertEquals(View.GONE, me.findViewById(R.id.v_unread_more).getVisibility());
    }
}
