/*
 * Lets the user pick a birth date on three wheel pickers and submits it with the rest of the
 * shared health record. The date lives in HealthRecordInfoManager.mHealthRecordInfo as seconds
 * since the epoch. Every refreshDatePicker call writes the shown date back there, and
 * getDateFromPicker rebuilds a Calendar from the three wheels whenever one of them changes.
 * onCreate must fill the year and month lists in initDatePicker before initData selects the stored
 * date. The next button submits the record through ClientManager, then restarts the app at
 * MainActivity as a new task.
 */
package com.sydenix.ubreath.patient.actuser;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.MainActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.HealthRecordInfoManager;
import com.sydenix.ubreath.patient.core.data.HealthRecordInfo;
import com.sydenix.ubreath.patient.widget.PickerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class huanzheBirthdayActivity extends BaseActivity {

    private TextView tv_next;
    private TextView tv_pre;
    private ProgressBar pb_watting;
    private ImageView iv_sex;

    private PickerView pv_year;
    private PickerView pv_month;
    private PickerView pv_date;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_huanzhe_birthday);
        initView();
        initOnAction();
        initDatePicker();
        initData();
    }

    private void initView() {
        tv_pre = (TextView) findViewById(R.id.tv_pre);
        tv_next = (TextView) findViewById(R.id.tv_next);
        pb_watting = (ProgressBar) findViewById(R.id.pb_watting);
        iv_sex = (ImageView) findViewById(R.id.iv_sex);
    }

    private void initOnAction() {
        tv_pre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the progress bar is visible a submission is in flight, so both buttons
                // ignore taps.
                if (pb_watting.getVisibility() != View.VISIBLE) {
                    finish();
                    overridePendingTransition(R.anim.backin, R.anim.backout);
                }
            }
        });

        tv_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pb_watting.getVisibility() != View.VISIBLE) {
                    if (HealthRecordInfoManager.mHealthRecordInfo.getBirthday() == 0) {
                        Toast.makeText(getBaseContext(), "请选择生日", Toast.LENGTH_SHORT).show();
                    } else {
                        submitHealthRecord();
                    }
                }
            }
        });
    }

    private void initData() {
        Calendar cal = Calendar.getInstance();
        // A birthday of 0 means none has been chosen yet, so the pickers open on today's date
        // instead of the epoch.
        if (HealthRecordInfoManager.mHealthRecordInfo.getBirthday() != 0) {
            cal.setTimeInMillis(HealthRecordInfoManager.mHealthRecordInfo.getBirthday() * 1000L);
        }
        // Because refreshDatePicker stores the date it shows, this call replaces a 0 birthday with
        // the current time in seconds.
        refreshDatePicker(cal, true, true, true);
        if (HealthRecordInfoManager.mHealthRecordInfo.getSex() == 0) {
            iv_sex.setImageResource(R.drawable.man);
        } else {
            iv_sex.setImageResource(R.drawable.women);
        }
    }

    /**
     * The visibility check lets only one request run at a time; either callback hides the bar
     * again, which re-enables the buttons.
     */
    private synchronized void submitHealthRecord() {
        if (pb_watting.getVisibility() != View.VISIBLE) {
            pb_watting.setVisibility(View.VISIBLE);
            ClientManager.getIntance().submitHealthRecord(HealthRecordInfoManager.mHealthRecordInfo, new HealthRecordInfoManager.HealthRecordCallback() {
                @Override
                public void callback(HealthRecordInfo healthRecordInfo) {
                    // On success the task is cleared and MainActivity becomes its new root, so
                    // back cannot return to the record steps.
                    Intent intent = new Intent(getBaseContext(), MainActivity.class);
                    Log.e("BIRTHDAY","SUBMIT BIRTHDAY = " + new SimpleDateFormat("yyyy-MM-dd").format(healthRecordInfo.getBirthday() * 1000L));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                    pb_watting.setVisibility(View.GONE);
                }

                @Override
                public void onFailed(String msg) {
                    pb_watting.setVisibility(View.GONE);
                    // A failure that carries a message shows nothing here; only a null message is
                    // reported as a network problem.
                    if (msg == null) {
                        Toast.makeText(getBaseContext(), "网络不给力", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private void initDatePicker() {
        pv_year = (PickerView) findViewById(R.id.pv_year);
        pv_date = (PickerView) findViewById(R.id.pv_date);
        pv_month = (PickerView) findViewById(R.id.pv_month);

        List<String> years = new ArrayList<>();
        // Years 1900 through 2049, because the upper bound is exclusive.
        for (int i = 1900; i < 2050; i++) {
            years.add(String.valueOf(i));
        }
        pv_year.setData(years);

        List<String> months = new ArrayList<>();
        // Months are shown as 1 to 12, one more than Calendar's zero-based MONTH.
        for (int i = 1; i <= 12; i++) {
            months.add(String.valueOf(i));
        }
        pv_month.setData(months);

        Calendar cal = Calendar.getInstance();
        // Selects the stored birthday before initData runs. With a birthday of 0 this shows the
        // epoch, and the stored value stays 0 because that time converts back to 0 seconds.
        cal.setTimeInMillis(HealthRecordInfoManager.mHealthRecordInfo.getBirthday() * 1000L);
        refreshDatePicker(cal, true, true, true);

        pv_year.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(String text, int position) {
                // Each listener passes false for its own wheel so the user's choice is not reset.
                // A year or month change also rebuilds the day list, because the number of days
                // may differ.
                refreshDatePicker(getDateFromPicker(), false, true, true);
            }
        });
        pv_month.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(String text, int position) {
                refreshDatePicker(getDateFromPicker(), true, false, true);
            }
        });
        pv_date.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(String text, int position) {
                refreshDatePicker(getDateFromPicker(), true, true, false);
            }
        });
    }

    private Calendar getDateFromPicker() {
        // The chosen day may exceed the new month's length. For example, day 31 followed by month
        // 2 of 2021 is clamped below to 28.
        int year = Integer.valueOf(pv_year.getSelected());
        int month = Integer.valueOf(pv_month.getSelected()) - 1;
        int date = Integer.valueOf(pv_date.getSelected());
        // Starts from the current instant, so the result's hours, minutes and seconds come from
        // the time of the call.
        Calendar cal = Calendar.getInstance();
        // start from the first day so a short month does not roll over into the next one
        cal.set(Calendar.DATE, 1);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        if (date > cal.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            date = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
        cal.set(Calendar.DATE, date);

        return cal;
    }

    /**
     * The three flags choose which wheels are re-selected. The day list is rebuilt from the
     * month's real length, so February 2020 gets 29 entries and February 2021 gets 28.
     */
    private void refreshDatePicker(Calendar cal, boolean refreshYear, boolean refreshMonth, boolean refreshDate) {
        if (refreshYear) {
            pv_year.setSelected(String.valueOf(cal.get(Calendar.YEAR)));
            Log.e("BIRTHDAY","REFRESH YEAR = " + pv_year.getSelected());
        }
        if (refreshMonth) {
            pv_month.setSelected(String.valueOf(cal.get(Calendar.MONTH) + 1));
        }
        if (refreshDate) {
            List<String> dates = new ArrayList<>();
            int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            for (int i = 1; i <= days; i++) {
                dates.add(String.valueOf(i));
            }
            pv_date.setData(dates);
            pv_date.setSelected(String.valueOf(cal.get(Calendar.DATE)));
        }
        // Stores the date as whole seconds, dropping the milliseconds, whichever wheels were
        // refreshed.
        HealthRecordInfoManager.mHealthRecordInfo.setBirthday(cal.getTimeInMillis() / 1000);
    }
}
