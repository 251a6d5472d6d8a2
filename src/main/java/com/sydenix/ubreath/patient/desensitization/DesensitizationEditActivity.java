/*
 * Runs the screen that adds or edits a single desensitization injection record: choosing the
 * injection number, dose, date and time, the reminder switch and a note. onCreate binds the views,
 * builds the pickers, attaches the listeners and then loads the data, and the listeners and
 * setUpToView depend on the fields that the earlier steps fill. Every picker, the checkbox and the
 * note watcher change the shared working record mDesensitization, and after each change
 * setUpToView redraws every field from that record. Save and delete hand the record to
 * ClientManager with a callback, use the progress bar as a busy flag, and report the outcome to
 * the caller through result extras.
 */
package com.sydenix.ubreath.patient.desensitization;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.CommonCallback;
import com.sydenix.ubreath.patient.core.data.DesensitizationInfo;
import com.sydenix.ubreath.patient.util.CommonUtils;
import com.sydenix.ubreath.patient.util.StateCode;
import com.sydenix.ubreath.patient.widget.DatePopupWindowHolder;
import com.sydenix.ubreath.patient.widget.DateTimePopupWindowHolder;
import com.sydenix.ubreath.patient.widget.MessagePopupWindowHolder;
import com.sydenix.ubreath.patient.widget.PopupWindowHolder;
import com.sydenix.ubreath.patient.widget.PopupWindowHolder.OnPopupSelectedListener;
import com.sydenix.ubreath.patient.widget.TimePopupWindowHolder;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 编辑脱敏针记录的界面
 */
public class DesensitizationEditActivity extends BaseActivity {

    private TextView cancelTextView;

    private TextView injectNumberTextView;

    private TextView bottleNumberTextView;

    private TextView doseTextView;

    private TextView dateTextView;

    private TextView timeTextView;

    private CheckBox noticeCheckBox;

    private EditText noteEditText;

    private TextView noteCountTextView;

    private TextView okTextView;

    private View deleteView;

    private ScrollView contentScrollView;

    private ProgressBar waittingProgressBar;

    private TextView titleTextView;

    private View injectNumberView;

    private View doseView;

    private View timeView;

    private View dateView;

    /**
     * The working record for this screen. It stays null until initData runs, and every listener
     * reads it. Its time field is in seconds, so it is multiplied by 1000 wherever Calendar or a
     * formatter needs milliseconds.
     */
    private DesensitizationInfo mDesensitization;

    private PopupWindowHolder injectNumberPop;

    private PopupWindowHolder dosePop;

    private DateTimePopupWindowHolder dateTimePop;

    private TimePopupWindowHolder timePop;

    private DatePopupWindowHolder datePop;

    /**
     * Formats the time of day in 24-hour form, so a time a little after two in the afternoon shows
     * as "14:05".
     */
    private SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm");

    private MessagePopupWindowHolder deletePop;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must be set before initView, because findViewById returns null when no
        // content view is set.
        setContentView(R.layout.activity_desensitization_edit);
        // 初始化控件
        initView();
        // 初始化对话框
        initPop();
        // 初始化动作
        initOnAction();
        // 初始化数据，并同步到界面
        initData();
    }

    private void initView() {
        cancelTextView = (TextView) findViewById(R.id.tv_cancel);
        injectNumberTextView = (TextView) findViewById(R.id.tv_injection_number);
        bottleNumberTextView = (TextView) findViewById(R.id.tv_bottle_number);
        doseTextView = (TextView) findViewById(R.id.tv_injection_dose);
        dateTextView = (TextView) findViewById(R.id.tv_date);
        timeTextView = (TextView) findViewById(R.id.tv_time);
        noticeCheckBox = (CheckBox) findViewById(R.id.cb_notice);
        noteEditText = (EditText) findViewById(R.id.et_note);
        noteCountTextView = (TextView) findViewById(R.id.tv_note_count);
        okTextView = (TextView) findViewById(R.id.tv_ok);
        deleteView = findViewById(R.id.ll_delete);
        contentScrollView = (ScrollView) findViewById(R.id.sv_content);
        waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);
        titleTextView = (TextView) findViewById(R.id.tv_title);
        injectNumberView = findViewById(R.id.rl_injection_number);
        doseView = findViewById(R.id.rl_injection_dose);
        timeView = findViewById(R.id.rl_time);
        dateView = findViewById(R.id.rl_date);
        // Uses noteEditText's window token, so it has to run after noteEditText is looked up.
        hideKeyBoard();
    }

    private void initOnAction() {
        // 取消
        cancelTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });

        // 备注
        noteEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows how many characters the note has against 200. A 37-character note shows
                // "37/200".
                noteCountTextView.setText(String.format("%d/200", s.length()));
                // Keeps the record's note in step with the field. This also runs when setUpToView
                // sets the note text, and it then writes back the same value.
                mDesensitization.setNote(s.toString());

            }
        });

        // 选择针数
        injectNumberView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                int num;
                // 设置默认选中值
                if (mDesensitization.getInjectNumber() == 0) {
                    num = 1;
                } else {
                    num = mDesensitization.getInjectNumber();
                }
                hideKeyBoard();
                injectNumberPop.setSelected("第" + num + "针");
                injectNumberPop.update(getWindow().getDecorView());
            }
        });

        // 剂量选择
        doseView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyBoard();
                // The dose is stored without its unit, so "ml" is appended to match the picker
                // entries. For example, "0.4" becomes "0.4ml".
                dosePop.setSelected(mDesensitization.getDose() + "ml");
                dosePop.update(getWindow().getDecorView());
            }
        });

        // 是否提醒的选择
        noticeCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This also fires when setUpToView calls setChecked, and it then stores the value
                // the record already has.
                mDesensitization.setNotice(isChecked);
            }
        });

        // 注射时间的选择
        timeView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyBoard();
                // Converts the record's time from seconds to milliseconds so the picker opens on
                // the record's current time of day.
                timePop.setSelectTime(mDesensitization.getTime() * 1000l);
                timePop.update(getWindow().getDecorView());
            }
        });

        // 注射日期的选择
        dateView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyBoard();
                // Opens on the record's current day, using the same seconds-to-milliseconds
                // conversion as the time picker.
                datePop.setSelectTime(mDesensitization.getTime() * 1000l);
                datePop.update(getWindow().getDecorView());
            }
        });

        // 完成
        okTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A null id marks a record that has not been saved yet, so the analytics event is
                // counted only when adding.
                if (mDesensitization.getId() == null) {
                    MobclickAgent.onEvent(getBaseContext(), "add_desense_click_save");
                }
                // A record cannot be saved while the injection number is still 0. A toast is shown
                // instead and nothing is sent.
                if (mDesensitization.getInjectNumber() == 0) {
                    Toast.makeText(getBaseContext(), "请选择针数", Toast.LENGTH_SHORT).show();
                } else {
                    addOrEditDensitization();
                }
            }
        });
        // Only shows a confirmation popup; the actual delete waits for the user to confirm in
        // deletePop. For new records initData hides deleteView, so this click cannot happen.
        deleteView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyBoard();
                deletePop.update(getWindow().getDecorView());
            }
        });
    }

    /**
     * 初始化弹窗
     */
    private void initPop() {
        // 打针针数的popupWindow
        injectNumberPop = new PopupWindowHolder(getBaseContext());
        // Builds 100 labels, from "第1针" to "第100针". The parser in onSelect below depends on this
        // exact format.
        List<String> data = new ArrayList<String>();
        for (int i = 1; i <= 100; i++) {
            data.add(String.format("第%d针", i));
        }
        injectNumberPop.setData(data);
        injectNumberPop.setOnPopupSelectedListener(new OnPopupSelectedListener() {

            @Override
            public void onSelect(String select) {
                // Drops the one-character prefix and the one-character suffix and parses the rest.
                // "第12针" becomes "12" and then 12. A label in any other format would make
                // Integer.valueOf throw.
                int num = Integer.valueOf(select.substring(1, select.length() - 1));
                mDesensitization.setInjectNumber(num);
                setUpToView();
            }

            @Override
            public void onCancel() {

            }
        });

        // 剂量的popupWindow
        dosePop = new PopupWindowHolder(getBaseContext());
        List<String> data1 = new ArrayList<String>();
        data1.add("0.2ml");
        data1.add("0.4ml");
        data1.add("0.6ml");
        data1.add("0.8ml");
        data1.add("1.0ml");
        dosePop.setData(data1);
        dosePop.setOnPopupSelectedListener(new OnPopupSelectedListener() {

            @Override
            public void onSelect(String select) {
                // Removes the two-character "ml" suffix before storing, so "0.6ml" is saved as
                // "0.6". setUpToView adds " ml" back when it displays the dose.
                mDesensitization.setDose(select.substring(0, select.length() - 2));
                setUpToView();
            }

            @Override
            public void onCancel() {

            }
        });

        // 时间和日期的选择的popupWindow
        dateTimePop = new DateTimePopupWindowHolder(getBaseContext());
        dateTimePop.setOnPopupSelectedListener(new OnPopupSelectedListener() {

            @Override
            public void onSelect(String select) {

            }

            @Override
            public void onCancel() {

            }
        });

        timePop = new TimePopupWindowHolder(getBaseContext());
        timePop.setOnPopupSelectedListener(new OnPopupSelectedListener() {

            @Override
            public void onSelect(String select) {
                // The picker returns a millisecond timestamp as a string. Only the hour, minute
                // and second are taken from it and placed on the record's existing day. A record
                // at 08:30:00 with 21:15:00 picked becomes 21:15:00 on that same day.
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(Long.valueOf(select));
                Calendar c1 = Calendar.getInstance();
                c1.setTimeInMillis(mDesensitization.getTime() * 1000l);
                c1.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY));
                c1.set(Calendar.MINUTE, c.get(Calendar.MINUTE));
                c1.set(Calendar.SECOND, c.get(Calendar.SECOND));
                // Divides by 1000 to return to seconds, which drops any leftover milliseconds.
                mDesensitization.setTime(c1.getTimeInMillis() / 1000);
                setUpToView();
            }

            @Override
            public void onCancel() {

            }
        });

        datePop = new DatePopupWindowHolder(getBaseContext());
        datePop.setOnPopupSelectedListener(new OnPopupSelectedListener() {

            @Override
            public void onSelect(String select) {
                // The reverse of the time picker: the picked day is kept and the record's hour,
                // minute and second are copied onto it, so changing the date never moves the time
                // of day.
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(Long.valueOf(select));
                Calendar c1 = Calendar.getInstance();
                c1.setTimeInMillis(mDesensitization.getTime() * 1000l);
                c.set(Calendar.HOUR_OF_DAY, c1.get(Calendar.HOUR_OF_DAY));
                c.set(Calendar.MINUTE, c1.get(Calendar.MINUTE));
                c.set(Calendar.SECOND, c1.get(Calendar.SECOND));
                mDesensitization.setTime(c.getTimeInMillis() / 1000);
                setUpToView();
            }

            @Override
            public void onCancel() {

            }
        });

        // Confirming this popup is the only path to deleteDesensitization.
        deletePop = new MessagePopupWindowHolder(getBaseContext()).setMessage("确定要删除该脱敏针记录吗?");
        deletePop.setOnPopupSelectedListener(new OnPopupSelectedListener() {

            @Override
            public void onSelect(String select) {
                deleteDesensitization();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * 隐藏键盘
     */
    private void hideKeyBoard() {
        // Closes the soft keyboard so it does not cover a popup that is about to open. Flag 0 asks
        // for no special hide behavior.
        InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(noteEditText.getWindowToken(), 0); // 强制隐藏键盘
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // The presence of the "id" extra decides between adding a new record and editing a stored
        // one.
        String desId = getIntent().getStringExtra("id");
        if (desId == null) {
            // 添加脱敏针记录
            mDesensitization = new DesensitizationInfo(null);
            // A new record starts at the current moment, stored in seconds, with the reminder
            // turned on. Its injection number stays 0 until one is picked.
            mDesensitization.setTime(Calendar.getInstance().getTimeInMillis() / 1000);
            mDesensitization.setNotice(true);
            deleteView.setVisibility(View.GONE);
            titleTextView.setText("添加脱敏针记录");
        } else {
            // 编辑脱敏针记录
            DesensitizationInfo des = ClientManager.getIntance().getDesensitization(desId);
            // 修改副本
            mDesensitization = des.copy();
        }
        // Fills every field once the record exists. This also triggers the note watcher and the
        // checkbox listener.
        setUpToView();

    }

    /**
     * 显示所有数据
     */
    private synchronized void setUpToView() {
        // An injection number of 0 means none is chosen, so the field is left blank rather than
        // showing "第0针".
        if (mDesensitization.getInjectNumber() == 0) {
            injectNumberTextView.setText("");
        } else {
            injectNumberTextView
                    .setText(String.format("第%d针", mDesensitization.getInjectNumber()));
        }

        // The bottle number is only displayed here. No picker on this screen changes it, and 0 is
        // shown as blank.
        if (mDesensitization.getBottleNumber() == 0) {
            bottleNumberTextView.setText("");

        } else {
            bottleNumberTextView.setText(String.format("%d号瓶", mDesensitization.getBottleNumber()));
        }
        // An empty dose string is shown as blank. For example, "0.8" is shown as "0.8 ml".
        if (mDesensitization.getDose().length() == 0) {
            doseTextView.setText("");

        } else {
            doseTextView.setText(mDesensitization.getDose() + " ml");
        }
        dateTextView.setText(CommonUtils.getRemindDateString(mDesensitization.getTime() * 1000l));
        timeTextView.setText(mTimeFormat.format(mDesensitization.getTime() * 1000l));
        noticeCheckBox.setChecked(mDesensitization.isNotice());
        noteEditText.setText(mDesensitization.getNote());
    }

    /**
     * 添加或编辑脱敏针记录
     */
    private synchronized void addOrEditDensitization() {
        // While the progress bar is visible, a request is already in progress, so repeated taps on
        // save do not send a second request.
        if (waittingProgressBar.getVisibility() != View.VISIBLE) {
            waittingProgressBar.setVisibility(View.VISIBLE);
            // 保存备注
            mDesensitization.setNote(noteEditText.getText().toString());
            ClientManager.getIntance().addOrEditDesensitization(mDesensitization,
                    new CommonCallback() {

                        @Override
                        public void onSuccess() {
                            waittingProgressBar.setVisibility(View.GONE);
                            Toast.makeText(getApplicationContext(), "提交成功", Toast.LENGTH_SHORT).show();
                            Intent data = new Intent();
                            data.putExtra("modify", true);
                            // The "create" extra is added only when the working record still has
                            // no id at this point, which lets the caller tell an add from an edit.
                            if (mDesensitization.getId() == null) {
                                data.putExtra("create", true);
                            }
                            setResult(Activity.RESULT_OK, data);
                            // When the caller sets "back2list", the list screen is opened before
                            // this screen closes.
                            if (getIntent().getBooleanExtra("back2list", false)) {// 是否需要跳到列表界面
                                Intent intent = new Intent(getBaseContext(),
                                        DesensitizationListActivity.class);
                                startActivity(intent);
                            }
                            finish();
                            overridePendingTransition(R.anim.backin, R.anim.backout);
                        }

                        @Override
                        public void onError(String state) {
                            // Hides the progress bar again so that save can be retried, then shows
                            // the error for the returned state.
                            waittingProgressBar.setVisibility(View.GONE);
                            StateCode.alertError(state, getBaseContext());
                        }
                    });
        }
    }

    /**
     * Uses the same busy-flag guard as saving. On success it returns only the "delete" extra and
     * closes the screen; on error it clears the busy flag and shows the error.
     */
    private void deleteDesensitization() {
        if (waittingProgressBar.getVisibility() != View.VISIBLE) {
            waittingProgressBar.setVisibility(View.VISIBLE);
            ClientManager.getIntance().deleteDesensitization(mDesensitization,
                    new CommonCallback() {

                        @Override
                        public void onSuccess() {
                            waittingProgressBar.setVisibility(View.GONE);
                            Toast.makeText(getApplicationContext(), "删除成功", Toast.LENGTH_SHORT).show();
                            Intent data = new Intent();
                            data.putExtra("delete", true);
                            setResult(Activity.RESULT_OK, data);
                            finish();
                            overridePendingTransition(R.anim.backin, R.anim.backout);
                        }

                        @Override
                        public void onError(String state) {
                            waittingProgressBar.setVisibility(View.GONE);
                            StateCode.alertError(state, getBaseContext());
                        }
                    });
        }
    }

}
