/*
 * Drives the desensitization screens under Robolectric against the test server, checking that
 * saved injection records reach the server tables and that their reminders become AlarmManager
 * alarms. The helpers open picker popups, read scheduled alarms by the alertType and id extras of
 * their PendingIntents, compute the two expected trigger times and look rows up in server.dump
 * output. Most tests start from openList or loginToMain, then walk screens with follow and hand
 * results back with returnResult, so each step relies on the screen the previous step left open.
 * The @Before hook gives the shadow media player the default notification sound, which the
 * reminder screen plays.
 */
package com.sydenix.ubreath.patient;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sydenix.ubreath.patient.actshouye.AlertDialogActivity;
import com.sydenix.ubreath.patient.actshouye.DoctorRecommendActivity;
import com.sydenix.ubreath.patient.actuser.LoginActivity;
import com.sydenix.ubreath.patient.core.data.DescriptionInfo;
import com.sydenix.ubreath.patient.desensitization.DesensitizationDescriptionActivity;
import com.sydenix.ubreath.patient.desensitization.DesensitizationDetailsActivity;
import com.sydenix.ubreath.patient.desensitization.DesensitizationEditActivity;
import com.sydenix.ubreath.patient.desensitization.DesensitizationListActivity;
import com.sydenix.ubreath.patient.desensitization.InjectionDescActivity;
import com.sydenix.ubreath.patient.desensitization.StartDesensitizationActivity;
import com.sydenix.ubreath.patient.service.CoreService;
import com.sydenix.ubreath.patient.service.DaemonService;
import com.sydenix.ubreath.patient.widget.MyPickerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 24-30 and 76: desensitization injections, their reminders and the background services. */
@Config(qualifiers = "h900dp")
public class DesensitizationTest extends AppTestBase {

    /** The phone has a notification sound, which the reminder screen plays. */
    @Before
    public void notificationSound() {
        // Registers the default notification URI as a 500 ms clip with no prepare delay, so the
        // shadow player can open the sound the reminder screen plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /**
     * The application context, used for system services, broadcasts and the intents built in the
     * last test.
     */
    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Only valid right after a click that showed a popup; it returns the content of the most
     * recent popup window, so a stale popup would be read if the click opened none.
     */
    private static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /**
     * Idles after the tap so that work the popup's handler posts to the main looper has run before
     * the caller asserts.
     */
    private static void clickPopup(int id) {
        popup().findViewById(id).performClick();
        idle();
    }

    /** Opens a picker row, scrolls its wheel to the value and taps OK. */
    private static void pick(Activity a, int row, String value) {
        // The value must match a wheel entry exactly, as in "第4针" or "0.8ml" with no space, while
        // the row afterwards shows "0.8 ml".
        click(a, row);
        ((MyPickerView) popup().findViewById(R.id.pv_pop_selector)).setSelected(value);
        clickPopup(R.id.tv_pop_ok);
    }

    /** Opens the date row, sets the day that many days from today and taps OK. */
    private static void pickDay(Activity a, int days) {
        click(a, R.id.rl_date);
        // Calendar months and DatePicker.updateDate are both zero-based, so the month passes
        // through unchanged; a negative count gives a past day, as the -1 in the alarm-rules test
        // does.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        ((DatePicker) popup().findViewById(R.id.dp_date)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
        clickPopup(R.id.tv_pop_ok);
    }

    /**
     * Returns the live alarms of one record, in the shadow's order and unsorted; triggers sorts
     * them when order matters.
     */
    private static List<ScheduledAlarm> alarms(String type, String id) {
        List<ScheduledAlarm> l = new ArrayList<>();
        for (ScheduledAlarm a : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // The saved intent is the broadcast the PendingIntent wraps, and it carries the
            // alertType and id extras the filter below matches.
            Intent i = shadowOf(a.operation).getSavedIntent();
            // A cancelled PendingIntent's alarm is dropped by the phone's alarm service.
            if (!shadowOf(a.operation).isCanceled() && type.equals(i.getStringExtra("alertType")) && id.equals(i.getStringExtra("id"))) {
                l.add(a);
            }
        }
        return l;
    }

    /** The two reminder times of an event at that many seconds: 08:00 the day before, and 3 h before. */
    private static long[] reminderTimes(long sec) {
        // Works in the default time zone; for an event at 15:00 in two days, the first time is
        // 08:00 tomorrow and the second is 12:00 on the event day.
        Calendar c = Calendar.getInstance();
        // Taking a whole day off keeps the date arithmetic in Calendar; milliseconds stay zero
        // because the input is whole seconds.
        c.setTimeInMillis((sec - 86400) * 1000L);
        c.set(Calendar.HOUR_OF_DAY, 8);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        // The second reminder is plain arithmetic: three hours, 10800 seconds, before the event.
        return new long[]{c.getTimeInMillis(), (sec - 3 * 3600) * 1000L};
    }

    /** Lets the app finish its server calls, then checks the record's two RTC_WAKEUP alarms. */
    private static void assertReminders(String type, String id, long sec) {
        // Without settling first, the alarms could be read before the app has synced and scheduled
        // them.
        settle();
        long[] t = reminderTimes(sec);
        // Comparing the joined string requires exactly these two alarms, so a missing, extra or
        // leftover alarm for the record fails with both lists in the message.
        assertEquals(t[0] + "," + t[1], triggers(type, id));
        // Only the first alarm's type is checked.
        assertEquals(AlarmManager.RTC_WAKEUP, alarms(type, id).get(0).type);
    }

    /** Idles until the app's HTTP and login threads have had nothing to do for a while. */
    private static String triggers(String type, String id) {
        // Collects the trigger times, sorts them ascending and joins them with commas, giving a
        // string like "t0,t1" for two alarms and an empty string for none.
        List<Long> l = new ArrayList<>();
        for (ScheduledAlarm a : alarms(type, id)) {
            l.add(a.triggerAtTime);
        }
        Collections.sort(l);
        return TextUtils.join(",", l);
    }

    private JSONObject record(long id) throws Exception {
        return row("desensitization", id);
    }

    /**
     * Parses the whole table dump and scans it by id; null means the row is absent, which the
     * tests use for "not saved" and "deleted".
     */
    private JSONObject row(String table, long id) throws Exception {
        JSONArray a = new JSONArray(server.dump(table));
        for (int i = 0; i < a.length(); i++) {
            if (a.getJSONObject(i).getLong("id") == id) {
                return a.getJSONObject(i);
            }
        }
        return null;
    }


    /** Logs in with the full account, waits for its injections, and opens Me → 我的脱敏. */
    private DesensitizationListActivity openList() throws Exception {
        MainActivity main = loginToMain();
        // Waiting for record 3's alarms proves the login sync has finished before the test
        // navigates.
        assertReminders("desensitization", "3", record(3).getLong("inject_time"));
        click(main, R.id.tv_tab_me);
        click(main, R.id.rl_desensitization);
        DesensitizationListActivity list = follow(DesensitizationListActivity.class);
        // The count comes from the adapter and the child count from layout; both must be 4 because
        // the row helpers read children by index, which the 900dp height qualifier lets all four
        // rows have.
        waitFor("list", () -> rows(list).getCount() == 4 && rows(list).getChildCount() == 4);
        return list;
    }

    private static ListView rows(Activity list) {
        return (ListView) list.findViewById(R.id.lv_desensitization);
    }

    private static String rowText(Activity list, int position, int id) {
        // getChildAt takes a visible child index, which equals the adapter position only while the
        // list sits at its top with every row laid out.
        return ((TextView) rows(list).getChildAt(position).findViewById(id)).getText().toString();
    }

    private static void save(Activity edit) {
        click(edit, R.id.tv_ok);
        // The save is an asynchronous server call, so the screen finishing is the sign that it
        // succeeded; the toast is checked only after that.
        waitFor("saved", edit::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
    }

    private void share(Activity a, String expectedStart) {
        // Picks the SMS option from the share popup; the started intent must be ACTION_SENDTO and
        // its body must begin with the expected text, which is also the failure message.
        click(a, R.id.iv_share);
        clickPopup(R.id.ll_share2message);
        Intent sms = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        String body = sms.getStringExtra("sms_body");
        assertTrue(body, body.startsWith(expectedStart));
    }

    @Test
    public void job24_readProgrammeAndShare() {
        // Uses the base class's default account, whose records are the ones openList and later
        // tests rely on.
        MainActivity main = loginToMain();
        click(main, R.id.tv_tab_me);
        click(main, R.id.rl_desensitization_desc);
        DesensitizationDescriptionActivity desc = follow(DesensitizationDescriptionActivity.class);
        ExpandableListView list = (ExpandableListView) desc.findViewById(R.id.lv_content);
        // The programme text loads from the server, so the test waits for its two groups; the
        // first opens expanded.
        waitFor("programme text", () -> list.getExpandableListAdapter().getGroupCount() == 2);
        assertEquals("什么是脱敏治疗", ((DescriptionInfo) list.getExpandableListAdapter().getGroup(0)).getTitle());
        assertTrue(list.isGroupExpanded(0));
        click(desc, R.id.tv_ask_doctor);
        // nextStarted takes intents in order, so the doctor screen's intent must be consumed
        // before share looks for the SMS intent.
        assertEquals(DoctorRecommendActivity.class.getName(), nextStarted().getComponent().getClassName());
        share(desc, "了解脱敏计划\n脱敏治疗又称特异性免疫治疗。\n" + server.url() + "/Home/Index/desensitization?share=1");
    }

    @Test
    public void job25_startPlanWithFirstInjection() throws Exception {
        // A second account that has no records yet, so the home shortcut leads through the
        // description and start screens.
        MainActivity main = loginAs("13900139000", "test123");
        click(main, R.id.ll_desensitization);
        DesensitizationDescriptionActivity desc = follow(DesensitizationDescriptionActivity.class);
        click(desc, R.id.bt_function);
        StartDesensitizationActivity start = follow(StartDesensitizationActivity.class);
        click(start, R.id.iv_add_desensitization);
        DesensitizationEditActivity edit = follow(DesensitizationEditActivity.class);
        assertEquals("添加脱敏针记录", text(edit, R.id.tv_title));
        // Saving without an injection number is refused with a toast, and no row 4 appears.
        click(edit, R.id.tv_ok);
        assertEquals("请选择针数", ShadowToast.getTextOfLatestToast());
        assertNull(record(4));

        // Choosing the first injection fills in bottle 1 by itself.
        pick(edit, R.id.rl_injection_number, "第1针");
        assertEquals("第1针", text(edit, R.id.tv_injection_number));
        assertEquals("1号瓶", text(edit, R.id.tv_bottle_number));
        save(edit);
        JSONObject saved = record(4);
        // The record belongs to user 2, the account logged in here.
        assertEquals(2, saved.getLong("user_id"));
        assertEquals(1, saved.getInt("inject_num"));
        assertEquals(1, saved.getInt("is_remind"));
        // It is now: both reminder times have passed, so no alarm is set.
        assertTrue(alarms("desensitization", "4").isEmpty());

        // After saving, the edit screen opens the list, and each result passed back finishes the
        // screen behind it down to the description screen, which ends with RESULT_OK.
        assertEquals(DesensitizationListActivity.class.getName(), nextStarted().getComponent().getClassName());
        returnResult(edit, start);
        assertTrue(start.isFinishing());
        returnResult(start, desc);
        assertTrue(desc.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(desc).getResultCode());
    }

    @Test
    public void job26_addInjectionWithReminder() throws Exception {
        DesensitizationListActivity list = openList();
        click(list, R.id.iv_add);
        DesensitizationEditActivity edit = follow(DesensitizationEditActivity.class);
        pick(edit, R.id.rl_injection_number, "第4针");
        pick(edit, R.id.rl_injection_dose, "0.8ml");
        pickDay(edit, 5);
        type(edit, R.id.et_note, "带上病历");
        // Injection 4 is given bottle 2 by the screen, with no bottle picked by the user.
        assertEquals("2号瓶", text(edit, R.id.tv_bottle_number));
        assertEquals("0.8 ml", text(edit, R.id.tv_injection_dose));
        assertTrue(((CheckBox) edit.findViewById(R.id.cb_notice)).isChecked());
        save(edit);

        JSONObject saved = record(4);
        assertEquals(1, saved.getLong("user_id"));
        assertEquals(4, saved.getInt("inject_num"));
        // The dose is stored as the bare number "0.8", while the screen shows "0.8 ml".
        assertEquals("0.8", saved.getString("inject_dose"));
        assertEquals("带上病历", saved.getString("note"));
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(saved.getLong("inject_time") * 1000L);
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DATE, 5);
        // Only the day is compared, because the time of day is set by the app and not by the test.
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), day.get(Calendar.DAY_OF_YEAR));
        assertReminders("desensitization", "4", saved.getLong("inject_time"));
        // Adding record 4 leaves record 3's two alarms as they were, since alarms are told apart
        // by their id extra.
        assertReminders("desensitization", "3", record(3).getLong("inject_time"));

        returnResult(edit, list);
        // The list reloads when it receives the result and then shows the new row.
        waitFor("new row", () -> rows(list).getCount() == 5);
    }

    @Test
    public void job27_seeHistoryAndOneInjection() throws Exception {
        DesensitizationListActivity list = openList();
        // The coming injection first, then the past ones, newest first.
        assertEquals("第3针", rowText(list, 1, R.id.tv_injection_number));
        assertEquals("瓶号: 1号瓶  注射量: 0.6 ml", rowText(list, 1, R.id.tv_bottle_and_dose));
        assertEquals("第2针", rowText(list, 2, R.id.tv_injection_number));
        assertEquals("第1针", rowText(list, 3, R.id.tv_injection_number));
        // Opens the second past injection, whose saved reminder is off, so the details screen
        // shows it as closed.
        rows(list).performItemClick(rows(list).getChildAt(2), 2, 0);
        DesensitizationDetailsActivity details = follow(DesensitizationDetailsActivity.class);
        assertEquals("第2针", text(details, R.id.tv_injection_number));
        assertEquals("1号瓶", text(details, R.id.tv_bottle_number));
        assertEquals("0.4 ml", text(details, R.id.tv_injection_dose));
        assertEquals("已关闭", text(details, R.id.tv_notice));
        assertEquals("注射后无不适", text(details, R.id.tv_note));
    }

    @Test
    public void job28_editRescheduleAndDeleteInjection() throws Exception {
        DesensitizationListActivity list = openList();
        rows(list).performItemClick(rows(list).getChildAt(1), 1, 0);
        DesensitizationDetailsActivity details = follow(DesensitizationDetailsActivity.class);
        click(details, R.id.tv_edit);
        DesensitizationEditActivity edit = follow(DesensitizationEditActivity.class);
        click(edit, R.id.rl_injection_dose);
        // The dose wheel opens on the record's current dose of 0.6ml.
        assertEquals("0.6ml", ((MyPickerView) popup().findViewById(R.id.pv_pop_selector)).getSelected());
        ((MyPickerView) popup().findViewById(R.id.pv_pop_selector)).setSelected("1.0ml");
        clickPopup(R.id.tv_pop_ok);
        save(edit);
        assertEquals("1.0", record(3).getString("inject_dose"));
        returnResult(edit, details);
        // Passing the result back makes the details screen show the new dose.
        assertEquals("1.0 ml", text(details, R.id.tv_injection_dose));
        returnResult(details, list);

        // Reschedule from the list row: the alarms move with the injection.
        rows(list).getChildAt(1).findViewById(R.id.tv_modify_time).performClick();
        edit = follow(DesensitizationEditActivity.class);
        pickDay(edit, 9);
        save(edit);
        long moved = record(3).getLong("inject_time");
        // Exactly two alarms at the new times means the old pair was replaced and not kept beside
        // the new one.
        assertReminders("desensitization", "3", moved);
        returnResult(edit, list);

        // Delete, after the confirm popup; cancelling keeps the record.
        rows(list).performItemClick(rows(list).getChildAt(1), 1, 0);
        details = follow(DesensitizationDetailsActivity.class);
        click(details, R.id.tv_edit);
        edit = follow(DesensitizationEditActivity.class);
        click(edit, R.id.ll_delete);
        // Cancelling the confirm popup leaves the edit screen open and deletes nothing.
        clickPopup(R.id.tv_cancel);
        assertFalse(edit.isFinishing());
        click(edit, R.id.ll_delete);
        clickPopup(R.id.tv_ok);
        waitForToast("删除成功");
        assertNull(record(3));
        // Deleting the record also cancels its alarms.
        assertTrue(alarms("desensitization", "3").isEmpty());
        returnResult(edit, details);
        // The details screen closes when it gets the result, because its record is gone.
        assertTrue(details.isFinishing());
        returnResult(details, list);
        assertEquals(3, rows(list).getCount());
    }

    @Test
    public void job29_readInjectionNotesAndShare() throws Exception {
        DesensitizationListActivity list = openList();
        click(list, R.id.fl_before_injection);
        InjectionDescActivity before = follow(InjectionDescActivity.class);
        // Each notes screen loads its text from the server, so the test waits for three child
        // views before reading it.
        waitFor("notes", () -> ((LinearLayout) before.findViewById(R.id.ll_content)).getChildCount() == 3);
        assertEquals("打针前注意事项", text(before, R.id.tv_title));
        assertEquals("打针前注意事项", text(before, R.id.tv_desc_title));
        share(before, "脱敏针: 打针前注意事项\n注射前请确认近期无发热、哮喘急性发作。\n" + server.url() + "/Home/Index/beforeinjection?share=1");

        // Taps the list again while the first notes screen is still open; follow picks up the
        // newly started screen.
        click(list, R.id.fl_after_injection);
        InjectionDescActivity after = follow(InjectionDescActivity.class);
        waitFor("notes", () -> ((LinearLayout) after.findViewById(R.id.ll_content)).getChildCount() == 3);
        assertEquals("打针后注意事项", text(after, R.id.tv_desc_title));
        share(after, "脱敏针: 打针后注意事项\n注射后需在医院观察30分钟。\n" + server.url() + "/Home/Index/afterinjection?share=1");
    }

    @Test
    public void job30_remindedOfInjection() throws Exception {
        loginToMain();
        // Record 3 is the coming injection in the default account.
        long time = record(3).getLong("inject_time");
        assertReminders("desensitization", "3", time);
        ScheduledAlarm alarm = alarms("desensitization", "3").get(0);
        // Firing the alarm delivers its broadcast, and the app then starts the dialog screen and
        // posts notification 0.
        shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        idle();
        Intent dialogIntent = nextStarted();
        assertEquals(AlertDialogActivity.class.getName(), dialogIntent.getComponent().getClassName());
        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertNotNull(n);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        // The notification's tap target is the details screen for the same record id.
        assertEquals(DesensitizationDetailsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("3", open.getStringExtra("id"));

        // The started intent is only recorded, so the test launches the dialog with it to check
        // what it shows.
        AlertDialogActivity dialog = launch(AlertDialogActivity.class, dialogIntent);
        assertEquals("脱敏针提醒", text(dialog, R.id.tv_title));
        assertEquals("针数: 3针", text(dialog, R.id.tv_content));
        click(dialog, R.id.tv_ok);
        // OK opens the details of the injection and closes the dialog.
        DesensitizationDetailsActivity details = follow(DesensitizationDetailsActivity.class);
        assertEquals("第3针", text(details, R.id.tv_injection_number));
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void job76_servicesKeepRemindersAlive() throws Exception {
        // At app start CoreService is started first, then DaemonService, before any login.
        assertEquals(CoreService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(DaemonService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        loginToMain();
        // General reminders live in the reminds table and use the alertType "remind".
        long time = row("reminds", 1).getLong("time");
        assertReminders("remind", "1", time);
        // A reboot drops every alarm; the boot broadcast starts CoreService, which sets them again.
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Cancelling every PendingIntent imitates the empty alarm list after a reboot.
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            am.cancel(a.operation);
        }
        assertTrue(alarms("remind", "1").isEmpty());
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent core = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CoreService.class.getName(), core.getComponent().getClassName());
        // Robolectric records a service start but does not run it, so the test builds CoreService
        // with that intent and starts it by hand.
        Robolectric.buildService(CoreService.class, core).create().startCommand(0, 1);
        assertReminders("remind", "1", time);
    }

    @Test
    public void alarmRules_offPastAndUnknownRecordsRingNothing() throws Exception {
        DesensitizationListActivity list = openList();
        rows(list).getChildAt(1).findViewById(R.id.tv_modify_time).performClick();
        DesensitizationEditActivity edit = follow(DesensitizationEditActivity.class);
        // Unchecking the notice box saves is_remind 0 and leaves the record with no alarms.
        click(edit, R.id.cb_notice);
        save(edit);
        assertEquals(0, record(3).getInt("is_remind"));
        settle();
        assertTrue(alarms("desensitization", "3").isEmpty());
        returnResult(edit, list);

        rows(list).getChildAt(1).findViewById(R.id.tv_modify_time).performClick();
        edit = follow(DesensitizationEditActivity.class);
        // Turns the notice back on but moves the day to yesterday, so both reminder times are past
        // and no alarm is set.
        click(edit, R.id.cb_notice);
        pickDay(edit, -1);
        save(edit);
        settle();
        assertTrue(alarms("desensitization", "3").isEmpty());

        // An alarm left over for a record that is gone shows nothing.
        Intent stale = new Intent("com.sydenix.ubreath.alert").putExtra("id", "99").putExtra("alertType", "desensitization");
        // A broadcast for id 99, which has no record, must start no screen and post no
        // notification.
        app().sendBroadcast(stale);
        idle();
        assertNull(nextStarted());
        assertNull(shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0));
    }

    @Test
    public void saveAfterSessionLoss_keepsEditsAndSavesOnRetry() throws Exception {
        DesensitizationListActivity list = openList();
        click(list, R.id.iv_add);
        DesensitizationEditActivity edit = follow(DesensitizationEditActivity.class);
        pick(edit, R.id.rl_injection_number, "第4针");
        // After the reset the server no longer knows the session, so the next save is refused.
        server.reset(); // the server forgets the session
        click(edit, R.id.tv_ok);
        // The progress bar hiding marks the end of the refused request; the screen must stay open
        // with the picked injection intact.
        waitFor("refusal", () -> edit.findViewById(R.id.pb_waitting).getVisibility() == View.GONE);
        assertFalse(edit.isFinishing());
        assertEquals("第4针", text(edit, R.id.tv_injection_number));
        assertNull(record(4));
        // Settling lets the app log in again on its own; the same screen then saves without
        // re-entering anything.
        settle(); // the app logs in again by itself
        save(edit);
        assertEquals(4, record(4).getInt("inject_num"));
    }

    @Test
    public void screensOpenWithTheirCallersExtras() throws Exception {
        loginToMain();
        settle();
        // Each intent carries the extras that screen's callers pass: none, a record id, a
        // back2list flag, a notes type, or a full alert.
        Intent[] intents = {
                new Intent(app(), DesensitizationDescriptionActivity.class),
                new Intent(app(), StartDesensitizationActivity.class),
                new Intent(app(), DesensitizationListActivity.class),
                new Intent(app(), DesensitizationDetailsActivity.class).putExtra("id", "3"),
                new Intent(app(), DesensitizationEditActivity.class),
                new Intent(app(), DesensitizationEditActivity.class).putExtra("id", "3"),
                new Intent(app(), DesensitizationEditActivity.class).putExtra("back2list", true),
                new Intent(app(), InjectionDescActivity.class).putExtra("type", "before"),
                new Intent(app(), InjectionDescActivity.class).putExtra("type", "after"),
                new Intent(app(), AlertDialogActivity.class).putExtra("title", "脱敏针提醒").putExtra("note", "")
                        .putExtra("content", "针数: 3针").putExtra("time", 1500000000000L).putExtra("type", "desensi").putExtra("id", "3"),
                new Intent(app(), AlertDialogActivity.class).putExtra("title", "就诊提醒").putExtra("note", "带上肺功能报告")
                        .putExtra("content", "事件: 门诊复诊").putExtra("time", 1500000000000L).putExtra("type", "clinic").putExtra("id", "1"),
        };
        for (Intent i : intents) {
            // Class.forName returns Class<?>, so the cast is unchecked; every class named here is
            // an activity.
            @SuppressWarnings("unchecked")
            Activity a = launch((Class<Activity>) Class.forName(i.getComponent().getClassName()), i);
            // A screen that finishes at once on its extras fails, with the intent as the message.
            assertFalse(i.toString(), a.isFinishing());
        }
    }
}
