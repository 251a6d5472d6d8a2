/*
 * Shows one doctor's profile, loaded by the id in the "doc_id" extra, with a single action button
 * whose meaning depends on whether this is already the patient's doctor. initData asks
 * ClientManager for the details. Its callback stores the first returned doctor in mDoctor, copies
 * the my-doctor flag into mIsMyDoctor and calls refreshView. refreshView fills the text views and
 * turns a 21-character clinic-hours string into one line per weekday. The click handler reads the
 * same two fields, so it does nothing until the load has finished.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.actconsule.EaseConsuleActivity;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.DoctorInfoManager;
import com.sydenix.ubreath.patient.core.HttpClientManager;
import com.sydenix.ubreath.patient.core.data.DoctorInfo;
import com.sydenix.ubreath.patient.util.StateCode;

import java.util.List;

/**
 * 私人医生详情
 */
public class DoctorDetailActivity extends BaseActivity {

    private String doc_id;

    private ImageView doctor_detail_back;

    private TextView addMyDoctorTextView;
    private TextView doctor_detail_button;

    private ImageView doctor_detail_img;
    private TextView doctor_detail_name;
    private TextView doctor_detail_keshi_text;
    private TextView doctor_detail_hospital_text;
    private TextView doctor_detail_shanchang_text;
    private TextView doctor_detail_touxian_text;

    private ImageView backImageView;

    private ImageView avatarImageView;

    private TextView nameTextView;

    private TextView positionTextView;

    private TextView departmentTextView;

    private TextView hospitalTextView;

    private TextView introductionTextView;

    private TextView goodAtTextView;

    private TextView clinicHoursTextView;

    private ProgressBar doctor_detail_progress;

    /**
     * Null until the load callback runs; while it is null, both the click handler and refreshView
     * skip their work.
     */
    private DoctorInfo mDoctor;

    /**
     * Copied from mDoctor on load. True makes the button open a chat; false makes it start an add
     * request.
     */
    private boolean mIsMyDoctor = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_detail);

        // initView must come first, because initOnAction attaches listeners to the views it finds.
        initView();
        initOnAction();
        initData();
    }

    // 界面
    private void initView() {
        backImageView = (ImageView) findViewById(R.id.iv_back);
        avatarImageView = (ImageView) findViewById(R.id.iv_avatar);
        nameTextView = (TextView) findViewById(R.id.tv_name);
        positionTextView = (TextView) findViewById(R.id.tv_position);
        departmentTextView = (TextView) findViewById(R.id.tv_department);
        hospitalTextView = (TextView) findViewById(R.id.tv_hospital);
        introductionTextView = (TextView) findViewById(R.id.tv_doctor_introduction);
        goodAtTextView = (TextView) findViewById(R.id.tv_good_at);
        clinicHoursTextView = (TextView) findViewById(R.id.tv_clinic_hours);
        addMyDoctorTextView = (TextView) findViewById(R.id.tv_add_my_doctor);
    }

    // 事件
    private void initOnAction() {
        backImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.backin,R.anim.backout);
            }

        });

        addMyDoctorTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mDoctor != null) {
                    if (mIsMyDoctor) {
                        Intent intent = new Intent();
                        // The chat id is "doctor_" followed by the doctor id, e.g. id 42 gives
                        // "doctor_42". This is the same key refreshView uses to load the avatar.
                        String huanxinId = "doctor_" + mDoctor.getId();
                        intent.setClass(getBaseContext(), EaseConsuleActivity.class);
                        intent.putExtra("userId", huanxinId);
                        startActivity(intent);
                        // This screen is closed, so leaving the chat does not return here. The add
                        // branch below keeps it open, so the user comes back to the profile.
                        finish();
                        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                    }
                    else {
                        // The doctor id is forwarded under the same "doc_id" key this screen
                        // itself reads.
                        Intent i = new Intent(DoctorDetailActivity.this, doctorYanzhengActivity.class);
                        i.putExtra("doc_id", mDoctor.getId());
                        startActivity(i);
                        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                    }
                }
            }
        });
    }

    // 数据
    private void initData() {
        String doctorId = getIntent().getStringExtra("doc_id");

        ClientManager.getIntance().loadDoctorDetails(doctorId, new DoctorInfoManager.DoctorInfoCallback() {
            @Override
            public void callback(List<DoctorInfo> doctorList) {
                // Only the first doctor in the returned list is used.
                mDoctor = doctorList.get(0);
                mIsMyDoctor = mDoctor.isMyDoctor();
                refreshView();
            }

            @Override
            public void onFailed(String state) {
                // After a failure mDoctor stays null, so the button stays inert and the fields
                // keep their layout defaults.
                StateCode.alertError(state, getBaseContext());
            }
        });
    }

    private synchronized void refreshView() {
        if (mDoctor != null) {
            // Loads the avatar under the same "doctor_" key used for chat, falling back to the
            // default doctor drawable.
            ClientManager.getIntance().with(getBaseContext())
                    .avatar(avatarImageView)
                    .client(HttpClientManager.getInstance().getClient())
                    .key("doctor_" + mDoctor.getId())
                    .holdDefault(R.drawable.default_doctor_man)
                    .into(nameTextView);

            // Only the my-doctor case changes the label; otherwise the text from the layout stays.
            if (mIsMyDoctor) {
                addMyDoctorTextView.setText("发送消息");
            }

            positionTextView.setText(mDoctor.getPosition());
            departmentTextView.setText(mDoctor.getDepartment());
            hospitalTextView.setText(mDoctor.getHospital());
            introductionTextView.setText(mDoctor.getIntroduce());
            goodAtTextView.setText(mDoctor.getGood_at());
            String clinicStr = mDoctor.getClinicHours();
            // A null string, or any length other than 21, blanks the field; e.g. a 14-character
            // string shows nothing.
            if (clinicStr == null || clinicStr.length() != 21) {
                clinicHoursTextView.setText("");
            }
            else {
                // Each character is one flag. Index i covers weekday i/3 (0 is Monday, 6 is
                // Sunday) and slot i%3 (0 morning, 1 afternoon, 2 evening). Only the character "1"
                // sets a flag; "0" or any other character leaves it unset.
                int[] clinicState = new int[21];
                for (int i = 0; i < 21; i++) {
                    if ("1".equals(clinicStr.substring(i, i + 1))) {
                        clinicState[i] = 1;
                    } else {
                        clinicState[i] = 0;
                    }
                }

                // Days with no set slot are left out entirely. Example: "110000000000000000001"
                // gives Monday with morning and afternoon, then a line break, then Sunday with
                // evening.
                StringBuilder clinicBuilder = new StringBuilder();
                // 星期一
                StringBuilder weekdayBuilder = new StringBuilder();
                if (clinicState[0] == 1) {
                    weekdayBuilder.append(" 上午");
                }

                if (clinicState[1] == 1) {
                    weekdayBuilder.append(" 下午");
                }

                if (clinicState[2] == 1) {
                    weekdayBuilder.append(" 晚上");
                }
                // Monday is appended without a separator. Every later day prefixes a line break
                // before its name.
                if (weekdayBuilder.length() > 0) {
                    clinicBuilder.append("星期一").append(weekdayBuilder);
                }

                // 星期二
                weekdayBuilder = new StringBuilder();
                // Same three-slot pattern as Monday, using indexes 3 to 5.
                if (clinicState[3] == 1) {
                    weekdayBuilder.append(" 上午");
                }
                if (clinicState[4] == 1) {
                    weekdayBuilder.append(" 下午");
                }
                if (clinicState[5] == 1) {
                    weekdayBuilder.append(" 晚上");
                }
                if (weekdayBuilder.length() > 0) {
                    clinicBuilder.append("\n").append("星期二").append(weekdayBuilder);
                }

                // 星期三
                weekdayBuilder = new StringBuilder();
                // Indexes 6 to 8.
                if (clinicState[6] == 1) {
                    weekdayBuilder.append(" 上午");
                }
                if (clinicState[7] == 1) {
                    weekdayBuilder.append(" 下午");
                }
                if (clinicState[8] == 1) {
                    weekdayBuilder.append(" 晚上");
                }
                if (weekdayBuilder.length() > 0) {
                    clinicBuilder.append("\n").append("星期三").append(weekdayBuilder);
                }

                // 星期四
                weekdayBuilder = new StringBuilder();
                // Indexes 9 to 11.
                if (clinicState[9] == 1) {
                    weekdayBuilder.append(" 上午");
                }
                if (clinicState[10] == 1) {
                    weekdayBuilder.append(" 下午");
                }
                if (clinicState[11] == 1) {
                    weekdayBuilder.append(" 晚上");
                }
                if (weekdayBuilder.length() > 0) {
                    clinicBuilder.append("\n").append("星期四").append(weekdayBuilder);
                }

                // 星期五
                weekdayBuilder = new StringBuilder();
                // Indexes 12 to 14.
                if (clinicState[12] == 1) {
                    weekdayBuilder.append(" 上午");
                }
                if (clinicState[13] == 1) {
                    weekdayBuilder.append(" 下午");
                }
                if (clinicState[14] == 1) {
                    weekdayBuilder.append(" 晚上");
                }
                if (weekdayBuilder.length() > 0) {
                    clinicBuilder.append("\n").append("星期五").append(weekdayBuilder);
                }

                // 星期六
                weekdayBuilder = new StringBuilder();
                // Indexes 15 to 17.
                if (clinicState[15] == 1) {
                    weekdayBuilder.append(" 上午");
                }
                if (clinicState[16] == 1) {
                    weekdayBuilder.append(" 下午");
                }
                if (clinicState[17] == 1) {
                    weekdayBuilder.append(" 晚上");
                }
                if (weekdayBuilder.length() > 0) {
                    clinicBuilder.append("\n").append("星期六").append(weekdayBuilder);
                }

                // 星期日
                weekdayBuilder = new StringBuilder();
                // Indexes 18 to 20, the last three characters.
                if (clinicState[18] == 1) {
                    weekdayBuilder.append(" 上午");
                }
                if (clinicState[19] == 1) {
                    weekdayBuilder.append(" 下午");
                }
                if (clinicState[20] == 1) {
                    weekdayBuilder.append(" 晚上");
                }
                if (weekdayBuilder.length() > 0) {
                    clinicBuilder.append("\n").append("星期日").append(weekdayBuilder);
                }

                // If no flag is set, the builder is empty and the field shows blank, the same as
                // for an invalid string.
                clinicHoursTextView.setText(clinicBuilder.toString());
            }
        }
    }
}
