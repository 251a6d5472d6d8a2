/*
 * Shows only the activity_addnewpatient layout and has no behaviour of its own.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.app.Activity;
import android.os.Bundle;

import com.sydenix.ubreath.patient.R;

public class addNewPatientActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addnewpatient);
    }
}
