/*
 * Robolectric tests that drive the patient app's health-record screens against a test server and
 * read back what it stored through server.dump and server.uploaded. Helpers log in, open the
 * record from the Me tab, answer popups and picker wheels, and tap list or grid items the way a
 * user would. Each test then checks on-screen text, toasts and the JSON the server kept. Photo
 * tests write single-colour bitmaps into external storage for the picker to find, and they tell
 * uploaded and displayed pictures apart by pixel colour rather than by file name.
 */
package com.sydenix.ubreath.patient;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sydenix.ubreath.patient.actshouye.DiagnosisRecordActivity;
import com.sydenix.ubreath.patient.actshouye.HealthRecordActivity;
import com.sydenix.ubreath.patient.actuser.LoginActivity;
import com.sydenix.ubreath.patient.album.ImageActivity;
import com.sydenix.ubreath.patient.album.ImgFileListActivity;
import com.sydenix.ubreath.patient.actshouye.healthDanganActivity;
import com.sydenix.ubreath.patient.actshouye.healthDanganAddjiluActivity;
import com.sydenix.ubreath.patient.actshouye.healthDanganGuominActivity;
import com.sydenix.ubreath.patient.actshouye.healthDanganIllnessnameActivity;
import com.sydenix.ubreath.patient.actshouye.healthDanganRemarkActivity;
import com.sydenix.ubreath.patient.actshouye.healthDanganSingleaeditActivity;
import com.sydenix.ubreath.patient.actshouye.healthDanganXiaochuanActivity;
import com.sydenix.ubreath.patient.widget.MyImageView;
import com.sydenix.ubreath.patient.widget.MyPickerView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 43-46: the health record, the asthma description, diagnosis records with photos. */
public class HealthRecordTest extends AppTestBase {
    /**
     * Set by openRecord or login. Later steps use it as the screen a finished record returns its
     * result to, and as the place to reopen the record from.
     */
    private MainActivity main;

    /** Me tab → 健康档案, once the record has loaded. */
    private HealthRecordActivity openRecord() {
        // The record loads asynchronously, so the wait on a non-empty user name keeps later
        // assertions from reading still-empty fields.
        main = loginToMain();
        HealthRecordActivity record = openFromMeTab();
        waitFor("record", () -> !text(record, R.id.tv_user_name).isEmpty());
        return record;
    }

    /**
     * Does not wait for data, because the no-record test opens a screen whose name field stays
     * empty and a wait would never end.
     */
    private HealthRecordActivity openFromMeTab() {
        click(main, R.id.tv_tab_me);
        click(main, R.id.rl_health_record);
        return follow(HealthRecordActivity.class);
    }

    /**
     * Logs in with chosen credentials instead of the default account. It waits until the login
     * screen finishes and only then follows to MainActivity.
     */
    private void login(String phone, String password) {
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.det_phone, phone);
        type(login, R.id.det_password, password);
        click(login, R.id.login_button);
        waitFor("login", login::isFinishing);
        main = follow(MainActivity.class);
    }

    /**
     * A refused save must both raise the given toast and leave the screen open. A save that closed
     * the screen despite missing input fails here.
     */
    private void saveRefused(Activity a, int saveId, String alert) {
        click(a, saveId);
        assertEquals(alert, ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    /** The popup the screen showed last. */
    private static View popup() {
        // Robolectric's shadow application records the most recent popup window, and the assertion
        // fails if that popup has already been dismissed. Calling popup twice in a row returns the
        // same window as long as no other popup opened in between.
        PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pw.isShowing());
        return pw.getContentView();
    }

    /** Turns the popup's wheel to the value and taps 确定. */
    private static void pick(String value) {
        // The wheel is set by its text value, not its index, so the test does not depend on the
        // order of the wheel's entries.
        View p = popup();
        ((MyPickerView) p.findViewById(R.id.pv_pop_selector)).setSelected(value);
        p.findViewById(R.id.tv_pop_ok).performClick();
        // Lets posted work run so the chosen value reaches the screen before the next assertion.
        idle();
    }

    /** Taps an item of a list or grid, as laid out on the screen. */
    private static void tap(AdapterView<?> list, int position) {
        // Idles first so the list is laid out. The adapter position is turned into a child index
        // by subtracting the first visible position: position 5 with item 3 first on screen is
        // child 2. An item scrolled out of view fails the assertion instead of clicking the wrong
        // view.
        idle();
        View v = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("item " + position + " not shown", v);
        list.performItemClick(v, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** The record screen's row at this position, scrolled into view. */
    private static View row(HealthRecordActivity record, int position) {
        ListView list = record.findViewById(R.id.lv_content);
        // Waits until the list holds at least position + 1 rows, because rows arrive with the
        // server data.
        waitFor("row " + position, () -> list.getCount() > position);
        // Scrolls the row into view. The idle call then lays it out so that getChildAt can find
        // it.
        list.setSelection(position);
        idle();
        View v = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position + " not shown", v);
        return v;
    }

    /** Writes a small picture into the phone's storage, where the photo picker looks. */
    private static void picture(String name, int color) throws IOException {
        // Puts the file under DCIM in external storage, and mkdirs creates the folder on first
        // use.
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        // A 40×30 bitmap filled with one colour, so any pixel identifies the picture.
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            // PNG is lossless, so red later compares exactly. The JPEG is lossy even at quality
            // 100, which is why the blue checks allow a tolerance.
            b.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    /** The image keys the server holds for each diagnosis record, the last stored record first. */
    private List<List<String>> serverImages() throws Exception {
        // Walks the dumped rows from last to first, so index 0 is the most recently stored record:
        // with three rows the order is 2, 1, 0. Each inner list keeps the key order the server
        // stored.
        JSONArray rows = new JSONArray(server.dump("diagnosis"));
        List<List<String>> all = new ArrayList<>();
        for (int i = rows.length() - 1; i >= 0; i--) {
            JSONArray keys = rows.getJSONObject(i).getJSONArray("images");
            List<String> l = new ArrayList<>();
            for (int k = 0; k < keys.length(); k++) l.add(keys.getString(k));
            all.add(l);
        }
        return all;
    }

    /** The colour in the middle of the picture the server holds under this key. */
    private int uploadedColor(String key) {
        // Fails with the key in the message when the server holds nothing under it.
        byte[] b = server.uploaded(key);
        assertNotNull("nothing uploaded under " + key, b);
        Bitmap bmp = BitmapFactory.decodeByteArray(b, 0, b.length);
        // Samples the centre: a 40×30 upload gives pixel (20, 15).
        return bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2);
    }

    /** The colour of the picture the viewer shows (it draws its own bitmap), off its diagonal. */
    private static int shownColor(View viewer) throws ReflectiveOperationException {
        // The viewer paints its own private bitmap rather than a drawable, so the field is read by
        // reflection.
        Field shown = MyImageView.class.getDeclaredField("mBitmap");
        shown.setAccessible(true);
        Bitmap b = (Bitmap) shown.get(viewer);
        // Returns 0 while no bitmap is loaded, so a waitFor on a colour keeps polling. For a 40×30
        // bitmap the sample is pixel (10, 15).
        return b == null ? 0 : b.getPixel(b.getWidth() / 4, b.getHeight() / 2);
    }

    /** Taps 修改 on a diagnosis row of the record screen. */
    private DiagnosisRecordActivity modify(HealthRecordActivity record, int position) {
        // Opens the editor for an existing diagnosis through the row's modify button rather than
        // through an item click.
        row(record, position).findViewById(R.id.tv_modify).performClick();
        return follow(DiagnosisRecordActivity.class);
    }

    @Test
    public void job43_editHealthRecord() {
        // These expected values come from the record the server holds for the default account.
        HealthRecordActivity record = openRecord();
        assertEquals("张三丰", text(record, R.id.tv_user_name));
        assertEquals("男", text(record, R.id.tv_sex));
        assertEquals("172cm", text(record, R.id.tv_height));

        click(record, R.id.fl_user_name);
        healthDanganSingleaeditActivity name = follow(healthDanganSingleaeditActivity.class);
        assertEquals("张三丰", text(name, R.id.healthda_singleedit_edit));
        // Types into the single-line editor, and returnResult then carries its result back to the
        // record screen.
        type(name, R.id.healthda_singleedit_edit, "王五");
        click(name, R.id.healthdan_singleeidt_submit);
        returnResult(name, record);
        assertEquals("王五", text(record, R.id.tv_user_name));

        click(record, R.id.fl_height);
        pick("175cm");
        assertEquals("175cm", text(record, R.id.tv_height));

        click(record, R.id.fl_allergy);
        healthDanganGuominActivity allergy = follow(healthDanganGuominActivity.class);
        // Clears the free-text allergy field before toggling one option. The expected text joins
        // the chosen allergens with spaces.
        type(allergy, R.id.healthda_guomin_edit, "");
        click(allergy, R.id.healthda_guomin_6);
        click(allergy, R.id.healthda_guomin_submit);
        returnResult(allergy, record);
        assertEquals("尘螨 花粉 真菌", text(record, R.id.tv_allergy));

        click(record, R.id.fl_note);
        healthDanganRemarkActivity note = follow(healthDanganRemarkActivity.class);
        type(note, R.id.healthdangan_remark_edit, "夜间易咳");
        click(note, R.id.healthdanganremark_submit);
        returnResult(note, record);
        assertEquals("夜间易咳", text(record, R.id.tv_note));

        // Going back with unsaved changes shows a confirmation popup, and cancelling it must keep
        // the record screen open.
        click(record, R.id.iv_back);
        assertEquals("修改的信息还未保存,您确认现在返回么?", ((TextView) popup().findViewById(R.id.tv_message)).getText().toString());
        popup().findViewById(R.id.tv_cancel).performClick();
        assertFalse(record.isFinishing());

        click(record, R.id.tv_save);
        waitFor("saved", record::isFinishing);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        String stored = server.dump("healthrecords");
        // Height is stored as the number 175, without the "cm" the wheel shows.
        assertTrue(stored, stored.contains("\"name\":\"王五\"") && stored.contains("\"height\":175")
                && stored.contains("\"allergy\":\"尘螨 花粉 真菌\"") && stored.contains("\"note\":\"夜间易咳\""));
        returnResult(record, main);
        // After the save, the Me tab shows the new name masked to its first character followed by
        // an asterisk.
        assertEquals("王*", text(main, R.id.tv_name));

        // Reopening the record checks that the saved values come back from the server and not from
        // the old screen.
        click(main, R.id.rl_health_record);
        HealthRecordActivity again = follow(HealthRecordActivity.class);
        waitFor("record again", () -> "王五".equals(text(again, R.id.tv_user_name)));
        assertEquals("175cm", text(again, R.id.tv_height));
    }

    @Test
    public void job44_describeAsthma() {
        HealthRecordActivity record = openRecord();
        click(record, R.id.ll_diagnose);
        // The diagnosis row offers a popup of illness types, and the asthma button leads to the
        // questionnaire.
        popup().findViewById(R.id.bt_asthma).performClick();
        healthDanganXiaochuanActivity asthma = follow(healthDanganXiaochuanActivity.class);
        click(asthma, R.id.healthda_xiaochuan_kesou_yes);
        click(asthma, R.id.healthda_xiaochuan_kesou_time_lay);
        pick("3个月");
        click(asthma, R.id.healthda_xiaochuan_kesou_ganke_lay);
        pick("是");
        click(asthma, R.id.healthda_xiaochuan_bansui_yes);
        click(asthma, R.id.healthda_xiaochuan_bansui_jiemoyan_lay);
        pick("是");
        click(asthma, R.id.healthda_xiaochuan_bansui_qita_lay);
        healthDanganRemarkActivity remark = follow(healthDanganRemarkActivity.class);
        EditText edit = remark.findViewById(R.id.healthdangan_remark_edit);
        // Builds a 200-character string by replacing each NUL of a 200-char array. With the cursor
        // at the end, appending one more character must raise the limit toast and leave the length
        // at 200.
        edit.setText(new String(new char[200]).replace('\0', '皮'));
        edit.setSelection(200);
        edit.append("炎");
        assertEquals("输入字数超限", ShadowToast.getTextOfLatestToast());
        assertEquals(200, edit.length());
        type(remark, R.id.healthdangan_remark_edit, "过敏性皮炎");
        click(remark, R.id.healthdanganremark_submit);
        returnResult(remark, asthma);
        click(asthma, R.id.healthda_xiaochuan_submit_text);
        returnResult(asthma, record);
        // The summary the questionnaire builds has numbered sections. The breathing section reads
        // as none because it was never answered.
        String detail = "一、咳嗽\n咳嗽时间：3个月\n干咳：是\n二、气喘\n无\n三、伴随症状\n结膜炎：是\n合并其他疾病：过敏性皮炎";
        assertEquals("哮喘", text(record, R.id.tv_dianosed_name));
        assertEquals(detail, text(record, R.id.tv_diagnosed_detail));
        click(record, R.id.tv_save);
        waitFor("saved", record::isFinishing);
        // JSONObject.quote escapes the newlines as \n, which matches how the multi-line detail
        // appears inside the stored JSON.
        assertTrue(server.dump("healthrecords").contains(org.json.JSONObject.quote(detail)));
    }

    @Test
    public void record_withoutRecord_requiredFieldsInOrder_thenCreated() {
        // This account has no health record on the server, so the record screen opens empty.
        login("13900139000", "test123");
        HealthRecordActivity record = openFromMeTab();
        waitForToast("未填写健康档案");
        // Adding a diagnosis before any record exists must be refused with a toast and start no
        // activity.
        click(record, R.id.rl_add_diagnosis);
        assertEquals("未创建健康档案", ShadowToast.getTextOfLatestToast());
        assertEquals(null, nextStarted());

        // Each refused save names the next missing field in a fixed order: name, birthday, height,
        // weight, illness history, allergy. Filling them one by one walks through that order.
        saveRefused(record, R.id.tv_save, "未设置真实姓名");
        click(record, R.id.fl_user_name);
        healthDanganSingleaeditActivity name = follow(healthDanganSingleaeditActivity.class);
        // The surrounding spaces are expected to be trimmed before storage, as the stored name in
        // the final assertion shows.
        type(name, R.id.healthda_singleedit_edit, " 赵六 ");
        click(name, R.id.healthdan_singleeidt_submit);
        returnResult(name, record);
        saveRefused(record, R.id.tv_save, "未选择生日");
        click(record, R.id.fl_birth);
        ((DatePicker) popup().findViewById(R.id.dp_date)).updateDate(1985, 5, 15);
        popup().findViewById(R.id.tv_pop_ok).performClick();
        idle();
        assertEquals("1985-06-15", text(record, R.id.tv_birth));
        saveRefused(record, R.id.tv_save, "未选择身高");
        click(record, R.id.fl_height);
        pick("249cm");
        saveRefused(record, R.id.tv_save, "未选择体重");
        click(record, R.id.fl_weight);
        pick("1kg");
        saveRefused(record, R.id.tv_save, "未输入患病史");
        click(record, R.id.fl_illness);
        healthDanganSingleaeditActivity illness = follow(healthDanganSingleaeditActivity.class);
        type(illness, R.id.healthda_singleedit_edit, "无");
        click(illness, R.id.healthdan_singleeidt_submit);
        returnResult(illness, record);
        saveRefused(record, R.id.tv_save, "未输入过敏源");
        click(record, R.id.fl_allergy);
        healthDanganGuominActivity allergy = follow(healthDanganGuominActivity.class);
        click(allergy, R.id.healthda_guomin_1);
        click(allergy, R.id.healthda_guomin_submit);
        returnResult(allergy, record);
        click(record, R.id.ll_diagnose);
        popup().findViewById(R.id.bt_other).performClick();
        healthDanganIllnessnameActivity other = follow(healthDanganIllnessnameActivity.class);
        type(other, R.id.et_illness_name, "过敏性鼻炎");
        // The padded description is also stored trimmed, as diagnosed_detail.
        type(other, R.id.et_illness_description, " 季节性 ");
        click(other, R.id.tv_submit);
        returnResult(other, record);
        assertEquals("过敏性鼻炎", text(record, R.id.tv_dianosed_name));

        click(record, R.id.tv_save);
        waitFor("created", record::isFinishing);
        String stored = server.dump("healthrecords");
        // user_id 2 is the account logged in above, so saving creates a new record for it rather
        // than editing the default one.
        assertTrue(stored, stored.contains("\"user_id\":2") && stored.contains("\"name\":\"赵六\"")
                && stored.contains("\"height\":249") && stored.contains("\"weight\":1")
                && stored.contains("\"diagnosed\":\"过敏性鼻炎\"") && stored.contains("\"diagnosed_detail\":\"季节性\""));
    }

    @Test
    public void job45_addEditDiagnosisWithPhotos() throws Exception {
        // Red PNG and blue JPEG, so each upload can be traced back to its source file by colour.
        picture("a.png", Color.RED);
        picture("b.jpg", Color.BLUE);
        HealthRecordActivity record = openRecord();
        click(record, R.id.rl_add_diagnosis);
        DiagnosisRecordActivity diag = follow(DiagnosisRecordActivity.class);
        assertEquals("添加诊疗记录", text(diag, R.id.tv_title));
        // Hospital is checked before illness name, and the content field is optional.
        saveRefused(diag, R.id.tv_ok, "请填写医院名称");
        type(diag, R.id.et_hospital, "北京协和医院");
        saveRefused(diag, R.id.tv_ok, "请填写疾病名称");
        type(diag, R.id.et_illness, "过敏性哮喘");
        type(diag, R.id.et_content, "复诊，调整用药");

        GridView photos = diag.findViewById(R.id.gv_photos);
        // Position 0 of the empty photo grid is the add cell that opens the picker.
        tap(photos, 0);
        ImgFileListActivity picker = follow(ImgFileListActivity.class);
        GridView files = picker.findViewById(R.id.gv_imgfile);
        assertEquals(2, files.getCount());
        tap(files, 0);
        tap(files, 1);
        // The counter shows chosen pictures out of a maximum of 8.
        assertEquals("确定(2/8)", text(picker, R.id.tv_imgfile_ok));
        click(picker, R.id.tv_imgfile_ok);
        returnResult(picker, diag);
        // Three cells: the two chosen photos plus the add cell.
        assertEquals(3, photos.getCount());

        click(diag, R.id.tv_ok);
        waitFor("saved", diag::isFinishing);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // Uploads keep selection order: the first key is the red PNG, compared exactly. The second
        // is the blue JPEG, compared with a tolerance.
        List<String> keys = serverImages().get(0);
        assertEquals(2, keys.size());
        assertEquals(Color.RED, uploadedColor(keys.get(0)));
        int blue = uploadedColor(keys.get(1));
        assertTrue(Integer.toHexString(blue), Color.blue(blue) > 240 && Color.red(blue) < 16);

        returnResult(diag, record);
        // The test expects the new diagnosis at row 1 of the record list once the list reloads.
        waitFor("new record", () -> "北京协和医院".equals(((TextView) row(record, 1).findViewById(R.id.tv_hospital)).getText().toString()));
        GridView shown = row(record, 1).findViewById(R.id.gv_photos);
        assertEquals(2, shown.getCount());
        // Waits until the first photo is fetched back from the server and shows red.
        waitFor("photo from the server", () -> {
            ImageView photo = row(record, 1).findViewById(R.id.gv_photos).findViewById(R.id.iv_photo);
            Drawable d = photo.getDrawable();
            return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getPixel(0, 0) == Color.RED;
        });

        DiagnosisRecordActivity edit = modify(record, 1);
        assertEquals("过敏性哮喘", text(edit, R.id.et_illness));
        click(edit, R.id.rl_time);
        ((DatePicker) popup().findViewById(R.id.dp_date)).updateDate(2024, 2, 1);
        popup().findViewById(R.id.tv_pop_ok).performClick();
        assertEquals("2024-03-01", text(edit, R.id.tv_time));
        GridView editPhotos = edit.findViewById(R.id.gv_photos);
        // Position 0 in edit mode opens the viewer on the red photo. Deleting it and going back
        // leaves one photo plus the add cell.
        tap(editPhotos, 0);
        ImageActivity viewer = follow(ImageActivity.class);
        click(viewer, R.id.iv_delete);
        click(viewer, R.id.iv_back);
        returnResult(viewer, edit);
        assertEquals(2, editPhotos.getCount());
        click(edit, R.id.tv_ok);
        waitFor("edited", edit::isFinishing);
        // After the edit, only the blue picture's key remains on the record.
        keys = serverImages().get(0);
        assertEquals(1, keys.size());
        blue = uploadedColor(keys.get(0));
        assertTrue(Integer.toHexString(blue), Color.blue(blue) > 240 && Color.red(blue) < 16);
        // The time is stored in whole seconds of local midnight on the chosen date: millis divided
        // by 1000.
        assertTrue(server.dump("diagnosis").contains("\"time\":" + new GregorianCalendar(2024, 2, 1).getTimeInMillis() / 1000));
    }

    @Test
    public void job46_viewPhotosFullScreen() {
        HealthRecordActivity record = openRecord();
        // Row 1 is a seeded diagnosis with two pictures.
        GridView shown = row(record, 1).findViewById(R.id.gv_photos);
        assertEquals(2, shown.getCount());
        // Tapping the second picture opens the viewer at 2/2. Viewing from the record screen hides
        // the delete button.
        tap(shown, 1);
        ImageActivity viewer = follow(ImageActivity.class);
        assertEquals("2/2", text(viewer, R.id.tv_current_index));
        assertEquals(View.GONE, viewer.findViewById(R.id.iv_delete).getVisibility());
        // Waits until the viewer's bitmap, fetched from the server, matches the seeded picture's
        // fixed colour value.
        waitFor("picture from the server", () -> shownColor(viewer.findViewById(R.id.iv_photo)) == 0xffbcaaa4);
        click(viewer, R.id.iv_back);
        assertTrue(viewer.isFinishing());

        DiagnosisRecordActivity diag = modify(record, 1);
        assertEquals("修改诊疗记录", text(diag, R.id.tv_title));
        GridView photos = diag.findViewById(R.id.gv_photos);
        // In edit mode the grid adds the add cell to the two photos, and position 0 now opens the
        // first picture with delete visible.
        assertEquals(3, photos.getCount());
        tap(photos, 0);
        ImageActivity editor = follow(ImageActivity.class);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.iv_delete).getVisibility());
        assertEquals("1/2", text(editor, R.id.tv_current_index));
        click(editor, R.id.iv_delete);
        // Deleting leaves one picture, so the index becomes 1/1. On return the grid shrinks to one
        // photo plus the add cell.
        assertEquals("1/1", text(editor, R.id.tv_current_index));
        click(editor, R.id.iv_back);
        returnResult(editor, diag);
        assertEquals(2, photos.getCount());
    }

    @Test
    public void diagnosis_deleteAsksFirst_thenGoneFromServerAndList() {
        HealthRecordActivity record = openRecord();
        assertEquals("支气管哮喘", ((TextView) row(record, 1).findViewById(R.id.tv_illness)).getText().toString());
        DiagnosisRecordActivity diag = modify(record, 1);
        assertEquals("广州呼吸疾病研究所", text(diag, R.id.et_hospital));
        click(diag, R.id.bt_delete);
        // Cancelling must leave the server list non-empty: a dump starting with "[{" still holds
        // at least one object.
        popup().findViewById(R.id.bt_cancel).performClick();
        assertEquals("[{", server.dump("diagnosis").substring(0, 2));
        click(diag, R.id.bt_delete);
        popup().findViewById(R.id.bt_delete).performClick();
        waitFor("deleted", diag::isFinishing);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", server.dump("diagnosis"));
        returnResult(diag, record);
        // Only one row remains once the deleted diagnosis is gone from the list.
        waitFor("list without the record", () -> ((ListView) record.findViewById(R.id.lv_content)).getCount() == 1);
    }

    @Test
    public void olderScreensOpen_andEditorsCloseWithoutData() {
        main = loginToMain();
        // Launches the older record screen directly and waits for its height to load before
        // editing the remark.
        healthDanganActivity older = launch(healthDanganActivity.class);
        waitFor("older record", () -> !text(older, R.id.healthdangan_height_text).isEmpty());
        click(older, R.id.healthdangan_remark);
        healthDanganRemarkActivity remark = follow(healthDanganRemarkActivity.class);
        type(remark, R.id.healthdangan_remark_edit, "常年鼻炎");
        click(remark, R.id.healthdanganremark_submit);
        returnResult(remark, older);
        click(older, R.id.healthdangan_save);
        waitFor("remark saved", () -> server.dump("healthrecords").contains("\"note\":\"常年鼻炎\""));
        // The add and modify forms of the older entry screen are opened with hand-built extras and
        // must stay open.
        Intent add = new Intent(main, healthDanganAddjiluActivity.class).putExtra("from", "add").putExtra("hid", "1");
        assertFalse(launch(healthDanganAddjiluActivity.class, add).isFinishing());
        Intent modify = new Intent(main, healthDanganAddjiluActivity.class).putExtra("from", "modify").putExtra("did", "1");
        assertFalse(launch(healthDanganAddjiluActivity.class, modify).isFinishing());

        // An unknown record id closes the diagnosis editor at once, and so does an image viewer
        // given an empty key list.
        Intent unknown = new Intent(main, DiagnosisRecordActivity.class).putExtra("record_id", "999");
        assertTrue(launch(DiagnosisRecordActivity.class, unknown).isFinishing());
        Intent none = new Intent(main, ImageActivity.class).putStringArrayListExtra("image_keys", new ArrayList<String>());
        assertTrue(launch(ImageActivity.class, none).isFinishing());
    }
}
