/*
 * Shows the "more" menu of the user area: each row starts another screen, and two badges show
 * unread counts read from ClientManager. The badges are refreshed once in onCreate through
 * initData and again on every onResume, so a count changed on another screen, such as after
 * reading system messages, shows when the user comes back. Three of the rows also log an analytics
 * event before they navigate.
 */
package com.sydenix.ubreath.patient.actme;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.actconsule.SystemMessageActivity;
import com.sydenix.ubreath.patient.actshouye.MedicineRecordListActivity;
import com.sydenix.ubreath.patient.actshouye.QuestionnairesActivity;
import com.sydenix.ubreath.patient.actshouye.RemindListActivity;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.umeng.analytics.MobclickAgent;

/**
 * 我的-更多
 */
public class MyMoreActivity extends BaseActivity {

    private ImageView backImageView;
    private View medicineRecordLayout;
    private View consultRemindLayout;
    private View questionnaireLayout;
    private View collectLayout;
    /**
     * newQuestionnairesLayout shows the unread questionnaire count through
     * newQuestionnairesTextView, while unreadSystemMsgView is a plain marker with no number.
     */
    private View newQuestionnairesLayout;
    private TextView newQuestionnairesTextView;
    private View systemMsgLayout;
    private View unreadSystemMsgView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_more);

        initView();
        initOnAction();
        initData();
    }

    @Override
    public void onResume() {
        // The refresh runs before super.onResume, and on first launch it follows the one in
        // initData, so both counts are read twice.
        refreshUnreadQuestionnaires();
        refreshUnreadSystemMsgs();
        super.onResume();
    }

    private void initView() {
        backImageView = (ImageView) findViewById(R.id.iv_back);
        medicineRecordLayout = findViewById(R.id.rl_medicine_record);
        consultRemindLayout = findViewById(R.id.rl_consult_remind);
        questionnaireLayout = findViewById(R.id.rl_questionnaire);
        collectLayout = findViewById(R.id.rl_collect);
        newQuestionnairesLayout = findViewById(R.id.ll_new_questionnaires);
        newQuestionnairesTextView = (TextView) findViewById(R.id.tv_new_questionnaire);
        systemMsgLayout = findViewById(R.id.rl_sys_msg);
        unreadSystemMsgView = findViewById(R.id.v_unread_msg);
    }

    private void initOnAction() {
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });

        medicineRecordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Event ids are plain strings passed to MobclickAgent; the remind and system
                // message rows send none.
                MobclickAgent.onEvent(getBaseContext(), "mine_click_medication");
                Intent intent = new Intent(getBaseContext(), MedicineRecordListActivity.class);
                startActivity(intent);
            }
        });

        consultRemindLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), RemindListActivity.class);
                startActivity(intent);
            }
        });

        questionnaireLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getBaseContext(), "mine_click_questionnaire");
                Intent intent = new Intent(getBaseContext(), QuestionnairesActivity.class);
                startActivity(intent);
            }
        });

        collectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getBaseContext(), "mine_click_collection");
                Intent intent = new Intent(getBaseContext(), MyCollectionActivity.class);
                startActivity(intent);
            }
        });

        systemMsgLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), SystemMessageActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Does the same pair of refreshes as onResume; it needs initView to have run because both
     * touch the badge views.
     */
    private void initData() {
        refreshUnreadQuestionnaires();
        refreshUnreadSystemMsgs();
    }

    /**
     * A count of 0 hides the badge; any other value shows it with the count and the 份 suffix, e.g.
     * 3 becomes "3份".
     */
    private synchronized void refreshUnreadQuestionnaires() {
        int unreadCount = ClientManager.getIntance().getUnreadQuestionnaireCount();

        if (unreadCount == 0) {
            newQuestionnairesLayout.setVisibility(View.GONE);
        } else {
            newQuestionnairesLayout.setVisibility(View.VISIBLE);
            newQuestionnairesTextView.setText(unreadCount + "份");
        }
    }

    /**
     * Unlike the questionnaire badge, only visibility changes here: any nonzero count shows the
     * same marker, whether it is 1 or 20.
     */
    private synchronized void refreshUnreadSystemMsgs() {
        int unreadCount = ClientManager.getIntance().getUnreadSystemMessageCount();

        if (unreadCount == 0) {
            unreadSystemMsgView.setVisibility(View.GONE);
        } else {
            unreadSystemMsgView.setVisibility(View.VISIBLE);
        }
    }

}
