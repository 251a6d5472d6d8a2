package com.sydenix.ubreath.patient;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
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
import com.sydenix.ubreath.patient.widget.MyPickerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 31-42: medication records, clinic-visit reminders, questionnaires. */
public class RecordsTest extends AppTestBase {

    // ------------------------------------------------------------------ helpers

    private MainActivity loginAs(String phone, String password) {
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.det_phone, phone);
        type(login, R.id.det_password, password);
        click(login, R.id.login_button);
        waitFor("login", login::isFinishing);
        return follow(MainActivity.class);
    }

    /** Me tab → 更多. */
    private MyMoreActivity more(MainActivity main) {
        click(main, R.id.tv_tab_me);
        click(main, R.id.rl_more);
        return follow(MyMoreActivity.class);
    }

    private static void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** The content of the popup the screen showed last. */
    private static View popup() {
        idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static void tap(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    private static View row(ListView lv, int position) {
        return lv.getAdapter().getView(position, null, lv);
    }

    private static void clickRow(ListView lv, int position) {
        lv.performItemClick(row(lv, position), position, lv.getAdapter().getItemId(position));
        idle();
    }

    /** Each row's visible texts, e.g. "门诊复诊|今天 09:00|03|". */
    private static List<String> rows(ListView lv) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) l.add(texts(row(lv, i)));
        return l;
    }

    private static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    private static boolean visible(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    private static List<ShadowAlarmManager.ScheduledAlarm> alarmsOf(String type, String id) {
        List<ShadowAlarmManager.ScheduledAlarm> l = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (type.equals(i.getStringExtra("alertType")) && id.equals(i.getStringExtra("id"))) l.add(a);
        }
        return l;
    }

    private static String http(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) { o.write(form.getBytes(StandardCharsets.UTF_8)); }
        }
        try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    /** The server's stored row whose key has this value, or null. */
    private JSONObject stored(String table, String key, Object value) throws Exception {
        JSONArray rows = new JSONArray(server.dump(table));
        for (int i = 0; i < rows.length(); i++)
            if (String.valueOf(value).equals(rows.getJSONObject(i).optString(key))) return rows.getJSONObject(i);
        return null;
    }

    private static long midnight(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    private static void pickDate(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        ((DatePicker) popup().findViewById(R.id.dp_date)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
        tap(popup(), R.id.tv_pop_ok);
    }

    private MedicineRecordListActivity medicines() {
        MainActivity main = loginToMain();
        click(main, R.id.ll_medicine_record);
        MedicineRecordListActivity list = follow(MedicineRecordListActivity.class);
        waitFor("records", () -> !visible(list, R.id.pb_waitting));
        return list;
    }

    private RemindListActivity reminds(MainActivity main) {
        click(more(main), R.id.rl_consult_remind);
        RemindListActivity list = follow(RemindListActivity.class);
        waitFor("reminds", () -> !visible(list, R.id.pb_waitting));
        return list;
    }

    private QuestionnairesActivity questionnaires(MainActivity main) {
        click(main, R.id.rl_questionnaire);
        QuestionnairesActivity list = follow(QuestionnairesActivity.class);
        waitFor("questionnaires", () -> !visible(list, R.id.pb_waitting));
        return list;
    }

    private static int position(ListView lv, String text) {
        List<String> rows = rows(lv);
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).contains(text)) return i;
        throw new AssertionError(text + " not in " + rows);
    }

    // ------------------------------------------------------------------ medication records

    @Test
    public void job31_seeMedicationRecords_activeAndStopped() throws Exception {
        ListView lv = medicines().findViewById(R.id.lv_medicine_records);
        List<String> rows = rows(lv);
        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("正在用药|布地奈德福莫特罗|21天|停止|1 吸 一天两次|"));
        assertTrue(rows.get(1), rows.get(1).contains("孟鲁司特钠|16天|10 毫克 一天一次|"));
    }

    @Test
    public void job32_addMedicationRecord_checksEachField() throws Exception {
        MedicineRecordListActivity list = medicines();
        click(list, R.id.iv_add);
        MedicineRecordEditActivity edit = follow(MedicineRecordEditActivity.class);
        assertEquals("添加用药", text(edit, R.id.tv_title));
        click(edit, R.id.tv_save);
        assertToast("请选择药物名称");

        click(edit, R.id.rl_medicine_name);
        MedicineSelectActivity select = follow(MedicineSelectActivity.class);
        ListView meds = select.findViewById(R.id.lv_medicines);
        waitFor("catalogue", () -> meds.getAdapter().getCount() == 5);
        click(select, R.id.iv_self_def);
        SingleLineInputActivity input = follow(SingleLineInputActivity.class);
        assertEquals("请输入药名", text(input, R.id.tv_title));
        click(input, R.id.tv_ok);
        assertTrue(input.isFinishing());
        returnResult(input, select);
        assertFalse("empty input gives no medicine", select.isFinishing());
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

        click(edit, R.id.cb_medicine_state); // stopped today
        assertTrue(visible(edit, R.id.rl_end_time));
        click(edit, R.id.rl_start_time);
        pickDate(1);
        click(edit, R.id.tv_save);
        assertToast("结束时间不能早于开始时间");
        click(edit, R.id.rl_start_time);
        pickDate(-10);
        click(edit, R.id.cb_medicine_state); // in use again
        assertFalse(visible(edit, R.id.rl_end_time));
        type(edit, R.id.et_note, "睡前");
        click(edit, R.id.tv_save);
        waitForToast("保存成功");
        returnResult(edit, list);
        ListView lv = list.findViewById(R.id.lv_medicine_records);
        waitFor("new record listed", () -> lv.getAdapter().getCount() == 3);
        assertTrue(rows(lv).get(0), rows(lv).get(0).contains("噻托溴铵|11天|停止|2.0 喷 一天一次|"));
        JSONObject m = stored("medicinerecords", "medicine", "噻托溴铵");
        assertEquals(midnight(-10) + " 0 2.0 喷 一天一次 睡前", m.getLong("time") + " " + m.getLong("end_time") + " " + m.getString("dose")
                + " " + m.getString("unit") + " " + m.getString("rate") + " " + m.getString("note"));
    }

    @Test
    public void job33_viewEditDeleteMedicationRecord() throws Exception {
        MedicineRecordListActivity list = medicines();
        ListView lv = list.findViewById(R.id.lv_medicine_records);
        clickRow(lv, 0);
        MedicineRecordDetailsActivity details = follow(MedicineRecordDetailsActivity.class);
        assertEquals("布地奈德福莫特罗", text(details, R.id.tv_medicine));
        assertEquals("用药中", text(details, R.id.tv_medicine_state));
        assertEquals("早晚各一次", text(details, R.id.tv_note));

        click(details, R.id.tv_modify);
        MedicineRecordEditActivity edit = follow(MedicineRecordEditActivity.class);
        assertEquals("修改用药", text(edit, R.id.tv_title));
        assertEquals("1 吸", text(edit, R.id.tv_dose));
        click(edit, R.id.rl_medicine_name);
        MedicineSelectActivity select = follow(MedicineSelectActivity.class);
        click(select, R.id.iv_self_def);
        SingleLineInputActivity input = follow(SingleLineInputActivity.class);
        type(input, R.id.det_content, "酮替芬");
        click(input, R.id.tv_ok);
        returnResult(input, select);
        returnResult(select, edit);
        click(edit, R.id.tv_save);
        waitForToast("保存成功");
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
        tap(popup(), R.id.tv_ok);
        waitForToast("删除成功");
        returnResult(edit, details);
        assertTrue(details.isFinishing());
        returnResult(details, list);
        assertEquals(1, lv.getAdapter().getCount());
        assertNull(stored("medicinerecords", "id", 1));
    }

    @Test
    public void job33_resumeLongStoppedMedicine_startsNewRecordFromYesterday() throws Exception {
        MedicineRecordListActivity list = medicines();
        ListView lv = list.findViewById(R.id.lv_medicine_records);
        clickRow(lv, 1);
        MedicineRecordDetailsActivity details = follow(MedicineRecordDetailsActivity.class);
        assertEquals("用药结束", text(details, R.id.tv_medicine_state));
        click(details, R.id.tv_modify);
        MedicineRecordEditActivity edit = follow(MedicineRecordEditActivity.class);
        click(edit, R.id.cb_medicine_state);
        assertEquals("用药中", text(edit, R.id.tv_medicine_state));
        click(edit, R.id.tv_save);
        waitForToast("保存成功");
        returnResult(edit, details);
        returnResult(details, list);
        waitFor("new record listed", () -> lv.getAdapter().getCount() == 3);
        JSONObject resumed = stored("medicinerecords", "id", 3);
        assertEquals("孟鲁司特钠 " + midnight(-1) + " 0", resumed.getString("medicine") + " " + resumed.getLong("time") + " " + resumed.getLong("end_time"));
        assertEquals(midnight(-25), stored("medicinerecords", "id", 2).getLong("end_time"));
    }

    @Test
    public void job34_stopTakingMedicine() throws Exception {
        MedicineRecordListActivity list = medicines();
        ListView lv = list.findViewById(R.id.lv_medicine_records);
        row(lv, 0).findViewById(R.id.tv_stop).performClick();
        assertEquals("您确定停止使用该药物?", ((TextView) popup().findViewById(R.id.tv_message)).getText().toString());
        tap(popup(), R.id.tv_ok);
        waitFor("stopped", () -> !visible(list, R.id.pb_waitting));
        assertFalse(rows(lv).get(0).startsWith("正在用药"));
        assertTrue(rows(lv).get(0), rows(lv).get(0).contains("布地奈德福莫特罗|21天|"));
        assertEquals(System.currentTimeMillis() / 1000, stored("medicinerecords", "id", 1).getLong("end_time"), 60);
    }
}
