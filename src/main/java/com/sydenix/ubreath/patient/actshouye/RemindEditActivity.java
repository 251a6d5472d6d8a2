/*
 * Runs the screen for creating or editing one visit reminder, kept in mRemind, whose visit time
 * and alert time are both in epoch seconds. initData loads an existing reminder by the id passed
 * in the Intent, or seeds a new one with the current time. Every control and popup writes into
 * mRemind and then calls setUpView, so mRemind is always the single source the views are redrawn
 * from. Save checks that the title, date and time fields are filled, then sends mRemind through
 * ClientManager. Delete goes through a confirm popup first, and both operations return a result
 * Intent flag to the caller.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.CommonCallback;
import com.sydenix.ubreath.patient.core.data.RemindInfo;
import com.sydenix.ubreath.patient.util.ScreenUtils;
import com.sydenix.ubreath.patient.util.StateCode;
import com.sydenix.ubreath.patient.widget.DatePopupWindowHolder;
import com.sydenix.ubreath.patient.widget.MessagePopupWindowHolder;
import com.sydenix.ubreath.patient.widget.PopupWindowHolder;
import com.sydenix.ubreath.patient.widget.RemindThemePopupWindowHolder;
import com.sydenix.ubreath.patient.widget.RemindTimePopupWindowHolder;
import com.sydenix.ubreath.patient.widget.TimePopupWindowHolder;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 就诊编辑界面
 * 
 */
public class RemindEditActivity extends BaseActivity {
    /**
     * Request code compared in onActivityResult; the result carries the note text under the
     * "remark" extra.
     */
    private static final int REQ_CODE_NOTE = 1; // 调用摘要并请求返回码
    private TextView titleTextView; // 页面标题
    private TextView cancelTextView; // 取消按钮
    private TextView saveTextView; // 保存按钮
    private EditText titleEditText; // 就诊主题编辑框
    private ImageView titleImageView; // 就诊主题选择按钮
    private View dateView; // 选择日期区域
    private TextView dateTextView; // 就诊日期文本框
    private ImageView dateImageView; // 选择就诊日期按钮
    private View timeView; // 选择时间区域
    private TextView timeTextView; // 就诊时间文本框
    private CheckBox remindCheckBox; // 提醒选择框
    private EditText noteEditText; // 就诊摘要编辑框
    private TextView noteCountTextView; // 就诊摘要字数显示框
    private TextView remindTimeTextView; // 提醒时间文本框
    private View remindTimeView; // 提醒时间区域
    private View deleteView; // 删除按钮

    private ProgressBar waittingProgressBar; // 等待提示

    private PopupWindowHolder ph_time; // 时间选择窗口
    private PopupWindowHolder ph_date; // 日期选择窗口
    private PopupWindowHolder ph_theme; // 就诊主题选择窗口
    private PopupWindowHolder ph_time_after; // 几天后选择窗口
    private PopupWindowHolder ph_remind_time; // 提醒时间选择窗口
    private MessagePopupWindowHolder deletePop; // 删除确认窗口

    /**
     * These labels are both the items shown in ph_remind_time and the keys its onSelect compares
     * against, so a text changed here must stay identical in both places.
     */
    private String pre_0_min = "准时";
    private String pre_5_min = "提前5分钟";
    private String pre_10_min = "提前10分钟";
    private String pre_15_min = "提前15分钟";
    private String pre_30_min = "提前30分钟";
    private String pre_1_hour = "提前1小时";
    private String pre_2_hour = "提前2小时";
    private String pre_1_day = "提前1天";
    private String pre_2_day = "提前2天";

    /**
     * Starts empty; initData copies a stored reminder into it when one exists, and a null id
     * afterwards means the reminder is new.
     */
    private RemindInfo mRemind = new RemindInfo(null); // 当前编辑的就诊信息

    SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd"); // 日期格式化
    /**
     * Used for the time text, which setUpView prefixes with a morning or afternoon label based on
     * getHours.
     */
    private SimpleDateFormat mTimeFormat = new SimpleDateFormat("hh:mm"); // 时间格式化
    private SimpleDateFormat mDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be found before listeners and popups are wired, and initData runs last so
        // setUpView has both views and text watchers ready.
        setContentView(R.layout.activity_remind_edit);
        initView();
        initOnAction();
        initPop();
        initPopOnAction();
        initData();
    }

    /**
     * 初始化界面成员
     */
    private void initView() {
        titleTextView = (TextView) findViewById(R.id.tv_title);
        cancelTextView = (TextView) findViewById(R.id.tv_cancel);
        saveTextView = (TextView) findViewById(R.id.tv_save);
        titleEditText = (EditText) findViewById(R.id.et_title);
        titleImageView = (ImageView) findViewById(R.id.iv_title);
        dateView = findViewById(R.id.rl_date);
        dateTextView = (TextView) findViewById(R.id.tv_date);
        dateImageView = (ImageView) findViewById(R.id.iv_date);
        timeView = findViewById(R.id.rl_time);
        timeTextView = (TextView) findViewById(R.id.tv_time);
        remindCheckBox = (CheckBox) findViewById(R.id.cb_remind);
        noteEditText = (EditText) findViewById(R.id.et_note);
        noteCountTextView = (TextView) findViewById(R.id.tv_note_count);
        remindTimeTextView = (TextView) findViewById(R.id.tv_remind_time);
        remindTimeView = findViewById(R.id.rl_remind_time);
        deleteView = findViewById(R.id.rl_delete);

        waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);
        // Both edit fields are already bound above, so their window tokens can be read here.
        hideKeyBoard();
    }

    /**
     * 初始化界面动作
     */
    private void initOnAction() {
        cancelTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });

        titleImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyBoard();
                ph_theme.update(getWindow().getDecorView());
            }
        });

        dateView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyBoard();
                ((DatePopupWindowHolder) ph_date).setSelectTime(mRemind.getTime() * 1000);
                ph_date.update(getWindow().getDecorView());

            }
        });

        dateImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyBoard();
                // Opens the relative picker (days or weeks from now) rather than the calendar
                // picker opened from dateView.
                ph_time_after.update(getWindow().getDecorView());
            }
        });

        timeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyBoard();
                ((TimePopupWindowHolder) ph_time).setSelectTime(mRemind.getTime() * 1000);
                ph_time.update(getWindow().getDecorView());
            }
        });

        remindCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the alert on resets it to fire exactly at the visit time; setUpView then
                // shows that as the zero-offset label.
                if (isChecked) {
                    mRemind.setIsRemind(1);
                    mRemind.setRemindTime(mRemind.getTime());
                } else {
                    mRemind.setIsRemind(0);
                }
                setUpView(mRemind);
            }
        });

        remindTimeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyBoard();
                ph_remind_time.update(getWindow().getDecorView());
            }
        });

        noteEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Also runs when setUpView calls setText on the note field, so the counter stays
                // in sync after loading or after a note is returned.
                noteCountTextView.setText(String.format("%d/200", s.length()));
                mRemind.setNote(s.toString());
            }
        });

        saveTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mRemind.getId() == null) {
                    // Analytics event sent only when saving a reminder that has no id yet.
                    MobclickAgent.onEvent(getBaseContext(), "reminder_click_save");
                }
                // Validation checks title, then date, then time, stopping at the first empty
                // field; date and time are blank only when mRemind's time is 0.
                if (titleEditText.getText().toString().equals("")
                        | (titleEditText.getText().toString().equals(null))) {
                    new ScreenUtils().showAlert("未填写主题", true, RemindEditActivity.this);
                    return;
                } else if (dateTextView.getText().toString().equals("")
                        | (dateTextView.getText().toString().equals(null))) {
                    new ScreenUtils().showAlert("未选择日期", true, RemindEditActivity.this);
                    return;
                } else if (timeTextView.getText().toString().equals("")
                        | (timeTextView.getText().toString().equals(null))) {
                    new ScreenUtils().showAlert("未选择时间", true, RemindEditActivity.this);
                    return;
                } else {
                    // Title and note are copied from the fields again just before submitting, even
                    // though the watchers already keep them current.
                    mRemind.setTitle(titleEditText.getText().toString());
                    mRemind.setNote(noteEditText.getText().toString());
                    submitRemind();
                }

            }
        });

        deleteView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyBoard();
                deletePop.update(getWindow().getDecorView());
            }
        });

        titleEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the typed title in mRemind so the next setUpView, triggered by any popup,
                // writes it back instead of an older value.
                mRemind.setTitle(s.toString());
            }
        });
    }

    /**
     * 获取要编辑的信息并初始化视图
     */
    private void initData() {
        String id = getIntent().getStringExtra("remind_id");
        // When no stored reminder matches the id, or no id was passed, mRemind stays in its empty
        // initial state and is treated as new.
        RemindInfo remind = ClientManager.getIntance().getRemindInfoById(id);
        if (remind != null) {
            mRemind.copyFrom(remind);
        }
        if (mRemind.getId() == null) {
            titleTextView.setText("新建提醒");
            deleteView.setVisibility(View.GONE);
            // A new reminder defaults to now (milliseconds divided down to seconds), with the
            // alert on and set to fire at that same moment.
            mRemind.setTime(Calendar.getInstance().getTimeInMillis() / 1000);
            mRemind.setIsRemind(1);
            mRemind.setRemindTime(mRemind.getTime());
        } else {
            titleTextView.setText("编辑提醒");
            deleteView.setVisibility(View.VISIBLE);
        }
        setUpView(mRemind);
    }

    /**
     * 提交编辑好的信息
     */
    private synchronized void submitRemind() {
        // The progress bar's visibility doubles as a busy flag, so a second tap on save is ignored
        // while a request is still pending.
        if (waittingProgressBar.getVisibility() != View.VISIBLE) {
            waittingProgressBar.setVisibility(View.VISIBLE);
            ClientManager.getIntance().submitRemindInfo(mRemind, new CommonCallback() {

                @Override
                public void onSuccess() {
                    waittingProgressBar.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), "保存成功", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    // The extra is chosen by whether mRemind has an id when the callback runs,
                    // telling the caller whether this was a create or a modify.
                    if (mRemind.getId() == null) {
                        intent.putExtra("create", true);
                    } else {
                        intent.putExtra("modify", true);
                    }
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    overridePendingTransition(R.anim.backin, R.anim.backout);
                }

                @Override
                public void onError(String state) {
                    waittingProgressBar.setVisibility(View.GONE);
                    try {
                        if (state == null) {
                            new ScreenUtils().showAlert("网络不给力", true, RemindEditActivity.this);
                            return;
                        } else if ("10000".equals(state)) {
                            Toast.makeText(getApplicationContext(), "未修改", Toast.LENGTH_SHORT).show();
                            finish();
                            overridePendingTransition(R.anim.backin, R.anim.backout);
                        } else {
                            // Any other state string is turned into a message through StateCode
                            // and shown, and the screen stays open so the user can retry.
                            new ScreenUtils().showAlert(new StateCode().codemean(state), true, RemindEditActivity.this);
                            return;
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();

                    }

                }
            });
        }
    }

    /**
     * 删除当前的就诊信息
     */
    private synchronized void deleteRemind() {
        // Same busy-flag guard as submitRemind, so the request is sent only when no other request
        // is shown as running.
        if (waittingProgressBar.getVisibility() != View.VISIBLE) {
            waittingProgressBar.setVisibility(View.VISIBLE);
            ClientManager.getIntance().deleteRemindInfo(mRemind.getId(), new CommonCallback() {

                @Override
                public void onSuccess() {
                    waittingProgressBar.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), "删除成功", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    // The caller receives RESULT_OK with a "delete" flag, in contrast to the
                    // create or modify flags set on save.
                    intent.putExtra("delete", true);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    overridePendingTransition(R.anim.backin, R.anim.backout);
                }

                @Override
                public void onError(String state) {
                    waittingProgressBar.setVisibility(View.GONE);
                    if (state == null) {
                        new ScreenUtils().showAlert("网络不给力", true, RemindEditActivity.this);
                    } else {
                        // Unlike submitRemind, the raw state string is shown here without going
                        // through StateCode.
                        new ScreenUtils().showAlert("错误：" + state, true, RemindEditActivity.this);
                    }
                }
            });
        }
    }

    /**
     * 将就诊信息中的值显示到对应的控件中
     * 
     * @param remind 显示的就诊信息
     */
    private synchronized void setUpView(RemindInfo remind) {
        if (remind == null)
            return;
        // Every caller passes mRemind itself, so this assignment normally leaves the field
        // unchanged.
        mRemind = remind;

        // setText triggers the title and note watchers, which write the same values back into
        // mRemind.
        titleEditText.setText(mRemind.getTitle());
        // A time of 0 means unset and leaves both fields blank, which the save validation then
        // rejects.
        Date date = new Date(mRemind.getTime() * 1000);
        if (mRemind.getTime() != 0) {
            dateTextView.setText(mDateFormat.format(date));
            timeTextView.setText((date.getHours() < 12 ? "上午" : "下午") + " "
                    + mTimeFormat.format(date));
        } else {
            dateTextView.setText("");
            timeTextView.setText("");
        }
        noteEditText.setText(mRemind.getNote());
        if (mRemind.getIsRemind() == 0) {
            // setChecked fires the checkbox listener only when the state actually changes; that
            // listener updates mRemind and calls this method again.
            remindCheckBox.setChecked(false);
            remindTimeView.setVisibility(View.GONE);
        } else {
            Date remindDate = new Date(mRemind.getRemindTime() * 1000);
            remindCheckBox.setChecked(true);
            // The label comes from timeDev, which measures how far before the visit the alert
            // falls; for example an alert 30 minutes early shows the 30-minute label.
            remindTimeTextView.setText(timeDev(remindDate, date));
            remindTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 初始化各个选择窗口
     */
    private void initPop() {
        ph_time = new TimePopupWindowHolder(getBaseContext());
        ph_date = new DatePopupWindowHolder(getBaseContext());
        ((DatePopupWindowHolder) ph_date).setUnSelectPass();
        ph_remind_time = new PopupWindowHolder(getBaseContext());
        List<String> data = new ArrayList<String>();
        data.add(pre_0_min);
        data.add(pre_5_min);
        data.add(pre_10_min);
        data.add(pre_15_min);
        data.add(pre_30_min);
        data.add(pre_1_hour);
        data.add(pre_2_hour);
        data.add(pre_1_day);
        data.add(pre_2_day);
        // The order of this list sets the order the offset choices appear in the popup.
        ph_remind_time.setData(data);

        ph_theme = new RemindThemePopupWindowHolder(getBaseContext());
        ph_time_after = new RemindTimePopupWindowHolder(getBaseContext());
        deletePop = new MessagePopupWindowHolder(getBaseContext());
        // A single confirm popup is reused; its onSelect in initPopOnAction performs the delete.
        deletePop.setMessage("确定删除该就诊提醒吗?");
    }

    /**
     * 初始化各个选择窗口的动作
     */
    private void initPopOnAction() {
        ph_date.setOnPopupSelectedListener(new PopupWindowHolder.OnPopupSelectedListener() {

            @Override
            public void onCancel() {
            }

            @Override
            public void onSelect(String select) {
                Date date = new Date(mRemind.getTime() * 1000);
                // The picker returns epoch milliseconds as a string; only year, month and day are
                // taken from it, so the existing hour and minute are kept.
                Date selectDate = new Date(Long.valueOf(select));
                date.setYear(selectDate.getYear());
                date.setMonth(selectDate.getMonth());
                date.setDate(selectDate.getDate());
                // Goes through setTime so the alert moves together with the visit and keeps its
                // offset.
                setTime(date.getTime() / 1000);
                setUpView(mRemind);
            }
        });
        ph_time.setOnPopupSelectedListener(new PopupWindowHolder.OnPopupSelectedListener() {

            @Override
            public void onCancel() {
            }

            @Override
            public void onSelect(String select) {
                Date date = new Date(mRemind.getTime() * 1000);
                Date selectDate = new Date(Long.valueOf(select));

                // Mirror of the date handler: only hour, minute and second are copied, so the
                // chosen calendar day is kept.
                date.setHours(selectDate.getHours());
                date.setMinutes(selectDate.getMinutes());
                date.setSeconds(selectDate.getSeconds());
                setTime(date.getTime() / 1000);
                setUpView(mRemind);
            }
        });
        ph_theme.setOnPopupSelectedListener(new PopupWindowHolder.OnPopupSelectedListener() {

            @Override
            public void onCancel() {
            }

            @Override
            public void onSelect(String select) {
                // Maps the popup's keys to fixed Chinese titles; an unknown key leaves the title
                // as it was, and setUpView then shows it in the title field.
                if ("hospitalize".equals(select)) {
                    mRemind.setTitle("住院");
                } else if ("outpatient_visit".equals(select)) {
                    mRemind.setTitle("门诊复诊");
                } else if ("check".equals(select)) {
                    mRemind.setTitle("做检查");
                }
                setUpView(mRemind);
            }
        });
        ph_time_after.setOnPopupSelectedListener(new PopupWindowHolder.OnPopupSelectedListener() {

            @Override
            public void onCancel() {
            }

            @Override
            public void onSelect(String select) {
                // Relative choices count from the current moment, not from the reminder's existing
                // time, and any time of day already chosen is replaced.
                long currDate = (long) (Calendar.getInstance().getTimeInMillis() / 1000);
                long oneDay = 24 * 60 * 60;
                if ("2days".equals(select)) {
                    setTime(currDate + oneDay * 2);
                } else if ("4days".equals(select)) {
                    setTime(currDate + oneDay * 4);
                } else if ("1week".equals(select)) {
                    setTime(currDate + oneDay * 7);
                } else if ("2weeks".equals(select)) {
                    setTime(currDate + oneDay * 14);
                } else if ("3weeks".equals(select)) {
                    setTime(currDate + oneDay * 21);
                } else if ("1month".equals(select)) {
                    Date date = new Date(currDate * 1000);
                    // Month is 0-based, so December (11) rolls over to January of the next year;
                    // for example an 11 December date becomes 11 January.
                    if (date.getMonth() < 11) {
                        date.setMonth(date.getMonth() + 1);
                    } else {
                        date.setYear(date.getYear() + 1);
                        date.setMonth(0);
                    }
                    setTime(date.getTime() / 1000);
                }
                setUpView(mRemind);
            }
        });
        ph_remind_time.setOnPopupSelectedListener(new PopupWindowHolder.OnPopupSelectedListener() {

            @Override
            public void onCancel() {
            }

            @Override
            public void onSelect(String select) {
                // Offsets are subtracted from the visit time in seconds, e.g. for a visit at 36000
                // the 30-minute choice gives 36000 - 1800 = 34200.
                if (pre_0_min.equals(select)) {
                    mRemind.setRemindTime(mRemind.getTime());
                } else if (pre_5_min.equals(select)) {
                    mRemind.setRemindTime(mRemind.getTime() - 60 * 5);
                } else if (pre_10_min.equals(select)) {
                    mRemind.setRemindTime(mRemind.getTime() - 60 * 10);
                } else if (pre_15_min.equals(select)) {
                    mRemind.setRemindTime(mRemind.getTime() - 60 * 15);
                } else if (pre_30_min.equals(select)) {
                    mRemind.setRemindTime(mRemind.getTime() - 60 * 30);
                } else if (pre_1_hour.equals(select)) {
                    mRemind.setRemindTime(mRemind.getTime() - 60 * 60);
                } else if (pre_2_hour.equals(select)) {
                    mRemind.setRemindTime(mRemind.getTime() - 60 * 120);
                } else if (pre_1_day.equals(select)) {
                    mRemind.setRemindTime(mRemind.getTime() - 60 * 60 * 24);
                } else {
                    mRemind.setRemindTime(mRemind.getTime() - 60 * 60 * 48);
                }
                setUpView(mRemind);
            }
        });
        deletePop.setOnPopupSelectedListener(new PopupWindowHolder.OnPopupSelectedListener() {

            @Override
            public void onCancel() {
            }

            @Override
            public void onSelect(String select) {
                // Any selection from the confirm popup starts the delete, whatever string it
                // passes.
                deleteRemind();
            }
        });
    }

    /**
     * 隐藏输入法
     */
    private void hideKeyBoard() {
        // The keyboard is hidden from both edit fields, since it is not tracked which one has
        // focus.
        InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(titleEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(noteEditText.getWindowToken(), 0);
    }

    /**
     * 创建就诊信息后进行时间移动
     * 
     * @param time 移动到时间
     */
    private void setTime(long time) {
        // Keeps the alert offset when the visit moves: with time 1000, remindTime 700 and a new
        // time 5000, remindTime becomes 700 - 1000 + 5000 = 4700, still 300 s early.
        mRemind.setRemindTime(mRemind.getRemindTime() - mRemind.getTime() + time);
        mRemind.setTime(time);
    }

    /**
     * 计算两时间之间的差。不足一分钟，以准时显示；一小时内，以分钟显示；一天内，以小时显示；一天以上，以天显示；
     * 
     * @param dsmall 较小的时间
     * @param dbigger 较大的时间
     * @return 时间差描述
     */
    private String timeDev(Date dsmall, Date dbigger) {
        String result;
        // The gap is cut to whole minutes by integer division, so anything under 60 s reads as on
        // time.
        long dev = (dbigger.getTime() - dsmall.getTime()) / 1000 / 60;
        if (dev == 0) {
            result = "准时";
        } else if (dev < 60) {
            result = "提前" + dev + "分钟";
        } else {
            // Each unit step also truncates: 90 minutes shows as 1 hour, and 1500 minutes (25
            // hours) shows as 1 day; the preset choices of 120 and 2880 minutes come out as
            // exactly 2 hours and 2 days.
            dev = dev / 60;
            if (dev < 24) {
                result = "提前" + dev + "小时";
            } else {
                result = "提前" + dev / 24 + "天";
            }
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
        // Only an OK result redraws the view; a note request also replaces mRemind's note with the
        // returned "remark" text.
        if (responseCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case REQ_CODE_NOTE:
                mRemind.setNote(data.getStringExtra("remark"));
                break;
            }
            setUpView(mRemind);
        }
    }
}
