/*
 * Shows one desensitization record, looked up in ClientManager by the "id" intent extra, as
 * injection number, bottle, dose, date, time, reminder state and note. The edit action opens
 * DesensitizationEditActivity with the same id, and its result decides the next step. A deletion
 * is passed back to the caller and this screen closes. A modification re-reads the record, redraws
 * it and marks the result as modified. initView must run before initData because setUpToView
 * writes into the views it finds.
 */
package com.sydenix.ubreath.patient.desensitization;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.data.DesensitizationInfo;
import com.sydenix.ubreath.patient.util.CommonUtils;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;

/**
 * 脱敏信息详情页<br/>
 */
public class DesensitizationDetailsActivity extends BaseActivity {
    /**
     * Request code for the editor; onActivityResult handles only this one.
     */
    private static final int REQ_CODE_EDIT_DESENSITIZATION = 1;

    private DesensitizationInfo mDesensitization;
    /**
     * Formats the record time as 24-hour hours and minutes, such as 14:05.
     */
    private SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm");

    private ImageView backImageView;
    private TextView editTextView;

    private TextView injectNumberTextView;
    private TextView bottleNumberTextView;
    private TextView doseTextView;
    private TextView dateTextView;
    private TextView timeTextView;
    private TextView noticeTextView;
    private TextView noteTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_desensitization_details);
        initView();
        initOnAction();
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        backImageView = (ImageView) findViewById(R.id.iv_back);

        injectNumberTextView = (TextView) findViewById(R.id.tv_injection_number);
        bottleNumberTextView = (TextView) findViewById(R.id.tv_bottle_number);
        doseTextView = (TextView) findViewById(R.id.tv_injection_dose);
        dateTextView = (TextView) findViewById(R.id.tv_date);
        timeTextView = (TextView) findViewById(R.id.tv_time);
        noticeTextView = (TextView) findViewById(R.id.tv_notice);
        noteTextView = (TextView) findViewById(R.id.tv_note);

        editTextView = (TextView) findViewById(R.id.tv_edit);
    }

    private void initOnAction() {
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });

        editTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getBaseContext(), "view_desense_click_update");
                Intent intent = new Intent(getBaseContext(), DesensitizationEditActivity.class);
                // The editor receives the same id this screen was opened with.
                intent.putExtra("id", mDesensitization.getId());
                startActivityForResult(intent, REQ_CODE_EDIT_DESENSITIZATION);
                overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });
    }

    private void initData() {
        // The caller must pass the record id as the "id" extra; each call reads the current record
        // from ClientManager, which is how a reload after editing shows the changes.
        String desensitizationId = getIntent().getStringExtra("id");
        mDesensitization = ClientManager.getIntance().getDesensitization(desensitizationId);

        setUpToView();
    }

    private void setUpToView() {
        injectNumberTextView.setText("第" + mDesensitization.getInjectNumber() + "针");
        bottleNumberTextView.setText(String.format("%d号瓶", mDesensitization.getBottleNumber()));
        // An empty dose leaves the field blank instead of a bare unit; a dose of "0.5" is shown as
        // "0.5 ml".
        if (mDesensitization.getDose().length() == 0) {
            doseTextView.setText("");
        } else {
            doseTextView.setText(mDesensitization.getDose() + " ml");
        }
        // The record time is in seconds; multiplying by 1000L gives milliseconds in long
        // arithmetic, so 3600 becomes 3600000.
        dateTextView.setText(CommonUtils.getRemindDateString(mDesensitization.getTime() * 1000L));
        timeTextView.setText(mTimeFormat.format(mDesensitization.getTime() * 1000L));
        noticeTextView.setText(mDesensitization.isNotice() ? "已开启" : "已关闭");
        noteTextView.setText(mDesensitization.getNote());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQ_CODE_EDIT_DESENSITIZATION:
                    // With RESULT_OK the editor must return an Intent, since data is read
                    // directly; the delete flag is checked before modify.
                    if (data.getBooleanExtra("delete", false)) {
                        Intent intent = new Intent();
                        intent.putExtra("delete", true);
                        setResult(RESULT_OK, intent);
                        finish();
                        overridePendingTransition(R.anim.backin, R.anim.backout);
                    } else if (data.getBooleanExtra("modify", false)) {
                        // A modification keeps this screen open: the record is re-read and
                        // redrawn, and the modify flag becomes the result the caller receives when
                        // this screen finishes.
                        initData();
                        Intent intent = new Intent();
                        intent.putExtra("modify", true);
                        setResult(RESULT_OK, intent);
                    }
                    break;
            }
        }
    }

}
