/*
 * Lets the user create or edit one medication record, stop or restart it, and save or delete it
 * through ClientManager. onCreate binds the views, builds the date, dosage, frequency and
 * delete-confirmation popups, wires the listeners, and then loads data. That order matters because
 * initData already calls dosagePop. Every edit goes into the working copy mMedicineRecord and is
 * redrawn by setUpView, while mOldRecord keeps the stored record so the stop and restart handlers
 * can reset the id and times from it. Saving validates the fields, sends the record, and returns a
 * create, modify or delete flag to the caller with RESULT_OK; while a request is pending, the
 * progress bar's visibility blocks a second one.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.CommonCallback;
import com.sydenix.ubreath.patient.core.data.MedicineRecordInfo;
import com.sydenix.ubreath.patient.util.ScreenUtils;
import com.sydenix.ubreath.patient.util.StateCode;
import com.sydenix.ubreath.patient.widget.DatePopupWindowHolder;
import com.sydenix.ubreath.patient.widget.DosagePopupWindowHolder;
import com.sydenix.ubreath.patient.widget.MessagePopupWindowHolder;
import com.sydenix.ubreath.patient.widget.PopupWindowHolder;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class MedicineRecordEditActivity extends BaseActivity {
    private static final int REQ_CODE_MEDICINE = 1;
    private static final int REQ_CODE_UNIT = 2;
    private static final int REQ_CODE_TIMES = 3;
    private static final int REQ_CODE_RATE = 4;
    private static final int REQ_CODE_NOTE = 5;
    private TextView cancelTextView;
    private TextView titleTextView;
    private TextView saveTextView;
    private TextView medicineTextView;
    private CheckBox medicineStateCheckBox;
    private TextView doseTextView;
    private TextView timesTextView;
    private TextView startTimeTextView;

    private TextView endTimeTextView;
    private EditText noteEditText;
    private TextView noteCountTextView;
    private TextView medicineStateTextView;
    private View medicineLayout;
    private View doseLayout;
    private View timesLayout;
    private View startTimeLayout;

    private View endTimeLayout;
    private View deleteLayout;
    private ProgressBar waittingProgressBar;
    /**
     * Tells the shared date popup's onSelect whether the picked date is the start time (true) or
     * the end time (false); the two date-row click handlers set it just before showing the popup.
     */
    private boolean mSetStartTime = true;
    private boolean mCheckedChanging = false;
    /**
     * Record times are kept in seconds, so every call that formats with this multiplies by 1000
     * first.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy年MM月dd日");
    /**
     * Working copy that every popup and listener writes into and that submit sends; setUpView
     * reassigns it, but every caller here passes this same object.
     */
    private MedicineRecordInfo mMedicineRecord = new MedicineRecordInfo(null);
    /**
     * Stored record looked up by the intent's mc_id, or null; nothing here writes to it, so the
     * restart and stop handlers can read its original id and times back.
     */
    private MedicineRecordInfo mOldRecord = null;
    private PopupWindowHolder datePop;
    private DosagePopupWindowHolder dosagePop;
    private PopupWindowHolder timesPop;
    private MessagePopupWindowHolder deletePop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medicine_record_edit);
        initView();
        initPop();
        initOnAction();
        initData();
    }

    private void initView(){
        cancelTextView=(TextView)findViewById(R.id.tv_cancel);
        titleTextView=(TextView)findViewById(R.id.tv_title);
        saveTextView =(TextView)findViewById(R.id.tv_save);
        medicineTextView=(TextView)findViewById(R.id.tv_medicine);
        medicineStateCheckBox=(CheckBox)findViewById(R.id.cb_medicine_state);
        doseTextView=(TextView)findViewById(R.id.tv_dose);
        timesTextView=(TextView)findViewById(R.id.tv_times);
        startTimeTextView=(TextView)findViewById(R.id.tv_start_time);
        endTimeTextView=(TextView)findViewById(R.id.tv_end_time);
        noteEditText=(EditText)findViewById(R.id.et_note);
        noteCountTextView=(TextView)findViewById(R.id.tv_note_count);
        medicineStateTextView=(TextView)findViewById(R.id.tv_medicine_state);
        medicineLayout=findViewById(R.id.rl_medicine_name);
        doseLayout=findViewById(R.id.rl_dose);
        timesLayout=findViewById(R.id.rl_times);
        startTimeLayout=findViewById(R.id.rl_start_time);
        endTimeLayout=findViewById(R.id.rl_end_time);
        deleteLayout=findViewById(R.id.rl_delete);
        waittingProgressBar=(ProgressBar)findViewById(R.id.pb_waitting);

        // This runs before initOnAction attaches the checked-change listener, so it does not
        // trigger the stop handler.
        medicineStateCheckBox.setChecked(false);

    }

    private void initOnAction(){
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            //返回
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });

        saveTextView.setOnClickListener(new View.OnClickListener() {
            //保存数据
            @Override
            public void onClick(View v) {
                // A null id means the record has never been saved, or the restart handler turned
                // it into a new one, so the analytics event counts only creations.
                if (mMedicineRecord.getId() == null) {
                    MobclickAgent.onEvent(getBaseContext(), "medicine_click_save");
                }
                submitMedicineRecord();
            }
        });

        deleteLayout.setOnClickListener(new View.OnClickListener() {
            //删除用药记录
            @Override
            public void onClick(View v) {
                deleteMedicineRecord();
            }
        });

        medicineStateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            //用药状态
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mCheckedChanging = true;
                if (isChecked) {
                    Log.e("MedicineEdit", "active record");
                    medicineStateTextView.setText("用药中");
                    // Restarting may turn the record into a new one; see reactiveMedicineRecord.
                    reactiveMedicineRecord();
                } else {
                    Log.e("MedicineEdit", "inactive record");
                    medicineStateTextView.setText("用药停止");
                    reinactiveMedicineRecord();
                }
                // Redraws the fields the handler above may have changed, such as the start time
                // and whether the end-time row is shown.
                setUpView(mMedicineRecord);
                mCheckedChanging = false;
            }
        });

        medicineLayout.setOnClickListener(new View.OnClickListener() {
            //点击药物名
            @Override
            public void onClick(View v) {
                // The chosen name comes back in onActivityResult under REQ_CODE_MEDICINE.
                Intent intent = new Intent(getBaseContext(), MedicineSelectActivity.class);
                intent.putExtra("medicine", mMedicineRecord.getMedicine());
                startActivityForResult(intent, REQ_CODE_MEDICINE);
            }
        });

        doseLayout.setOnClickListener(new View.OnClickListener() {
            //点击药物计量
            @Override
            public void onClick(View v) {
                hideKeyBoard();
                // Preselects using the same "dose unit" form, joined by one space, that
                // dosagePop's onSelect splits apart.
                dosagePop.setSelected(mMedicineRecord.getDose() + " " + mMedicineRecord.getUnit());
                dosagePop.update(getWindow().getDecorView());
            }
        });

        startTimeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both date rows share datePop, so this flag is what routes the picked date to the
                // start time rather than the end time.
                mSetStartTime = true;
                hideKeyBoard();
                datePop.update(getWindow().getDecorView());
            }
        });

        endTimeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mSetStartTime = false;
                hideKeyBoard();
                datePop.update(getWindow().getDecorView());
            }
        });

        timesLayout.setOnClickListener(new View.OnClickListener() {
            //点击药物次数
            @Override
            public void onClick(View v) {
                hideKeyBoard();
                timesPop.setSelected(mMedicineRecord.getRate());
                timesPop.update(getWindow().getDecorView());
            }
        });

        // setOnClickListener replaces the listener set earlier on this row, so a tap only opens
        // the confirmation popup, and deletion runs from deletePop's onSelect.
        deleteLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyBoard();
                deletePop.update(getWindow().getDecorView());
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
                // Shows the length against a limit of 100, e.g. "12/100" for twelve characters,
                // and keeps the record's note in step with the field.
                noteCountTextView.setText(String.format("%d/100", s.length()));
                mMedicineRecord.setNote(s.toString());
            }

        });
    }

    private void initData() {
        // mc_id is absent when adding a record, and its presence alone picks the add or edit
        // title.
        String mc_id = getIntent().getStringExtra("mc_id");
        mOldRecord = ClientManager.getIntance().getMedicineRecordById(mc_id);

        if (mc_id == null) {
            titleTextView.setText("添加用药");
            deleteLayout.setVisibility(View.GONE);
            // Defaults a new record's start to midnight at the start of today, in seconds; e.g.
            // opening the screen at 14:35 gives 00:00:00 of the same day.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            mMedicineRecord.setStartTime(cal.getTimeInMillis() / 1000);
        } else {
            titleTextView.setText("修改用药");
        }

        if (mOldRecord != null) {
            // mMedicineRecord stays a separate object from mOldRecord, so later setters on the
            // working copy leave the stored values readable by the stop and restart handlers.
            mMedicineRecord.copyFrom(mOldRecord);
        }

        setUpView(mMedicineRecord);

        // Fills the units from the cache first so the popup works at once, then refreshes them
        // when the load succeeds; a failed load only shows an error and keeps the cached units.
        dosagePop.setUnits(ClientManager.getIntance().getMedicineUnits());

        ClientManager.getIntance().loadMedicinesAndUnits(new CommonCallback() {

            @Override
            public void onSuccess() {
                dosagePop.setUnits(ClientManager.getIntance().getMedicineUnits());
            }

            @Override
            public void onError(String state) {
                StateCode.alertError(state, getBaseContext());
            }
        });

    }

    /**
     * Pushes each field of the record into the views and is called after every edit.
     */
    private synchronized void setUpView(MedicineRecordInfo record) {
        if (record != null) {
            mMedicineRecord = record;
            medicineTextView.setText(mMedicineRecord.getMedicine());
            medicineStateCheckBox.setChecked(!mMedicineRecord.isStopped());
            // The dose must be non-null because its length is read directly; an empty dose shows a
            // blank field instead of a lone unit.
            if (mMedicineRecord.getDose().length() != 0) {
                doseTextView.setText(mMedicineRecord.getDose() + " " + mMedicineRecord.getUnit());
            } else {
                doseTextView.setText("");
            }
            timesTextView.setText(mMedicineRecord.getRate());
            startTimeTextView.setText(mDateFormat.format(mMedicineRecord.getStartTime() * 1000));
            // The end-time row is shown only for a stopped record.
            if (mMedicineRecord.isStopped()) {
                endTimeLayout.setVisibility(View.VISIBLE);
                endTimeTextView.setText(mDateFormat.format(mMedicineRecord.getEndTime() * 1000));
            } else {
                endTimeLayout.setVisibility(View.GONE);
            }
            // Setting the note fires afterTextChanged, which writes the same text back into the
            // record and refreshes the counter.
            noteEditText.setText(mMedicineRecord.getNote());
        }
    }

    private void initPop() {
        datePop = new DatePopupWindowHolder(getBaseContext());
        datePop.setOnPopupSelectedListener(new PopupWindowHolder.OnPopupSelectedListener() {

            @Override
            public void onSelect(String select) {
                // The popup reports milliseconds as a string, while records store seconds; e.g.
                // "86400000" becomes 86400.
                long time = Long.valueOf(select) / 1000;
                if (mSetStartTime) {
                    mMedicineRecord.setStartTime(time);
                } else {
                    mMedicineRecord.setEndTime(time);
                }
                setUpView(mMedicineRecord);
            }

            @Override
            public void onCancel() {
            }
        });

        dosagePop = new DosagePopupWindowHolder(getBaseContext());
        // Initial choice before any record value is applied; a click on the dose row then
        // preselects the record's own dose and unit.
        dosagePop.setSelected("1.0 吸");
        dosagePop.setOnPopupSelectedListener(new PopupWindowHolder.OnPopupSelectedListener() {

            @Override
            public void onSelect(String select) {
                // select must hold the dose and unit separated by a space, e.g. "1.0 吸" gives dose
                // "1.0" and unit "吸"; without a space, parts[1] is out of range.
                String[] parts = select.split(" ");
                mMedicineRecord.setDose(parts[0]);
                mMedicineRecord.setUnit(parts[1]);
                setUpView(mMedicineRecord);
            }

            @Override
            public void onCancel() {

            }
        });

        timesPop = new PopupWindowHolder(getBaseContext());
        // Each choice is stored verbatim as the record's rate text, and the times row preselects
        // it from that text.
        ArrayList<String> data = new ArrayList<String>();
        data.add("一天一次");
        data.add("一天两次");
        data.add("一天三次");
        data.add("一天四次");
        data.add("一天五次");
        timesPop.setData(data);
        timesPop.setSelected("一天两次");
        timesPop.setOnPopupSelectedListener(new PopupWindowHolder.OnPopupSelectedListener() {

            @Override
            public void onSelect(String select) {
                mMedicineRecord.setRate(select);
                setUpView(mMedicineRecord);
            }

            @Override
            public void onCancel() {

            }
        });

        // Confirming here performs the delete; cancelling does nothing.
        deletePop=new MessagePopupWindowHolder(getBaseContext()).setMessage("确定删除该用药记录?");
        deletePop.setOnPopupSelectedListener(new PopupWindowHolder.OnPopupSelectedListener() {


            @Override
            public void onSelect(String select) {
                deleteMedicineRecord();
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Clears the end time to mark the record ongoing. If the stored record ended before midnight
     * at the start of yesterday, the restart becomes a new record: the id is cleared so submit
     * creates rather than modifies, and the start moves to that midnight. Example: at 09:00 on day
     * D the cutoff is 00:00 on day D-1, so a record that ended at 20:00 on D-2 becomes new from
     * D-1, while one that ended at 15:00 on D-1 keeps its id and start.
     */
    private void reactiveMedicineRecord() {
        mMedicineRecord.setEndTime(0);
        if (mOldRecord != null && mOldRecord.getEndTime() != 0) {
            Calendar cal = Calendar.getInstance();
            // Subtracting a whole day before truncating to midnight gives yesterday's midnight;
            // milliseconds are not cleared, but the division into seconds drops them.
            cal.setTimeInMillis(cal.getTimeInMillis() - 24 * 60 * 60 * 1000);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            long curTime = cal.getTimeInMillis() / 1000;
            if (mOldRecord.getEndTime() < curTime) {
                mMedicineRecord.setId(null);
                mMedicineRecord.setStartTime(curTime);
            }
        }
    }

    /**
     * Marks the record stopped as of now, then undoes what reactiveMedicineRecord may have
     * changed. The stored id and start time come back, and a stored end time takes the place of
     * now, so toggling on and then off again restores an existing stopped record. A record with no
     * stored version keeps the current time as its end.
     */
    private void reinactiveMedicineRecord() {
        mMedicineRecord.setEndTime(Calendar.getInstance().getTimeInMillis() / 1000);
        if (mOldRecord != null) {
            mMedicineRecord.setId(mOldRecord.getId());
            mMedicineRecord.setStartTime(mOldRecord.getStartTime());
            if (mOldRecord.getEndTime() != 0) {
                mMedicineRecord.setEndTime(mOldRecord.getEndTime());
            }
        }
    }

    private synchronized void submitMedicineRecord() {
        // A visible progress bar means a save or delete is pending, so further taps are ignored
        // until a callback hides it.
        if (waittingProgressBar.getVisibility() != View.VISIBLE) {
            // The checks run in this order, and only the first failing one is reported.
            if (mMedicineRecord.getStartTime() == 0) {
                new ScreenUtils().showAlert("请选择用药时间", true, this);
            } else if (mMedicineRecord.getMedicine() == null || mMedicineRecord.getMedicine().length() == 0) {
                new ScreenUtils().showAlert("请选择药物名称", true, this);
            } else if (mMedicineRecord.getDose() == null || mMedicineRecord.getDose().length() == 0) {
                new ScreenUtils().showAlert("请选择剂量", true, this);
            } else if (mMedicineRecord.getUnit() == null || mMedicineRecord.getUnit().length() == 0) {
                new ScreenUtils().showAlert("请选择单位", true, this);
            } else if (mMedicineRecord.getRate() == null || mMedicineRecord.getRate().length() == 0) {
                new ScreenUtils().showAlert("请选择用药次数", true, this);
            } else if (mMedicineRecord.getEndTime() != 0 && mMedicineRecord.getEndTime() < mMedicineRecord.getStartTime()) {
                new ScreenUtils().showAlert("结束时间不能早于开始时间", true, this);
            } else {
                // Reads the field again so the note that is sent matches what is on screen.
                mMedicineRecord.setNote(noteEditText.getText().toString());
                waittingProgressBar.setVisibility(View.VISIBLE);
                ClientManager.getIntance().submitMedicineRecordInfo(mMedicineRecord, new CommonCallback() {

                    @Override
                    public void onSuccess() {
                        Toast.makeText(getApplicationContext(), "保存成功", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        // A null id here means a new record was sent, so the caller is told
                        // "create" rather than "modify".
                        if (mMedicineRecord.getId() == null) {
                            intent.putExtra("create", true);
                        } else {
                            intent.putExtra("modify", true);
                        }
                        setResult(RESULT_OK, intent);
                        finish();
                        overridePendingTransition(R.anim.backin, R.anim.backout);
                        waittingProgressBar.setVisibility(View.GONE);

                    }

                    @Override
                    public void onError(String state) {
                        waittingProgressBar.setVisibility(View.GONE);
                        new ScreenUtils().showAlert(StateCode.codemean(state), true, getBaseContext());
                    }
                });
            }
        }
    }

    private synchronized void deleteMedicineRecord() {
        if (waittingProgressBar.getVisibility() != View.VISIBLE) {
            // Only a record with an id can be deleted, and otherwise the call does nothing; a
            // restarted record whose id was cleared counts as unsaved.
            if (mMedicineRecord.getId() != null) {
                waittingProgressBar.setVisibility(View.VISIBLE);
                ClientManager.getIntance().deleteMedicineRecordInfo(mMedicineRecord.getId(), new CommonCallback() {

                    @Override
                    public void onSuccess() {
                        new ScreenUtils().showAlert("删除成功", true, MedicineRecordEditActivity.this);
                        Intent intent = new Intent();
                        intent.putExtra("delete", true);
                        setResult(RESULT_OK, intent);
                        finish();
                        overridePendingTransition(R.anim.backin, R.anim.backout);
                        waittingProgressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(String state) {
                        waittingProgressBar.setVisibility(View.GONE);
                        new ScreenUtils().showAlert(StateCode.codemean(state), true, getBaseContext());
                    }
                });
            }
        }
    }

    private void hideKeyBoard() {
        // Hides the soft keyboard opened for the note field before a popup is shown.
        InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(noteEditText.getWindowToken(), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);

        // Only the medicine request is handled, and any other OK result just redraws; data is read
        // without a null check, so an OK result must carry an intent.
        if (responseCode == RESULT_OK) {
            switch (requestCode) {
                case REQ_CODE_MEDICINE:
                    mMedicineRecord.setMedicine(data.getStringExtra("medicine"));
                    break;

            }
            setUpView(mMedicineRecord);
        }
    }
}
