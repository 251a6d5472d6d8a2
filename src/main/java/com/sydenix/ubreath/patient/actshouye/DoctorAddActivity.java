/*
 * Lets a patient send a request to add the doctor named by the "doc_id" extra, together with a
 * free-text note. The health record is fetched asynchronously in initData and read again in
 * onStart. Both paths store it in mHealthRecord and call setUpView. setUpView shows the
 * view-record and send buttons only for a completed record; otherwise it shows a single button
 * that leads to HealthRecordActivity. Sending passes the record's name and the note to
 * ClientManager.addDoctor. The progress bar's visibility doubles as the busy flag that blocks a
 * second request.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.CommonCallback;
import com.sydenix.ubreath.patient.core.HealthRecordInfoManager;
import com.sydenix.ubreath.patient.core.HttpClientManager;
import com.sydenix.ubreath.patient.core.data.HealthRecordInfo;
import com.sydenix.ubreath.patient.util.StateCode;

/**
 * 添加医生
 */
public class DoctorAddActivity extends BaseActivity {

    private TextView healthRecordTextView;

    private TextView completeHealthrecordTextView;

    private TextView sentTextView;

    private ImageView backImageView;

    private ImageView avatarImageView;

    private TextView realNameTextView;

    private TextView sexTextView;

    private TextView heightTextView;

    private TextView weightTextView;

    private TextView allergyTextView;

    private TextView illnessTextView;

    private EditText noteEditText;

    private ProgressBar waittingProgressBar;

    /**
     * Written by both onStart and the load callback in initData, so whichever runs last wins. Null
     * means no record yet, and setUpView and the send handler treat that the same as an incomplete
     * record.
     */
    private HealthRecordInfo mHealthRecord;

    // 医生id
    private String mDoctorId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_add);
        // initView must run first, because the listeners and initData use the views it looks up,
        // and those would still be null otherwise.
        initView();
        initOnAction();
        initData();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart also runs when the user comes back from HealthRecordActivity, so reading the
        // record here lets the buttons switch as soon as the record has been completed there.
        mHealthRecord = ClientManager.getIntance().getHealthRecord();
        setUpView();
    }

    private void initView() {
        waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);
        backImageView = (ImageView) findViewById(R.id.iv_back);
        avatarImageView = (ImageView) findViewById(R.id.iv_avatar);
        realNameTextView = (TextView) findViewById(R.id.tv_realname);
        sexTextView = (TextView) findViewById(R.id.tv_sex);
        heightTextView = (TextView) findViewById(R.id.tv_height);
        weightTextView = (TextView) findViewById(R.id.tv_weight);
        allergyTextView = (TextView) findViewById(R.id.tv_allergy);
        illnessTextView = (TextView) findViewById(R.id.tv_illness);
        noteEditText = (EditText) findViewById(R.id.et_note);
        healthRecordTextView = (TextView) findViewById(R.id.bt_healthrecord);
        completeHealthrecordTextView = (TextView) findViewById(R.id.bt_complete_healthrecord);
        sentTextView = (TextView) findViewById(R.id.bt_sent);
    }

    private void initOnAction() {
        backImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.backin,R.anim.backout);
            }

        });

        // This button and the complete-record button open the same screen; setUpView makes exactly
        // one of them visible, depending on whether the record is complete.
        healthRecordTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), HealthRecordActivity.class);
                startActivity(intent);
            }
        });

        completeHealthrecordTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), HealthRecordActivity.class);
                startActivity(intent);
            }
        });

        sentTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same completeness test as setUpView. If it fails, nothing is sent and the user
                // only sees a toast asking them to complete the record.
                if (mHealthRecord != null && mHealthRecord.isCompleted()) {
                    addDoctor(mHealthRecord.getName(), noteEditText.getText().toString());
                } else {
                    Toast.makeText(getBaseContext(), "您的健康档案信息不完整，请到前往完善", Toast.LENGTH_SHORT).show();
                }
            }

        });
    }

    private void initData() {
        // 获取医生id
        mDoctorId = getIntent().getStringExtra("doc_id");

        // While this bar is visible, addDoctor ignores taps, so no request can go out before the
        // record has loaded.
        waittingProgressBar.setVisibility(View.VISIBLE);
        ClientManager.getIntance().getHealthRecord(new HealthRecordInfoManager.HealthRecordCallback() {
            @Override
            public void callback(HealthRecordInfo healthRecord) {
                // Hidden on both success and failure; if it stayed visible, addDoctor would refuse
                // every later send.
                waittingProgressBar.setVisibility(View.GONE);
                mHealthRecord = healthRecord;
                setUpView();
            }

            @Override
            public void onFailed(String state) {
                waittingProgressBar.setVisibility(View.GONE);
                // On failure mHealthRecord keeps whatever onStart read, and the view is not
                // redrawn.
                StateCode.alertError(state, getBaseContext());
            }
        });
    }

    /**
     * 初始化页面显示
     */
    private synchronized void setUpView() {
        if (mHealthRecord != null && mHealthRecord.isCompleted()) {
            healthRecordTextView.setVisibility(View.VISIBLE);
            sentTextView.setVisibility(View.VISIBLE);
            completeHealthrecordTextView.setVisibility(View.GONE);
        }
        else {
            healthRecordTextView.setVisibility(View.GONE);
            sentTextView.setVisibility(View.GONE);
            completeHealthrecordTextView.setVisibility(View.VISIBLE);
        }

        // The patient's own avatar is reloaded on every call, whether or not a record exists,
        // keyed by the id from getHuanxinId.
        ClientManager.with(getBaseContext())
                .client(HttpClientManager.getInstance().getClient())
                // 获取自己的头像
                .key(ClientManager.getIntance().getHuanxinId())
                .avatar(avatarImageView)
                .into(null);

        if (mHealthRecord != null) {
            realNameTextView.setText(mHealthRecord.getName());
            // Sex 0 shows the male label. 1 and any other value fall through to the female label,
            // so a value of 2 also shows female.
            switch (mHealthRecord.getSex()) {
                case 0:
                    sexTextView.setText("男");
                    break;
                case 1:
                default:
                    sexTextView.setText("女");
                    break;
            }

            // Units are appended to the raw values, e.g. a height of 170 shows as "170 cm".
            heightTextView.setText(mHealthRecord.getHeight() + " cm");
            weightTextView.setText(mHealthRecord.getWeight() + " kg");
            allergyTextView.setText(mHealthRecord.getAllergy());
            illnessTextView.setText(mHealthRecord.getIllness());
        }
    }

    /**
     * 医生申请验证
     * @param note 请求验证消息
     */
    private synchronized void addDoctor(String name, String note) {
        // The bar's visibility is the in-flight flag: a second tap while a request or the initial
        // load is running does nothing. Both callbacks hide the bar again, which re-enables
        // sending.
        if (waittingProgressBar.getVisibility() != View.VISIBLE) {
            waittingProgressBar.setVisibility(View.VISIBLE);
            ClientManager.getIntance().addDoctor(mDoctorId, name, note, new CommonCallback() {

                @Override
                public void onSuccess() {
                    waittingProgressBar.setVisibility(View.GONE);

                    Toast.makeText(getApplicationContext(), "申请成功", Toast.LENGTH_SHORT).show();
                    // Only a successful request closes the screen. On error the screen stays open
                    // with the note intact, so the user can tap send again.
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

    /**
     * True only for a non-null name that is not all digits and does not contain a fixed phrase,
     * e.g. "12345" fails and "A1" passes.
     */
    private boolean checkRealName(String realName) {
        return realName != null && !realName.matches("^\\d+$")
                    && !realName.contains("优呼吸");
    }
}
