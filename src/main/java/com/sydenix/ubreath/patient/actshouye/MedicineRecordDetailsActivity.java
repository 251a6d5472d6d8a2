/*
 * Shows one medication record, looked up in ClientManager by the mc_id extra, and opens
 * MedicineRecordEditActivity to change it. Editor results set mModified or mCreated: a delete or a
 * create closes this screen at once, while a modify re-reads the record and redraws it. Every exit
 * path calls onBack first, which turns those flags into a RESULT_OK intent with "modify" and/or
 * "create" extras for the screen that opened this one.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.data.MedicineRecordInfo;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;

/**
 * 用药记录查看详情的界面
 */
public class MedicineRecordDetailsActivity extends BaseActivity {
	
	/** 修改或删除某个用药记录的请求码 */
	private static final int REQ_CODE_EDIT_MEDICINE = 1;

	private ImageView backImageView;
	private TextView modifyTextView;
	
	private TextView medicineTextView;
	private TextView medicineStateTextView;
	private TextView doseTextView;
	/**
	 * Keeps the dose view's text from the layout so it can be shown again when a record has an
	 * empty dose.
	 */
	private CharSequence doseLayoutText;
	private TextView timesTextView;
	private TextView startTimeTextView;
	private TextView endTimeTextView;
	private TextView noteTextView;
	
	private View endTimeLayout;
	
	// 展示的用药记录
	private MedicineRecordInfo mRecord;
	
	// 时间格式的转换器
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy年MM月dd日");
	
	// 该用药记录是否被改动过
	private boolean mModified = false;
	
	// 是否新建了用药记录
	private boolean mCreated = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medicine_record_details);
		
		initView();
		
		initOnAction();
		
		initData();
	}
	
	@Override
	public void onBackPressed() {
		// onBack runs before super so the result is set before the activity finishes.
		onBack();
		
		super.onBackPressed();
	}
	
	/**
	 * 初始化界面
	 */
	private void initView() {
		backImageView = (ImageView) findViewById(R.id.iv_back);
		
		modifyTextView = (TextView) findViewById(R.id.tv_modify);
		
		medicineTextView = (TextView) findViewById(R.id.tv_medicine);
		
		medicineStateTextView = (TextView) findViewById(R.id.tv_medicine_state);
		
		doseTextView = (TextView) findViewById(R.id.tv_dose);
		doseLayoutText = doseTextView.getText();
		
		timesTextView = (TextView) findViewById(R.id.tv_times);
		
		startTimeTextView = (TextView) findViewById(R.id.tv_start_time);
		
		endTimeTextView = (TextView) findViewById(R.id.tv_end_time);
		
		noteTextView = (TextView) findViewById(R.id.tv_note);
		
		endTimeLayout = findViewById(R.id.rl_end_time);
	}
	
	/**
	 * 初始化动作
	 */
	private void initOnAction() {
		backImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBack();
				
				finish();
				overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});
		
		modifyTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getBaseContext(), "view_medicine_click_update");

				Intent skip = new Intent(getBaseContext(), MedicineRecordEditActivity.class);
				
				if (mRecord != null) {
					// Without a record the editor is opened with no mc_id.
					skip.putExtra("mc_id", mRecord.getId());
				}
				
				startActivityForResult(skip, REQ_CODE_EDIT_MEDICINE);
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			}
		});
	}
	
	/**
	 * 加载初始化数据
	 */
	private void initData() {
		// 获取展示的用药记录
		String mcId = getIntent().getStringExtra("mc_id");
		
		// May be null when the id is missing or not cached; setupView then leaves every view at
		// its layout text.
		mRecord = ClientManager.getIntance().getMedicineRecordById(mcId);
	
		setupView();
	}
	
	/**
	 * 显示这个用药记录
	 */
	private synchronized void setupView() {
		if (mRecord != null) {
			medicineTextView.setText(mRecord.getMedicine());
			
			// A stopped record shows its end date row; an ongoing one hides that row, though its
			// text is still filled below.
			if (mRecord.isStopped()) {
				medicineStateTextView.setText("用药结束");
				endTimeLayout.setVisibility(View.VISIBLE);
			} else {
				medicineStateTextView.setText("用药中");
				
				endTimeLayout.setVisibility(View.GONE);
			}
			
			// Dose and unit are joined with a space, e.g. "2" and "mg" give "2 mg".
			if (mRecord.getDose().length() != 0) {
				doseTextView.setText(mRecord.getDose()+" "+mRecord.getUnit());
			} else {
				doseTextView.setText(doseLayoutText);
			}
			
			timesTextView.setText(mRecord.getRate());

			// 时间以秒为单位，转换为毫秒后格式化
			startTimeTextView.setText(mDateFormat.format(mRecord.getStartTime()*1000L));
			endTimeTextView.setText(mDateFormat.format(mRecord.getEndTime()*1000L));
			
			noteTextView.setText(mRecord.getNote());
		}
	}
	
	/**
	 * 点击返回做的动作，把结果返回到上一个界面
	 */
	private void onBack() {
		// When nothing changed, no result is set, so the caller receives the default cancelled
		// result.
		if (mModified || mCreated) {
			Intent intent = new Intent();
			
			if (mModified) {
				intent.putExtra("modify", true);
			}
			
			if (mCreated) {
				intent.putExtra("create", true);
			}
			
			setResult(RESULT_OK, intent);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQ_CODE_EDIT_MEDICINE:
				// 删除了这个用药记录
				if (data.getBooleanExtra("delete", false)) {
					// A deletion is reported to the caller as a modify, since the extras onBack
					// writes carry only "modify" and "create".
					mModified = true;
					
					onBack();
					finish();
					overridePendingTransition(R.anim.backin, R.anim.backout);
				} else if (data.getBooleanExtra("create", false)) {
					// A new record was created from the editor, so this screen closes and reports
					// "create" to its caller.
					mCreated = true;
					
					onBack();
					finish();
					overridePendingTransition(R.anim.backin, R.anim.backout);
				} else if (data.getBooleanExtra("modify", false)) {
					mModified = true;
				
					// 用药记录被改动过
					mRecord = ClientManager.getIntance().getMedicineRecordById(mRecord.getId());
					// Redraws from the re-read record; the flag stays set, so a later exit still
					// reports "modify".
					setupView();
				}
			}
		}
	}
}
