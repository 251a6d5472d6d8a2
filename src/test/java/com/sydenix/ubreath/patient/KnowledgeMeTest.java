/*
 * Drives the knowledge tab's article lists, the article reader and the me tab's screens against
 * the server inherited from AppTestBase. Each test checks views, toasts, started intents, log
 * lines and dumps of server tables. The helpers find fragments and lists inside MainActivity and
 * read row texts through the adapter rather than from laid-out children. closeOver replays the
 * lifecycle Android runs when one screen closes over another, because several screens only refresh
 * on coming back. seedMore lets a test start from a seed with extra rows, and it must run before
 * login so that the first loads already see them.
 */
package com.sydenix.ubreath.patient;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.sydenix.ubreath.patient.actconsule.SystemMessageActivity;
import com.sydenix.ubreath.patient.actknowdage.WebViewActivity;
import com.sydenix.ubreath.patient.actme.*;
import com.sydenix.ubreath.patient.actshouye.*;
import com.sydenix.ubreath.patient.actuser.LoginActivity;
import com.sydenix.ubreath.patient.album.ImgFileListActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

import androidx.test.platform.app.InstrumentationRegistry;
import stubserver.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 67-75: knowledge articles (read, collect, share) and the me tab with its screens. */
public class KnowledgeMeTest extends AppTestBase {

    /** Reloads the server with extra rows (JSON objects) in front of a seed table's rows. */
    static void seedMore(AppServer server, String table, String rows) throws IOException {
        // The seed path is relative to the working directory, so the tests must run from the
        // directory that holds stubs/.
        String seed = new String(Files.readAllBytes(Paths.get("stubs/server/stubserver/seed.json")), StandardCharsets.UTF_8);
        File f = File.createTempFile("seed", ".json");
        f.deleteOnExit();
        // This is a plain text splice: the exact text `"table": [` (one space after the colon)
        // gets the new rows and a comma after it, so they come before the old first row. For
        // example, notices plus `{...}` becomes `"notices": [{...},` followed by the old rows. The
        // table must exist in that form and already have at least one row for the result to stay
        // valid JSON.
        Files.write(f.toPath(), seed.replace("\"" + table + "\": [", "\"" + table + "\": [" + rows + ",").getBytes(StandardCharsets.UTF_8));
        // The property is cleared in finally, so it is set only for this one reset, even when
        // reset throws.
        System.setProperty("stubserver.seed", f.getPath());
        try {
            server.reset();
        } finally {
            System.clearProperty("stubserver.seed");
        }
    }

    static String txt(View root, int id) {
        // The cast assumes a TextView, and a missing id ends in a NullPointerException rather than
        // an empty string.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of the first of these views in each row of a list (header and footer rows left out). */
    static List<String> rows(ListView list, int... ids) {
        List<String> out = new ArrayList<>();
        // getCount includes header and footer positions, so the range starts after the headers and
        // stops before the footers.
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            // Rows are built fresh with no convertView, so rows scrolled off-screen are read as
            // well.
            View row = list.getAdapter().getView(i, null, list);
            for (int id : ids) {
                // The first id a row has wins, and a row with none of them adds nothing, so the
                // result can be shorter than the number of data rows.
                if (row.findViewById(id) != null) {
                    out.add(txt(row, id));
                    break;
                }
            }
        }
        return out;
    }


    /** Android's part when a screen closes over another: the one under it was stopped and comes back. */
    static void closeOver(Activity closed, Activity under) {
        // The screen underneath is paused and stopped first, as it was when it was covered; then
        // the closing one is torn down and the one underneath restarts and resumes. Tests check
        // what it shows after this.
        Instrumentation i = InstrumentationRegistry.getInstrumentation();
        i.callActivityOnPause(under);
        i.callActivityOnStop(under);
        i.callActivityOnPause(closed);
        i.callActivityOnStop(closed);
        i.callActivityOnDestroy(closed);
        i.callActivityOnRestart(under);
        i.callActivityOnStart(under);
        i.callActivityOnResume(under);
        // idle lets the work queued by the resume, such as reloads, run before the caller asserts.
        idle();
    }

    private static Fragment fragment(MainActivity main, Class<? extends Fragment> type) {
        // Only fragments attached to the activity's support manager are searched; the first
        // instance of the type is returned.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        throw new AssertionError(type.getSimpleName());
    }

    private static ListView articles(MainActivity main, int type) {
        for (Fragment f : fragment(main, MainActivity.KnowledgeFragment.class).getChildFragmentManager().getFragments()) {
            // Each child page of the knowledge fragment is told apart by its "article_type"
            // argument; a child with no arguments would throw here.
            if (f.getArguments().getInt("article_type") == type) {
                return (ListView) f.getView().findViewById(R.id.pl_content);
            }
        }
        throw new AssertionError("article list " + type);
    }

    private static List<String> titles(ListView list) {
        // The banner row carries tv_banner_title and ordinary rows carry tv_article_title, so the
        // banner's title comes first in the result.
        return rows(list, R.id.tv_banner_title, R.id.tv_article_title);
    }

    /**
     * Logs in and lets the first loads of the article lists finish: a late answer carries the
     * collected flags of before and would undo a collect or cancel made in the meantime.
     */
    private MainActivity loginAndLoad() {
        MainActivity main = loginToMain();
        // Types 0 and 1 are counted together (2 + 2), type 2 must show its first page of 10, and
        // type 3 must show 2.
        waitFor("article lists", () -> titles(articles(main, 0)).size() + titles(articles(main, 1)).size() == 4
                && titles(articles(main, 2)).size() == 10 && titles(articles(main, 3)).size() == 2);
        return main;
    }

    private WebViewActivity openArticle(int type, String title) {
        MainActivity main = loginAndLoad();
        click(main, R.id.tv_tab_knowledge);
        ListView list = articles(main, type);
        // The title must be on the list: indexOf gives -1 otherwise, which would point at a header
        // row.
        int row = titles(list).indexOf(title) + list.getHeaderViewsCount();
        // The adapter position is passed as both position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return follow(WebViewActivity.class);
    }

    private static String loaded(Activity web) {
        // The value is null while nothing has been loaded, which the no-article case relies on.
        return shadowOf((WebView) web.findViewById(R.id.wb_article)).getLastLoadedUrl();
    }

    private MainActivity meTab() {
        MainActivity main = loginToMain();
        // Only switches tabs; callers wait for the fragment's data themselves.
        click(main, R.id.tv_tab_me);
        return main;
    }

    @Test
    public void job67_browseArticlesByType_withPaging() {
        MainActivity main = loginAndLoad();
        click(main, R.id.tv_tab_knowledge);
        // Type 2 is the list that pages; the other three fit on one page.
        ListView list = articles(main, 2);
        // the big-image article is the banner above the others, newest first
        assertEquals(Arrays.asList("认识支气管哮喘", "哮喘的常见诱因"), titles(articles(main, 0)));
        assertEquals(Arrays.asList("峰流速仪的使用方法", "如何正确使用吸入装置"), titles(articles(main, 1)));
        assertEquals(Arrays.asList("哮喘患者可以运动吗", "脱敏治疗问答"), titles(articles(main, 3)));
        assertEquals("哮喘患者的饮食建议", titles(list).get(0));
        // Position 2 is clicked on the adapter directly. The return path afterwards checks that
        // reading an article and coming back leaves the first page intact.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2); // read one, come back
        WebViewActivity web = follow(WebViewActivity.class);
        click(web, R.id.iv_back);
        returnResult(web, main);
        waitFor("list after reading", () -> titles(list).size() == 10);

        // Dragging upward (false) pulls for the next page, which takes the list from 10 to 12.
        drag(list, list, false);
        waitFor("page 2", () -> titles(list).size() == 12);
        assertEquals("哮喘患者的心理调适", titles(list).get(11));
        // A second pull at the end does not fetch again, so the count stays at 12.
        drag(list, list, false); // past the end nothing more comes
        assertEquals(12, titles(list).size());

        // Dragging down (true) refreshes page 1. The pull header is the first child, and the
        // refresh counts as finished once its height has collapsed back to 0. The wait idles 100
        // ms between polls.
        drag(list, list, true);
        View header = list.getChildAt(0);
        waitFor("page 1 reloaded", () -> {
            idleFor(100);
            return header.getHeight() == 0;
        });
        // The refresh of page 1 does not shrink the list back to one page.
        assertEquals(12, titles(list).size());
    }

    @Test
    public void job68_readArticle() throws IOException {
        WebViewActivity web = openArticle(1, "如何正确使用吸入装置");
        // Type 1's second article is id 3 on the server.
        assertEquals(server.url() + "/Home/Index/article?id=3", loaded(web));
        try (Scanner page = new Scanner(new URL(loaded(web)).openStream(), "UTF-8")) {
            // The page is fetched over HTTP and read whole: the \A delimiter makes the entire
            // stream one token.
            assertTrue(page.useDelimiter("\\A").next().contains("<h2>如何正确使用吸入装置</h2>"));
        }
        click(web, R.id.iv_back);
        assertTrue(web.isFinishing());
    }

    @Test
    public void job69_collectAndUncollectArticle() {
        WebViewActivity web = openArticle(0, "哮喘的常见诱因");
        click(web, R.id.iv_collect);
        // The second click comes while the first request is still open, so it is refused with a
        // retry toast, and only the first request's toast follows.
        click(web, R.id.iv_collect);
        assertEquals("请稍后再试", ShadowToast.getTextOfLatestToast());
        waitForToast("收藏成功");
        // The collect is checked in the server's table, not only through the toast.
        assertTrue(server.dump("collections").contains("\"article_id\":2"));
        click(web, R.id.iv_collect);
        waitForToast("取消收藏");
        assertFalse(server.dump("collections").contains("\"article_id\":2"));
    }

    @Test
    public void job70_shareArticle() {
        WebViewActivity web = openArticle(3, "脱敏治疗问答");
        for (int target : new int[]{R.id.ll_share2message, R.id.ll_share2qq, R.id.ll_share2qqzone, R.id.ll_share2weixin, R.id.ll_share2moments}) {
            // The popup is reopened for each target because every click on a target dismisses it.
            click(web, R.id.iv_share);
            PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            pop.getContentView().findViewById(target).performClick();
            assertFalse(pop.isShowing());
        }
        // Type 3's second article is id 7, and shared links carry share=1.
        String link = server.url() + "/Home/Index/article?id=7&share=1";
        Intent sms = nextStarted();
        // Only the SMS target starts an activity; the other four targets are seen only through the
        // log.
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("脱敏治疗问答\n关于脱敏治疗的十个常见问题。\n" + link, sms.getStringExtra("sms_body"));
        List<String> handed = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only the two share log tags are read, and only their lines that carry this article's
            // link.
            if ((item.tag.equals("Tencent") || item.tag.equals("WXAPI")) && item.msg.contains(link)) {
                // Each line shrinks to its method name when it starts with shareTo…, or to its
                // scene=N part otherwise; the group that did not match adds nothing. For example,
                // "shareToQzone …" becomes "shareToQzone" and "… scene=1 …" becomes "scene=1".
                handed.add(item.msg.replaceAll("^(shareTo\\w+).*|.*(scene=\\d).*", "$1$2"));
            }
        }
        assertEquals(Arrays.asList("shareToQQ", "shareToQzone", "scene=0", "scene=1"), handed);
    }

    @Test
    public void job71_readMyCollection_emptyAfterUncollect() {
        // loginAndLoad is used so the list loads cannot bring back the collected flag after the
        // cancel.
        MainActivity main = loginAndLoad();
        click(main, R.id.tv_tab_me);
        click(main, R.id.rl_more);
        MyMoreActivity more = follow(MyMoreActivity.class);
        click(more, R.id.rl_collect);
        MyCollectionActivity collection = follow(MyCollectionActivity.class);
        ListView list = collection.findViewById(R.id.my_collection_listview);
        // The seeded user starts with exactly one collected article, id 3.
        waitFor("collection", () -> rows(list, R.id.adapter_my_collection_title).equals(Arrays.asList("如何正确使用吸入装置")));
        assertEquals(View.GONE, collection.findViewById(R.id.ll_no_data).getVisibility());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        WebViewActivity web = follow(WebViewActivity.class);
        assertTrue(loaded(web).endsWith("/Home/Index/article?id=3"));
        click(web, R.id.iv_collect);
        waitForToast("取消收藏");
        click(web, R.id.iv_back);
        // The collection screen reloads on coming back, now empty, which switches the list for the
        // no-data view.
        closeOver(web, collection);
        assertEquals(View.VISIBLE, collection.findViewById(R.id.ll_no_data).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void job72_profileSummary() {
        View me = fragment(meTab(), FourNewFragment.class).getView();
        waitFor("summary", () -> txt(me, R.id.tv_name).length() > 0 && txt(me, R.id.tv_nick).length() > 0);
        // The health record's name comes back with its middle character masked, while the nickname
        // is shown in full.
        assertEquals("张*丰", txt(me, R.id.tv_name));
        assertEquals("张三丰", txt(me, R.id.tv_nick));
        assertEquals("ACT  21分", txt(me, R.id.tv_asthma_evaluate));
        // The seeded user has a health record, PEF data and desensitization data, so the three
        // fill-in hints stay hidden.
        for (int hint : new int[]{R.id.tv_health_record, R.id.tv_pef, R.id.tv_desensitization}) {
            assertEquals(View.GONE, me.findViewById(hint).getVisibility());
        }
        assertEquals(View.VISIBLE, me.findViewById(R.id.v_unread_more).getVisibility());
    }

    @Test
    public void job73_editNicknameAndAvatar() throws IOException {
        click(meTab(), R.id.rl_header);
        MyPersoninfoActivity info = follow(MyPersoninfoActivity.class);
        // the nickname, not the health record's name (张三丰)
        waitFor("nick", () -> text(info, R.id.tv_personinfo_nick).equals("优呼吸8000"));
        click(info, R.id.rl_personinfo_nick);
        healthDanganSingleaeditActivity edit = follow(healthDanganSingleaeditActivity.class);
        assertEquals("优呼吸8000", text(edit, R.id.healthda_singleedit_edit));
        // A blank nickname of two spaces is sent and refused; the progress view going away marks
        // the answer.
        type(edit, R.id.healthda_singleedit_edit, "  ");
        click(edit, R.id.healthdan_singleeidt_submit); // refused by the server: the screen stays
        waitFor("refusal", () -> edit.findViewById(R.id.healthda_singleedit_progress).getVisibility() == View.GONE);
        assertFalse(edit.isFinishing());
        // The padded name is stored without its surrounding spaces, as the dump check below shows.
        type(edit, R.id.healthda_singleedit_edit, " 哮喘斗士 ");
        click(edit, R.id.healthdan_singleeidt_submit);
        waitFor("nickname saved", edit::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        returnResult(edit, info);
        assertTrue(server.dump("users").contains("\"nickname\":\"哮喘斗士\""));
        // The info screen passes RESULT_OK to its own caller once the nickname has changed.
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        waitFor("new nick shown", () -> text(info, R.id.tv_personinfo_nick).equals("哮喘斗士"));

        // A 40×40 PNG of one colour is written to DCIM so that the picker has exactly one image,
        // and the avatar can later be recognised by its pixel colour.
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
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        // One picked image out of a limit of one.
        assertEquals("确定(1/1)", text(picker, R.id.tv_imgfile_ok));
        click(picker, R.id.tv_imgfile_ok);
        // The toast is cleared so the nickname's earlier success toast cannot satisfy the wait
        // below.
        ShadowToast.reset();
        returnResult(picker, info);
        waitForToast("修改成功");
        // (?s) lets the pattern cross line breaks, and the lazy prefix stops at the first photo
        // value that starts with avatar/u1. With no match, replaceAll returns the whole dump
        // unchanged.
        String key = server.dump("users").replaceAll("(?s).*?\"photo\":\"(avatar/u1[^\"]*)\".*", "$1");
        assertNotNull(server.uploaded(key));
        ImageView avatar = info.findViewById(R.id.iv_personinfo_avatar);
        // The centre pixel (20, 20) of the shown bitmap must match the colour written to the file.
        waitFor("new avatar", () -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(20, 20) == Color.rgb(10, 120, 200));
    }

    @Test
    public void job74_moreMenu() {
        MainActivity main = meTab();
        // The me tab's dot marks the new questionnaire and the unread notices under More.
        waitFor("unread", () -> fragment(main, FourNewFragment.class).getView().findViewById(R.id.v_unread_more).getVisibility() == View.VISIBLE);
        click(main, R.id.rl_more);
        MyMoreActivity more = follow(MyMoreActivity.class);
        assertEquals("1份", text(more, R.id.tv_new_questionnaire));
        assertEquals(View.VISIBLE, more.findViewById(R.id.v_unread_msg).getVisibility());
        // rows and screens are paired by index: each click must start the screen at the same
        // position, in click order.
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
        for (int i = 0; i < 9; i++) {
            // Nine older notices get ids 100–108, are aged 20 to 28 days, and have contents
            // 旧通知0…旧通知8. The comma goes before every row but the first.
            older.append(i == 0 ? "" : ",").append(String.format(
                    "{\"id\": %d, \"user_id\": 1, \"time\": \"now-%dd\", \"content\": \"旧通知%d\", \"type\": 1, \"state\": 1}", 100 + i, 20 + i, i));
        }
        seedMore(server, "notices", older.toString());
        click(meTab(), R.id.rl_more);
        MyMoreActivity more = follow(MyMoreActivity.class);
        click(more, R.id.rl_sys_msg);
        SystemMessageActivity messages = follow(SystemMessageActivity.class);
        ListView list = messages.findViewById(R.id.lv_system_messages);
        waitFor("page 1", () -> rows(list, R.id.tv_content).size() == 10);
        // The newest seeded notice comes first, and the added ones sort after the seed's own
        // notices.
        assertEquals("世界哮喘日义诊活动即将开始。", rows(list, R.id.tv_content).get(0));
        drag(list, list, false);
        waitFor("page 2", () -> rows(list, R.id.tv_content).size() == 12);
        // 旧通知8 is the oldest (28 days), so it ends page 2 at index 11.
        assertEquals("旧通知8", rows(list, R.id.tv_content).get(11));
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.v_unread_msg).getVisibility());

        click(messages, R.id.iv_back);
        closeOver(messages, more);
        // Opening the message list marks the notices read, and More drops its dot once it resumes.
        assertEquals(View.GONE, more.findViewById(R.id.v_unread_msg).getVisibility());
    }

    @Test
    public void article_withoutIdCloses_uncachedIdIsFetched_unknownIdShowsNothing_linkHasNoCollectOrShare() {
        loginToMain();
        Intent none = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        // With neither article_id nor url, the reader closes at once.
        assertTrue(launch(WebViewActivity.class, none).isFinishing());

        // Article 14 is on none of the loaded lists, so the reader must fetch it by id before it
        // can load anything.
        WebViewActivity web = launch(WebViewActivity.class, new Intent(none).putExtra("article_id", "14"));
        waitFor("article 14", () -> loaded(web) != null);
        assertEquals(server.url() + "/Home/Index/article?id=14", loaded(web));
        assertEquals(View.VISIBLE, web.findViewById(R.id.iv_share).getVisibility());
        WebViewActivity missing = launch(WebViewActivity.class, new Intent(none).putExtra("article_id", "999"));
        // A second is allowed for a lookup of an unknown id before checking that nothing was
        // loaded.
        idleFor(1000);
        assertEquals(null, loaded(missing));
        assertEquals(View.GONE, missing.findViewById(R.id.iv_collect).getVisibility());

        String url = server.url() + "/Home/Index/asthmaplan?share=1";
        // A plain url is loaded as given, and neither collecting nor sharing is offered for it.
        WebViewActivity page = launch(WebViewActivity.class, new Intent(none).putExtra("url", url));
        assertEquals(url, loaded(page));
        assertEquals(View.GONE, page.findViewById(R.id.iv_collect).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.iv_share).getVisibility());
    }

    @Test
    public void profileOfNewAccount_showsHints_andDotGoesWhenMessagesRead() {
        LoginActivity login = launch(LoginActivity.class);
        // This is a second account with no health data, only notices sent to all users.
        type(login, R.id.det_phone, "13900139000");
        type(login, R.id.det_password, "test123");
        click(login, R.id.login_button);
        waitFor("login", login::isFinishing);
        MainActivity main = follow(MainActivity.class);
        click(main, R.id.tv_tab_me);
        View me = fragment(main, FourNewFragment.class).getView();
        waitFor("unread notices", () -> me.findViewById(R.id.v_unread_more).getVisibility() == View.VISIBLE);
        assertEquals("", txt(me, R.id.tv_name));
        // With no ACT score, the evaluation reads as not filled in.
        assertEquals("未填写", txt(me, R.id.tv_asthma_evaluate));
        for (int hint : new int[]{R.id.tv_health_record, R.id.tv_pef, R.id.tv_desensitization}) {
            assertEquals(View.VISIBLE, me.findViewById(hint).getVisibility());
        }
        click(main, R.id.rl_more);
        MyMoreActivity more = follow(MyMoreActivity.class);
        assertEquals(View.GONE, more.findViewById(R.id.ll_new_questionnaires).getVisibility());
        click(more, R.id.rl_sys_msg);
        SystemMessageActivity messages = follow(SystemMessageActivity.class);
        waitFor("notices to all", () -> rows((ListView) messages.findViewById(R.id.lv_system_messages), R.id.tv_content).size() == 2);
        closeOver(messages, more);
        click(more, R.id.iv_back);
        // Both screens above the main one are closed in turn, so the me tab resumes and clears its
        // dot.
        closeOver(more, main);
        assertEquals(View.GONE, me.findViewById(R.id.v_unread_more).getVisibility());
    }
}
