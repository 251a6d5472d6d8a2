/*
 * Records today's peak expiratory flow reading and six symptom markers, and shows how the reading
 * compares with a predicted value. onCreate wires the views, listeners and popups, then initData
 * asks ClientManager for today's record, the user's health record and the weekly review. Every
 * entry path (the editor action, the save button, the symptom buttons and the count picker)
 * changes the shared mPEFInfo or mPEFValue and then calls submitPEF. A successful submit calls
 * refreshPEFReview to redraw the chart. checkChangeRate compares a new reading against
 * calculatePEF's prediction and opens one of three coloured popups. Throughout, hours before 14
 * use the PEF1 slot and later hours use PEF2.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.CommonCallback;
import com.sydenix.ubreath.patient.core.HealthRecordInfoManager;
import com.sydenix.ubreath.patient.core.data.HealthRecordInfo;
import com.sydenix.ubreath.patient.core.data.PEFInfo;
import com.sydenix.ubreath.patient.core.data.PEFReviewInfo;
import com.sydenix.ubreath.patient.util.ScreenUtils;
import com.sydenix.ubreath.patient.util.StateCode;
import com.sydenix.ubreath.patient.widget.PEFChartView;
import com.sydenix.ubreath.patient.widget.PickerView;
import com.sydenix.ubreath.patient.widget.PopupWindowHolder;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state is held in fields shared by the anonymous listeners, so each handler reads and
 * writes the same mPEFInfo, mPEFValue and mHealthRecord.
 */
public class fengliusuActivity extends BaseActivity {

    /**
     * These three messages go into the popup through showRateDanger, showRateWarning and
     * showRateSafe; their percentages match the 0.6 and 0.8 factors in checkChangeRate, so change
     * them together.
     */
    private String pefRateInDanger = "您的峰流速低于正常预计值的60%，请立即就医";
    private String pefRateWarning = "您的峰流速低于正常预计值的80%，请联系您的主治医师调整您的剂量";
    private String pefRateSafe = "您的峰流速高于正常预计值的80%，请按时服用药物并保持";

    private RelativeLayout fengliusu_lay;
    private LinearLayout fengliusu_lay_linear;
    /**
     * One picker serves both the night-wakeup and the emergency-medicine buttons; selectItem
     * records which button opened it.
     */
    private PopupWindowHolder ph_count;//次数弹出框
    private TextView pop_selectheight_title, pop_seleteheight_cancel,
            pop_seleteheight_sure, pop_select_weight_title,
            pop_seleteweight_cancel, pop_seleteweight_sure;
    /**
     * Built only in initpop_bak, together with the pickers, titles and buttons declared around
     * them.
     */
    private PopupWindow pop_biexing, pop_jinji;
    private PickerView pop_selectheight_pickerview,
            pop_selectweight_pickerview;
    /**
     * Filled with the labels 0 to 20 in initpop_bak; biexingstr and jinjistr hold the text the
     * matching picker last reported.
     */
    private List<String> datajinji = new ArrayList<String>();
    private List<String> databiexing = new ArrayList<String>();
    private String biexingstr;
    private String jinjistr;

    private TextView fengliusu_title; // 关于峰流速测量这个标题
    private LinearLayout fengliusu_huigu_lay; // 回顾的键
    private ImageView fengliusu_back, fengliusu_shuoming_img; // 返回键 ,说明
    private TextView fengliusu_dyspnea_text, fengliusu_wakeup_text,
            fengliusu_emergency_medicine_text, fengliusu_breathing_text,
            fengliusu_activity_limited_text, fengliusu_cough_text;
    private EditText fengliusu_pef_edit;
    private Calendar calendarnow;
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Starts as an empty record until today's data loads. setUpView stores whatever reference it
     * is given, so later setters act on that same object.
     */
    private PEFInfo mPEFInfo = new PEFInfo(null);
    /**
     * The reading that submitPEF sends; set from the entry field on confirm or from the loaded
     * record's slot for the current hour.
     */
    private int mPEFValue = 0;

    /**
     * These strings are read by edit_today_pef as form fields; each count defaults to "0".
     */
    private String pef_str = "";
    private String dy_str = "0";
    private String breathing_str = "0";
    private String actlimited_str = "0";
    private String cough_str = "0";
    private String emergen_str = "0";
    private String wakeup_str = "0";

    private TextView saveTextView;

    private LinearLayout ll_pef_edit;
    private PEFChartView pefChartView;
    /**
     * Built in setUpView from the record's uid.
     */
    private String url;
    private ProgressBar fengliusu_progress;
    /**
     * Stays null until the health record callback delivers data; calculatePEF and checkChangeRate
     * return early while it is null.
     */
    private HealthRecordInfo mHealthRecord = null;

    private InputMethodManager manager;

    private static final int MSG_TYPE_SCROLL_TO_BOTTOM = 1;
    private PopupWindow pop_pef;
    TextView pop_pef_close_text;
    TextView pop_pef_title_text;
    TextView pop_pef_content_text;
    TextView pop_pef_number_text;

    View pop_pef_lay;
    View pop_pef_title_lay;

    private boolean ispop = true;
    /**
     * Set only after today's record has been applied, so onPause does not submit the placeholder
     * record.
     */
    private boolean mPEFLoaded = false;
    /**
     * Either "yejianbiexing" or "jinjiyongyao", set by circleListener before it opens ph_count and
     * read in its onSelect to choose which count to store.
     */
    private String selectItem;
    private String pefsss = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fengliusu);
        manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // initView must run first, because every later step and every callback dereferences the
        // fields it fills.
        initView();
        initOnAction();
        initPop();
        initData();
        // The caller receives RESULT_OK however the screen is left.
        setResult(RESULT_OK);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Focus returns to the entry field on every resume; the field's focus listener redraws
        // from mPEFInfo when that focus is later lost.
        fengliusu_pef_edit.requestFocus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Once today's record has loaded, leaving the screen by any route submits the current
        // values, so changes reach the server even when save was never pressed.
        if (mPEFLoaded) {
            submitPEF();
        }
    }

    /**
     * 初始化视图
     */
    private void initView() {
        fengliusu_title = (TextView) findViewById(R.id.fengliusu_title);
        fengliusu_huigu_lay = (LinearLayout) findViewById(R.id.fengliusu_huigu_lay);
        fengliusu_back = (ImageView) findViewById(R.id.fengliusu_back);
        fengliusu_shuoming_img = (ImageView) findViewById(R.id.fengliusu_shuoming_img);
        fengliusu_dyspnea_text = (TextView) findViewById(R.id.fengliusu_dyspnea_text);
        fengliusu_dyspnea_text = (TextView) findViewById(R.id.fengliusu_dyspnea_text);
        fengliusu_wakeup_text = (TextView) findViewById(R.id.fengliusu_wakeup_text);
        fengliusu_emergency_medicine_text = (TextView) findViewById(R.id.fengliusu_emergency_medicine_text);
        fengliusu_breathing_text = (TextView) findViewById(R.id.fengliusu_breathing_text);
        fengliusu_activity_limited_text = (TextView) findViewById(R.id.fengliusu_activitylimited_text);
        fengliusu_cough_text = (TextView) findViewById(R.id.fengliusu_cough_text);
        fengliusu_lay = (RelativeLayout) findViewById(R.id.fengliusu_lay);
        fengliusu_lay_linear = (LinearLayout) findViewById(R.id.fengliusu_lay_linear);
        fengliusu_pef_edit = (EditText) findViewById(R.id.fengliusu_pef_edit);
        fengliusu_lay = (RelativeLayout) findViewById(R.id.fengliusu_lay);
        fengliusu_progress = (ProgressBar) findViewById(R.id.fengliusu_progress);
        ll_pef_edit = (LinearLayout) findViewById(R.id.ll_pef_edit);
        saveTextView = (TextView) findViewById(R.id.tv_save);
        pefChartView = (PEFChartView) findViewById(R.id.cv_pef);
    }

    /**
     * 初始化事件
     */
    private void initOnAction() {
        fengliusu_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // finish comes first, and the exit animation is applied to that closing
                // transition.
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });
        fengliusu_huigu_lay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                MobclickAgent.onEvent(getBaseContext(), "pef_click_review");
                // The review screen opens only when the record has a uid; otherwise the tap only
                // logs the event.
                if (mPEFInfo.getUId() != null) {
                    Intent intent = new Intent(fengliusuActivity.this, fengliusuHuiguActivity.class);
                    intent.putExtra("uid", mPEFInfo.getUId());
                    startActivity(intent);
                    overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                }
            }
        });
        // 打开峰流速说明页面
        fengliusu_shuoming_img.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(fengliusuActivity.this, fengliusuShuomingActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });
        fengliusu_lay_linear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                hideKeyboard();
            }
        });

        // Confirming from the keyboard parses the text as an integer, stores it in the slot for
        // the current hour, shows the rate popup and submits.
        fengliusu_pef_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (v.getText().length() == 0) {
                    (new ScreenUtils()).showAlert("请输入峰流速", true, getBaseContext());
                } else {
                    int pef = Integer.valueOf(v.getText().toString());
                    mPEFValue = pef;
                    // Example: at 13:59 the hour is 13, so the reading goes to PEF1; from 14:00 on
                    // it goes to PEF2.
                    if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 14) {
                        mPEFInfo.setPEF1(pef);
                    } else {
                        mPEFInfo.setPEF2(pef);
                    }
                    checkChangeRate(pef);
                    submitPEF();
                    // Losing focus fires the listener below, which redraws from mPEFInfo; since
                    // the slot was just set, the field keeps the confirmed number.
                    fengliusu_pef_edit.clearFocus();
                }
                // Returning false leaves the editor's default action handling in place.
                return false;
            }
        });

        // 设置保存按钮的点击事件
        saveTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(getBaseContext(), "pef_click_save");
                if (fengliusu_pef_edit.getText().length() == 0) {
                    (new ScreenUtils()).showAlert("请输入峰流速", true, getBaseContext());
                } else {
                    int pef = Integer.valueOf(fengliusu_pef_edit.getText().toString());
                    mPEFValue = pef;
                    if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 14) {
                        mPEFInfo.setPEF1(pef);
                    } else {
                        mPEFInfo.setPEF2(pef);
                    }
                    checkChangeRate(pef);
                    submitPEF();
                    fengliusu_pef_edit.clearFocus();
                }
            }
        });

        fengliusu_pef_edit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the field empties it so a new value can be typed; tapping the
                // surrounding layout below does the same.
                fengliusu_pef_edit.setText("");
            }
        });

        fengliusu_pef_edit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When focus leaves, the field is refilled from mPEFInfo, so text that was typed
                // but never confirmed is replaced by the stored value.
                if (!hasFocus) {
                    setUpView(mPEFInfo);
                }
            }
        });

        ll_pef_edit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fengliusu_pef_edit.setText("");
            }
        });

        // A single listener serves all six symptom buttons and branches on the tapped view's id.
        circleListener circleListener = new circleListener();
        fengliusu_dyspnea_text.setOnClickListener(circleListener);
        fengliusu_wakeup_text.setOnClickListener(circleListener);
        fengliusu_emergency_medicine_text.setOnClickListener(circleListener);
        fengliusu_breathing_text.setOnClickListener(circleListener);
        fengliusu_activity_limited_text.setOnClickListener(circleListener);
        fengliusu_cough_text.setOnClickListener(circleListener);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        calendarnow = Calendar.getInstance();
        calendarnow.setTime(new Date());
        // The title shows today's date in yyyy-MM-dd form.
        fengliusu_title.setText(dateFormat.format(calendarnow.getTime()));
        // On success the loaded record becomes mPEFInfo through setUpView, and only then is
        // mPEFLoaded set, which lets onPause submit.
        ClientManager.getIntance().loadPEFInfoOfToday(new CommonCallback() {
            @Override
            public void onSuccess() {
                setUpView(ClientManager.getIntance().getTodayPEF());
                mPEFLoaded = true;
            }

            @Override
            public void onError(String state) {
                StateCode.alertError(state, getBaseContext());
            }
        });

        // getHealthRecord both returns a value and takes a callback: the return value is stored
        // now, and the callback replaces it when it fires.
        mHealthRecord = ClientManager.getIntance().getHealthRecord(
                new HealthRecordInfoManager.HealthRecordCallback() {
                    @Override
                    public void callback(HealthRecordInfo data) {
                        mHealthRecord = data;
                    }

                    @Override
                    public void onFailed(String errcode) {
                        StateCode.alertError(errcode, getBaseContext());
                    }
                }
        );

        // The chart is also refreshed after each successful submit.
        refreshPEFReview();
    }

    private void refreshPEFReview() {
        // The predicted line is set only when calculatePEF is not negative. On error nothing
        // happens, so the chart keeps its previous data.
        ClientManager.getIntance().loadPEFWeekReview(new CommonCallback() {
            @Override
            public void onSuccess() {
                PEFReviewInfo info = ClientManager.getIntance().getPEFWeekReview();
                int predictedValue = calculatePEF();
                if (predictedValue >= 0) {
                    pefChartView.setPredictedValue(calculatePEF());
                }
                pefChartView.setPEFReview(info);
            }

            @Override
            public void onError(String state) {

            }
        });
    }

    private void initPop() {
        // The picker offers 21 entries, from "0次" to "20次".
        ph_count = new PopupWindowHolder(getBaseContext());
        List<String> data = new ArrayList<String>();
        for (int i = 0; i <= 20; i++) {
            data.add(String.format("%d次", i));
        }
        ph_count.setData(data);
        ph_count.setOnPopupSelectedListener(new PopupWindowHolder.OnPopupSelectedListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onSelect(String str) {
                // Drops the trailing unit character, so "3次" gives 3.
                int num = Integer.valueOf(str.substring(0, str.length() - 1));
                // The count goes to the button recorded in selectItem, which is recoloured and
                // submitted; any other selectItem value leaves the selection unused.
                if("yejianbiexing".equals(selectItem)){
                    mPEFInfo.setWakeup(num);
                    setUpViewSingle(num,fengliusu_wakeup_text);
                    submitPEF();
                }else if("jinjiyongyao".equals(selectItem)){
                    mPEFInfo.setEmergencymedicine(num);
                    setUpViewSingle(num,fengliusu_emergency_medicine_text);
                    submitPEF();
                }
            }
        });

        // 显示峰流速警告
        View vvpef = View.inflate(this, R.layout.pop_pef, null);
        pop_pef = new PopupWindow(vvpef);
        pop_pef.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        pop_pef.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        pop_pef.setFocusable(true);

        pop_pef_close_text = (TextView) vvpef.findViewById(R.id.pop_pef_close_text);
        pop_pef_title_text = (TextView) vvpef.findViewById(R.id.pop_pef_title_text);
        pop_pef_content_text = (TextView) vvpef.findViewById(R.id.pop_pef_content_text);
        pop_pef_number_text = (TextView) vvpef.findViewById(R.id.pop_pef_number_text);

        pop_pef_lay = vvpef.findViewById(R.id.pop_pef_lay);
        pop_pef_title_lay = vvpef.findViewById(R.id.pop_pef_title_lay);

        pop_pef_close_text.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pop_pef.dismiss();
            }
        });
    }

    /**
     * Stores the record, colours the six symptom buttons from its values, and puts the current
     * hour's slot into the entry field and into mPEFValue. A null record is stored as is and
     * leaves the views unchanged.
     */
    private void setUpView(PEFInfo pefInfo) {
        mPEFInfo = pefInfo;
        if(mPEFInfo!=null){
            setUpViewSingle(mPEFInfo.getDyspnea(),fengliusu_dyspnea_text);
            setUpViewSingle(mPEFInfo.getWakeup(),fengliusu_wakeup_text);
            setUpViewSingle(mPEFInfo.getEmergencymedicine(),fengliusu_emergency_medicine_text);
            setUpViewSingle(mPEFInfo.getCough(),fengliusu_cough_text);
            setUpViewSingle(mPEFInfo.getActivitylimit(),fengliusu_activity_limited_text);
            setUpViewSingle(mPEFInfo.getBreathing(),fengliusu_breathing_text);
            // Same hour rule as the entry handlers: before 14 reads PEF1, otherwise PEF2.
            if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 14) {
                fengliusu_pef_edit.setText(String.format("%d", mPEFInfo.getPEF1()));
                mPEFValue = mPEFInfo.getPEF1();
            } else {
                fengliusu_pef_edit.setText(String.format("%d", mPEFInfo.getPEF2()));
                mPEFValue = mPEFInfo.getPEF2();
            }
            // Places the cursor after the shown number so typing appends to it.
            fengliusu_pef_edit.setSelection(fengliusu_pef_edit.getText().length());
            url = AirApplication.URL + "/Home/Index/fls_seven/uid/" + mPEFInfo.getUId();
        }
    }

    /**
     * Zero shows grey and any non-zero value shows blue, so a count of 5 looks the same as a flag
     * of 1.
     */
    private void setUpViewSingle(int num, TextView textView){
        if(num == 0){
            textView.setTextColor(getResources().getColor(R.color.wordgray));
            textView.setBackgroundResource(R.drawable.pefgray);
        }else{
            textView.setTextColor(getResources().getColor(R.color.wordblue));
            textView.setBackgroundResource(R.drawable.pefblue);
        }
    }

    /**
     * Hides the keyboard, fills the shared popup with the red title, the danger message and the
     * reading in L/MIN, then centres it over the window; the warning and safe variants below
     * differ only in text and colours.
     */
    private void showRateDanger(int pefRate) {
        hideKeyboard();
        pop_pef_title_text.setText("危险");
        pop_pef_content_text.setText(pefRateInDanger);
        pop_pef_number_text.setText(String.format("%dL/MIN", pefRate));
        pop_pef_lay.setBackgroundResource(R.drawable.shape_pef_redstroke);
        pop_pef_title_lay.setBackgroundResource(R.drawable.shape_pef_redtitle);
        pop_pef.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        pop_pef.update();
    }

    private void showRateWarning(int pefRate) {
        hideKeyboard();
        pop_pef_title_text.setText("注意");
        pop_pef_content_text.setText(pefRateWarning);
        pop_pef_number_text.setText(String.format("%dL/MIN", pefRate));
        pop_pef_lay.setBackgroundResource(R.drawable.shape_pef_yellowstroke);
        pop_pef_title_lay.setBackgroundResource(R.drawable.shape_pef_yellowtitle);
        pop_pef.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        pop_pef.update();
    }

    private void showRateSafe(int pefRate) {
        hideKeyboard();
        pop_pef_title_text.setText("安全");
        pop_pef_content_text.setText(pefRateSafe);
        pop_pef_number_text.setText(String.format("%dL/MIN", pefRate));
        pop_pef_lay.setBackgroundResource(R.drawable.shape_pef_bluestroke);
        pop_pef_title_lay.setBackgroundResource(R.drawable.shape_pef_bluetitle);
        pop_pef.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        pop_pef.update();
    }

    /**
     * Picks the popup for a reading from the predicted value. Example: a prediction of 500 gives a
     * warning cut-off of 400 and a danger cut-off of 300, so 280 shows danger, 350 shows warning,
     * and 400 is not below 400 and shows safe.
     */
    private void checkChangeRate(int pefRate){
        int predict = calculatePEF();
        // Without the health record there is no predicted value, so no band is shown.
        if(mHealthRecord == null){
            return;
        }
        // The cast truncates toward zero. With a negative predicted value, both cut-offs become 0
        // or less, so any reading of 0 or more is shown as safe.
        int warningRate = (int)((float)predict * 0.8f);
        int dangerRate = (int)((float)predict * 0.6f);
        // Danger is checked first, so a reading below both cut-offs gets only the danger popup.
        if(pefRate < dangerRate){
            showRateDanger(pefRate);
        }else if(pefRate < warningRate){
            showRateWarning(pefRate);
        }else{
            showRateSafe(pefRate);
        }
    }

    // 根据年龄、性别、身高计算预计峰流
    private int calculatePEF(){
        // -1 means the health record has not arrived yet. refreshPEFReview then leaves out the
        // predicted line, and checkChangeRate shows no band.
        if(mHealthRecord == null){
            return -1;
        }
        // The birthday is stored in seconds, hence the factor of 1000 to get milliseconds. Age is
        // the year difference plus one, ignoring month and day.
        Calendar cal = Calendar.getInstance();
        int nowYear = cal.get(Calendar.YEAR);
        cal.setTimeInMillis(mHealthRecord.getBirthday() * 1000L);
        int birthYear = cal.get(Calendar.YEAR);
        int age = nowYear - birthYear + 1;
        // Example for sex 0, age 30, height 170: 75.5 + 612 - 369 + 54 + 202.3 = 574.8, returned
        // as 574. For any other sex value, age 30 and height 160: 282 + 53.7 - 41.4 + 108.8 =
        // 403.1, returned as 403.
        if(age >= 15){
            if(mHealthRecord.getSex() == 0){
                return (int) (75.5 + 20.4 * age - 0.41 * age * age + 0.002 * age * age * age + 1.19 * mHealthRecord.getHeight());
            }else{
                return (int) (282.0 + 1.79 * age - 0.046 * age * age + 0.68 * mHealthRecord.getHeight());
            }
        }else {
            if (mHealthRecord.getSex() == 0) {
                return (int)(5.2 * mHealthRecord.getHeight() - 427.1);
            } else {
                return (int)(4.94 * mHealthRecord.getHeight() - 399.8);
            }
        }
    }

    /**
     * Builds two picker popups, night wakeup and emergency medicine, each listing 0 to 20.
     * Confirming one dismisses it, restores full window opacity, colours its button blue, stores
     * the count without its unit into the string fields and posts them through edit_today_pef.
     */
    private void initpop_bak() {
        View vvbiexing = View.inflate(this, R.layout.pop_selectheight, null);
        pop_biexing = new PopupWindow(vvbiexing);
        pop_biexing.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        pop_biexing.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        pop_biexing.setFocusable(true);
        pop_selectheight_title = (TextView) vvbiexing.findViewById(R.id.pop_selectheight_title);// 获取Title部分
        pop_seleteheight_cancel = (TextView) vvbiexing.findViewById(R.id.pop_seleteheight_cancel);// 获取取消部分
        pop_seleteheight_sure = (TextView) vvbiexing.findViewById(R.id.pop_seleteheight_sure);// 获取确定部分
        pop_selectheight_pickerview = (PickerView) vvbiexing
                .findViewById(R.id.pop_selectheight_pickerview);// 获取滚轮
        // 标题：夜间憋醒
        pop_selectheight_title.setText("夜间憋醒");
        // 取消监听事件
        pop_seleteheight_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ispop = true;
                pop_biexing.dismiss();
                backgroundAlpha(1f);
            }
        });
        // 确定监听事件
        pop_seleteheight_sure.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ispop = true;
                pop_biexing.dismiss();
                backgroundAlpha(1f);
                fengliusu_wakeup_text.setTextColor(getResources().getColor(
                        R.color.wordblue));
                fengliusu_wakeup_text.setBackgroundDrawable(getResources()
                        .getDrawable(R.drawable.pefblue));
                // Strips the unit character, so "5次" becomes "5".
                wakeup_str = biexingstr.substring(0, biexingstr.length() - 1);
                edit_today_pef();
            }
        });
        // 获取选中的次数
        pop_selectheight_pickerview
                .setOnSelectListener(new PickerView.onSelectListener() {
                    @Override
                    public void onSelect(String text, int selectID) {
                        biexingstr = text;
                    }
                });

        for (int i = 0; i <= 20; i++) {
            databiexing.add(i + "次");
        }

        pop_selectheight_pickerview.setData(databiexing);
        // The picker starts on "5次", and biexingstr is set to match, so confirming without moving
        // the picker still has a value.
        pop_selectheight_pickerview.setSelected("5次");
        biexingstr = "5次";

        View vvj = View.inflate(this, R.layout.pop_selectweight, null);
        pop_jinji = new PopupWindow(vvj);
        pop_jinji.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        pop_jinji.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        pop_jinji.setFocusable(true);
        pop_select_weight_title = (TextView) vvj
                .findViewById(R.id.pop_select_weight_title);
        pop_seleteweight_cancel = (TextView) vvj
                .findViewById(R.id.pop_seleteweight_cancel);
        pop_seleteweight_sure = (TextView) vvj
                .findViewById(R.id.pop_seleteweight_sure);
        pop_selectweight_pickerview = (PickerView) vvj
                .findViewById(R.id.pop_selectweight_pickerview);
        // 标题 ： 紧急用药
        pop_select_weight_title.setText("紧急用药");
        // 设置取消按钮的 消失
        pop_seleteweight_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ispop = true;
                pop_jinji.dismiss();
                backgroundAlpha(1f);
            }
        });
        // 确定按钮
        pop_seleteweight_sure.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ispop = true;
                pop_jinji.dismiss();
                backgroundAlpha(1f);
                fengliusu_emergency_medicine_text.setTextColor(getResources()
                        .getColor(R.color.wordblue));
                fengliusu_emergency_medicine_text.setBackgroundDrawable(getResources()
                        .getDrawable(R.drawable.pefblue));
                emergen_str = jinjistr.substring(0, jinjistr.length() - 1);
                edit_today_pef();
            }
        });
        // 获取选中的次数
        pop_selectweight_pickerview
                .setOnSelectListener(new PickerView.onSelectListener() {
                    @Override
                    public void onSelect(String text, int selectID) {
                        jinjistr = text;
                    }
                });

        for (int i = 0; i <= 20; i++) {
            datajinji.add(i + "次");
        }
        pop_selectweight_pickerview.setData(datajinji);
        pop_selectweight_pickerview.setSelected("5次");
        jinjistr = "5次";

    }

    /**
     * 提交峰流速数据
     */
    private void submitPEF(){
        // Sends a fresh copy holding the six symptom values and mPEFValue as PEF1, so mPEFInfo
        // itself is not handed to the request.
        PEFInfo info = new PEFInfo(null);
        info.setDyspnea(mPEFInfo.getDyspnea());
        info.setWakeup(mPEFInfo.getWakeup());
        info.setEmergencymedicine(mPEFInfo.getEmergencymedicine());
        info.setCough(mPEFInfo.getCough());
        info.setActivitylimit(mPEFInfo.getActivitylimit());
        info.setBreathing(mPEFInfo.getBreathing());
        info.setPEF1(mPEFValue);
        ClientManager.getIntance().submitPEFInfo(info, new CommonCallback() {
            @Override
            public void onSuccess() {
                // Redraws the weekly chart so it includes the value just sent.
                refreshPEFReview();
            }

            @Override
            public void onError(String state) {
                StateCode.alertError(state, getBaseContext());
            }
        });
    }

    /**
     * 点击任意地方时隐藏系统键盘
     */
    private void hideKeyboard() {
        // Making the root layout focusable and giving it focus pulls focus off the entry field,
        // which fires that field's listener and redraws it from mPEFInfo.
        fengliusu_lay.setFocusable(true);
        fengliusu_lay.setFocusableInTouchMode(true);
        fengliusu_lay.requestFocus();
        // The keyboard is hidden through the focused view's window token; both the focus and the
        // token are checked because either may be null.
        if (getCurrentFocus() != null) {
            if (getCurrentFocus().getWindowToken() != null) {
                manager.hideSoftInputFromWindow(getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * circleListener 负责圆形光晕按钮的点击监听
     */
    private class circleListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            ispop = true;
            switch (v.getId()) {
                case R.id.fengliusu_dyspnea_text:
                    // Toggles between 0 and 1: 0 becomes 1 and any non-zero value becomes 0. The
                    // breathing, activity and cough cases below work the same way.
                    mPEFInfo.setDyspnea(mPEFInfo.getDyspnea() == 0 ? 1:0);
                    setUpViewSingle(mPEFInfo.getDyspnea(),fengliusu_dyspnea_text);
                    submitPEF();
                    break;
                case R.id.fengliusu_wakeup_text:
                    // A non-zero count is cleared to 0 and submitted at once. A zero count opens
                    // the shared picker preset to "1次", and the stored value changes only if
                    // onSelect fires.
                    if(mPEFInfo.getWakeup()!=0){
                        mPEFInfo.setWakeup(0);
                        setUpViewSingle(0,fengliusu_wakeup_text);
                        submitPEF();
                    }else {
                        selectItem = "yejianbiexing";
                        ph_count.setTitle("夜间憋醒");
                        ph_count.setSelected("1次");
                        ph_count.update(getWindow().getDecorView());
                    }
                    break;
                case R.id.fengliusu_emergency_medicine_text:
                    if(mPEFInfo.getEmergencymedicine()!=0){
                        mPEFInfo.setEmergencymedicine(0);
                        setUpViewSingle(0,fengliusu_emergency_medicine_text);
                        submitPEF();
                    }else {
                        selectItem = "jinjiyongyao";
                        ph_count.setTitle("紧急用药");
                        ph_count.setSelected("1次");
                        ph_count.update(getWindow().getDecorView());
                    }
                    break;
                case R.id.fengliusu_breathing_text:
                    mPEFInfo.setBreathing(mPEFInfo.getBreathing() == 0 ? 1:0);
                    setUpViewSingle(mPEFInfo.getBreathing(),fengliusu_breathing_text);
                    submitPEF();
                    break;
                case R.id.fengliusu_activitylimited_text:
                    mPEFInfo.setActivitylimit(mPEFInfo.getActivitylimit() == 0 ? 1:0);
                    setUpViewSingle(mPEFInfo.getActivitylimit(),fengliusu_activity_limited_text);
                    submitPEF();
                    break;
                case R.id.fengliusu_cough_text:
                    mPEFInfo.setCough(mPEFInfo.getCough() == 0 ? 1:0);
                    setUpViewSingle(mPEFInfo.getCough(),fengliusu_cough_text);
                    submitPEF();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 请求后台存储峰流速数据
     */
    private void edit_today_pef() {
        // An empty pef_str is sent as "0".
        String pef = pef_str.equals("") ? "0" : pef_str;
        // Uses the application's shared OkHttpClient to post the form to a fixed path under
        // AirApplication.URL.
        final AirApplication airApplication = (AirApplication) this.getApplication()
                .getApplicationContext();
        final OkHttpClient client = airApplication.getclient();//使用okhttp
        final String url = AirApplication.URL + "/Home/User/edit_today_pef";
        RequestBody body = new FormEncodingBuilder()            //创建post请求
                .add("pef", pef)
                .add("dyspnea", dy_str)
                .add("breathing", breathing_str)
                .add("activitylimited", actlimited_str)
                .add("cough", cough_str)
                .add("emergencymedicine", emergen_str)
                .add("wakeup", wakeup_str)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        // OkHttp calls these methods off the UI thread, so each view change is posted through
        // runOnUiThread.
        Callback callback = new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {            //请求失败
                runOnUiThread(new Runnable() {                        //在ui线程中处理
                    @Override
                    public void run() {
                        fengliusu_progress.setVisibility(ProgressBar.GONE);
                    }
                });
            }


            @Override
            public void onResponse(Response response) throws IOException {        //请求成功
                try {
                    JSONObject object = new JSONObject(response.body().string());
                    final int codestate = object.getInt("state");            //状态码

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A state of 0 passes quietly; any other state shows the message
                            // StateCode maps it to. The progress bar is hidden in both cases.
                            if (codestate != 0) {
                                (new ScreenUtils()).showAlert((new StateCode()).codemean(codestate), true, fengliusuActivity.this);
                            }
                            fengliusu_progress.setVisibility(ProgressBar.GONE);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not valid JSON is routed to onFailure, so the progress bar is
                    // still hidden.
                    onFailure(response.request(), new IOException(e));
                }
            }
        };
        client.newCall(request).enqueue(callback);

    }


    /**
     * 设置添加屏幕的背景透明度
     *
     * @param bgAlpha
     */
    public void backgroundAlpha(float bgAlpha) {
        // Sets the whole window's alpha; the picker popups pass 1f when they close to restore full
        // opacity.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; // 0.0-1.0
        getWindow().setAttributes(lp);
    }

}
