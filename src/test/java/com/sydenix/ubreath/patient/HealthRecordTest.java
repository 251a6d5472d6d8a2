package com.sydenix.ubreath.patient;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;

import com.sydenix.ubreath.patient.actshouye.HealthRecordActivity;
import com.sydenix.ubreath.patient.actshouye.healthDanganGuominActivity;
import com.sydenix.ubreath.patient.actshouye.healthDanganSingleaeditActivity;
import com.sydenix.ubreath.patient.widget.MyPickerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 43-46: the health record, the asthma description, diagnosis records with photos. */
public class HealthRecordTest extends AppTestBase {
    private MainActivity main;

    /** Me tab → 健康档案, once the record has loaded. */
    private HealthRecordActivity openRecord() {
        main = loginToMain();
        click(main, R.id.tv_tab_me);
        click(main, R.id.rl_health_record);
        HealthRecordActivity record = follow(HealthRecordActivity.class);
        waitFor("record", () -> !text(record, R.id.tv_user_name).isEmpty());
        return record;
    }

    /** The popup the screen showed last. */
    private static View popup() {
        PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pw.isShowing());
        return pw.getContentView();
    }

    /** Turns the popup's wheel to the value and taps 确定. */
    private static void pick(String value) {
        View p = popup();
        ((MyPickerView) p.findViewById(R.id.pv_pop_selector)).setSelected(value);
        p.findViewById(R.id.tv_pop_ok).performClick();
        idle();
    }

    @Test
    public void job43_editHealthRecord() {
        HealthRecordActivity record = openRecord();
        assertEquals("张三丰", text(record, R.id.tv_user_name));
        assertEquals("男", text(record, R.id.tv_sex));
        assertEquals("172cm", text(record, R.id.tv_height));

        click(record, R.id.fl_user_name);
        healthDanganSingleaeditActivity name = follow(healthDanganSingleaeditActivity.class);
        assertEquals("张三丰", text(name, R.id.healthda_singleedit_edit));
        type(name, R.id.healthda_singleedit_edit, "王五");
        click(name, R.id.healthdan_singleeidt_submit);
        returnResult(name, record);
        assertEquals("王五", text(record, R.id.tv_user_name));

        click(record, R.id.fl_height);
        pick("175cm");
        assertEquals("175cm", text(record, R.id.tv_height));

        click(record, R.id.fl_allergy);
        healthDanganGuominActivity allergy = follow(healthDanganGuominActivity.class);
        type(allergy, R.id.healthda_guomin_edit, "");
        click(allergy, R.id.healthda_guomin_6);
        click(allergy, R.id.healthda_guomin_submit);
        returnResult(allergy, record);
        assertEquals("尘螨 花粉 真菌", text(record, R.id.tv_allergy));

        click(record, R.id.iv_back);
        assertEquals("修改的信息还未保存,您确认现在返回么?", ((android.widget.TextView) popup().findViewById(R.id.tv_message)).getText().toString());
        popup().findViewById(R.id.tv_cancel).performClick();
        assertFalse(record.isFinishing());

        click(record, R.id.tv_save);
        waitFor("saved", record::isFinishing);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        String stored = server.dump("healthrecords");
        assertTrue(stored, stored.contains("\"name\":\"王五\"") && stored.contains("\"height\":175")
                && stored.contains("\"allergy\":\"尘螨 花粉 真菌\""));
        returnResult(record, main);
        assertEquals("王*", text(main, R.id.tv_name));

        click(main, R.id.rl_health_record);
        HealthRecordActivity again = follow(HealthRecordActivity.class);
        waitFor("record again", () -> "王五".equals(text(again, R.id.tv_user_name)));
        assertEquals("175cm", text(again, R.id.tv_height));
    }
}
