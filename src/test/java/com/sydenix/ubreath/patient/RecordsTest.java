/*
 * Drives the app's medication-record, clinic-reminder and questionnaire screens end to end under
 * Robolectric, against the replacement server that AppTestBase provides. Each test logs in,
 * reaches a screen through the same clicks a user makes, and checks both what the screen shows and
 * what the server stored, read back by dumping a table as JSON. Screens are chained with follow
 * and returnResult, so a screen opened by a click must be followed before it is used, and its
 * result returned before the caller is checked. Alarm checks read the shadow AlarmManager and pick
 * alarms by the alertType and id extras of their saved intents.
 */
package com.sydenix.ubreath.patient;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.sydenix.ubreath.patient.actme.MyMoreActivity;
import com.sydenix.ubreath.patient.actshouye.*;
import com.sydenix.ubreath.patient.actuser.LoginActivity;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.widget.MyPickerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 31-42: medication records, clinic-visit reminders, questionnaires. */
public class RecordsTest extends AppTestBase {


    /** Me tab → 更多. */
    private MyMoreActivity more(MainActivity main) {
        // The Me tab is selected first because rl_more lives on it; callers may pass a main screen
        // left on any tab.
        click(main, R.id.tv_tab_me);
        click(main, R.id.rl_more);
        return follow(MyMoreActivity.class);
    }

    /**
     * Reads only the latest toast, so it must come right after the click that should raise it,
     * before anything else shows a toast.
     */
    private static void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** The content of the popup the screen showed last. */
    private static View popup() {
        // Idling first lets the last click finish opening its popup; getLatestPopupWindow gives
        // the newest one, so two calls in a row, as in pickDate, reach the same popup as long as
        // nothing opens another in between.
        idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static void tap(View root, int id) {
        // Idling after the click lets its handler, and any popup or screen start it causes, finish
        // before the caller looks.
        root.findViewById(id).performClick();
        idle();
    }

    private static View row(ListView lv, int position) {
        // Builds a fresh row view from the adapter with no convertView, so it reflects the
        // adapter's current data whether or not the ListView has laid the row out.
        return lv.getAdapter().getView(position, null, lv);
    }

    private static void clickRow(ListView lv, int position) {
        // Passing the adapter's item id gives the list's item-click listener the same arguments a
        // real tap would.
        lv.performItemClick(row(lv, position), position, lv.getAdapter().getItemId(position));
        idle();
    }

    /** Each row's visible texts, e.g. "门诊复诊|今天 09:00|03|". */
    private static List<String> rows(ListView lv) {
        List<String> l = new ArrayList<>();
        // One entry per adapter item, footer-like rows included; in the reminder list the last
        // entry is the history link row.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) l.add(texts(row(lv, i)));
        return l;
    }

    private static String texts(View v) {
        // A hidden or gone view drops its whole subtree, so a row string holds only what the user
        // sees, e.g. a stopped medicine row has no in-use label at its start.
        if (v.getVisibility() != View.VISIBLE) return "";
        // A TextView is treated as a leaf and adds its text plus "|" even when the text is empty,
        // so an empty visible field shows as a bare "|".
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** The texts of these views, joined by "|". */
    private static String shown(Activity a, int... ids) {
        StringBuilder b = new StringBuilder();
        // The separator goes only between values, so three ids give "a|b|c" with no trailing bar,
        // unlike the row strings from texts.
        for (int id : ids) b.append(b.length() > 0 ? "|" : "").append(text(a, id));
        return b.toString();
    }

    private static boolean visible(Activity a, int id) {
        // Looks only at the view's own visibility, not at its parents'.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static ShadowAlarmManager alarms() {
        // The application's AlarmManager is the one the app's own code schedules on, so its shadow
        // holds every alarm set since the test started.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
    }

    private static List<ShadowAlarmManager.ScheduledAlarm> alarmsOf(String type, String id) {
        List<ShadowAlarmManager.ScheduledAlarm> l = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            // Alarms are told apart only by the extras of the intent saved in their PendingIntent.
            Intent i = shadowOf(a.operation).getSavedIntent();
            // Both extras must match; an alarm whose intent lacks either one gives null and is
            // never picked.
            if (type.equals(i.getStringExtra("alertType")) && id.equals(i.getStringExtra("id"))) l.add(a);
        }
        return l;
    }

    private static String http(String url, String form) throws Exception {
        // Talks to the replacement server over real HTTP, outside the app, to read the pages a
        // WebView would load.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            // Turning on output makes HttpURLConnection send a POST with the form as the raw body;
            // with a null form the request stays a GET.
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) { o.write(form.getBytes(StandardCharsets.UTF_8)); }
        }
        // Reading the input stream sends the request; a non-2xx status makes getInputStream throw,
        // which fails the test.
        try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    /** The server's stored row whose key has this value, or null. */
    private JSONObject stored(String table, String key, Object value) throws Exception {
        // server.dump gives the table's rows as JSON array text.
        JSONArray rows = new JSONArray(server.dump(table));
        for (int i = 0; i < rows.length(); i++)
            if (String.valueOf(value).equals(rows.getJSONObject(i).optString(key))) return rows.getJSONObject(i);
        return null;
    }

    private static long midnight(int days) {
        // Epoch seconds, the unit the server rows use for time and end_time; e.g. midnight(7) + 15
        // * 3600 + 30 * 60 is 15:30 one week from today, in the default zone.
        return LocalDate.now().plusDays(days).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    }

    private static void pickDate(int days) {
        // DatePicker months run from 0, hence getMonthValue() - 1 on the next line.
        LocalDate d = LocalDate.now().plusDays(days);
        ((DatePicker) popup().findViewById(R.id.dp_date)).updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
        // OK closes the date popup and hands the picked day to the screen.
        tap(popup(), R.id.tv_pop_ok);
    }

    /** The phone's notification sound, for the alert screen. */
    private static void sound() {
        // Registers an empty MediaInfo for the default notification sound URI, since
        // ShadowMediaPlayer rejects a data source it has no info for and the alert screen plays
        // that sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo());
    }

    private MedicineRecordListActivity medicines() {
        // Each screen helper that starts from loginToMain gets a freshly logged-in main screen.
        MainActivity main = loginToMain();
        click(main, R.id.ll_medicine_record);
        MedicineRecordListActivity list = follow(MedicineRecordListActivity.class);
        // The progress bar hiding marks the end of the list load; reading rows earlier would see
        // an empty adapter.
        waitFor("records", () -> !visible(list, R.id.pb_waitting));
        return list;
    }

    private RemindListActivity reminds(MainActivity main) {
        click(more(main), R.id.rl_consult_remind);
        RemindListActivity list = follow(RemindListActivity.class);
        waitFor("reminds", () -> !visible(list, R.id.pb_waitting));
        return list;
    }

    /** Home tab → 问卷 card. */
    private QuestionnairesActivity questionnaires(MainActivity main) {
        // Home is selected first because the questionnaire card lives there and more() may have
        // left main on the Me tab.
        click(main, R.id.tv_tab_home);
        click(main, R.id.rl_questionnaire);
        QuestionnairesActivity list = follow(QuestionnairesActivity.class);
        waitFor("questionnaires", () -> !visible(list, R.id.pb_waitting));
        return list;
    }


    @Test
    public void job31_seeMedicationRecords_activeAndStopped() {
        ListView lv = medicines().findViewById(R.id.lv_medicine_records);
        List<String> rows = rows(lv);
        // The row strings are the message, so a failure shows what was listed.
        assertEquals(rows.toString(), 2, rows.size());
        // Row 0 is the active record: it starts with the in-use label and carries the stop button
        // text; row 1 is stopped, lacks both, and so is matched only with contains.
        assertTrue(rows.get(0), rows.get(0).startsWith("正在用药|布地奈德福莫特罗|21天|停止|1 吸 一天两次|"));
        assertTrue(rows.get(1), rows.get(1).contains("孟鲁司特钠|16天|10 毫克 一天一次|"));
    }

    @Test
    public void job32_addMedicationRecord_checksEachField() throws Exception {
        MedicineRecordListActivity list = medicines();
        click(list, R.id.iv_add);
        MedicineRecordEditActivity edit = follow(MedicineRecordEditActivity.class);
        assertEquals("添加用药", text(edit, R.id.tv_title));
        // Saving an empty form reports the first missing field; each later save reports the next
        // one in order: name, dose, times, then the date check.
        click(edit, R.id.tv_save);
        assertToast("请选择药物名称");

        click(edit, R.id.rl_medicine_name);
        MedicineSelectActivity select = follow(MedicineSelectActivity.class);
        ListView meds = select.findViewById(R.id.lv_medicines);
        // Waits for the five-entry catalogue to load before tapping anything on the select screen.
        waitFor("catalogue", () -> meds.getAdapter().getCount() == 5);
        click(select, R.id.iv_self_def);
        SingleLineInputActivity input = follow(SingleLineInputActivity.class);
        assertEquals("请输入药名", text(input, R.id.tv_title));
        // OK on an empty input still closes the input screen, but the select screen stays open, so
        // no medicine has been chosen yet.
        click(input, R.id.tv_ok);
        assertTrue(input.isFinishing());
        returnResult(input, select);
        assertFalse("empty input gives no medicine", select.isFinishing());
        // Catalogue row 0 is picked instead, and returnResult hands it to the edit screen.
        clickRow(meds, 0);
        returnResult(select, edit);
        assertEquals("噻托溴铵", text(edit, R.id.tv_medicine));

        click(edit, R.id.tv_save);
        assertToast("请选择剂量");
        click(edit, R.id.rl_dose);
        ((MyPickerView) popup().findViewById(R.id.pv_dose)).setSelected("2.0");
        ((MyPickerView) popup().findViewById(R.id.pv_unit)).setSelected("喷");
        tap(popup(), R.id.tv_pop_ok);
        assertEquals("2.0 喷", text(edit, R.id.tv_dose));
        click(edit, R.id.tv_save);
        assertToast("请选择用药次数");
        click(edit, R.id.rl_times);
        ((MyPickerView) popup().findViewById(R.id.pv_pop_selector)).setSelected("一天一次");
        tap(popup(), R.id.tv_pop_ok);

        // Marking the record stopped shows the end-time row; with the start then set to tomorrow
        // the end falls before the start and saving is refused.
        click(edit, R.id.cb_medicine_state); // stopped today
        assertTrue(visible(edit, R.id.rl_end_time));
        click(edit, R.id.rl_start_time);
        pickDate(1);
        click(edit, R.id.tv_save);
        assertToast("结束时间不能早于开始时间");
        click(edit, R.id.rl_start_time);
        // With the start ten days back, unchecking the box makes the record in use again, which
        // hides the end-time row and stores end_time 0.
        pickDate(-10);
        click(edit, R.id.cb_medicine_state); // in use again
        assertFalse(visible(edit, R.id.rl_end_time));
        type(edit, R.id.et_note, "睡前");
        click(edit, R.id.tv_save);
        waitForToast("保存成功");
        returnResult(edit, list);
        ListView lv = list.findViewById(R.id.lv_medicine_records);
        // The list reloads after the edit screen's result and grows from two rows to three.
        waitFor("new record listed", () -> lv.getAdapter().getCount() == 3);
        // The new in-use record is listed first; a start ten days back shows 11天, counting both
        // the start day and today.
        assertTrue(rows(lv).get(0), rows(lv).get(0).contains("噻托溴铵|11天|停止|2.0 喷 一天一次|"));
        JSONObject m = stored("medicinerecords", "medicine", "噻托溴铵");
        // The stored row holds the start day's local midnight, end_time 0 for a medicine still in
        // use, the picked dose, unit and rate as strings, and the note.
        assertEquals(midnight(-10) + " 0 2.0 喷 一天一次 睡前", m.getLong("time") + " " + m.getLong("end_time") + " " + m.getString("dose")
                + " " + m.getString("unit") + " " + m.getString("rate") + " " + m.getString("note"));
    }

    @Test
    public void job33_viewEditDeleteMedicationRecord() throws Exception {
        MedicineRecordListActivity list = medicines();
        ListView lv = list.findViewById(R.id.lv_medicine_records);
        clickRow(lv, 0);
        MedicineRecordDetailsActivity details = follow(MedicineRecordDetailsActivity.class);
        // Details for the first seeded record: name, in-use state and note.
        assertEquals("布地奈德福莫特罗|用药中|早晚各一次", shown(details, R.id.tv_medicine, R.id.tv_medicine_state, R.id.tv_note));

        click(details, R.id.tv_modify);
        MedicineRecordEditActivity edit = follow(MedicineRecordEditActivity.class);
        // Opened from details the edit screen is in modify mode, with the record's dose already
        // filled in.
        assertEquals("修改用药|1 吸", shown(edit, R.id.tv_title, R.id.tv_dose));
        click(edit, R.id.rl_medicine_name);
        MedicineSelectActivity select = follow(MedicineSelectActivity.class);
        click(select, R.id.iv_self_def);
        SingleLineInputActivity input = follow(SingleLineInputActivity.class);
        // With text typed, OK on the input screen also ends the select screen, so the custom name
        // reaches the edit screen without picking a catalogue row.
        type(input, R.id.det_content, "酮替芬");
        click(input, R.id.tv_ok);
        returnResult(input, select);
        returnResult(select, edit);
        click(edit, R.id.tv_save);
        waitForToast("保存成功");
        // The saved name flows back to details and then to the list row, and the server row with
        // id 1 is updated in place.
        returnResult(edit, details);
        assertEquals("酮替芬", text(details, R.id.tv_medicine));
        click(details, R.id.iv_back);
        returnResult(details, list);
        assertTrue(rows(lv).get(0), rows(lv).get(0).contains("|酮替芬|21天|"));
        assertEquals("酮替芬", stored("medicinerecords", "id", 1).getString("medicine"));

        clickRow(lv, 0);
        details = follow(MedicineRecordDetailsActivity.class);
        click(details, R.id.tv_modify);
        edit = follow(MedicineRecordEditActivity.class);
        click(edit, R.id.rl_delete);
        // Deleting asks for confirmation; tv_ok in that popup sends the delete.
        tap(popup(), R.id.tv_ok);
        waitForToast("删除成功");
        returnResult(edit, details);
        // The edit screen's delete result also closes details, so the next result goes straight to
        // the list.
        assertTrue(details.isFinishing());
        returnResult(details, list);
        assertEquals(1, lv.getAdapter().getCount());
        assertNull(stored("medicinerecords", "id", 1));
    }

    @Test
    public void job33_resumeLongStoppedMedicine_startsNewRecordFromYesterday() throws Exception {
        MedicineRecordListActivity list = medicines();
        ListView lv = list.findViewById(R.id.lv_medicine_records);
        // Row 1 is the seeded stopped record.
        clickRow(lv, 1);
        MedicineRecordDetailsActivity details = follow(MedicineRecordDetailsActivity.class);
        assertEquals("用药结束", text(details, R.id.tv_medicine_state));
        click(details, R.id.tv_modify);
        MedicineRecordEditActivity edit = follow(MedicineRecordEditActivity.class);
        // Unchecking the state box resumes the medicine, and the label switches to in use.
        click(edit, R.id.cb_medicine_state);
        assertEquals("用药中", text(edit, R.id.tv_medicine_state));
        click(edit, R.id.tv_save);
        waitForToast("保存成功");
        returnResult(edit, details);
        returnResult(details, list);
        // Resuming does not reopen the stopped record: a third record appears in the list.
        waitFor("new record listed", () -> lv.getAdapter().getCount() == 3);
        JSONObject resumed = stored("medicinerecords", "id", 3);
        // The new record starts at yesterday's local midnight with end_time 0, while record 2
        // keeps its end_time of midnight(-25).
        assertEquals("孟鲁司特钠 " + midnight(-1) + " 0", resumed.getString("medicine") + " " + resumed.getLong("time") + " " + resumed.getLong("end_time"));
        assertEquals(midnight(-25), stored("medicinerecords", "id", 2).getLong("end_time"));
    }

    @Test
    public void job34_stopTakingMedicine() throws Exception {
        MedicineRecordListActivity list = medicines();
        ListView lv = list.findViewById(R.id.lv_medicine_records);
        // Clicks the stop button on a freshly built copy of row 0; its listener asks for
        // confirmation in a popup.
        row(lv, 0).findViewById(R.id.tv_stop).performClick();
        assertEquals("您确定停止使用该药物?", ((TextView) popup().findViewById(R.id.tv_message)).getText().toString());
        tap(popup(), R.id.tv_ok);
        waitFor("stopped", () -> !visible(list, R.id.pb_waitting));
        assertFalse(rows(lv).get(0).startsWith("正在用药"));
        assertTrue(rows(lv).get(0), rows(lv).get(0).contains("布地奈德福莫特罗|21天|"));
        // end_time is set to the moment of stopping, in seconds, checked within a 60-second
        // margin.
        assertEquals(System.currentTimeMillis() / 1000, stored("medicinerecords", "id", 1).getLong("end_time"), 60);
    }


    @Test
    public void job35_seeUpcomingReminders() throws Exception {
        ListView lv = reminds(loginToMain()).findViewById(R.id.lv_reminds);
        List<String> rows = rows(lv);
        assertEquals(2, rows.size());
        // The date part is matched only by shape, so the test does not depend on today's date; the
        // time must be 09:00.
        assertTrue(rows.get(0), rows.get(0).matches("门诊复诊\\|\\d{4}-\\d\\d-\\d\\d 09:00\\|03\\|"));
        // The last row is the link to past reminders.
        assertEquals("查看历史提醒 >>|", rows.get(1));
    }

    @Test
    public void job36_addReminder_savedWithAlarms() throws Exception {
        RemindListActivity list = reminds(loginToMain());
        click(list, R.id.iv_add);
        RemindEditActivity edit = follow(RemindEditActivity.class);
        assertEquals("新建提醒", text(edit, R.id.tv_title));
        click(edit, R.id.tv_save);
        // Saving with no subject is refused before any other field is checked.
        assertToast("未填写主题");
        click(edit, R.id.iv_title);
        // The subject popup fills the title field with a preset subject.
        tap(popup(), R.id.tv_check);
        assertEquals("做检查", text(edit, R.id.et_title));
        click(edit, R.id.iv_date);
        tap(popup(), R.id.ll_1week_after);
        click(edit, R.id.rl_time);
        TimePicker tp = popup().findViewById(R.id.tp_time);
        // The time is set as 15:30 and shown in 12-hour form as 下午 03:30.
        tp.setCurrentHour(15);
        tp.setCurrentMinute(30);
        tap(popup(), R.id.tv_pop_ok);
        assertEquals("下午 03:30", text(edit, R.id.tv_time));
        // Picking a time shows the remind row, defaulting to on time.
        assertEquals("准时", text(edit, R.id.tv_remind_time));
        assertTrue(visible(edit, R.id.rl_remind_time));
        click(edit, R.id.rl_remind_time);
        ((MyPickerView) popup().findViewById(R.id.pv_pop_selector)).setSelected("提前2小时");
        tap(popup(), R.id.tv_pop_ok);
        assertEquals("提前2小时", text(edit, R.id.tv_remind_time));
        type(edit, R.id.et_note, "空腹");
        click(edit, R.id.tv_save);
        waitForToast("保存成功");
        returnResult(edit, list);
        ListView lv = list.findViewById(R.id.lv_reminds);
        waitFor("new reminder listed", () -> lv.getAdapter().getCount() == 3);
        assertTrue(rows(lv).get(1), rows(lv).get(1).matches("做检查\\|\\d{4}-\\d\\d-\\d\\d 15:30\\|07\\|"));
        JSONObject r = stored("reminds", "id", 3);
        // 15:30 on the day one week from today, in epoch seconds; with the 2-hour option
        // remind_time is that minus 7200.
        long time = midnight(7) + 15 * 3600 + 30 * 60;
        assertEquals(time + " 1 " + (time - 7200) + " 空腹", r.getLong("time") + " " + r.getLong("is_remind") + " "
                + r.getLong("remind_time") + " " + r.getString("note"));
        List<Long> at = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarmsOf("remind", r.getString("id"))) at.add(a.getTriggerAtMs() / 1000);
        // Exactly two alarms are set for the new reminder: 08:00 on the day before the visit, and
        // 12:30 on the visit day, three hours before 15:30.
        assertTrue(at.toString(), at.size() == 2 && at.contains(midnight(6) + 8 * 3600) && at.contains(time - 3 * 3600));
    }

    @Test
    public void job37_viewEditDeleteReminder() throws Exception {
        RemindListActivity list = reminds(loginToMain());
        ListView lv = list.findViewById(R.id.lv_reminds);
        clickRow(lv, 0);
        RemindDetailActivity detail = follow(RemindDetailActivity.class);
        // Details of seeded reminder 1: subject, reminder switched on, note.
        assertEquals("门诊复诊|已开启|带上肺功能报告", shown(detail, R.id.tv_title, R.id.tv_remind, R.id.tv_note));

        click(detail, R.id.tv_edit);
        RemindEditActivity edit = follow(RemindEditActivity.class);
        // The edit screen opens in edit mode with the stored 1-hour lead already selected.
        assertEquals("编辑提醒|提前1小时", shown(edit, R.id.tv_title, R.id.tv_remind_time));
        click(edit, R.id.tv_save);
        // Saving with nothing changed gives its own toast and still closes the edit screen.
        waitForToast("未修改");
        assertTrue(edit.isFinishing());
        returnResult(edit, detail);

        click(detail, R.id.tv_edit);
        edit = follow(RemindEditActivity.class);
        type(edit, R.id.et_note, "带上病历本");
        click(edit, R.id.tv_save);
        waitForToast("保存成功");
        returnResult(edit, detail);
        assertEquals("带上病历本", text(detail, R.id.tv_note));
        JSONObject r = stored("reminds", "id", 1);
        // Changing only the note leaves remind_time one hour before time, as the stored lead says.
        assertEquals("带上病历本 " + (r.getLong("time") - 3600), r.getString("note") + " " + r.getLong("remind_time"));

        click(detail, R.id.tv_edit);
        edit = follow(RemindEditActivity.class);
        click(edit, R.id.rl_delete);
        tap(popup(), R.id.tv_ok);
        waitForToast("删除成功");
        returnResult(edit, detail);
        assertTrue(detail.isFinishing());
        returnResult(detail, list);
        assertEquals(1, lv.getAdapter().getCount());
        assertNull(stored("reminds", "id", 1));
        // Deleting the reminder also cancels every alarm scheduled for id 1.
        assertTrue(alarmsOf("remind", "1").isEmpty());
    }

    @Test
    public void job38_seeAndClearPastReminders() throws Exception {
        RemindListActivity list = reminds(loginToMain());
        ListView lv = list.findViewById(R.id.lv_reminds);
        // Row 1 is the history link; performClick on the row view itself, not an item click, is
        // what opens the history screen.
        row(lv, 1).performClick();
        RemindHistoryActivity history = follow(RemindHistoryActivity.class);
        ListView past = history.findViewById(R.id.lv_reminds);
        waitFor("history", () -> !visible(history, R.id.pb_waitting));
        List<String> rows = rows(past);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).matches("做检查\\|\\d{4}-\\d\\d-\\d\\d 10:00\\|"));
        click(history, R.id.tv_clear_all);
        waitForToast("清除成功");
        // Clearing empties the list and hides the clear button.
        assertEquals(0, past.getAdapter().getCount());
        assertFalse(visible(history, R.id.tv_clear_all));
        // Only the past reminder, id 2, is removed; the upcoming reminder, id 1, stays.
        assertNull(stored("reminds", "id", 2));
        assertNotNull(stored("reminds", "id", 1));
        click(history, R.id.iv_back);
        // Going back reports "modify" as true so the reminder list reloads; it still holds two
        // rows.
        assertTrue(shadowOf(history).getResultIntent().getBooleanExtra("modify", false));
        returnResult(history, list);
        assertEquals(2, lv.getAdapter().getCount());
    }

    @Test
    public void job39_alertedBeforeVisit_dialogAndNotificationOpenReminder() {
        sound();
        loginToMain();
        // The reminder's two alarms are scheduled in the background after login, so the test waits
        // for them.
        waitFor("reminder alarms", () -> alarmsOf("remind", "1").size() == 2);
        ShadowAlarmManager.ScheduledAlarm alarm = alarmsOf("remind", "1").get(0);
        // Firing the alarm both starts the alert screen and posts notification 0.
        alarms().fireAlarm(alarm);
        AlertDialogActivity dialog = follow(AlertDialogActivity.class);
        assertEquals("就诊提醒|事件: 门诊复诊|备注: 带上肺功能报告", shown(dialog, R.id.tv_title, R.id.tv_content, R.id.tv_note));
        Notification n = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(0);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        // Tapping the notification would open the details of reminder 1.
        assertEquals(RemindDetailActivity.class.getName() + " 1", open.getComponent().getClassName() + " " + open.getStringExtra("remind_id"));
        // OK on the alert closes it and opens the same reminder's details.
        click(dialog, R.id.tv_ok);
        assertTrue(dialog.isFinishing());
        RemindDetailActivity detail = follow(RemindDetailActivity.class);
        assertEquals("门诊复诊", text(detail, R.id.tv_title));
    }

    @Test
    public void reminderWithoutAlarm_leavesOtherAlarms() throws Exception {
        RemindListActivity list = reminds(loginToMain());
        // Waits until all four alarms exist, so their survival after the save below shows they
        // were not cancelled.
        waitFor("alarms", () -> alarmsOf("remind", "1").size() == 2 && alarmsOf("desensitization", "3").size() == 2);
        click(list, R.id.iv_add);
        RemindEditActivity edit = follow(RemindEditActivity.class);
        type(edit, R.id.et_title, "住院");
        click(edit, R.id.iv_date);
        tap(popup(), R.id.ll_2weeks_after);
        // Unchecking the switch turns the reminder off, which hides the lead-time row.
        click(edit, R.id.cb_remind);
        assertFalse(visible(edit, R.id.rl_remind_time));
        click(edit, R.id.tv_save);
        waitForToast("保存成功");
        returnResult(edit, list);
        waitFor("new reminder listed", () -> ((ListView) list.findViewById(R.id.lv_reminds)).getAdapter().getCount() == 3);
        assertEquals(0, stored("reminds", "id", 3).getLong("is_remind"));
        // A reminder saved with is_remind 0 gets no alarms, and the other reminder's and the
        // desensitization alarms are kept.
        assertEquals(0, alarmsOf("remind", "3").size());
        assertEquals(2, alarmsOf("remind", "1").size());
        assertEquals(2, alarmsOf("desensitization", "3").size());
    }


    @Test
    public void job40_seeQuestionnaires_newOnesMarked() {
        MainActivity main = loginToMain();
        // The unread count comes from ClientManager once the home page data has loaded.
        waitFor("home page", () -> ClientManager.getIntance().getUnreadQuestionnaireCount() == 1);
        // The more screen shows the same unread count.
        assertEquals("1份", text(more(main), R.id.tv_new_questionnaire));
        QuestionnairesActivity list = questionnaires(main);
        List<String> rows = rows((ListView) list.findViewById(R.id.lv_questionnaires));
        // The finished questionnaire shows its score; the unfilled one shows only its title.
        assertTrue(rows.toString(), rows.contains("哮喘控制测试(ACT)|12分|") && rows.contains("用药依从性调查|"));
        click(list, R.id.iv_back);
        returnResult(list, main);
        // Having opened the list, the new-questionnaire marker is hidden on the more screen.
        assertFalse(visible(more(main), R.id.ll_new_questionnaires));
    }

    @Test
    public void job41_fillInQuestionnaire() throws Exception {
        QuestionnairesActivity list = questionnaires(loginToMain());
        ListView lv = list.findViewById(R.id.lv_questionnaires);
        // The unfilled questionnaire is found by its row text rather than by a fixed position.
        clickRow(lv, rows(lv).indexOf("用药依从性调查|"));
        QuestionnaireStartActivity start = follow(QuestionnaireStartActivity.class);
        click(start, R.id.tv_start);
        QuestionnaireDetailsActivity details = follow(QuestionnaireDetailsActivity.class);
        WebView web = details.findViewById(R.id.wb_questionnaire);
        String url = shadowOf(web).getLastLoadedUrl();
        // The WebView loads the server's form page for questionnaire 2.
        assertEquals(server.url() + "/Home/Index/interview_write?id=2", url);
        assertTrue(http(url, null).contains("您是否按医嘱每天使用控制药物？"));
        // the page sends the answers, then opens its "back to list" link
        String done = http(url, "q1=4&q2=3");
        // Takes the back link's path out of the reply's HTML, from the path up to the quote before
        // the link text, and prefixes the server address.
        String back = server.url() + done.substring(done.indexOf("/Home/Index/turnbacktolistpage"), done.indexOf("\">返回列表"));
        // The screen's WebViewClient takes over that URL instead of loading it and closes the
        // details screen; the start screen then closes too.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, back));
        assertTrue(details.isFinishing());
        returnResult(details, start);
        assertTrue(start.isFinishing());
        returnResult(start, list);
        // After answers 4 and 3 the list shows the questionnaire as done with 7分.
        waitFor("marked done", () -> rows(lv).contains("用药依从性调查|7分|"));
    }

    @Test
    public void job42_viewCompletedQuestionnaire() throws Exception {
        QuestionnairesActivity list = questionnaires(loginToMain());
        ListView lv = list.findViewById(R.id.lv_questionnaires);
        clickRow(lv, rows(lv).indexOf("哮喘控制测试(ACT)|12分|"));
        QuestionnaireDetailsActivity details = follow(QuestionnaireDetailsActivity.class);
        String page = http(shadowOf((WebView) details.findViewById(R.id.wb_questionnaire)).getLastLoadedUrl(), null);
        // The completed questionnaire's page shows its stored score of 12.
        assertTrue(page, page.contains("得分：12 分"));
    }

    @Test
    public void newAccount_showsEmptyLayouts() throws Exception {
        // Logs in with an account that has no records, reminders or questionnaires.
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.det_phone, "13900139000");
        type(login, R.id.det_password, "test123");
        click(login, R.id.login_button);
        waitFor("login", login::isFinishing);
        MyMoreActivity more = more(follow(MainActivity.class));
        int[][] screens = {{R.id.rl_medicine_record, R.id.lv_medicine_records}, {R.id.rl_consult_remind, R.id.lv_reminds},
                {R.id.rl_questionnaire, R.id.lv_questionnaires}};
        for (int[] s : screens) {
            click(more, s[0]);
            // The screen the more page started is launched again with the same intent so it can be
            // driven.
            Intent intent = nextStarted();
            Activity a = launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            waitFor("loaded", () -> !visible(a, R.id.pb_waitting));
            // Once loading ends the empty-data layout shows and the list stays hidden.
            assertTrue(visible(a, R.id.ll_no_data) && !visible(a, s[1]));
        }
    }

    @Test
    public void everyScreenOpensWithItsCallersExtras() {
        sound();
        loginToMain();
        Object[][] screens = {{MedicineRecordListActivity.class}, {MedicineRecordDetailsActivity.class, "mc_id", "1"},
                {MedicineRecordEditActivity.class}, {MedicineRecordEditActivity.class, "mc_id", "2"},
                {MedicineSelectActivity.class, "medicine", "孟鲁司特钠"}, {SingleLineInputActivity.class, "title", "请输入药名", "hint", "请输入药名"},
                {RemindListActivity.class}, {RemindDetailActivity.class, "remind_id", "1"}, {RemindEditActivity.class},
                {RemindEditActivity.class, "remind_id", "2"}, {RemindHistoryActivity.class},
                {AlertDialogActivity.class, "type", "clinic", "id", "1", "title", "就诊提醒"},
                {QuestionnairesActivity.class}, {QuestionnaireStartActivity.class, "questionnaire_id", "2"},
                {QuestionnaireDetailsActivity.class, "questionnaire_id", "1"}};
        for (Object[] s : screens) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), (Class<?>) s[0]);
            // Everything after the class is key/value pairs, all strings, put as extras.
            for (int i = 1; i < s.length; i += 2) intent.putExtra((String) s[i], (String) s[i + 1]);
            Activity a = launch(((Class<?>) s[0]).asSubclass(Activity.class), intent);
            // Each screen, given the extras its callers pass, stays open after launch.
            assertFalse(s[0].toString(), a.isFinishing());
        }
        // a reminder that is gone (e.g. deleted after its alarm was set) closes its detail screen
        Intent gone = new Intent(RuntimeEnvironment.getApplication(), RemindDetailActivity.class).putExtra("remind_id", "99");
        // An unknown reminder id makes the details screen finish at once.
        assertTrue(launch(RemindDetailActivity.class, gone).isFinishing());
    }
}
