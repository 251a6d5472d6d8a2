/*
 * Survey end screen where the back icon and the submit button behave the same: each finishes the
 * screen with the backin/backout transition.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.sydenix.ubreath.patient.R;

public class wenjuandiaochaEndActivity extends Activity {

	private ImageView wenjuandiaocha_end_back;//返回键
	private Button wenjuandiaocha_end_button;//提交按钮
	
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wenjuandiaocha_end);
		wenjuandiaocha_end_back = (ImageView) findViewById(R.id.wenjuandiaocha_end_back);
		wenjuandiaocha_end_button = (Button) findViewById(R.id.wenjuandiaocha_end_button);
		
		wenjuandiaocha_end_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});
		// Submit sends nothing and sets no result, so the caller sees RESULT_CANCELED, just as
		// with the back icon.
		wenjuandiaocha_end_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});
	}
	
}
