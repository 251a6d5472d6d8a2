/*
 * Shows the ACT entry screen. The back button closes it with a slide-back animation. The adult and
 * child entries each open ActTimuActivity with a "from" extra of "adult" or "child", under one
 * shared request code. When that launched screen reports RESULT_OK, onActivityResult passes
 * RESULT_OK on to this screen's own caller and finishes, so a completed questionnaire also closes
 * this entry screen. The history text has an empty click handler.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;

/**
 * act首页
 */
public class ActActivity extends BaseActivity {

    private ImageView act_back;
    private TextView act_history;
    private LinearLayout act_adult;
    private LinearLayout act_child;
    /**
     * Both questionnaire launches use this one code, so onActivityResult cannot tell adult from
     * child; it only knows the result came from one of them.
     */
    private static final int REQ_CODE_START_ACT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_act);

        act_back = (ImageView) findViewById(R.id.act_back);
        act_history = (TextView) findViewById(R.id.act_history);
        act_adult = (LinearLayout) findViewById(R.id.act_adult);
        act_child = (LinearLayout) findViewById(R.id.act_child);

        act_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                //关闭activity
                finish();
                //执行动画效果
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });

        act_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //点击ACT记录
            }
        });

        act_adult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ///点击成人问卷
                Intent intent = new Intent(ActActivity.this, ActTimuActivity.class);
                // ActScoreActivity compares its "from" extra against these exact strings, so the
                // spelling must stay in step with that screen.
                intent.putExtra("from", "adult");
                // overridePendingTransition comes right after the start call because it applies to
                // the transition just requested.
                startActivityForResult(intent, REQ_CODE_START_ACT);
                //执行动画效果
                overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });

        act_child.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //点击儿童问卷
                Intent intent = new Intent(ActActivity.this, ActTimuActivity.class);
                intent.putExtra("from", "child");
                startActivityForResult(intent, REQ_CODE_START_ACT);
                //执行动画效果
                overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or other non-OK result leaves this screen open.
        if(resultCode == RESULT_OK) {

            switch (requestCode) {
                case REQ_CODE_START_ACT:
                    //结束当前activity
                    setResult(RESULT_OK);
                    // Setting RESULT_OK before finish lets this screen's own caller react in the
                    // same way and close in turn.
                    finish();
                    break;
            }
        }
    }

}
