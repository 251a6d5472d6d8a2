/*
 * Shows the about-us screen: the back icon closes it with a reverse animation, and tapping the
 * phone number text places a call to whatever that text currently holds.
 */
package com.sydenix.ubreath.patient.actme;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;

/**
 * 关于我们
 */
public class AboutUsActivity extends BaseActivity {

    private ImageView backImageView;
    private TextView phoneTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        initView();
        initOnAction();
    }

    private void initView() {
        backImageView = (ImageView) findViewById(R.id.iv_back);
        phoneTextView = (TextView) findViewById(R.id.tv_phone);
    }

    private void initOnAction() {
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });

        phoneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // ACTION_CALL dials directly and needs the call-phone permission; without it
                    // startActivity throws SecurityException, which is only printed, so the tap
                    // then does nothing visible.
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    // The number is read from the TextView at click time, so the text shown is
                    // exactly what gets dialled, e.g. text 12345 gives the URI tel:12345.
                    Uri data = Uri.parse("tel:" + phoneTextView.getText());
                    intent.setData(data);
                    startActivity(intent);
                }catch (SecurityException e){
                    e.printStackTrace();
                }
            }
        });
    }
}
