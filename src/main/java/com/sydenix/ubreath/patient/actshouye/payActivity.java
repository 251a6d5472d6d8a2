/*
 * Payment screen that inflates its layout and wires only the back icon, which finishes the screen.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.sydenix.ubreath.patient.R;

/**
 * 支付界面 
 */
public class payActivity extends Activity {

	private ImageView pay_back;//返回建
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay);
		pay_back = (ImageView) findViewById(R.id.pay_back);
		
		pay_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				// Called right after finish so the closing uses the same backin/backout transition
				// as the other screens.
				overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});
	}
	
	
}
