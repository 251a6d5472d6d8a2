/*
 * Lets the user choose a sex as the first step of health-record setup, then goes on to the height
 * step. The choice is stored in the shared HealthRecordInfoManager.mHealthRecordInfo as 0 for male
 * or 1 for female, and the matching option is highlighted. createHealthRecord or setMale creates
 * the record on demand. setFemale relies on the record already existing, which the click handler
 * and onResume both ensure before calling it.
 */
package com.sydenix.ubreath.patient.actuser;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.core.HealthRecordInfoManager;
import com.sydenix.ubreath.patient.core.data.HealthRecordInfo;

public class huanzheSexActivity extends BaseActivity {
	private TextView tv_next;
	private LinearLayout ll_male, ll_female;
	private TextView tv_male, tv_female;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_huanzhexinxi_sex);
		initView();
		initOnAction();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restores the highlight from the record. A null record is created and set to male, and a
		// sex other than 0 or 1 leaves the views as they are.
		if (HealthRecordInfoManager.mHealthRecordInfo != null) {
			switch (HealthRecordInfoManager.mHealthRecordInfo.getSex()) {
			case 0:
				setMale();
				break;
			case 1:
				setFemale();
				break;
			}
		} else {
			setMale();
		}
	}

	private void initView() {
		ll_male = (LinearLayout) findViewById(R.id.ll_male);
		ll_female = (LinearLayout) findViewById(R.id.ll_female);
		tv_male = (TextView) findViewById(R.id.tv_male);
		tv_female = (TextView) findViewById(R.id.tv_female);
		tv_next = (TextView) findViewById(R.id.tv_next);
	}

	private void initOnAction() {
		ll_male.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// createHealthRecord must run first because setFemale uses the record without a
				// null check.
				createHealthRecord();
				setMale();
			}
		});
		ll_female.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				createHealthRecord();
				setFemale();
			}
		});

		tv_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null record means no choice has been made yet; the choice itself lives in the
				// shared record, not in this activity.
				if (HealthRecordInfoManager.mHealthRecordInfo == null) {
					Toast.makeText(getBaseContext(), "请选择性别",
							Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent();
					intent.setClass(getBaseContext(), huanzheHeightActivity.class);
					huanzheSexActivity.this.startActivity(intent);
					overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				}
			}
		});
	}

	private void setMale() {
		if (HealthRecordInfoManager.mHealthRecordInfo == null) {
			HealthRecordInfoManager.mHealthRecordInfo = new HealthRecordInfo(
					null);
		}
		HealthRecordInfoManager.mHealthRecordInfo.setSex(0);
		// The chosen option gets the white circle with main-colour text, and the other gets the
		// plain circle with white text.
		tv_male.setBackgroundResource(R.drawable.shape_circlewhite);
		tv_male.setTextColor(getResources().getColor(R.color.colorMain));
		tv_female.setBackgroundResource(R.drawable.sexcircle);
		tv_female.setTextColor(getResources().getColor(R.color.white));
	}

	private void setFemale() {
		HealthRecordInfoManager.mHealthRecordInfo.setSex(1);
		tv_female.setBackgroundResource(R.drawable.shape_circlewhite);
		tv_female.setTextColor(getResources().getColor(R.color.colorMain));
		tv_male.setBackgroundResource(R.drawable.sexcircle);
		tv_male.setTextColor(getResources().getColor(R.color.white));
	}

	/**
	 * Creates an empty record only when none exists, so an earlier record and its values are kept.
	 */
	private synchronized void createHealthRecord() {
		if (HealthRecordInfoManager.mHealthRecordInfo == null) {
			HealthRecordInfoManager.mHealthRecordInfo = new HealthRecordInfo(
					null);
		}
	}
}
