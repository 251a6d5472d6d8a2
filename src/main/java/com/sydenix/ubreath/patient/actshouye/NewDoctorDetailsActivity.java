/*
 * Shows one doctor's profile, loaded by the id in the "doc_id" extra, and lets the patient either
 * open a chat with that doctor or go to the add-doctor screen. onCreate binds the views, builds
 * the share popup, wires the click handlers and only then starts the load, so the handlers and the
 * popup exist before any data arrives. The load callback stores the result in mDoctor and calls
 * setUpView. setUpView fills the text fields, hides empty sections and turns the clinic-hours
 * string into a grid of 7 days by 3 time slots of marker images. The action button reads mDoctor
 * at click time, so it does nothing until a load has succeeded.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.MainActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.actconsule.EaseConsuleActivity;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.DoctorInfoManager;
import com.sydenix.ubreath.patient.core.HttpClientManager;
import com.sydenix.ubreath.patient.core.ShareManager;
import com.sydenix.ubreath.patient.core.data.DoctorInfo;
import com.sydenix.ubreath.patient.util.StateCode;
import com.sydenix.ubreath.patient.widget.PopupWindowHolder;
import com.sydenix.ubreath.patient.widget.SharePopupWindowHolder;

import java.util.List;

public class NewDoctorDetailsActivity extends BaseActivity {

    private ImageView backImageView;
    private TextView titleTextView;
    private ImageView avatarImageView;
    private TextView nameTextView;
    private TextView departmentPositionTextView;
    private TextView hospitalTextView;
    private TextView goodAtTextView;
    private View goodAtLayout;
    private TextView descriptionTextView;
    private View descriptionLayout;
    private TextView funcButton;

    /**
     * Markers for the clinic grid, one per weekday and slot: the am, pm and ev rows match
     * characters 0, 1 and 2 of each day's three-character group in the clinic-hours string.
     */
    private ImageView amMonImageView;
    private ImageView amTueImageView;
    private ImageView amWedImageView;
    private ImageView amThuImageView;
    private ImageView amFriImageView;
    private ImageView amSatImageView;
    private ImageView amSunImageView;
    private ImageView pmMonImageView;
    private ImageView pmTueImageView;
    private ImageView pmWedImageView;
    private ImageView pmThuImageView;
    private ImageView pmFriImageView;
    private ImageView pmSatImageView;
    private ImageView pmSunImageView;
    private ImageView evMonImageView;
    private ImageView evTueImageView;
    private ImageView evWedImageView;
    private ImageView evThuImageView;
    private ImageView evFriImageView;
    private ImageView evSatImageView;
    private ImageView evSunImageView;
    private ProgressBar waittingProgressBar;

    /**
     * Assigned only by a successful load and null before that; the action button handler checks
     * for null before acting.
     */
    private DoctorInfo mDoctor;

    private SharePopupWindowHolder sharePop;
    /**
     * Tapping this row opens the share popup anchored on the window's decor view.
     */
    private View invateLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_doctor_details);
        // initPop must run before initOnAction, because the invite handler calls sharePop, and
        // initData runs last so every view exists when the load callback fires.
        initView();
        initPop();
        initOnAction();
        initData();
    }

    private void initView() {
        waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);
        backImageView = (ImageView) findViewById(R.id.iv_back);
        titleTextView = (TextView) findViewById(R.id.tv_title);
        avatarImageView = (ImageView) findViewById(R.id.iv_avatar);
        nameTextView = (TextView) findViewById(R.id.tv_name);
        departmentPositionTextView = (TextView) findViewById(R.id.tv_department_position);
        hospitalTextView = (TextView) findViewById(R.id.tv_hospital);
        goodAtTextView = (TextView) findViewById(R.id.tv_good_at);
        descriptionTextView = (TextView) findViewById(R.id.tv_desc);
        goodAtLayout = findViewById(R.id.ll_good_at);
        descriptionLayout = findViewById(R.id.ll_desc);
        funcButton = (TextView) findViewById(R.id.bt_function);
        amMonImageView = (ImageView) findViewById(R.id.iv_mon_am);
        amTueImageView = (ImageView) findViewById(R.id.iv_tue_am);
        amWedImageView = (ImageView) findViewById(R.id.iv_wed_am);
        amThuImageView = (ImageView) findViewById(R.id.iv_thu_am);
        amFriImageView = (ImageView) findViewById(R.id.iv_fri_am);
        amSatImageView = (ImageView) findViewById(R.id.iv_sat_am);
        amSunImageView = (ImageView) findViewById(R.id.iv_sun_am);
        pmMonImageView = (ImageView) findViewById(R.id.iv_mon_pm);
        pmTueImageView = (ImageView) findViewById(R.id.iv_tue_pm);
        pmWedImageView = (ImageView) findViewById(R.id.iv_wed_pm);
        pmThuImageView = (ImageView) findViewById(R.id.iv_thu_pm);
        pmFriImageView = (ImageView) findViewById(R.id.iv_fri_pm);
        pmSatImageView = (ImageView) findViewById(R.id.iv_sat_pm);
        pmSunImageView = (ImageView) findViewById(R.id.iv_sun_pm);
        evMonImageView = (ImageView) findViewById(R.id.iv_mon_ev);
        evTueImageView = (ImageView) findViewById(R.id.iv_tue_ev);
        evWedImageView = (ImageView) findViewById(R.id.iv_wed_ev);
        evThuImageView = (ImageView) findViewById(R.id.iv_thu_ev);
        evFriImageView = (ImageView) findViewById(R.id.iv_fri_ev);
        evSatImageView = (ImageView) findViewById(R.id.iv_sat_ev);
        evSunImageView = (ImageView) findViewById(R.id.iv_sun_ev);
        invateLayout = findViewById(R.id.ll_invite);
    }

    private void initOnAction() {
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the screen and then calling overridePendingTransition makes the exit use
                // the back animations.
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });
        descriptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(
                        NewDoctorDetailsActivity.this.getBaseContext(),
                        DoctorIntroduceActivity.class);
                // Passes the full introduction text to the separate introduction screen under
                // "doc_desc".
                intent.putExtra("doc_desc", mDoctor.getIntroduce());
                NewDoctorDetailsActivity.this.startActivity(intent);
            }
        });
        funcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDoctor != null) {
                    if (mDoctor.isMyDoctor()) {
                        Intent intent = new Intent();
                        // Chat peers are keyed as "doctor_" plus the doctor id, the same key
                        // setUpView uses to load the avatar.
                        String userId = "doctor_" + mDoctor.getId();
                        intent.setClass(
                                NewDoctorDetailsActivity.this.getBaseContext(),
                                EaseConsuleActivity.class);
                        // Marks the existing conversation as read before the chat opens;
                        // getConversation can return null here, and then the marking is skipped.
                        EMConversation conversation = EMChatManager
                                .getInstance().getConversation(userId);
                        if (conversation != null) {
                            conversation.markAllMessagesAsRead();
                        }
                        intent.putExtra("userId", userId);
                        startActivity(intent);
                        // This screen closes, and the main screen's pager also switches to page
                        // index 2.
                        finish();

                        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);

                        MainActivity.instance.mViewPager.setCurrentItem(2);
                    } else {
                        // If the patient has not yet added this doctor, the add screen opens with
                        // the same "doc_id"; unlike the chat path, this screen stays open
                        // underneath.
                        Intent i = new Intent(
                                NewDoctorDetailsActivity.this.getBaseContext(),
                                DoctorAddActivity.class);
                        i.putExtra("doc_id", mDoctor.getId());
                        startActivity(i);
                        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                    }
                }
            }
        });
        invateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharePop.update(getWindow().getDecorView());
            }
        });
    }

    private void initPop() {
        sharePop = new SharePopupWindowHolder(this.getBaseContext());
        sharePop.setOnPopupSelectedListener(new PopupWindowHolder.OnPopupSelectedListener() {

            @Override
            public void onSelect(String select) {
                // Each of the four recognised keys maps to a numeric share type; any other key
                // leaves type at 0 and it is still passed to ShareManager.
                int type = 0;
                switch (select) {
                    case "weixin":
                        type = 4;
                        break;
                    case "moments":
                        type = 5;
                        break;
                    case "qq":
                        type = 2;
                        break;
                    case "zone":
                        type = 3;
                        break;
                    default:
                        break;
                }
                // Every share target gets the same link (AirApplication.URL, a slash, then
                // updateUrl) plus fixed title and content strings, with null as the fourth
                // argument.
                String url = AirApplication.URL + "/" + AirApplication.updateUrl;
                String title = "优呼吸,关爱小儿呼吸问题";
                String content = "欢迎下载使用优呼吸";
                ShareManager.getInstance().share(url, title, content, null, type,
                        NewDoctorDetailsActivity.this);
            }

            @Override
            public void onCancel() {

            }
        });
    }

    private void initData() {
        // Without a "doc_id" extra nothing is loaded, and "hide_button" is not read either.
        String doctorId = getIntent().getStringExtra("doc_id");
        if (doctorId != null) {
            waittingProgressBar.setVisibility(View.VISIBLE);
            ClientManager.getIntance().loadDoctorDetails(doctorId,
                    new DoctorInfoManager.DoctorInfoCallback() {

                        @Override
                        public void callback(List<DoctorInfo> doctors) {
                            waittingProgressBar.setVisibility(View.GONE);
                            // The first element of the returned list is taken as this doctor.
                            mDoctor = doctors.get(0);
                            setUpView();
                        }

                        @Override
                        public void onFailed(String state) {
                            waittingProgressBar.setVisibility(View.GONE);
                            StateCode.alertError(state,
                                    NewDoctorDetailsActivity.this.getBaseContext());
                        }
                    });
            // The button is hidden at once, whatever the load's outcome, and setUpView only
            // changes its text, so it stays hidden.
            boolean hideAddButtonParam = getIntent().getBooleanExtra("hide_button", false);
            if (hideAddButtonParam) {
                funcButton.setVisibility(View.GONE);
            }
        }
    }

    private synchronized void setUpView() {
        if (mDoctor != null) {
            // ClientManager's loader fills the avatar image and the name text, keyed on "doctor_"
            // plus the id.
            ClientManager
                    .with(getBaseContext())
                    .client(HttpClientManager.getInstance().getClient())
                    .key("doctor_" + mDoctor.getId())
                    .avatar(avatarImageView)
                    .into(nameTextView);
            titleTextView.setText(mDoctor.getName());

            // Department and position are joined with two spaces; by Java string concatenation, a
            // null getter result shows as the text "null".
            departmentPositionTextView.setText(mDoctor.getDepartment() + "  "
                    + mDoctor.getPosition());
            hospitalTextView.setText(mDoctor.getHospital());
            String goodAtStr = mDoctor.getGood_at();
            // Both branches set visibility explicitly, so a null or empty value hides the whole
            // section rather than leaving an empty label.
            if (goodAtStr == null || goodAtStr.length() == 0) {
                goodAtLayout.setVisibility(View.GONE);
            } else {
                goodAtTextView.setText(goodAtStr);
                goodAtLayout.setVisibility(View.VISIBLE);
            }
            String descriptionStr = mDoctor.getIntroduce();
            if (descriptionStr == null || descriptionStr.length() == 0) {
                descriptionLayout.setVisibility(View.GONE);
            } else {
                descriptionTextView.setText(descriptionStr);
                descriptionLayout.setVisibility(View.VISIBLE);
            }
            // Clinic hours: three flags per day (morning, afternoon, evening), Monday first
            String clinicTime = mDoctor.getClinicHours();
            // Pads on the right with spaces to at least 21 characters, three per day from Monday,
            // so the substring calls below cannot go out of range. For example, "110" followed by
            // eighteen zeros shows Monday morning and afternoon and hides every other slot, and a
            // null value becomes 21 spaces, which hides every slot. Characters past the 21st are
            // ignored.
            clinicTime = String.format("%-21s", clinicTime == null ? "" : clinicTime);
            // Each day reads its three characters at offset 3 times the day index (Monday 0 to
            // Sunday 6); only the character '1' marks a slot as open.
            String mon = clinicTime.substring(0, 3);
            setUpClinicTime(mon.charAt(0) == '1', amMonImageView);
            setUpClinicTime(mon.charAt(1) == '1', pmMonImageView);
            setUpClinicTime(mon.charAt(2) == '1', evMonImageView);

            String tue = clinicTime.substring(3, 6);
            setUpClinicTime(tue.charAt(0) == '1', amTueImageView);
            setUpClinicTime(tue.charAt(1) == '1', pmTueImageView);
            setUpClinicTime(tue.charAt(2) == '1', evTueImageView);

            String wed = clinicTime.substring(6, 9);
            setUpClinicTime(wed.charAt(0) == '1', amWedImageView);
            setUpClinicTime(wed.charAt(1) == '1', pmWedImageView);
            setUpClinicTime(wed.charAt(2) == '1', evWedImageView);

            String thu = clinicTime.substring(9, 12);
            setUpClinicTime(thu.charAt(0) == '1', amThuImageView);
            setUpClinicTime(thu.charAt(1) == '1', pmThuImageView);
            setUpClinicTime(thu.charAt(2) == '1', evThuImageView);

            String fri = clinicTime.substring(12, 15);
            setUpClinicTime(fri.charAt(0) == '1', amFriImageView);
            setUpClinicTime(fri.charAt(1) == '1', pmFriImageView);
            setUpClinicTime(fri.charAt(2) == '1', evFriImageView);

            String sat = clinicTime.substring(15, 18);
            setUpClinicTime(sat.charAt(0) == '1', amSatImageView);
            setUpClinicTime(sat.charAt(1) == '1', pmSatImageView);
            setUpClinicTime(sat.charAt(2) == '1', evSatImageView);

            String sun = clinicTime.substring(18, 21);
            setUpClinicTime(sun.charAt(0) == '1', amSunImageView);
            setUpClinicTime(sun.charAt(1) == '1', pmSunImageView);
            setUpClinicTime(sun.charAt(2) == '1', evSunImageView);
            // The label follows isMyDoctor, the same test the click handler uses to choose between
            // opening a chat and adding the doctor.
            if (mDoctor.isMyDoctor()) {
                funcButton.setText("发起问诊");
            } else {
                funcButton.setText("添加为我的医生");
            }
        }
    }

    /**
     * Closed slots use INVISIBLE rather than GONE, so each cell keeps its space and the grid
     * columns stay aligned.
     */
    private void setUpClinicTime(boolean checked, ImageView view) {
        if (checked) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.INVISIBLE);
        }
    }

}
