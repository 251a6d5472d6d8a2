/*
 * Robolectric tests that drive the patient app's home tab, PEF diary, asthma plan and asthma
 * control test screens against the server that AppTestBase provides, then check both the views and
 * the rows the server stored. Tests that depend on the morning/afternoon split first call atHour,
 * which moves the phone's default zone and the server's zone together and resets the server's
 * data. restoreZone runs before and after every test to undo such a move. Helpers find tabs and
 * popups, read private fields by reflection, and talk to the server over plain HTTP as a second
 * phone, so changes can arrive from outside the app under test.
 */
package com.sydenix.ubreath.patient;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sydenix.ubreath.patient.actknowdage.WebViewActivity;
import com.sydenix.ubreath.patient.actshouye.ActActivity;
import com.sydenix.ubreath.patient.actshouye.ActScoreActivity;
import com.sydenix.ubreath.patient.actshouye.ActTimuActivity;
import com.sydenix.ubreath.patient.actshouye.AsthmaPlanDescriptionActivity;
import com.sydenix.ubreath.patient.actshouye.DoctorDetailActivity;
import com.sydenix.ubreath.patient.actshouye.GroupRecommendDetailActivity;
import com.sydenix.ubreath.patient.actshouye.QuestionnairesActivity;
import com.sydenix.ubreath.patient.actshouye.fengliusuActivity;
import com.sydenix.ubreath.patient.actshouye.fengliusuHuiguActivity;
import com.sydenix.ubreath.patient.actshouye.fengliusuShuomingActivity;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.util.CommonUtils;
import com.sydenix.ubreath.patient.widget.CarouselsView;
import com.sydenix.ubreath.patient.widget.MyPickerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 15, 16, 18-23: home dashboard and banners, PEF diary, asthma plan, asthma control test. */
public class HomeTest extends AppTestBase {
    /**
     * Captured once when the class loads, before any test can move the default zone, so it always
     * holds the JVM's starting zone.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();

    /** A zone that a test moved can be back by the next test's start, so each test starts from the JVM's zone too. */
    @Before
    @After
    public void restoreZone() {
        TimeZone.setDefault(ZONE);
        // The system property stubserver.tz, when set, gives the server a zone other than the
        // JVM's; otherwise both clocks share ZONE.
        server.setZone(ZoneId.of(System.getProperty("stubserver.tz", ZONE.getID())));
    }

    /** Phone and server clocks both read the given local hour now (the 14:00 PEF split); fresh server data. */
    private void atHour(int hour) {
        // Picks a whole-hour UTC offset in -12..+11 that makes the local hour equal hour. With UTC
        // at 03:00, hour 9 gives floorMod(9-3+12, 24)-12 = 6 (UTC+6 reads 09:00), and hour 20
        // gives floorMod(29, 24)-12 = -7 (UTC-7 reads 20:00 of the previous UTC day).
        int offset = Math.floorMod(hour - java.time.LocalTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)));
        server.setZone(ZoneId.of(ZoneOffset.ofHours(offset).getId()));
        // Reset after the zone change, so that the server's data is rebuilt while it already reads
        // the new local time.
        server.reset();
    }

    /**
     * Returns the first fragment of the given type that the activity's fragment manager holds; a
     * missing tab fails the test instead of returning null.
     */
    private static Fragment tab(MainActivity main, Class<?> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    private static View home(MainActivity main) {
        final View home = tab(main, OneNewFragment.class).getView();
        // The injection number only reads this value once the dashboard data has arrived, so this
        // wait doubles as "home tab loaded". The view is captured before the wait and returned
        // after it.
        waitFor("dashboard", () -> home.findViewById(R.id.tv_injection_number) != null
                && "第3针".equals(text(home, R.id.tv_injection_number)));
        return home;
    }

    private static View me(MainActivity main) {
        // Switches to the me tab first, so that the FourNewFragment has a view to return.
        main.findViewById(R.id.tv_tab_me).performClick();
        idle();
        return tab(main, FourNewFragment.class).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void tap(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's own class, so a field declared in a
        // superclass throws NoSuchFieldException here.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static View popup() {
        // The latest popup the application has shown, asserted to be still open, so a popup that
        // was already dismissed fails the test.
        PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pw.isShowing());
        return pw.getContentView();
    }

    /** Today's row of the PEF diary on the server (uid 1), or null. */
    private JSONObject todayRow() throws Exception {
        JSONArray rows = new JSONArray(server.dump("pef"));
        // Rows with an id up to 3 are taken as older rows, so the last row counts as today's only
        // once a newer one exists. An empty table makes getJSONObject(-1) throw.
        JSONObject last = rows.getJSONObject(rows.length() - 1);
        return last.getLong("id") > 3 ? last : null;
    }

    /** GET (or POST with a form) to the server; returns {session cookie, body}. */
    private static String[] http(String url, String form, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        if (form != null) {
            // Turning on output makes HttpURLConnection send a POST with the form as its body;
            // with no form the request stays a GET.
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // A status of 400 or above makes getInputStream throw, so a failed request fails the
        // calling test.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            String cookieOut = c.getHeaderField("Set-Cookie");
            // Only the name=value part of Set-Cookie (the text before the first ';') is kept,
            // which is what a later call sends back as its Cookie header. It is null when the
            // server sets no cookie.
            return new String[]{cookieOut == null ? null : cookieOut.split(";")[0], out.toString("UTF-8")};
        }
    }

    /** The same user's other phone posts to the server. */
    private void otherPhone(String action, String form) throws Exception {
        // Logs in on a separate HTTP session with the same phone and the hashed password, leaving
        // the app's own session and cached state untouched. The action's reply must carry state
        // "0" for the change to count as made.
        String cookie = http(AirApplication.URL + "/Home/User/login",
                "phone=" + PHONE + "&password=" + CommonUtils.generatePassword(PASSWORD), null)[0];
        assertTrue(http(AirApplication.URL + "/Home/User/" + action, form, cookie)[1].contains("\"state\":\"0\""));
    }

    /** A finger drags the list down from below the banner and lets go. */
    private static void pullDown(View list) {
        long t = SystemClock.uptimeMillis();
        // The press starts at y=200, and ten moves of 50 px carry it to y=700, a 500 px drag whose
        // event times grow with y.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 200, 0));
        for (int y = 250; y <= 700; y += 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        // Runs posted UI work for 100 ms while the finger is still down, before the ACTION_UP at
        // t+800 ends the gesture.
        idleFor(100);
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 50, 700, 0));
    }

    private fengliusuActivity openPEF(MainActivity main) {
        tap(home(main), R.id.ll_pef);
        fengliusuActivity pef = follow(fengliusuActivity.class);
        // The screen is usable only after three ClientManager values have loaded: today's PEF, the
        // health record and the week review. Callers that read or edit the diary rely on this
        // wait.
        waitFor("today's PEF and health record", () -> ClientManager.getIntance().getTodayPEF() != null
                && ClientManager.getIntance().getHealthRecord() != null && ClientManager.getIntance().getPEFWeekReview() != null);
        idle();
        return pef;
    }

    private static String save(Activity pef, String value) {
        type(pef, R.id.fengliusu_pef_edit, value);
        click(pef, R.id.tv_save);
        View pop = popup();
        // The popup's title carries the band of the saved value. The popup is closed before
        // returning, so the next save opens a new one.
        String title = ((TextView) pop.findViewById(R.id.pop_pef_title_text)).getText().toString();
        tap(pop, R.id.pop_pef_close_text);
        return title;
    }

    @Test
    public void job15_dashboard_showsLatestDataAndPullReloads() throws Exception {
        MainActivity main = loginToMain();
        final View home = home(main);
        // The first dose line from the seeded injection data, shown once home() has confirmed the
        // dashboard loaded.
        assertEquals("瓶号: 1号瓶  注射量: 0.6 ml", text(home, R.id.tv_injection_dose));
        ViewGroup days = (ViewGroup) home.findViewById(R.id.ll_desensitization_days);
        StringBuilder label = new StringBuilder();
        // The countdown is spread over several TextViews, so their texts are joined in layout
        // order before comparing.
        for (int i = 0; i < days.getChildCount(); i++) label.append(((TextView) days.getChildAt(i)).getText());
        assertEquals("距下次注射02天", label.toString()); // the coming injection is in two days
        assertEquals(View.VISIBLE, home.findViewById(R.id.tv_unread_questionnaire).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_pef_chartview).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.rl_start_asthma).getVisibility());
        // The carousel adapter reports 42 items, while the article list holds 4. Both must load
        // before the banners are used.
        waitFor("banners and articles", () -> ((CarouselsView) home.findViewById(R.id.cv_carousel)).getAdapter().getCount() == 42
                && ((ListView) home.findViewById(R.id.lv_articles)).getAdapter().getCount() == 4);

        tap(home, R.id.rl_questionnaire);
        returnResult(follow(QuestionnairesActivity.class), main);
        // Returning from the questionnaire screen clears the unread mark on the dashboard.
        assertEquals(View.GONE, home.findViewById(R.id.tv_unread_questionnaire).getVisibility());

        // A reading of 100 is stored from outside the app, so only the pull-to-refresh below can
        // bring it onto the dashboard.
        otherPhone("edit_today_pef", "pef=100");
        pullDown(home.findViewById(R.id.lv_home_page));
        waitFor("reloaded PEF status", () -> text(home, R.id.tv_kindly_reminder).contains("立即就医"));
        // The reload must not bring back the unread mark that was cleared above.
        assertEquals(View.GONE, home.findViewById(R.id.tv_unread_questionnaire).getVisibility());
    }

    @Test
    public void job16_banner_opensArticleDoctorGroupAndWebPage() {
        MainActivity main = loginToMain();
        final CarouselsView banners = (CarouselsView) home(main).findViewById(R.id.cv_carousel);
        waitFor("banners", () -> banners.getAdapter().getCount() == 42 && banners.getChildCount() > 0);
        Class<?>[] targets = {WebViewActivity.class, DoctorDetailActivity.class, GroupRecommendDetailActivity.class, WebViewActivity.class};
        String[][] extras = {{"article_id", "1"}, {"doc_id", "1"}, {"group_id", "2"}, {"url", AirApplication.URL + "/Home/Index/asthmaplan?share=1"}};
        for (int i = 0; i < targets.length; i++) {
            // Pages 1 to 4 are shown in turn without animation, and child 0 is clicked as the page
            // on show. Each click must start the listed screen with the listed extra.
            banners.setCurrentItem(i + 1, false);
            banners.getChildAt(0).performClick();
            Intent intent = nextStarted();
            assertEquals(targets[i].getName(), intent.getComponent().getClassName());
            assertEquals(extras[i][1], intent.getStringExtra(extras[i][0]));
            // Each target screen is then opened with that intent, to show that it accepts the
            // extras the banner passes.
            launch(targets[i].asSubclass(Activity.class), intent);
        }
    }

    @Test
    public void job18_recordTodaysPef_bandsAgainstPredictedAndShownAgain() throws Exception {
        atHour(9);
        MainActivity main = loginToMain();
        fengliusuActivity pef = openPEF(main);
        click(pef, R.id.fengliusu_pef_edit);
        click(pef, R.id.tv_save);
        // Saving with an empty field only raises a toast and stores nothing.
        assertEquals("请输入峰流速", ShadowToast.getTextOfLatestToast());

        // predicted PEF of the seeded record (male, born 1990, 172 cm) is about 575
        assertEquals("安全", save(pef, "520"));
        waitFor("saved", () -> todayRow() != null && todayRow().getInt("pef1") == 520);
        assertEquals("注意", save(pef, "400"));
        waitFor("saved", () -> todayRow().getInt("pef1") == 400);
        assertEquals("危险", save(pef, "300"));
        waitFor("saved", () -> todayRow().getInt("pef1") == 300);
        // At 09:00 every save overwrites the morning value pef1, while the afternoon value pef2
        // stays 0.
        assertEquals(0, todayRow().getInt("pef2"));

        // The home tab shows the new band's reminder, and reopening the diary fills the field from
        // the stored reading.
        returnResult(pef, main);
        View home = home(main);
        waitFor("home shows the new status", () -> text(home, R.id.tv_kindly_reminder).contains("立即就医"));
        fengliusuActivity again = openPEF(main);
        waitFor("stored value shown", () -> "300".equals(text(again, R.id.fengliusu_pef_edit)));
    }

    @Test
    public void job18_leavingBeforeTodaysPefLoads_keepsTheStoredReading() throws Exception {
        atHour(9);
        MainActivity main = loginToMain();
        // A reading is stored first, so the test can show that leaving early does not overwrite
        // it.
        otherPhone("edit_today_pef", "pef=300");
        tap(home(main), R.id.ll_pef);
        Intent intent = nextStarted();
        // Holding the server's monitor keeps its replies back. The diary goes through its whole
        // lifecycle without today's data, and replies flow again only after the block ends.
        synchronized (server) { // the server answers nothing until the user has left
            Robolectric.buildActivity(fengliusuActivity.class, intent).setup().pause().stop().destroy();
        }
        settle();
        // Only after the server has answered everything is the stored value checked. It must still
        // be the other phone's 300.
        assertEquals(300, todayRow().getInt("pef1"));
    }

    @Test
    public void job18_afternoonReadingIsPef2_enteredByKeyboard() throws Exception {
        // At 20:00 the reading belongs to pef2, and it is saved through the keyboard's Done action
        // instead of the save button.
        atHour(20);
        fengliusuActivity pef = openPEF(loginToMain());
        type(pef, R.id.fengliusu_pef_edit, "200");
        ((EditText) pef.findViewById(R.id.fengliusu_pef_edit)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("危险", ((TextView) popup().findViewById(R.id.pop_pef_title_text)).getText().toString());
        waitFor("saved as pef2", () -> todayRow() != null && todayRow().getInt("pef2") == 200);
        // pef1 stays 0, because the afternoon save writes only pef2.
        assertEquals(0, todayRow().getInt("pef1"));
    }

    @Test
    public void job19_logSymptoms_eachChangeSaved() throws Exception {
        atHour(9);
        fengliusuActivity pef = openPEF(loginToMain());
        // a user taps at human speed: each change reaches the server before the next
        click(pef, R.id.fengliusu_dyspnea_text);
        waitFor("toggle saved", () -> todayRow() != null && todayRow().getInt("dyspnea") == 1);
        click(pef, R.id.fengliusu_cough_text);
        waitFor("toggle saved", () -> todayRow().getInt("cough") == 1 && todayRow().getInt("dyspnea") == 1);
        click(pef, R.id.fengliusu_cough_text);
        waitFor("toggle off saved", () -> todayRow().getInt("cough") == 0);

        // Each entry holds the popup title, the picker value to choose, and the server column that
        // must then hold that count.
        String[][] counts = {{"夜间憋醒", "3次", "wakeup"}, {"紧急用药", "20次", "emergencymedicine"}};
        int[] ids = {R.id.fengliusu_wakeup_text, R.id.fengliusu_emergency_medicine_text};
        for (int i = 0; i < ids.length; i++) {
            click(pef, ids[i]);
            View pop = popup();
            assertEquals(counts[i][0], text(pop, R.id.tv_pop_title));
            MyPickerView picker = (MyPickerView) pop.findViewById(R.id.pv_pop_selector);
            // A value that is not in the picker's list is ignored, so the selection stays at the
            // first item, as the next assert shows.
            picker.setSelected("21次");
            assertEquals("1次", picker.getSelected());
            picker.setSelected(counts[i][1]);
            tap(pop, R.id.tv_pop_ok);
            final String[] c = counts[i];
            // "3次" becomes 3 and "20次" becomes 20, once the unit is stripped, before comparing
            // with the column.
            waitFor("count saved", () -> todayRow().getInt(c[2]) == Integer.parseInt(c[1].replace("次", "")));
        }
        assertEquals(3, todayRow().getInt("wakeup"));
        // Tapping a count that is already set clears it to 0. The toggles saved earlier, such as
        // dyspnea, keep their values.
        click(pef, R.id.fengliusu_wakeup_text);
        waitFor("count cleared", () -> todayRow().getInt("wakeup") == 0);
        assertEquals(1, todayRow().getInt("dyspnea"));
    }

    @Test
    public void job20_weekChartAndReviewPage() throws Exception {
        MainActivity main = loginToMain();
        View home = home(main);
        waitFor("chart", () -> home.findViewById(R.id.ll_pef_chartview).getVisibility() == View.VISIBLE);
        tap(home, R.id.ll_pef_chartview);
        fengliusuActivity pef = follow(fengliusuActivity.class);
        // A copy of pef is kept because pef is assigned again further down and so cannot be used
        // inside the lambda.
        fengliusuActivity diary = pef;
        waitFor("week loaded", () -> ClientManager.getIntance().getTodayPEF() != null
                && field(diary.findViewById(R.id.cv_pef), "mPEFReview") != null);
        Object week = field(pef.findViewById(R.id.cv_pef), "mPEFReview");
        assertEquals(7, ((java.util.List<?>) field(week, "mPEFs")).size());
        click(pef, R.id.fengliusu_huigu_lay);
        // With no record for today, tapping review starts nothing.
        assertNull("no record today: review waits for one", nextStarted());

        // After one save and a reload of the diary, today's record carries a uid, and review then
        // opens the web page for it.
        save(pef, "450");
        waitFor("saved", () -> todayRow() != null);
        click(pef, R.id.fengliusu_back);
        returnResult(pef, main);
        tap(home, R.id.ll_pef_chartview);
        pef = follow(fengliusuActivity.class);
        waitFor("record with uid", () -> ClientManager.getIntance().getTodayPEF().getUId() != null);
        click(pef, R.id.fengliusu_huigu_lay);
        fengliusuHuiguActivity review = follow(fengliusuHuiguActivity.class);
        String url = shadowOf((WebView) review.findViewById(R.id.wb_pef_review)).getLastLoadedUrl();
        assertEquals(AirApplication.URL + "/home/Index/treatmentlog?uid=1", url);
        // The review page is fetched directly from the server, and its body must include the 450
        // saved above.
        assertTrue(http(url, null, null)[1].contains("450"));
    }

    @Test
    public void job21_readHowToMeasurePef() {
        fengliusuActivity pef = openPEF(loginToMain());
        click(pef, R.id.fengliusu_shuoming_img);
        fengliusuShuomingActivity howTo = follow(fengliusuShuomingActivity.class);
        // The explanation is read from the third child of the row that holds the back button.
        assertTrue(((TextView) ((android.view.ViewGroup) howTo.findViewById(R.id.fengliusu_shuoming_back).getParent())
                .getChildAt(2)).getText().toString().contains("峰流速仪"));
        click(howTo, R.id.fengliusu_shuoming_back);
        assertTrue(howTo.isFinishing());
    }

    @Test
    public void job22_asthmaPlan_textShareAndStart() {
        MainActivity main = loginToMain();
        tap(me(main), R.id.rl_asthma_desc);
        AsthmaPlanDescriptionActivity plan = follow(AsthmaPlanDescriptionActivity.class);
        final ExpandableListView list = (ExpandableListView) plan.findViewById(R.id.lv_content);
        // Waits for all four sections of the plan text to arrive; the first section must already
        // be expanded.
        waitFor("plan text", () -> list.getExpandableListAdapter().getGroupCount() == 4);
        assertEquals("什么是哮喘行动计划", ((com.sydenix.ubreath.patient.core.data.DescriptionInfo) list.getExpandableListAdapter().getGroup(0)).getTitle());
        assertTrue(list.isGroupExpanded(0));

        String link = AirApplication.URL + "/Home/Index/asthmaplan?share=1";
        // The log is cleared here so that the QQ and WeChat checks below see only lines written by
        // these three shares.
        ShadowLog.clear();
        // The share popup closes after each choice, so it is opened again for every target.
        for (int id : new int[]{R.id.ll_share2message, R.id.ll_share2qq, R.id.ll_share2weixin}) {
            click(plan, R.id.iv_share);
            tap(popup(), id);
        }
        // Of the three targets, only SMS starts an activity; QQ and WeChat are checked through
        // their log lines.
        Intent sms = nextStarted();
        assertEquals("smsto:", sms.getData().toString());
        // The SMS body ends with the plan link on its own line.
        assertTrue(sms.getStringExtra("sms_body").endsWith("\n" + link));
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) log.append(item.tag).append(' ').append(item.msg).append('\n');
        assertTrue(log.toString(), log.toString().contains("shareToQQ") && log.toString().contains("targetUrl=" + link));
        assertTrue(log.toString(), log.toString().contains("webpage " + link));

        // The button finishes the plan screen with RESULT_OK, and the main screen then opens the
        // PEF diary.
        click(plan, R.id.bt_function);
        assertTrue(plan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(plan).getResultCode());
        follow(fengliusuActivity.class);
    }

    /** Answers with the given option positions (the last one is submitted) and opens the score screen. */
    private ActScoreActivity takeAct(MainActivity main, int kind, int... answers) {
        tap(me(main), R.id.rl_asthma_evaluate);
        ActActivity act = follow(ActActivity.class);
        click(act, kind);
        ActTimuActivity timu = follow(ActTimuActivity.class);
        ListView options = (ListView) timu.findViewById(R.id.act_timu_list);
        for (int i = 0; i < answers.length; i++) {
            // Before the last answer, submit must be refused with a toast naming the last
            // question. This shows that an incomplete test is never sent.
            if (i == answers.length - 1) {
                click(timu, R.id.act_timu_button);
                assertEquals("请完成第" + answers.length + "题", ShadowToast.getTextOfLatestToast());
            }
            options.performItemClick(null, answers[i], 0);
            // 250 ms lets the next question replace the current one before the next tap.
            idleFor(250);
        }
        click(timu, R.id.act_timu_button);
        ActScoreActivity score = follow(ActScoreActivity.class);
        // The score screen appears before the server confirms the upload, so the test waits for
        // the success toast.
        waitForToast("提交成功");
        click(score, R.id.tv_close);
        // Closing the score screen must also finish the question and chooser screens, which brings
        // control back to main.
        returnResult(timu, act);
        assertTrue(act.isFinishing());
        returnResult(act, main);
        return score;
    }

    @Test
    public void job23_asthmaControlTest_adultAndChild() throws Exception {
        MainActivity main = loginToMain();
        // Five answers at position 3 give 20, which is 4 points each.
        ActScoreActivity adult = takeAct(main, R.id.act_adult, 3, 3, 3, 3, 3);
        assertEquals("20", text(adult, R.id.act_score_score_text));
        assertEquals("基本控制", text(adult, R.id.act_score_summery_text));
        final View me = me(main);
        waitFor("me tab shows ACT", () -> "ACT  20分".equals(text(me, R.id.tv_asthma_evaluate)));

        // Seven answers, four at position 3 and three at position 0, must total 27.
        ActScoreActivity child = takeAct(main, R.id.act_child, 3, 3, 3, 3, 0, 0, 0);
        assertEquals("27", text(child, R.id.act_score_score_text));
        assertEquals("完全控制", text(child, R.id.act_score_summery_text));
        waitFor("me tab shows C-ACT", () -> "C-ACT  27分".equals(text(me, R.id.tv_asthma_evaluate)));
        // The newest row is the child test with type 0, and the row before it is the adult test
        // with type 1.
        JSONArray rows = new JSONArray(server.dump("act"));
        assertEquals(0, rows.getJSONObject(rows.length() - 1).getInt("type"));
        assertEquals(1, rows.getJSONObject(rows.length() - 2).getInt("type"));
    }

    @Test
    public void act_backUndoesLastAnswer_andScoreBands() {
        loginToMain();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ActTimuActivity.class).putExtra("from", "adult");
        ActTimuActivity timu = launch(ActTimuActivity.class, i);
        ListView options = (ListView) timu.findViewById(R.id.act_timu_list);
        // The first answer moves on to question 2, and back returns to question 1.
        options.performItemClick(null, 0, 0);
        idleFor(250);
        assertTrue(text(timu, R.id.act_timu_question).startsWith("2."));
        click(timu, R.id.act_timu_back);
        assertTrue(text(timu, R.id.act_timu_question).startsWith("1."));
        options.performItemClick(null, 0, 0);
        // The second tap comes before the next question shows, so the question advances only once.
        options.performItemClick(null, 0, 0); // a second tap before the next question shows
        idleFor(250);
        assertTrue(text(timu, R.id.act_timu_question).startsWith("2."));
        click(timu, R.id.act_timu_back);
        // After going back to question 1, position 4 is chosen five times, and the submitted score
        // is 25, which is 5 points each.
        for (int a = 0; a < 5; a++) {
            options.performItemClick(null, 4, 0);
            idleFor(250);
        }
        click(timu, R.id.act_timu_button);
        assertEquals(25, nextStarted().getIntExtra("score", 0));

        // Each row gives the test kind, a score and its expected summary, with scores on both
        // sides of each band edge: adult 25/24/19 and child 23/20/19.
        String[][] bands = {{"adult", "25", "控制良好"}, {"adult", "24", "基本控制"}, {"adult", "19", "未得到控制"},
                {"child", "23", "完全控制"}, {"child", "20", "部分控制"}, {"child", "19", "未得到控制"}};
        for (String[] b : bands) {
            Intent s = new Intent(RuntimeEnvironment.getApplication(), ActScoreActivity.class)
                    .putExtra("from", b[0]).putExtra("score", Integer.parseInt(b[1]));
            assertEquals(b[2], text(launch(ActScoreActivity.class, s), R.id.act_score_summery_text));
        }
    }

    @Test
    public void screensOpenWithTheirCallersExtras_andOlderHomeTabInflates() throws Exception {
        MainActivity main = loginToMain();
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Each screen is opened directly with the extras its callers pass, and none may finish at
        // once because of a missing extra.
        Intent[] intents = {new Intent(app, fengliusuActivity.class), new Intent(app, fengliusuHuiguActivity.class).putExtra("uid", "1"),
                new Intent(app, fengliusuShuomingActivity.class), new Intent(app, AsthmaPlanDescriptionActivity.class),
                new Intent(app, ActActivity.class), new Intent(app, ActTimuActivity.class).putExtra("from", "child"),
                new Intent(app, ActScoreActivity.class).putExtra("from", "adult").putExtra("score", 22)};
        for (Intent i : intents) {
            Activity a = launch(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i);
            assertFalse(a.isFinishing());
        }

        // The older home fragment is added over the content view, and it must load the same four
        // carousels and open the diary from its PEF entry.
        OneFragment old = new OneFragment();
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, old).commit();
        main.getSupportFragmentManager().executePendingTransactions();
        waitFor("old home banners", () -> ClientManager.getIntance().getCarousels().size() == 4);
        tap(old.getView(), R.id.sy_fengliusu_lay);
        assertEquals(fengliusuActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
