/*
 * Shows a doctor's introduction text passed in by the calling screen, with a back button that
 * closes the screen using the app's back transition. onCreate binds the views first, then the
 * click handler, then the text.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;

/**
 * 医生简介
 */
public class DoctorIntroduceActivity extends BaseActivity{
	
	private ImageView backImageView;				//返回按钮
	private TextView descTextView;					//简介
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doctor_introduce);
		
		initView();
		initOnAction();
		initData();
	}
	
	private void initView(){
		backImageView = (ImageView)findViewById(R.id.iv_back);
		descTextView = (TextView)findViewById(R.id.tv_desc);
	}
	
	private void initOnAction(){
		backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
	            overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});
	}
	
	private void initData(){
		// getStringExtra returns null when doc_desc is absent, and setText(null) leaves the view
		// empty.
		String desc = getIntent().getStringExtra("doc_desc");
		descTextView.setText(desc);
	}

}
