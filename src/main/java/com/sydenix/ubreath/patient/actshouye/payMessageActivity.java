/*
 * Payment message screen whose only wired control is the back icon, which closes it with the
 * shared backin/backout transition.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.sydenix.ubreath.patient.R;

public class payMessageActivity extends Activity {

	private ImageView pay_message_back;//返回键
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_message);
		pay_message_back = (ImageView) findViewById(R.id.pay_message_back);
		
		pay_message_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// No result is set, so the caller receives RESULT_CANCELED.
				finish();
				overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});
	}

}
