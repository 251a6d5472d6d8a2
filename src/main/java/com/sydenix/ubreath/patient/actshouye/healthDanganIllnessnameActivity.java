/*
 * Edits an illness name and description. Both fields are prefilled from the "name" and
 * "description" extras of the starting intent. Submit returns the edited values under the same
 * keys with RESULT_OK, while cancel closes without returning data.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;

public class healthDanganIllnessnameActivity extends BaseActivity {

    private TextView tv_cancel;
    private TextView tv_submit;
    private EditText et_illness_name;
    private EditText et_illness_description;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_healthda_illnessname);

        // initView must run first, because initOnAction and initData both use the views it looks
        // up.
        initView();
        initOnAction();
        initData();
    }

    private void initView() {
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        tv_submit = (TextView) findViewById(R.id.tv_submit);
        et_illness_name = (EditText) findViewById(R.id.et_illness_name);
        et_illness_description = (EditText) findViewById(R.id.et_illness_description);
    }

    private void initOnAction() {
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No setResult is called here, so the caller gets the default cancelled result
                // with no name or description.
                healthDanganIllnessnameActivity.this.finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });

        tv_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // Both fields are read at tap time, so the returned values include every edit made
                // on this screen, and an empty field is sent as an empty string.
                intent.putExtra("name", et_illness_name.getText().toString());
                intent.putExtra("description", et_illness_description.getText().toString());
                healthDanganIllnessnameActivity.this.setResult(RESULT_OK, intent);//此句话和上面是一起的，让下上个页面接收此条数据
                healthDanganIllnessnameActivity.this.finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });
    }

    private void initData() {
        Intent intent = getIntent();
        // The keys read here are the same ones submit writes, so a caller can use one extras
        // layout both to start this screen and to read its result.
        et_illness_name.setText(intent.getStringExtra("name"));
        et_illness_description.setText(intent.getStringExtra("description"));
    }

}
