/*
 * Builds a profile tab with an avatar and nickname header and a masked real name. It also has rows
 * for the health record, desensitization, asthma test, PEF, contact, settings and more, each with
 * a hint or badge. onCreateView binds views, wires listeners and starts network refreshes of
 * home-page data and system messages. Their success callbacks and onResume re-run the setup
 * methods, which read cached values from ClientManager and PEFInfoManager and only set text or
 * visibility. Screens opened for a result report back through onActivityResult, which refreshes
 * just the part they change. On API 19 and later, a strip the height of the status bar fades in as
 * the content scrolls.
 */
package com.sydenix.ubreath.patient;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydenix.ubreath.patient.actconsule.EaseConsuleActivity;
import com.sydenix.ubreath.patient.actme.MyMoreActivity;
import com.sydenix.ubreath.patient.actme.MyPersoninfoActivity;
import com.sydenix.ubreath.patient.actme.SettingActivity;
import com.sydenix.ubreath.patient.actshouye.ActActivity;
import com.sydenix.ubreath.patient.actshouye.AsthmaPlanDescriptionActivity;
import com.sydenix.ubreath.patient.actshouye.HealthRecordActivity;
import com.sydenix.ubreath.patient.actshouye.fengliusuActivity;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.CommonCallback;
import com.sydenix.ubreath.patient.core.CommonManager;
import com.sydenix.ubreath.patient.core.HttpClientManager;
import com.sydenix.ubreath.patient.core.PEFInfoManager;
import com.sydenix.ubreath.patient.core.data.DesensitizationInfo;
import com.sydenix.ubreath.patient.core.data.HealthRecordInfo;
import com.sydenix.ubreath.patient.core.data.UserDetailsInfo;
import com.sydenix.ubreath.patient.desensitization.DesensitizationDescriptionActivity;
import com.sydenix.ubreath.patient.desensitization.DesensitizationListActivity;
import com.sydenix.ubreath.patient.widget.MyScrollView;
import com.umeng.analytics.MobclickAgent;

public class FourNewFragment extends Fragment {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to pick what
     * to refresh; they only need to differ from each other within this fragment.
     */
    private static final int REQ_CODE_EDIT_HEALTHRECORD = 1;
    private static final int REQ_CODE_EDIT_PERSONINFO   = 2;
    private static final int REQ_CODE_START_ACT         = 3;
    private View mView;
    private ImageView avatarImageView;
    private TextView nickTextView;
    private TextView nameTextView;
    private View headerView;
    private View healthRecordView;
    private View desensitizationDescView;
    private View desensitizationView;
    private View asthmaDescView;
    private View asthmaEvaluateView;
    private View pefView;
    private View connectUsView;
    private View settingView;
    private View moreView;

    private UserDetailsInfo mUserDetails;
    /**
     * Real name read by setupRealName; null or empty means no real name is set, and the
     * health-record hint is shown.
     */
    private String mRealName;
    private MyScrollView contentScrollView;
    private View statusView;
    private TextView healthRecordTextView;
    private TextView desensitizationTextView;
    private TextView asthmaEvaluateTextView;
    private TextView pefTextView;
    private View unreadMoreView;
    /**
     * Last ACT score read from ClientManager; 0 is treated as not yet filled in.
     */
    private int mACTScore;
    /**
     * Selects the label: 0 gives C-ACT, any other value gives ACT.
     */
    private int mACTType;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_four_new, container, false);
        initView();
        initOnAction();
        // initData touches the views bound by initView, so it runs last.
        initData();
        return mView;
    }

    @Override
    public void onResume() {
        // Re-reads cached state on every resume, so changes made in screens opened with plain
        // startActivity, which never reach onActivityResult, still appear.
        setupRealName();
        setupActScore();
        setupPEFRecord();
        setupDesesitization();
        setupUnreadMore();
        super.onResume();
    }

    private void initView() {
        avatarImageView = (ImageView) mView.findViewById(R.id.iv_avatar);
        nickTextView = (TextView) mView.findViewById(R.id.tv_nick);
        nameTextView = (TextView) mView.findViewById(R.id.tv_name);
        headerView = mView.findViewById(R.id.rl_header);
        healthRecordView = mView.findViewById(R.id.rl_health_record);
        desensitizationDescView = mView.findViewById(R.id.rl_desensitization_desc);
        desensitizationView = mView.findViewById(R.id.rl_desensitization);
        asthmaDescView = mView.findViewById(R.id.rl_asthma_desc);
        asthmaEvaluateView = mView.findViewById(R.id.rl_asthma_evaluate);
        pefView = mView.findViewById(R.id.rl_pef);
        connectUsView = mView.findViewById(R.id.rl_connect_us);
        settingView = mView.findViewById(R.id.rl_setting);
        moreView = mView.findViewById(R.id.rl_more);
        contentScrollView = (MyScrollView) mView.findViewById(R.id.sv_content);
        healthRecordTextView = (TextView) mView.findViewById(R.id.tv_health_record);
        desensitizationTextView = (TextView) mView.findViewById(R.id.tv_desensitization);
        asthmaEvaluateTextView = (TextView) mView.findViewById(R.id.tv_asthma_evaluate);
        pefTextView = (TextView) mView.findViewById(R.id.tv_pef);
        unreadMoreView = mView.findViewById(R.id.v_unread_more);

        // Only on API 19 and later is a view as tall as the system status bar added, its height
        // looked up from the platform dimen resource. It is appended as the last child of the
        // root, so it draws over the content, and the scroll listener in initOnAction drives its
        // alpha.
        if(Build.VERSION.SDK_INT >= 19) {
            int statusHeightId = getResources().getIdentifier("status_bar_height",
                    "dimen", "android");
            int statusHeight = getResources().getDimensionPixelSize(statusHeightId);
            statusView = new View(getActivity());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, statusHeight);
            statusView.setLayoutParams(params);
            statusView.setBackgroundColor(getResources().getColor(R.color.colorMain));
            ((ViewGroup) mView).addView(statusView);
        }
    }

    private void initOnAction() {
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MyPersoninfoActivity.class);
                // Opened for a result, so an OK return triggers refreshAvatarAndNick in
                // onActivityResult.
                startActivityForResult(intent, REQ_CODE_EDIT_PERSONINFO);
            }
        });

        healthRecordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each row logs a MobclickAgent analytics event before navigating.
                MobclickAgent.onEvent(getActivity(), "mine_click_phr");
                Intent intent = new Intent(getActivity(), HealthRecordActivity.class);
                startActivityForResult(intent, REQ_CODE_EDIT_HEALTHRECORD);
                getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });

        desensitizationDescView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "mine_click_desensitization_infor");
                Intent intent = new Intent(getActivity(), DesensitizationDescriptionActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });

        desensitizationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "mine_click_desensitization");
                Intent intent;
                // With no desensitization records cached, the description screen opens; otherwise
                // the record list opens.
                if(ClientManager.getIntance().getDesensitizations().size() == 0) {
                    intent = new Intent(getActivity(), DesensitizationDescriptionActivity.class);
                } else {
                    intent = new Intent(getActivity(), DesensitizationListActivity.class);
                }
                startActivity(intent);
            }
        });

        asthmaDescView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "mine_click_asthma_introduction");
                Intent intent = new Intent(getActivity(), AsthmaPlanDescriptionActivity.class);
                startActivity(intent);
            }
        });

        asthmaEvaluateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "mine_click_asthma_assessment");
                Intent intent = new Intent(getActivity(), ActActivity.class);
                // Opened for a result; an OK return reloads home-page data so the new score
                // appears.
                startActivityForResult(intent, REQ_CODE_START_ACT);
            }
        });

        pefView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "mine_click_pef");
                Intent intent = new Intent(getActivity(), fengliusuActivity.class);
                startActivity(intent);
            }
        });

        connectUsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "mine_click_contact_us");
                Intent intent = new Intent(getActivity(), EaseConsuleActivity.class);
                // Opens the consultation screen with a fixed peer id; unlike the old tab, no
                // is_server extra is passed.
                intent.putExtra("userId", "server_1");
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });

        settingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "mine_click_setting");
                Intent intent = new Intent(getActivity(), SettingActivity.class);
                startActivity(intent);
            }
        });

        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "mine_click_more");
                Intent intent = new Intent(getActivity(), MyMoreActivity.class);
                startActivity(intent);
            }
        });

        // Uses the same API check as initView, because statusView only exists when that check
        // passed.
        if(Build.VERSION.SDK_INT >= 19) {
            contentScrollView.setOnScrollChangedListener(new MyScrollView.OnScrollChangedListener() {
                @Override
                public void onScrollChanged(int l, int t, int oldl, int oldt) {
                    // The fade is the scroll offset over the header height, clamped to 0..1. With
                    // a 300 px header, t = 150 gives 0.5 and t = 450 gives 1, so the strip is
                    // fully opaque once the header has scrolled out.
                    float alpha = (float)t/headerView.getHeight();
                    if(alpha < 0) {
                        alpha = 0;
                    }
                    if(alpha > 1) {
                        alpha = 1;
                    }
                    statusView.setAlpha(alpha);
                }
            });
        }
    }

    private void initData() {
        // The two local checks run first, so the hints reflect cached data before any network
        // reply arrives.
        setupDesesitization();
        setupPEFRecord();
        //刷新昵称和头像
        refreshAvatarAndNick();
        refreshHomePage();
        refreshSystemMsg();
    }

    private void refreshAvatarAndNick() {
        ClientManager.getIntance();
        // The builder fills avatarImageView and nickTextView for the id from getHuanxinId, using
        // the shared HTTP client.
        ClientManager.with(getActivity())
                    .avatar(avatarImageView)
                    .client(HttpClientManager.getInstance().getClient())
                    .key(ClientManager.getIntance().getHuanxinId())
                    .into(nickTextView);
    }

    /**
     * 刷新主页面、用户数据
     */
    private void refreshHomePage() {
        ClientManager.getIntance().loadHomePage(new CommonCallback() {
            @Override
            public void onSuccess() {
                // On success every row derived from home-page data is redrawn; errors leave the
                // current display as it is.
                setupRealName();
                setupActScore();
                setupPEFRecord();
                setupUnreadMore();
            }

            @Override
            public void onError(String state) {

            }
        });

    }

    /**
     * 刷新系统消息
     */
    private void refreshSystemMsg() {
        // On success only the unread badge is updated; errors are ignored.
        ClientManager.getIntance().loadSystemMessage(1, new CommonCallback() {
            @Override
            public void onSuccess() {
                setupUnreadMore();
            }

            @Override
            public void onError(String state) {

            }
        });
    }

    /**
     * The setup methods are synchronized on the fragment, so calls from onResume, onActivityResult
     * and the network callbacks run one at a time.
     */
    private synchronized void setupRealName() {
        mRealName = ClientManager.getIntance().getRealName();
        String name = mRealName;
        if(name == null) {
            HealthRecordInfo healthRecord = ClientManager.getIntance().getHealthRecord();
            if(healthRecord != null) {
                name = healthRecord.getName();
            }
        }

        // When a real name is set, the hint is hidden, the name is passed to CommonManager and
        // shown masked; otherwise the hint shows and the name text is cleared.
        if(mRealName == null || mRealName.length() == 0) {
            healthRecordTextView.setVisibility(View.VISIBLE);
            nameTextView.setText("");
        } else {
            healthRecordTextView.setVisibility(View.GONE);
            CommonManager.getInstance().setRealName(name);
            String realName;
            // Masking puts '*' in place of the second character and keeps the rest: "A" becomes
            // "A*", "AB" becomes "A*", and "ABCD" becomes "A*CD".
            if(name.length() == 1) {
                realName = name + "*";
            } else if(name.length() == 2) {
                realName = name.substring(0 ,1) + "*";
            } else {
                realName = name.substring(0, 1) + "*" +
                        name.substring(2, name.length());

            }

            nameTextView.setText(realName);
        }
    }

    private synchronized void setupActScore() {
        mACTScore = ClientManager.getIntance().getACTScore();
        mACTType = ClientManager.getIntance().getACTType();
        // A score of 0 shows the not-filled text; otherwise the type picks the label, e.g. score
        // 20 with type 1 shows "ACT  20分".
        if(mACTScore == 0) {
            asthmaEvaluateTextView.setText("未填写");
        } else {
            if(mACTType == 0) {
                asthmaEvaluateTextView.setText("C-ACT" + "  " + mACTScore + "分");
            } else {
                asthmaEvaluateTextView.setText("ACT" + "  " + mACTScore + "分");
            }
        }
    }

    private void setupDesesitization() {
        // Only the most recent desensitization record matters; null shows the hint, any record
        // hides it.
        DesensitizationInfo desensitization = ClientManager.getIntance().getLastDesensitization();
        setupDesensitization(desensitization);
    }

    private synchronized void setupDesensitization(DesensitizationInfo desensitization) {
        if(desensitization == null) {
            desensitizationTextView.setVisibility(View.VISIBLE);
        } else {
            desensitizationTextView.setVisibility(View.GONE);
        }
    }

    private synchronized void setupPEFRecord() {
        // The hint shows only while no PEF reading is cached.
        if(PEFInfoManager.getInstance().getLastPEF() == null) {
            pefTextView.setVisibility(View.VISIBLE);
        } else {
            pefTextView.setVisibility(View.GONE);
        }
    }

    private synchronized void setupUnreadMore() {
        // The badge on the More row shows when unread questionnaires plus unread system messages
        // is nonzero, e.g. 0 + 3 shows it and 0 + 0 hides it.
        int unreadMoreCount = ClientManager.getIntance().getUnreadQuestionnaireCount() +
                ClientManager.getIntance().getUnreadSystemMessageCount();
        if(unreadMoreCount == 0) {
            unreadMoreView.setVisibility(View.GONE);
        } else {
            unreadMoreView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results other than RESULT_OK change nothing, and unknown request codes are ignored.
        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQ_CODE_EDIT_HEALTHRECORD:
                    // Returning from the health record only re-reads the real name; avatar and
                    // score stay as they are.
                    setupRealName();
                    break;
                case REQ_CODE_EDIT_PERSONINFO:
                    refreshAvatarAndNick();
                    break;
                case REQ_CODE_START_ACT:
                    refreshHomePage();
                    break;
                default:
                    break;

            }
        }
    }

}
