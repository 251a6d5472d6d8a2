/*
 * Only inflates the payment-state layout; no views are looked up or given listeners here.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.app.Activity;
import android.os.Bundle;

import com.sydenix.ubreath.patient.R;

public class payStateActivity extends Activity {

	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_state);
	}
}
