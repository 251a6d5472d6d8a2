/*
 * Displays the activity_fengliusu_shuoming layout and loads no data of its own; its only behaviour
 * is the back button, which finishes the activity.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;

public class fengliusuShuomingActivity extends BaseActivity {

	private ImageView fengliusu_shuoming_back;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fengliusu_shuoming);
		fengliusu_shuoming_back = (ImageView) findViewById(R.id.fengliusu_shuoming_back);
		fengliusu_shuoming_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Calling overridePendingTransition right after finish makes the backin and
				// backout animations play as this screen closes.
				fengliusuShuomingActivity.this.finish();
				fengliusuShuomingActivity.this.overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});
	}

}
