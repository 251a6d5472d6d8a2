/*
 * Shows a single notice from the values myMessageActivity puts into the intent. The time string is
 * shown as given, the content is shown as given, and type "0", "1" or "2" is turned into a label
 * that fills both the type field and the screen title. The back button closes the screen with the
 * back animation.
 */
package com.sydenix.ubreath.patient.actme;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydenix.ubreath.patient.R;

public class myMessageDetailActivity extends Activity {
    private ImageView my_message_detail_back;
    private TextView my_message_detail_time,my_message_detail_type,
                        my_message_detail_content,mymessage_detail_title;
    private String id,time,state,content,type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_message_detail);
        my_message_detail_back = (ImageView) findViewById(R.id.my_message_detail_back);
        my_message_detail_time = (TextView) findViewById(R.id.my_message_detail_time);
        my_message_detail_type = (TextView) findViewById(R.id.my_message_detail_type);
        my_message_detail_content = (TextView) findViewById(R.id.my_message_detail_content);
        mymessage_detail_title = (TextView) findViewById(R.id.mymessage_detail_title);

        my_message_detail_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.backin,R.anim.backout);
            }
        });
        // getString with a default of "" means a missing extra becomes "", so the equals checks
        // below never see null; getExtras itself must not be null.
        time = getIntent().getExtras().getString("time", "");
        type = getIntent().getExtras().getString("type", "");
        content = getIntent().getExtras().getString("content", "");

        my_message_detail_time.setText(time);
        // Uses the same type-to-label mapping as the list adapter, so a notice keeps its label
        // when opened.
        if(type.equals("0")){
            my_message_detail_type.setText("交易消息");
            mymessage_detail_title.setText("交易消息");
        }else if(type.equals("1")){
            my_message_detail_type.setText("系统消息");
            mymessage_detail_title.setText("系统消息");
        }else if(type.equals("2")){
            my_message_detail_type.setText("今日新闻");
            mymessage_detail_title.setText("今日新闻");
        }
        my_message_detail_content.setText(content);
    }
}
