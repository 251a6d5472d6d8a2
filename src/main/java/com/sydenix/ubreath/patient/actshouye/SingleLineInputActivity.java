/*
 * Generic one-line text prompt: the caller supplies "title", "hint" and "default" extras, and a
 * non-empty entry is returned under "data" with RESULT_OK. Going back or confirming empty text
 * finishes without setting a result, so the caller sees a cancel.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.widget.DeleteEditText;

public class SingleLineInputActivity extends BaseActivity {
    private ImageView backImageView;
    private TextView titleTextView, okTextView;
    private DeleteEditText contentEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_line_input);

        initView();
        initOnAction();
        initData();
    }

    private void initView() {
        backImageView = (ImageView) findViewById(R.id.iv_back);
        titleTextView = (TextView) findViewById(R.id.tv_title);
        okTextView = (TextView) findViewById(R.id.tv_ok);
        contentEditText = (DeleteEditText) findViewById(R.id.det_content);
        // Limits the field to plain single-line text input.
        contentEditText.setInputType(InputType.TYPE_CLASS_TEXT);
    }

    private void initOnAction() {
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });

        okTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String result = contentEditText.getText();
                // Null or empty input counts as a cancel: no result is set, so the caller receives
                // RESULT_CANCELED.
                if (result == null || result.length() == 0) {
                    finish();
                    overridePendingTransition(R.anim.backin, R.anim.backout);
                } else {
                    Intent data = new Intent();
                    // Reads the field a second time; the value matches result because nothing
                    // happens between the two reads.
                    data.putExtra("data", contentEditText.getText());
                    setResult(RESULT_OK, data);
                    finish();
                    overridePendingTransition(R.anim.backin, R.anim.backout);
                }
            }
        });
    }

    private void initData() {
        Intent intent = getIntent();

        String title = intent.getStringExtra("title");
        titleTextView.setText(title);

        // Missing extras yield null for the title, hint and default text.
        String hint = intent.getStringExtra("hint");
        contentEditText.setHint(hint);

        String defaultInput = intent.getStringExtra("default");
        contentEditText.setText(defaultInput);
    }
}
