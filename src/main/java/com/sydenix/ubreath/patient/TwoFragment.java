package com.sydenix.ubreath.patient;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMEventListener;
import com.easemob.EMGroupChangeListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.easeui.utils.EaseSmileUtils;
import com.easemob.util.DateUtils;
import com.sydenix.ubreath.patient.actconsule.EaseConsuleActivity;
import com.sydenix.ubreath.patient.actconsule.SystemMessageActivity;
import com.sydenix.ubreath.patient.actshouye.CaptureActivity;
import com.sydenix.ubreath.patient.actshouye.DoctorRecommendActivity;
import com.sydenix.ubreath.patient.actshouye.GroupRecommendActivity;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.CommonCallback;
import com.sydenix.ubreath.patient.core.CommonRefreshedListener;
import com.sydenix.ubreath.patient.core.DoctorInfoManager;
import com.sydenix.ubreath.patient.core.GroupInfoManager;
import com.sydenix.ubreath.patient.core.HttpClientManager;
import com.sydenix.ubreath.patient.core.RemindMessageInfoManager;
import com.sydenix.ubreath.patient.core.data.DoctorInfo;
import com.sydenix.ubreath.patient.core.data.GroupInfo;
import com.sydenix.ubreath.patient.core.data.GroupNoticeInfo;
import com.sydenix.ubreath.patient.core.data.RemindMessageInfo;
import com.sydenix.ubreath.patient.core.data.SystemMessageInfo;
import com.sydenix.ubreath.patient.hxim.SimpleMessageUtils;
import com.sydenix.ubreath.patient.util.CommonUtils;
import com.sydenix.ubreath.patient.util.FirstLetterUtils;
import com.sydenix.ubreath.patient.util.ImageCacheUtils;
import com.sydenix.ubreath.patient.util.StateCode;
import com.sydenix.ubreath.patient.widget.DeletePopupWindowHolder;
import com.sydenix.ubreath.patient.widget.PopupWindowHolder;
import com.sydenix.ubreath.patient.widget.Pull2LoadListView;
import com.sydenix.ubreath.patient.widget.RoundCornerTextView;
import com.sydenix.ubreath.patient.widget.SegmentView;
import com.sydenix.ubreath.patient.widget.SlideView;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class TwoFragment extends Fragment {

    private View view;
    private RelativeLayout rl_my_doctor, rl_response;
    private LinearLayout ll_consule_content;
    private RelativeLayout rl_response_content, rl_my_doctor_content, rl_group_content;
    private SegmentView sv_consule;
    private ListView conversationsListView;
    private Pull2LoadListView myDoctorsListView;
    private Pull2LoadListView groupsListView;
    private List<ComplexConversation> mComplextConversations = new ArrayList<>();
    private List<DoctorInfo> mMyDoctorList = new ArrayList<>();
    private List<GroupInfo> mMyGroupList = new ArrayList<>();
    private ImageView iv_response, iv_my_doctor;
    private TextView tv_response, tv_my_doctor;
    private View v_response_line, v_my_doctor_line;
    private OnUnreadMessageCountChangedListener mUnreadMessageCountListener;
    private SingleChatConversationsAdapter mHistoryConversationAdapter;
    private MyDoctorListAdapter mMyDoctorListAdapter;
    private MyGroupListAdapter mMyGroupListAdapter;
    private ImageView iv_qrcode_scan;
    private View indicatorLineView;
    private TextView unreadGroupMessageTextView;
    private View unreadGroupNoticeView;
    private DeletePopupWindowHolder ph_delete;
    private ComplexConversation mSelectedConversation;
    private DoctorInfo mSelectedDoctor;
    private GroupInfo mSelectedGroup;
    private String mSelectedType;
    private EMEventListener mEMEventListener;
    private EMGroupChangeListener mEMGroupChangeListener;
    private CommonRefreshedListener mRemindMessageRefreshedListener;
    private DoctorInfoManager.OnDoctorListRefreshedListener mOnMyDoctorListRefreshedListener;
    private GroupInfoManager.OnMyGroupListRefreshedListener mOnMyGroupListRefreshedListener;


    private static final int MSG_TYPE_EM_MESSAGE_REFRESHED = 1;
    private static final int MSG_TYPE_GROUP_REFRESHED = 2;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TYPE_EM_MESSAGE_REFRESHED:
                    refreshComplexConversations();
                    refreshMyGroupList(mMyGroupList);
                    break;
                case MSG_TYPE_GROUP_REFRESHED:
                    refreshComplexConversations();
                    refreshMyGroupList(mMyGroupList);
                    loadMyGroups();
                    break;
                default:
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.two, container, false);
        initView();
        initOnAction();
        initPop();
        long time = Calendar.getInstance().getTimeInMillis();
        loadMyDoctors();
        loadMyGroups();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        releaseListeners();
        super.onStop();
    }


    @Override
    public void onStart() {
        initListeners();
        initData();
        super.onStart();
    }

    @Override
    public void onResume() {
        refreshView();
        Message msg = new Message();
        msg.what = MSG_TYPE_EM_MESSAGE_REFRESHED;
        handler.sendMessageDelayed(msg, 500);
        super.onResume();
    }

    public void setOnUnreadMessageCountChangedListener(OnUnreadMessageCountChangedListener listener) {
        mUnreadMessageCountListener = listener;
    }

    private synchronized void refreshView() {
        mHistoryConversationAdapter.notifyDataSetChanged();
        mMyDoctorListAdapter.notifyDataSetChanged();
        refreshGroupUnreadCount();
        mMyGroupListAdapter.notifyDataSetChanged();
    }

    private void initView() {
        conversationsListView = (ListView) view.findViewById(R.id.lv_response);
        myDoctorsListView = (Pull2LoadListView) view.findViewById(R.id.lv_my_doctor);
        groupsListView = (Pull2LoadListView) view.findViewById(R.id.lv_group);

        rl_response = (RelativeLayout) view.findViewById(R.id.rl_response);
        rl_my_doctor = (RelativeLayout) view.findViewById(R.id.rl_my_doctor);

        rl_response_content = (RelativeLayout) view.findViewById(R.id.rl_response_content);
        rl_my_doctor_content = (RelativeLayout) view.findViewById(R.id.rl_my_doctor_content);
        ll_consule_content = (LinearLayout) view.findViewById(R.id.ll_consule_content);
        rl_group_content = (RelativeLayout) view.findViewById(R.id.rl_group_content);
        sv_consule = (SegmentView) view.findViewById(R.id.sv_consule);
        iv_response = (ImageView) view.findViewById(R.id.iv_response);
        tv_response = (TextView) view.findViewById(R.id.tv_response);
        iv_my_doctor = (ImageView) view.findViewById(R.id.iv_my_doctor);
        tv_my_doctor = (TextView) view.findViewById(R.id.tv_my_doctor);
        v_response_line = view.findViewById(R.id.v_response_line);
        v_my_doctor_line = view.findViewById(R.id.v_my_doctor_line);
        iv_qrcode_scan = (ImageView) view.findViewById(R.id.iv_qrcode_scan);
        indicatorLineView = view.findViewById(R.id.fl_indicator_line);
        unreadGroupMessageTextView = (TextView) view.findViewById(R.id.tv_unread_group_msg);
        unreadGroupNoticeView = view.findViewById(R.id.v_unread_group_notice);

        mHistoryConversationAdapter = new SingleChatConversationsAdapter();
        conversationsListView.setAdapter(mHistoryConversationAdapter);

        mMyDoctorListAdapter = new MyDoctorListAdapter();
        myDoctorsListView.setAdapter(mMyDoctorListAdapter);
        myDoctorsListView.setPullMode(2);

        mMyGroupListAdapter = new MyGroupListAdapter();
        groupsListView.setAdapter(mMyGroupListAdapter);
        groupsListView.setPullMode(2);

        final View statusView = view.findViewById(R.id.v_status);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) statusView.getLayoutParams();
        if (Build.VERSION.SDK_INT >= 19) {
            // 获取status_bar_height资源的ID
            int statusHeightId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            // 根据资源ID获取响应的尺寸值
            params.height = getResources().getDimensionPixelSize(statusHeightId);
            statusView.setLayoutParams(params);
        } else {
            statusView.setVisibility(View.GONE);
        }
    }

    private void initOnAction() {
        iv_qrcode_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "ask_click_scan");
                Intent intent = new Intent();
                intent.setClass(getContext(), CaptureActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                getActivity().startActivityForResult(intent, 1);
                getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });

        //设置咨询点击事件
        rl_response.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rl_response_content.getVisibility() != View.VISIBLE) {
                    rl_response_content.setVisibility(View.VISIBLE);
                    rl_my_doctor_content.setVisibility(View.GONE);
                    iv_response.setImageResource(R.drawable.safsdf);
                    tv_response.setTextColor(getResources().getColor(R.color.colorMain));
                    iv_my_doctor.setImageResource(R.drawable.zsfafs);
                    tv_my_doctor.setTextColor(getResources().getColor(R.color.wordgray));
                    slideIndicatorLine(0);
                }
            }
        });

        //设置我的医生点击事件
        rl_my_doctor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "ask_click_mydoctor");
                if (rl_my_doctor_content.getVisibility() != View.VISIBLE) {
                    rl_response_content.setVisibility(View.GONE);
                    rl_my_doctor_content.setVisibility(View.VISIBLE);
                    iv_response.setImageResource(R.drawable.zxcas);
                    tv_response.setTextColor(getResources().getColor(R.color.wordgray));
                    iv_my_doctor.setImageResource(R.drawable.yis1);
                    tv_my_doctor.setTextColor(getResources().getColor(R.color.colorMain));
                    slideIndicatorLine(1);
                }
            }
        });

        sv_consule.setOnSegmentViewClickListener(new SegmentView.onSegmentViewClickListener() {
            @Override
            public void onSegmentViewClick(View v, int position) {
                switch (position) {
                    case 0:
                        ll_consule_content.setVisibility(View.VISIBLE);
                        rl_group_content.setVisibility(View.GONE);
                        break;
                    case 1:
                        MobclickAgent.onEvent(getActivity(), "ask_click_group");
                        ll_consule_content.setVisibility(View.GONE);
                        rl_group_content.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
        conversationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ComplexConversation cConversation = (ComplexConversation) mHistoryConversationAdapter.getItem(position);
                Intent intent = new Intent();
                switch (cConversation.getType()) {
                    case ComplexConversation.TYPE_SYSTEM_MESSAGE:
                        intent.setClass(getContext(), SystemMessageActivity.class);
                        break;
                    case ComplexConversation.TYPE_GROUP_REMIND:
                        intent.setClass(getContext(), EaseConsuleActivity.class);
                        intent.putExtra("chatType", 2);
                        intent.putExtra("userId", cConversation.remindMessageInfo.getGroupId());
                        intent.putExtra("group_name", cConversation.remindMessageInfo.getGroupName());
                        intent.putExtra("reminderId", cConversation.remindMessageInfo.getUserId());
                        ClientManager.getIntance().setRemindMessageUnread(cConversation.remindMessageInfo, false);
                        break;
                    case ComplexConversation.TYPE_SINGLE_CHAT:
                        intent.setClass(getContext(), EaseConsuleActivity.class);
                        EMConversation conversation = cConversation.conversation;
                        conversation.markAllMessagesAsRead();
                        intent.putExtra("userId", conversation.getUserName());
                        break;
                }
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });

        myDoctorsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 1) {
                    Intent intent = new Intent();
                    intent.setClass(getContext(), DoctorRecommendActivity.class);
                    intent.putExtra("from", "tuwen");
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                } else if (position > 1) {
                    Intent intent = new Intent();
                    intent.setClass(getContext(), EaseConsuleActivity.class);
                    intent.putExtra("userId", "doctor_" + mMyDoctorList.get(position - 2).getId());
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                }
            }
        });

        groupsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position != 0) {
                    if (position == 1) {
                        Intent intent = new Intent(getContext(), GroupRecommendActivity.class);
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(getContext(), EaseConsuleActivity.class);
                        intent.putExtra("userId", mMyGroupList.get(position - 2).getHuanxin_id());
                        intent.putExtra("chatType", 2);
                        intent.putExtra("chat_group_id", mMyGroupList.get(position - 2).getGroupId());
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                    }
                }
            }
        });
        groupsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (position > 1) {
                    mSelectedType = "group";
                    mSelectedGroup = mMyGroupList.get(position - 2);
                    ph_delete.update(getActivity().getWindow().getDecorView());
                }
                return true;
            }
        });
        groupsListView.setOnPull2RefreshListener(new Pull2LoadListView.OnPull2RefreshListener() {
            @Override
            public void onPullHeaderReleased() {
                loadMyGroups();
            }

            @Override
            public void onPullFooterReleased() {

            }
        });
        myDoctorsListView.setOnPull2RefreshListener(new Pull2LoadListView.OnPull2RefreshListener() {
            @Override
            public void onPullHeaderReleased() {
                loadMyDoctors();
            }

            @Override
            public void onPullFooterReleased() {

            }
        });
    }

    private void initData() {
        refreshComplexConversations();
        refreshMyDoctorList(ClientManager.getIntance().getMyDoctors());
        refreshMyGroupList(ClientManager.getIntance().getMyGroupList());
        refreshSystemMessages();
    }

    private void initPop() {
        ph_delete = new DeletePopupWindowHolder(getContext());
        ph_delete.setDeleteTitle("清除消息记录");
        ph_delete.setOnPopupSelectedListener(new PopupWindowHolder.OnPopupSelectedListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onSelect(String select) {
                if ("conversation".equals(mSelectedType) && mSelectedConversation != null) {
                    if (mSelectedConversation.conversation != null) {
                        EMChatManager.getInstance().deleteConversation(mSelectedConversation.conversation.getUserName());
                    } else if (mSelectedConversation.remindMessageInfo != null) {
                        ClientManager.getIntance().setRemindMessageUnread(mSelectedConversation.remindMessageInfo, false);
                        ClientManager.getIntance().removeRemindMessageInfo(mSelectedConversation.remindMessageInfo);
                    }
                    Message msg = new Message();
                    msg.what = MSG_TYPE_EM_MESSAGE_REFRESHED;
                    handler.sendMessageDelayed(msg, 1000);
                } else if ("group".equals(mSelectedType) && mSelectedGroup != null) {
                    ClientManager.getIntance().removeRemindMessageByGroup(mSelectedGroup.getHuanxin_id());
                    EMChatManager.getInstance().deleteConversation(mSelectedGroup.getHuanxin_id());
                    refreshComplexConversations();
                    refreshMyGroupList();
                }
            }
        });
    }

    private void slideIndicatorLine(int index) {
        int startX = 0;
        int endX = 0;
        int width = view.getWidth();
        switch (index) {
            case 0:
                startX = width / 2;
                endX = 0;
                break;
            case 1:
                startX = 0;
                endX = width / 2;
                break;
        }
        Animation anim = new TranslateAnimation(startX, endX, 0, 0);
        anim.setFillAfter(true);
        anim.setDuration(300);
        indicatorLineView.startAnimation(anim);
    }

    private void initListeners() {
        mOnMyDoctorListRefreshedListener = new DoctorInfoManager.OnDoctorListRefreshedListener() {
            @Override
            public void onDoctorListRefreshed(final List<DoctorInfo> doctors) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshMyDoctorList(ClientManager.getIntance().getMyDoctors());
                    }
                });
            }
        };
        ClientManager.getIntance().addOnDoctorListRefreshedListener(mOnMyDoctorListRefreshedListener);
        mOnMyGroupListRefreshedListener = new GroupInfoManager.OnMyGroupListRefreshedListener() {
            @Override
            public void onRefreshed(final List<GroupInfo> groupList) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshMyGroupList(groupList);
                    }
                });
            }
        };
        ClientManager.getIntance().addOnMyGroupListRefreshedListener(mOnMyGroupListRefreshedListener);
        mEMEventListener = new EMEventListener() {
            @Override
            public void onEvent(EMNotifierEvent emNotifierEvent) {
                Message msg = new Message();
                msg.what = MSG_TYPE_EM_MESSAGE_REFRESHED;
                handler.sendMessage(msg);
            }
        };
        EMChatManager.getInstance().registerEventListener(mEMEventListener, new EMNotifierEvent.Event[]{EMNotifierEvent.Event.EventNewMessage});
        mEMGroupChangeListener = new EMGroupChangeListener() {
            private void sendGroupChangedMessage() {
                Log.e("TwoFragment", "refresh group list");
                Message msg = new Message();
                msg.what = MSG_TYPE_GROUP_REFRESHED;
                handler.sendMessageDelayed(msg, 3000);
            }

            @Override
            public void onInvitationReceived(String s, String s1, String s2, String s3) {
                sendGroupChangedMessage();
            }

            @Override
            public void onApplicationReceived(String s, String s1, String s2, String s3) {
                sendGroupChangedMessage();
            }

            @Override
            public void onApplicationAccept(String s, String s1, String s2) {
                sendGroupChangedMessage();
            }

            @Override
            public void onApplicationDeclined(String s, String s1, String s2, String s3) {
                sendGroupChangedMessage();
            }

            @Override
            public void onInvitationAccpted(String s, String s1, String s2) {
                sendGroupChangedMessage();
            }

            @Override
            public void onInvitationDeclined(String s, String s1, String s2) {
                sendGroupChangedMessage();
            }

            @Override
            public void onUserRemoved(String s, String s1) {
                sendGroupChangedMessage();
            }

            @Override
            public void onGroupDestroy(String s, String s1) {
                sendGroupChangedMessage();
            }
        };
        EMGroupManager.getInstance().addGroupChangeListener(mEMGroupChangeListener);

        EMChat.getInstance().setAppInited();

        mRemindMessageRefreshedListener = new CommonRefreshedListener() {
            @Override
            public void refreshed() {
                Message msg = new Message();
                msg.what = MSG_TYPE_EM_MESSAGE_REFRESHED;
                handler.sendMessage(msg);
            }
        };
        RemindMessageInfoManager.getInstance().registerRefreshedListener(mRemindMessageRefreshedListener);
    }

    private void releaseListeners() {
        ClientManager.getIntance().removeOnDoctorListRefreshedListener(mOnMyDoctorListRefreshedListener);
        ClientManager.getIntance().removeOnMyGroupListRefreshedListener(mOnMyGroupListRefreshedListener);
        EMChatManager.getInstance().unregisterEventListener(mEMEventListener);
        EMGroupManager.getInstance().removeGroupChangeListener(mEMGroupChangeListener);
        RemindMessageInfoManager.getInstance().removeRefreshedListener(mRemindMessageRefreshedListener);
    }

    private synchronized void refreshSystemMessages() {
        ClientManager.getIntance().loadSystemMessage(1, new CommonCallback() {
            @Override
            public void onSuccess() {
                refreshComplexConversations();
            }

            @Override
            public void onError(String state) {
            }
        });
    }

    private synchronized void refreshComplexConversations() {
        int msgCount = 0;
        Hashtable<String, EMConversation> table = EMChatManager.getInstance().getAllConversations();
        mComplextConversations.clear();
        SystemMessageCollection collection = new SystemMessageCollection();
        collection.unReadCount = ClientManager.getIntance().getUnreadSystemMessageCount();
        collection.lastSystemMessage = ClientManager.getIntance().getLastSystemMessage();
        if (collection.lastSystemMessage != null) {
            ComplexConversation sysConversation = new ComplexConversation();
            sysConversation.systemMessageCollection = collection;
            mComplextConversations.add(sysConversation);
            msgCount += sysConversation.getUnReadMsgCount();
        }
        for (EMConversation conversation : table.values()) {
            if (!conversation.isGroup()) {
                ComplexConversation cConversation = new ComplexConversation();
                cConversation.conversation = conversation;
                mComplextConversations.add(cConversation);
                msgCount += conversation.getUnreadMsgCount();
            }
        }
        List<RemindMessageInfo> reminds = ClientManager.getIntance().getRemindMessageInfos();
        for (int i = 0; i < reminds.size(); i++) {
            ComplexConversation cConversation = new ComplexConversation();
            cConversation.remindMessageInfo = reminds.get(i);
            mComplextConversations.add(cConversation);
            if (cConversation.remindMessageInfo.isUnread()) {
                msgCount++;
            }
        }
        Collections.sort(mComplextConversations, new Comparator<ComplexConversation>() {
            @Override
            public int compare(ComplexConversation lhs, ComplexConversation rhs) {
                return lhs.compareTo(rhs);
            }
        });
        if (mUnreadMessageCountListener != null) {
            mUnreadMessageCountListener.onUnreadMessageCountChanged(msgCount);
        }
        mHistoryConversationAdapter.notifyDataSetChanged();
    }

    private synchronized void refreshMyGroupList() {
        refreshMyGroupList(ClientManager.getIntance().getMyGroupList());
    }

    private synchronized void refreshMyDoctorList(List<DoctorInfo> doctors) {
        if (mMyDoctorList != doctors) {
            mMyDoctorList.clear();
            mMyDoctorList.addAll(doctors);
        }
        myDoctorsListView.finishLoadingHeader();
        mMyDoctorListAdapter.notifyDataSetChanged();
    }

    private synchronized void refreshGroupUnreadCount() {
        int unreadGroupMessageCount = 0;
        int unreadGroupNoticeCount = 0;
        for (int i = 0; i < mMyGroupList.size(); i++) {
            GroupInfo group = mMyGroupList.get(i);
            EMConversation con = EMChatManager.getInstance().getConversation(group.getHuanxin_id());
            if (con != null) {
                unreadGroupMessageCount += con.getUnreadMsgCount();
            }
            if (ClientManager.getIntance().getUnreadNoticeCount(group.getGroupId()) > 0) {
                unreadGroupNoticeCount++;
            }
        }
        if (unreadGroupMessageCount > 99) {
            unreadGroupMessageTextView.setText("99+");
            unreadGroupNoticeView.setVisibility(View.GONE);
            unreadGroupMessageTextView.setVisibility(View.VISIBLE);
        } else if (unreadGroupMessageCount > 0) {
            unreadGroupMessageTextView.setText(String.valueOf(unreadGroupMessageCount));
            unreadGroupNoticeView.setVisibility(View.GONE);
            unreadGroupMessageTextView.setVisibility(View.VISIBLE);
        } else if (unreadGroupNoticeCount > 0) {
            unreadGroupNoticeView.setVisibility(View.VISIBLE);
            unreadGroupMessageTextView.setVisibility(View.GONE);
        } else {
            unreadGroupMessageTextView.setVisibility(View.GONE);
            unreadGroupNoticeView.setVisibility(View.GONE);
        }
    }

    private synchronized void refreshMyGroupList(List<GroupInfo> groups) {
        if (mMyGroupList != groups) {
            mMyGroupList.clear();
            mMyGroupList.addAll(groups);
        }
        groupsListView.finishLoadingHeader();
        Collections.sort(mMyGroupList, new Comparator<GroupInfo>() {
            @Override
            public int compare(GroupInfo lhs, GroupInfo rhs) {
                long lLastTime = 0, rLastTime = 0;
                EMConversation lCon = EMChatManager.getInstance().getConversation(lhs.getHuanxin_id());
                EMConversation rCon = EMChatManager.getInstance().getConversation(rhs.getHuanxin_id());
                if (lCon != null) {
                    EMMessage lmsg = lCon.getLastMessage();
                    if (lmsg != null) {
                        lLastTime = lmsg.getMsgTime();
                    }
                }
                if (rCon != null) {
                    EMMessage rmsg = rCon.getLastMessage();
                    if (rmsg != null) {
                        rLastTime = rmsg.getMsgTime();
                    }
                }

                GroupNoticeInfo lNotice = ClientManager.getIntance().getLastUnreadNotice(lhs.getGroupId());
                GroupNoticeInfo rNotice = ClientManager.getIntance().getLastUnreadNotice(rhs.getGroupId());

                if (lNotice != null) {
                    lLastTime = Math.max(lLastTime, lNotice.getTime() * 1000L);
                }
                if (rNotice != null) {
                    rLastTime = Math.max(rLastTime, rNotice.getTime() * 1000L);
                }

                return lLastTime > rLastTime ? -1 : lLastTime < rLastTime ? 1 : lhs.getGroupName().compareTo(rhs.getGroupName());
            }
        });
        refreshGroupUnreadCount();
        mMyGroupListAdapter.notifyDataSetChanged();
    }

    private void exitGroup(GroupInfo group) {
        ClientManager.getIntance().exitChatGroup(group.getGroupId(), new CommonCallback() {
            @Override
            public void onSuccess() {
                refreshMyGroupList();
            }

            @Override
            public void onError(String state) {
                if (state == null) {
                    Toast.makeText(getContext(), "网络不给力", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void loadMyGroups() {
        ClientManager.getIntance().loadMyGroupList(new CommonCallback() {
            @Override
            public void onSuccess() {
                groupsListView.finishLoadingHeader();
            }

            @Override
            public void onError(String state) {
                groupsListView.finishLoadingHeader();
                StateCode.alertError(state, getActivity());
            }
        });
    }

    private void loadMyDoctors() {
        ClientManager.getIntance().loadMyDoctors(new CommonCallback() {

            @Override
            public void onSuccess() {
                myDoctorsListView.finishLoadingHeader();
            }

            @Override
            public void onError(String state) {
                myDoctorsListView.finishLoadingHeader();
                StateCode.alertError(state, getActivity());
            }
        });
    }

    private class SingleChatConversationsAdapter extends BaseAdapter {
        private static final int TYPE_SYSTEM_MSG = 0;
        private static final int TYPE_GROUP_REMIND_MSG = 1;
        private static final int TYPE_SINGLE_CHAT = 2;
        private static final int TYPE_COUNT = 3;
        private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        private View.OnClickListener onDeleteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SlideView) v.getParent()).hideSlide();
                if (v.getTag() instanceof ComplexConversation) {
                    mSelectedConversation = (ComplexConversation) v.getTag();
                    if (mSelectedConversation.conversation != null) {
                        EMChatManager.getInstance().deleteConversation(mSelectedConversation.conversation.getUserName());
                    } else if (mSelectedConversation.remindMessageInfo != null) {
                        ClientManager.getIntance().setRemindMessageUnread(mSelectedConversation.remindMessageInfo, false);
                        ClientManager.getIntance().removeRemindMessageInfo(mSelectedConversation.remindMessageInfo);
                    }
                    Message msg = new Message();
                    msg.what = MSG_TYPE_EM_MESSAGE_REFRESHED;
                    handler.sendMessageDelayed(msg, 1000);
                }
            }
        };

        @Override
        public int getCount() {
            return mComplextConversations.size();
        }

        @Override
        public Object getItem(int position) {
            return mComplextConversations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).hashCode();
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            ComplexConversation cconversation = mComplextConversations.get(position);
            int i;
            switch (cconversation.getType()) {
                case ComplexConversation.TYPE_SYSTEM_MESSAGE:
                    i = TYPE_SYSTEM_MSG;
                    break;
                case ComplexConversation.TYPE_GROUP_REMIND:
                    i = TYPE_GROUP_REMIND_MSG;
                    break;
                default:
                    i = TYPE_SINGLE_CHAT;
                    break;
            }
            return i;

        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            switch (getItemViewType(position)) {
                case TYPE_SYSTEM_MSG:
                    view = getSystemMsgView(position, view, parent);
                    break;
                case TYPE_GROUP_REMIND_MSG:
                    view = getGroupRemindView(position, view, parent);
                    break;
                case TYPE_SINGLE_CHAT:
                    view = getSingleChatView(position, view, parent);
                    break;
            }
            return view;
        }

        private View getSystemMsgView(int position, View view, ViewGroup parent) {
            ViewHolder viewHolder;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.listitem_conversation, null);
                viewHolder = new ViewHolder();
                viewHolder.avatarImageView = (ImageView) view.findViewById(R.id.iv_avatar);
                viewHolder.nameTextView = (TextView) view.findViewById(R.id.tv_name);
                viewHolder.typeTextView = (TextView) view.findViewById(R.id.tv_message_type);
                viewHolder.timeTextView = (TextView) view.findViewById(R.id.tv_message_time);
                viewHolder.contentTextView = (TextView) view.findViewById(R.id.tv_message_content);
                viewHolder.unreadMsgTextView = (TextView) view.findViewById(R.id.tv_unread_msg);
                ((SlideView) view).setSlidable(false);
                view.setTag(viewHolder);
                viewHolder.avatarImageView.setImageResource(R.drawable.system_msg_collect);
                viewHolder.nameTextView.setText("系统信息");
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            SystemMessageCollection collection = mComplextConversations.get(position).systemMessageCollection;
            viewHolder.timeTextView.setText(DateUtils.getTimestampString(new Date(collection.lastSystemMessage.getTime() * 1000L)));
            viewHolder.contentTextView.setText(collection.lastSystemMessage.getContent());
            if (collection.unReadCount > 99) {
                viewHolder.unreadMsgTextView.setText("99+");
                viewHolder.unreadMsgTextView.setVisibility(View.VISIBLE);
            } else if (collection.unReadCount > 0) {
                viewHolder.unreadMsgTextView.setText(String.valueOf(collection.unReadCount));
                viewHolder.unreadMsgTextView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.unreadMsgTextView.setVisibility(View.GONE);
            }
            return view;
        }

        private View getGroupRemindView(int position, View view, ViewGroup parent) {
            GroupRemindViewHolder viewHolder;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.listitem_group_conversation, null);
                viewHolder = new GroupRemindViewHolder();
                viewHolder.avatarImageView = (ImageView) view.findViewById(R.id.iv_avatar);
                viewHolder.nameTextView = (TextView) view.findViewById(R.id.tv_name);
                viewHolder.typeTextView = (TextView) view.findViewById(R.id.tv_message_type);
                viewHolder.timeTextView = (TextView) view.findViewById(R.id.tv_message_time);
                viewHolder.contentTextView = (TextView) view.findViewById(R.id.tv_message_content);
                viewHolder.unreadMsgView = view.findViewById(R.id.v_unread_msg);
                viewHolder.remindTextView = (TextView) view.findViewById(R.id.tv_remind);
                viewHolder.groupSilenceImageView = (ImageView) view.findViewById(R.id.iv_group_silence);
                viewHolder.deleteTextView = (TextView) view.findViewById(R.id.tv_delete);
                viewHolder.deleteTextView.setOnClickListener(onDeleteClickListener);
                view.setTag(viewHolder);
            } else {
                viewHolder = (GroupRemindViewHolder) view.getTag();
            }
            RemindMessageInfo remindMessage = mComplextConversations.get(position).remindMessageInfo;
            viewHolder.deleteTextView.setTag(mComplextConversations.get(position));
            ClientManager.getIntance().with(getContext())
                    .avatar(viewHolder.avatarImageView)
                    .client(HttpClientManager.getInstance().getClient())
                    .key(remindMessage.getUserId())
                    .into(viewHolder.nameTextView);
            viewHolder.contentTextView.setText(EaseSmileUtils.getSmiledText(getContext(), remindMessage.getText()));
            viewHolder.timeTextView.setText(DateUtils.getTimestampString(new Date(remindMessage.getTime())));
            viewHolder.typeTextView.setText(remindMessage.getGroupName());
            if (remindMessage.isUnread()) {
                viewHolder.remindTextView.setVisibility(View.VISIBLE);
                viewHolder.unreadMsgView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.remindTextView.setVisibility(View.GONE);
                viewHolder.unreadMsgView.setVisibility(View.GONE);
            }

            if (ClientManager.getIntance().isSilenceGroup(remindMessage.getGroupId())) {
                viewHolder.groupSilenceImageView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.groupSilenceImageView.setVisibility(View.GONE);
            }
            return view;
        }

        private View getSingleChatView(int position, View view, ViewGroup parent) {
            ViewHolder viewHolder;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.listitem_conversation, null);
                viewHolder = new ViewHolder();
                viewHolder.avatarImageView = (ImageView) view.findViewById(R.id.iv_avatar);
                viewHolder.nameTextView = (TextView) view.findViewById(R.id.tv_name);
                viewHolder.typeTextView = (TextView) view.findViewById(R.id.tv_message_type);
                viewHolder.timeTextView = (TextView) view.findViewById(R.id.tv_message_time);
                viewHolder.contentTextView = (TextView) view.findViewById(R.id.tv_message_content);
                viewHolder.unreadMsgTextView = (TextView) view.findViewById(R.id.tv_unread_msg);
                viewHolder.deleteTextView = (TextView) view.findViewById(R.id.tv_delete);
                viewHolder.deleteTextView.setOnClickListener(onDeleteClickListener);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            EMConversation conversation = mComplextConversations.get(position).conversation;
            viewHolder.deleteTextView.setTag(mComplextConversations.get(position));
            ClientManager.getIntance().with(getContext())
                    .avatar(viewHolder.avatarImageView)
                    .client(HttpClientManager.getInstance().getClient())
                    .key(conversation.getUserName())
                    .into(viewHolder.nameTextView);

            EMMessage message = conversation.getLastMessage();
            SimpleMessageUtils simpleMessageUtils = new SimpleMessageUtils();
            String simpleMessage = simpleMessageUtils.format(message);
            Spannable span = EaseSmileUtils.getSmiledText(getContext(), simpleMessage);
            viewHolder.contentTextView.setText(span);
            viewHolder.timeTextView.setText(DateUtils.getTimestampString(new Date(message.getMsgTime())));
            int unreadMsgCount = conversation.getUnreadMsgCount();
            if (unreadMsgCount > 99) {
                viewHolder.unreadMsgTextView.setText("99+");
                viewHolder.unreadMsgTextView.setVisibility(View.VISIBLE);
            } else if (unreadMsgCount > 0) {
                viewHolder.unreadMsgTextView.setText(String.valueOf(unreadMsgCount));
                viewHolder.unreadMsgTextView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.unreadMsgTextView.setVisibility(View.GONE);
            }
            return view;
        }

        private class ViewHolder {
            public ImageView avatarImageView;
            public TextView nameTextView;
            public TextView typeTextView;
            public TextView timeTextView;
            public TextView contentTextView;
            public TextView unreadMsgTextView;
            public TextView deleteTextView;
        }

        private class GroupRemindViewHolder {
            public ImageView avatarImageView;
            public TextView nameTextView;
            public TextView typeTextView;
            public TextView timeTextView;
            public TextView contentTextView;
            public View unreadMsgView;
            public TextView remindTextView;
            public TextView deleteTextView;
            public ImageView groupSilenceImageView;
        }
    }

    private class MyDoctorListAdapter extends BaseAdapter {

        public static final int TYPE_RECOMMEND = 0;
        public static final int TYPE_MY_DOCTOR = 1;

        public static final int TYPE_COUNT = 2;

        @Override
        public int getCount() {
            return mMyDoctorList == null ? 1 : mMyDoctorList.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position == 0 ? this : mMyDoctorList.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position == 0 ? hashCode() : mMyDoctorList.get(position - 1).hashCode();
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? TYPE_RECOMMEND : TYPE_MY_DOCTOR;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_COUNT;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (getItemViewType(position) == TYPE_RECOMMEND) {
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.listitem_recommand, null);
                }
            } else {
                MyDoctorViewHolder viewHolder;
                if (view == null || view.getTag() == null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.listitem_my_doctor, null);
                    viewHolder = new MyDoctorViewHolder();
                    viewHolder.iv_doctor_portrait = (ImageView) view.findViewById(R.id.iv_avatar);
                    viewHolder.tv_doctor_name = (TextView) view.findViewById(R.id.tv_doctor_name);
                    viewHolder.tv_hospital = (TextView) view.findViewById(R.id.tv_hospital);
                    viewHolder.tv_doctor_position = (TextView) view.findViewById(R.id.tv_department_position);
                    view.setTag(viewHolder);
                } else {
                    viewHolder = (MyDoctorViewHolder) view.getTag();
                }
                DoctorInfo doctorInfo = mMyDoctorList.get(position - 1);
                String url = AirApplication.URL + "/" + doctorInfo.getAvatar();
                ImageCacheUtils.with(getContext())
                        .localize()
                        .size(200, 200)
                        .circle()
                        .client(AirApplication.getInstance().getclient())
                        .holdDefault(R.drawable.default_doctor_man)
                        .key(doctorInfo.getAvatar())
                        .url(url)
                        .into(viewHolder.iv_doctor_portrait);
                viewHolder.tv_doctor_name.setText(doctorInfo.getName());
                viewHolder.tv_hospital.setText(doctorInfo.getHospital());
                viewHolder.tv_doctor_position.setText(doctorInfo.getPosition());
            }
            return view;
        }

        private class MyDoctorViewHolder {
            public ImageView iv_doctor_portrait;
            public TextView tv_doctor_name;
            public TextView tv_hospital;
            public TextView tv_doctor_position;
        }
    }

    private class MyGroupListAdapter extends BaseAdapter {

        private static final int TYPE_COUNT = 2;
        private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");

        @Override
        public int getCount() {
            return mMyGroupList == null ? 1 : mMyGroupList.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position == 0 ? this : mMyGroupList.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            return position == 0 ? getRecommendView(position, view, parent) : getGroupInfoView(position, view, parent);
        }

        private View getRecommendView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.listitem_recommand, null);
                TextView textView = (TextView) view.findViewById(R.id.tv_text);
                textView.setText("推荐群组");
            }
            return view;
        }

        private View getGroupInfoView(int position, View view, ViewGroup parent) {
            ViewHolder viewHolder;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.listitem_group_info, null);
                viewHolder = new ViewHolder();
                viewHolder.tv_group_avatar = (RoundCornerTextView) view.findViewById(R.id.tv_group_avatar);
                viewHolder.tv_group_name = (TextView) view.findViewById(R.id.tv_group_name);
                viewHolder.tv_group_type = (TextView) view.findViewById(R.id.tv_group_type);
                viewHolder.tv_group_description = (TextView) view.findViewById(R.id.tv_group_description);
                viewHolder.tv_last_message_time = (TextView) view.findViewById(R.id.tv_last_message_time);
                viewHolder.tv_unread_msg = (TextView) view.findViewById(R.id.tv_unread_msg);
                viewHolder.tv_aite_me = (TextView) view.findViewById(R.id.tv_aite_me);
                viewHolder.iv_group_silence = (ImageView) view.findViewById(R.id.iv_group_silence);
                viewHolder.tv_new_notice = (TextView) view.findViewById(R.id.tv_new_notice);
                viewHolder.tv_clear = (TextView) view.findViewById(R.id.tv_clear);
                viewHolder.tv_clear.setOnClickListener(onClearClickListener);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            GroupInfo info = (GroupInfo) getItem(position);
            viewHolder.tv_clear.setTag(info);
            String key = info.getImage();
            String s = AirApplication.URL + "/" + key;

            viewHolder.tv_group_avatar.setText(info.getGroupName().substring(0, 1));
            viewHolder.tv_group_avatar.setBackgroundColor(CommonUtils.getCircleColor(FirstLetterUtils.getFirstLetterIndex(info.getGroupName()), getActivity()));
            viewHolder.tv_group_name.setText(info.getGroupName());
            if (ClientManager.getIntance().getRemindMessageInfo(info.getHuanxin_id(), null) != null) {
                viewHolder.tv_aite_me.setVisibility(View.VISIBLE);
            } else {
                viewHolder.tv_aite_me.setVisibility(View.GONE);
            }
            if (ClientManager.getIntance().isSilenceGroup(info.getHuanxin_id())) {
                viewHolder.iv_group_silence.setVisibility(View.VISIBLE);
            } else {
                viewHolder.iv_group_silence.setVisibility(View.GONE);
            }

            if (ClientManager.getIntance().getLastUnreadNotice(info.getGroupId()) == null) {
                viewHolder.tv_new_notice.setVisibility(View.GONE);
            } else {
                viewHolder.tv_new_notice.setVisibility(View.VISIBLE);
            }

            EMConversation conversation = EMChatManager.getInstance().getConversation(info.getHuanxin_id());
            if (conversation == null) {
                viewHolder.tv_group_description.setText("");
                viewHolder.tv_last_message_time.setText("");
                viewHolder.tv_unread_msg.setVisibility(View.GONE);
            } else {
                EMMessage message = conversation.getLastMessage();
                if (message == null) {
                    viewHolder.tv_group_description.setText("");
                    viewHolder.tv_last_message_time.setText("");
                    viewHolder.tv_unread_msg.setVisibility(View.GONE);
                } else {
                    SimpleMessageUtils simpleMessageUtils = new SimpleMessageUtils();
                    String simpleMessage = simpleMessageUtils.format(message);
                    Spannable span = EaseSmileUtils.getSmiledText(getContext(), simpleMessage);
                    viewHolder.tv_group_description.setText(span);
                    viewHolder.tv_last_message_time.setText(dateFormat.format(message.getMsgTime()));
                    int unreadMsgCount = conversation.getUnreadMsgCount();
                    if (unreadMsgCount >= 99) {
                        viewHolder.tv_unread_msg.setText("99+");
                        viewHolder.tv_unread_msg.setVisibility(View.VISIBLE);
                    } else if (unreadMsgCount > 0) {
                        viewHolder.tv_unread_msg.setText(String.valueOf(unreadMsgCount));
                        viewHolder.tv_unread_msg.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.tv_unread_msg.setVisibility(View.GONE);
                    }
                }
            }
            return view;
        }

        private View.OnClickListener onClearClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getParent() instanceof SlideView) {
                    ((SlideView) v.getParent()).hideSlide();
                }

                if (v.getTag() instanceof GroupInfo) {
                    mSelectedGroup = (GroupInfo) v.getTag();
                    ClientManager.getIntance().removeRemindMessageByGroup(mSelectedGroup.getHuanxin_id());
                    EMChatManager.getInstance().deleteConversation(mSelectedGroup.getHuanxin_id());
                    refreshComplexConversations();
                    refreshMyGroupList();
                }
            }
        };

        private class ViewHolder {
            public RoundCornerTextView tv_group_avatar;
            public TextView tv_group_name;
            public TextView tv_group_type;
            public TextView tv_group_description;
            public TextView tv_last_message_time;
            public TextView tv_unread_msg;
            public TextView tv_aite_me;
            public TextView tv_clear;
            public ImageView iv_group_silence;
            public TextView tv_new_notice;
        }
    }

    private class ComplexConversation {
        public static final int TYPE_SYSTEM_MESSAGE = 1;
        public static final int TYPE_GROUP_REMIND = 2;
        public static final int TYPE_SINGLE_CHAT = 3;

        public EMConversation conversation;
        public RemindMessageInfo remindMessageInfo;
        public SystemMessageCollection systemMessageCollection;

        public int compareTo(ComplexConversation obj) {
            long lTime = getLastMessageTime();
            long rTime = obj.getLastMessageTime();
            return lTime > rTime ? -1 : (lTime < rTime ? 1 : 0);
        }

        public int getType() {
            return systemMessageCollection != null ? TYPE_SYSTEM_MESSAGE : remindMessageInfo != null ? TYPE_GROUP_REMIND : TYPE_SINGLE_CHAT;
        }

        public int getUnReadMsgCount() {
            return systemMessageCollection != null ? systemMessageCollection.unReadCount : remindMessageInfo != null ? (remindMessageInfo.isUnread() ? 1 : 0) : conversation.getUnreadMsgCount();
        }

        public long getLastMessageTime() {
            return systemMessageCollection != null ? systemMessageCollection.lastSystemMessage.getTime() * 1000L : remindMessageInfo != null ? remindMessageInfo.getTime() : conversation.getLastMessage().getMsgTime();
        }
    }

    private class SystemMessageCollection {
        public int unReadCount = 0;
        public SystemMessageInfo lastSystemMessage;
    }

    public interface OnUnreadMessageCountChangedListener {
        void onUnreadMessageCountChanged(int count);
    }
}
