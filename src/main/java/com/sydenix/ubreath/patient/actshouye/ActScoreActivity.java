/*
 * Shows the result of a finished ACT questionnaire. It reads the "from" type and the integer
 * "score" from the launching intent's extras, then picks a summary and advice text using score
 * bands that differ by type. It also plays a spinning circle animation and passes the score to
 * ClientManager.setACT. Result views are hidden and then made visible again within onCreate, and
 * the animation's start callback makes the circle image opaque. The close button just finishes,
 * while the retest button opens a fresh ActActivity and finishes with RESULT_OK.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.CommonCallback;
import com.sydenix.ubreath.patient.util.StateCode;

/**
 * ACT问卷结束
 */
public class ActScoreActivity extends BaseActivity {

    private TextView bt_test_again;
    private TextView tv_close;
    private TextView act_score_score_text;
    private TextView act_score_summery_text;
    private TextView act_score_result_text;
    private ImageView act_score_circle_img;
    private TextView act_score_fen_jingtai;

    //问卷类型：adult 或 child
    private String from;
    /**
     * Raw score from the intent, 0 when the key is absent; it is shown and submitted unchanged.
     */
    private int score;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_act_score);

        bt_test_again = (TextView) findViewById(R.id.bt_test_again);
        act_score_score_text = (TextView) findViewById(R.id.act_score_score_text);
        act_score_summery_text = (TextView) findViewById(R.id.act_score_summery_text);
        act_score_result_text = (TextView) findViewById(R.id.act_score_result_text);
        act_score_circle_img = (ImageView) findViewById(R.id.act_score_circle_img);
        act_score_fen_jingtai = (TextView) findViewById(R.id.act_score_fen_jingtai);
        tv_close = (TextView) findViewById(R.id.tv_close);

        tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //关闭界面
                finish();
                //执行动画效果
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });
        bt_test_again.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击  重新测试
                Intent intent = new Intent(getBaseContext(), ActActivity.class);
                // A new ActActivity is started instead of returning to an earlier one, and
                // RESULT_OK is then reported to whichever screen started this one.
                startActivity(intent);
                setResult(RESULT_OK);
                finish();
                //执行动画效果
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });

        //结果列表隐藏
        act_score_score_text.setVisibility(View.GONE);
        act_score_summery_text.setVisibility(View.GONE);
        act_score_result_text.setVisibility(View.GONE);
        bt_test_again.setVisibility(View.GONE);
        act_score_fen_jingtai.setVisibility(View.GONE);
        // Alpha 0 hides the circle while keeping its layout space, unlike GONE; the animation's
        // start callback raises it back to 1.
        act_score_circle_img.setAlpha(0.0f);//圈圈隐藏

        // getExtras() must be non-null here, so this screen has to be launched with at least one
        // extra. Missing keys fall back to "" and 0.
        from = getIntent().getExtras().getString("from", "");
        score = getIntent().getExtras().getInt("score", 0);
        act_score_score_text.setText(String.valueOf(score));

        // Adult bands are 25 and up for fully controlled, 20 to 24 for partly controlled, and
        // anything else for not controlled. For example, a score of 22 takes the middle branch and
        // 19 takes the last. A "from" that is neither "adult" nor "child" leaves both texts as the
        // layout sets them.
        if (from.equals("adult")) {
            //成人问卷结果---------------------------------------------------------------
            if (score >= 25) {
                //控制良好
                act_score_summery_text.setText("控制良好");
                String str = "在过去4周内，您的哮喘已得到完全控制。您没有哮喘症状，您的生活也不受哮喘所限制。温馨提示，如病情有变化，请及时就医。";
                act_score_result_text.setText(str);
            } else if (score >= 20 && score <= 24) {
                //基本控制
                act_score_summery_text.setText("基本控制");
                String str = "在过去4周内，您的哮喘已得到良好控制，但还没有完全控制。需要定期去医院复查，根据医生要求调整用药。坚持使用app记录每日PEF值和日志，对医生诊断有很大帮助。";
                act_score_result_text.setText(str);
            } else {
                //未得到控制
                act_score_summery_text.setText("未得到控制");
                String str = "在过去4周内，您的哮喘可能没有得到控制。您的医生可以帮您制定一个哮喘管理计划帮助您改善哮喘。";
                act_score_result_text.setText(str);
            }
        } else if (from.equals("child")) {
            //儿童问卷结果---------------------------------------------------------------

            if (score >= 23) {
                //完全控制
                act_score_summery_text.setText("完全控制");
                // Child thresholds are shifted: this branch covers 23 and up, then 20 to 22, then
                // below 20. So a score of 23 counts as fully controlled for a child but only
                // partly controlled for an adult.
                String str = "恭喜您！您孩子的哮喘已经达到了完全的控制，但是切记定期带孩子去医院定期检查，让医生帮您的孩子制定下一步的计划。";
                act_score_result_text.setText(str);
            } else if (score >= 20 && score <= 22) {
                //部分控制
                act_score_summery_text.setText("部分控制");
                String str = "亲，宝宝的哮喘控制良好，但是还没有得到完全控制哦！需要定期去医院复查，根据医生要求调整用药，帮您的孩子达到完全控制。同时，坚实记录哮喘日志和峰流速值（PEF），对医生的诊断有很大帮助。";
                act_score_result_text.setText(str);
            } else {
                //未得到控制
                act_score_summery_text.setText("未得到控制");
                String str = "您孩子的哮喘还没有控制好，需要进一步的调整进一步的调整药物及其他的治疗方法。请务必了解更多更详细的儿童哮喘知识，并与孩子的医生联系，并指定新的治疗计划帮助孩子摆脱哮喘困扰，同时，坚实记录哮喘日志和峰流速值（PEF），做好自我管理。";
                act_score_result_text.setText(str);
            }
        }

        //本界面圈圈效果
        RotateAnimation circle = new RotateAnimation(0f, 1080f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // The rotation turns from 0 to 1080 degrees (three full turns) about the image centre, 0.5
        // of its own width and height, over 1000 ms. Fill-after keeps the final angle once it
        // stops.
        circle.setFillAfter(true);
        circle.setDuration(1000);
        // The animation is attached to the circle image before start() so that the view runs it
        // when drawn.
        act_score_circle_img.setAnimation(circle);
        circle.start();

        //显示结果等
        act_score_score_text.setVisibility(View.VISIBLE);
        act_score_summery_text.setVisibility(View.VISIBLE);
        act_score_result_text.setVisibility(View.VISIBLE);
        bt_test_again.setVisibility(View.VISIBLE);
        act_score_fen_jingtai.setVisibility(View.VISIBLE);

        //动画结束后显示其他信息
        circle.setAnimationListener(new Animation.AnimationListener() {
            // Raising alpha to 1 when the rotation begins makes the circle appear only once it
            // starts spinning.
            @Override
            public void onAnimationStart(Animation animation) {
                //动画开始时
                act_score_circle_img.setAlpha(1.0f);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                //动画结束时
                //显示分数等
                act_score_score_text.setVisibility(View.VISIBLE);
                // These calls set the same five views visible again once the rotation ends.
                act_score_summery_text.setVisibility(View.VISIBLE);
                act_score_result_text.setVisibility(View.VISIBLE);
                bt_test_again.setVisibility(View.VISIBLE);
                act_score_fen_jingtai.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                //动画重复时
            }
        });

        //提交ACT分数
        submitActScore();
    }

    /**
     * 提交ACT分数
     */
    private void submitActScore() {
        // Type code is 1 for adult and 0 for child or any other "from" value, including the empty
        // default.
        int type = 0;
        if ("adult".equals(from)) {
            type = 1;
        }

        // The outcome arrives through the callback. Success shows a short toast, and failure
        // passes the state string to StateCode.alertError.
        ClientManager.getIntance().setACT(type, score, new CommonCallback() {
            @Override
            public void onSuccess() {
                Toast.makeText(getBaseContext(), "提交成功", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String state) {
                StateCode.alertError(state, getBaseContext());
            }
        });
    }
}
