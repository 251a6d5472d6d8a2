/*
 * Runs a one-to-one or group chat screen on top of the EaseUI chat fragment. It inflates its own
 * layout and fills the title bar, supplies the message adapter and the extend-menu items, and
 * routes bubble taps, long-press menus, avatar taps and '@' mentions to other screens or actions.
 * Outgoing messages pass through sendMessage, which adds customer-service visitor data, analytics
 * events and the chat type before EMChatManager sends them. A mention is drawn as an ImageSpan
 * chip whose source carries the member id; getAtUserId reads those chips back when text is sent,
 * and expandAtMessage stores them as a "remind" attribute. A Handler carries delayed work, and
 * fields such as mCurrentMsg, mAtStart and mFirstUnreadMsg hold state between a user action and
 * its later result.
 */
package com.sydenix.ubreath.patient.hxim;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.easeui.EaseConstant;
import com.easemob.easeui.adapter.EaseMessageAdapter;
import com.easemob.easeui.domain.EaseUser;
import com.easemob.easeui.ui.EaseChatFragment;
import com.easemob.easeui.widget.EaseChatExtendMenu;
import com.easemob.easeui.widget.EaseChatMessageList;
import com.easemob.easeui.widget.chatrow.EaseCustomChatRowProvider;
import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.actconsule.FriendAndGroupChooseActivity;
import com.sydenix.ubreath.patient.actconsule.GroupMemberChooseActivity;
import com.sydenix.ubreath.patient.actconsule.NewGroupDetailsActivity;
import com.sydenix.ubreath.patient.actknowdage.WebViewActivity;
import com.sydenix.ubreath.patient.actshouye.HealthRecordActivity;
import com.sydenix.ubreath.patient.actshouye.MedicineRecordListActivity;
import com.sydenix.ubreath.patient.actshouye.NewDoctorDetailsActivity;
import com.sydenix.ubreath.patient.actshouye.QuestionnaireDetailsActivity;
import com.sydenix.ubreath.patient.actshouye.fengliusuActivity;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.CommonCallback;
import com.sydenix.ubreath.patient.core.CommonManager;
import com.sydenix.ubreath.patient.core.CommonRefreshedListener;
import com.sydenix.ubreath.patient.core.EaseUserManager;
import com.sydenix.ubreath.patient.core.RemindMessageInfoManager;
import com.sydenix.ubreath.patient.core.data.DoctorInfo;
import com.sydenix.ubreath.patient.core.data.GroupInfo;
import com.sydenix.ubreath.patient.core.data.GroupNoticeInfo;
import com.sydenix.ubreath.patient.desensitization.DesensitizationDescriptionActivity;
import com.sydenix.ubreath.patient.desensitization.DesensitizationListActivity;
import com.sydenix.ubreath.patient.util.CommonUtils;
import com.sydenix.ubreath.patient.util.ImageCacheUtils;
import com.sydenix.ubreath.patient.util.StateCode;
import com.sydenix.ubreath.patient.widget.EMMessageMenuPopupWindowHolder;
import com.sydenix.ubreath.patient.widget.GroupNoticePopupWindowHolder;
import com.sydenix.ubreath.patient.widget.PopupWindowHolder;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the inherited EaseChatFragment fields conversation, messageList, listView, inputMenu,
 * chatType and toChatUsername, and overrides its hooks for the adapter, row provider, extend menu,
 * sending and events.
 */
public class NewConsuleFragment extends EaseChatFragment {

    private TextView titleTextView;
    private TextView backTextView;
    private TextView memberCountTextView;
    private View unreadNoticeView;
    private ImageView aiteImageView;
    private ImageView detailsImageView;
    private ImageView deleteHealthRecordImageView;
    private View healthRecordLayout;
    private View backLayout;
    private View unreadMsgLayout;
    private TextView unreadMsgTextView;
    /**
     * Profile of the current user, taken from initData's first lookup and replaced when the async
     * callback delivers it; while null, setUserInfoAttribute adds no visitor data.
     */
    private EaseUser mSelf;
    /**
     * Set by refreshTitle for group chats from the groups ClientManager knows; it stays null for
     * one-to-one chats and for unknown groups, and several group actions check it before use.
     */
    private GroupInfo mGroupInfo;
    private CommonRefreshedListener mMessageFilterRefreshedListener;
    private Animation mHideScrollToUnreadAnim;
    private EMMessageMenuPopupWindowHolder menuPop;
    private GroupNoticePopupWindowHolder noticePopupWindowHolder;
    /**
     * Oldest unread message found when the chat opens; the scroll listener compares rows against
     * it, and hideUnreadMsgLayout clears it so the banner is handled once.
     */
    private EMMessage mFirstUnreadMsg;
    /**
     * Message whose long-press menu is open; it is kept through the forward chooser so
     * onActivityResult can copy it, then cleared.
     */
    private EMMessage mCurrentMsg;
    /**
     * Background color of the mention chips drawn by atSomeOne, loaded in initData.
     */
    private int mRemindMessageBackColor;
    /**
     * True when the one-to-one peer name starts with "server_"; sendMessage then attaches visitor
     * info.
     */
    private boolean isServer;
    private View view;
    /**
     * Parallel arrays for the extend menu: label i pairs with drawable i, so both must keep at
     * least the same length.
     */
    protected int[] itemStrings = { R.string.photo, R.string.shot };
    protected int[] itemdrawables = { R.drawable.image_alt,  R.drawable.cam};

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    private static final int REQ_CODE_GROUP_DETAILS = 101;
    private static final int REQ_CODE_REMIND_MSG = 102;
    private static final int REQ_CODE_FORWARD_MSG = 103;
    /**
     * what values for mHandler; handleMessage acts on the scroll, notice-count, unread-count and
     * mention values and ignores the others.
     */
    private static final int MSG_TYPE_SCROLL_TO_REMINDMSG = 1;
    private static final int MSG_TYPE_POP_NOTICE = 2;
    private static final int MSG_TYPE_REFRESH_GROUP_NOTICES = 3;
    private static final int MSG_TYPE_REFRESH_UNREAD_MSG = 4;
    private static final int MSG_TYPE_MSG_FILTER = 5;
    private static final int MSG_TYPE_REMIND_SOMEONE = 6;

    /**
     * Index of the '@' just typed in the input box, or -1 when none is pending; onActivityResult
     * deletes that character before the chip is inserted.
     */
    private int mAtStart = -1;
    /**
     * True until the first unread-notice refresh has shown the newest unread notice in a popup;
     * later refreshes only update the dot.
     */
    private boolean mLoadGroupNotices = true;
    /**
     * Allows the health record banner; refreshTitle sets it true for one-to-one chats and false
     * for groups, and closing the banner clears it.
     */
    private boolean remindHealthRecord = false;
    private static final int REQ_PERMISSION_CAMERA = 1;

    protected NewConsuleFragment.MyItemClickListener extendMenuItemClickListener = new NewConsuleFragment.MyItemClickListener();

    /**
     * Bound to the looper of the thread that creates the fragment, so delayed posts reach the
     * views on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TYPE_SCROLL_TO_REMINDMSG:
                    // arg1 holds the list position computed by scrollToFirstUnreadMsg at tap time.
                    listView.smoothScrollToPosition(msg.arg1);
                    break;
                case MSG_TYPE_REFRESH_GROUP_NOTICES:
                    refreshUnreadGroupNoticesCount();
                    break;
                case MSG_TYPE_REFRESH_UNREAD_MSG:
                    refreshUnreadMsgCount();
                    break;
                case MSG_TYPE_REMIND_SOMEONE:
                    atSomeOne((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The root is kept so initMyView can look up this layout's own title bar and banner views.
        view = inflater.inflate(R.layout.fragment_consule_new, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Shows the newest message right after the parent has set up the list.
        messageList.refreshSelectLast();
        // fragmentArgs must be set before initData calls refreshTitle, which reads the group name
        // from it, and initMyView must run before initMyOnAction attaches listeners to the views
        // it finds; initAnimation must also precede any hiding of the unread banner.
        fragmentArgs = getArguments();
        initMyView();
        initMyOnAction();
        initAnimation();
        initData();
        initPop();
        initListener();

    }

    @Override
    protected EaseMessageAdapter createMessageAdapter() {
        return new MyEaseMessageAdapter(getActivity(), toChatUsername, chatType, listView);
    }

    @Override
    protected EaseCustomChatRowProvider createCustomChatRowProvider() {
        return new MyCustomRowProvider(getActivity());
    }

    @Override
    protected void registerExtendMenuItem() {
        // Registers each label with its drawable and the inherited itemIds entry at the same
        // index, all using extendMenuItemClickListener.
        itemStrings =  new int[] { R.string.photo,R.string.shot};
        for (int i = 0; i < itemStrings.length; i++) {
            inputMenu.registerExtendMenuItem(itemStrings[i], itemdrawables[i], itemIds[i], extendMenuItemClickListener);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-reads group info and the title each time the screen starts, so a renamed group or a
        // changed member count held by ClientManager shows on return.
        refreshTitle();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Trims the image cache, unregisters the refresh listener, marks every message of this
        // conversation read, then drops the stored remind messages for this group.
        ImageCacheUtils.trimCache();
        deinitListener();
        conversation.markAllMessagesAsRead();
        if (mGroupInfo != null) {
            ClientManager.getIntance().removeRemindMessageByGroup(mGroupInfo.getHuanxin_id());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshHealthRecord();
        if (mGroupInfo != null) {
            // The first resume loads the group notices through ClientManager; later resumes only
            // recount, after 500 ms, from what it already holds.
            if (mLoadGroupNotices) {
                refreshGroupNotices();
            } else {
                Message msg = new Message();
                msg.what = MSG_TYPE_REFRESH_GROUP_NOTICES;
                mHandler.sendMessageDelayed(msg, 500);
            }
        }
    }


    @Override
    protected void sendTextMessage(String content) {
        EMMessage message = EMMessage.createTxtSendMessage(content, toChatUsername);
        // Mention data is read from the chips still in the input box, so the box must be cleared
        // only after expandAtMessage has run.
        expandAtMessage(content, message);
        sendMessage(message);
        inputMenu.getEditText().setText("");
    }

    @Override
    protected void sendMessage(EMMessage message) {

        // Customer-service chats carry the visitor profile in a "weichat" attribute.
        if (isServer) {
            setUserInfoAttribute(message);
        }
        // Analytics count only text and voice sends, split into group and one-to-one events.
        if (message.getType() == EMMessage.Type.TXT) {
            if (conversation.isGroup()) {
                MobclickAgent.onEvent(getActivity(), "ask_group_click_sent");
            } else {
                MobclickAgent.onEvent(getActivity(), "ask_doctor_click_sent");
            }
        } else if (message.getType() == EMMessage.Type.VOICE) {
            if (conversation.isGroup()) {
                MobclickAgent.onEvent(getActivity(), "ask_group_click_talk");
            } else {
                MobclickAgent.onEvent(getActivity(), "ask_doctor_click_talk");
            }
        }

        if(chatFragmentListener != null){
            //设置扩展属性
            chatFragmentListener.onSetMessageAttributes(message);
        }

        // One-to-one messages keep the default chat type; group and chat room messages must be
        // marked before sending, and any other value leaves the type unchanged.
        switch (chatType) {
            case EaseConstant.CHATTYPE_SINGLE: // 单聊信息
                break;
            case EaseConstant.CHATTYPE_GROUP: // 群聊信息
                message.setChatType(EMMessage.ChatType.GroupChat);
                break;
            case EaseConstant.CHATTYPE_CHATROOM: // 聊天室信息
                message.setChatType(EMMessage.ChatType.ChatRoom);
                break;
        }
        // CMD messages, such as the revoke command, are sent but never added to the shown
        // conversation.
        if (message.getType() != EMMessage.Type.CMD) {
            conversation.addMessage(message);
        }
        // Both outcomes refresh the list so the bubble's send state updates; progress reports are
        // ignored.
        EMChatManager.getInstance().sendMessage(message, new EMCallBack() {

            @Override
            public void onSuccess() {
                messageList.refresh();
            }

            @Override
            public void onError(int i, String s) {
                messageList.refresh();
            }

            @Override
            public void onProgress(int i, String s) {
            }

        });
        // 刷新ui
        messageList.refreshSelectLast();
    }

    @Override
    public void onEvent(EMNotifierEvent event) {
        switch (event.getEvent()) {
            case EventNewMessage: // 普通消息
            {
                // Only new messages for this conversation refresh the list, but every new message
                // posts a recount of the back label's unread number.
                EMMessage message = (EMMessage) event.getData();
                String username = null;
                // 群聊消息，获取group id
                if (message.getChatType() == EMMessage.ChatType.GroupChat || message.getChatType() == EMMessage.ChatType.ChatRoom) {
                    // Group and chat room messages are matched by their target, the group id, and
                    // one-to-one messages by their sender, to compare with toChatUsername.
                    username = message.getTo();
                } else {
                    // 单聊消息
                    username = message.getFrom();
                }

                // 如果是当前会话的消息，刷新聊天页面
                if (username.equals(toChatUsername)) {
                    // If the last visible row is the last message (row 19 of 20 messages), the
                    // reader is at the bottom and the list follows the new message; otherwise it
                    // refreshes without moving.
                    if (listView.getLastVisiblePosition() == conversation.getMsgCount() - 1) {
                        messageList.refreshSelectLast();
                    } else {
                        messageList.refresh();
                    }
                }
                // Posted through mHandler so the label change runs on the handler's looper.
                Message msg = new Message();
                msg.what = MSG_TYPE_REFRESH_UNREAD_MSG;
                mHandler.sendMessage(msg);
                break;
            }

            // Receipts only change the state shown on bubbles, so a plain refresh is enough.
            case EventDeliveryAck: // 发送消息送达回执
            case EventReadAck: // 发送消息已读回执
                messageList.refresh();
                break;
            case EventOfflineMessage: {
                messageList.refresh();
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void hideKeyboard() {
        super.hideKeyboard();
        // Also hides the IME directly, using the input box's window token.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputMenu.getEditText().getWindowToken(), 0);
    }

    protected void showKeyBoard() {
        // Clears any shown IME first, then asks it to show for the input box.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputMenu.getEditText().getWindowToken(), 0);
        imm.showSoftInput(inputMenu.getEditText(), 0);
    }

    private void hideUnreadMsgLayout() {
        // The animation's end listener sets the banner GONE; clearing mFirstUnreadMsg and the
        // scroll listener stops further checks against it.
        unreadMsgLayout.startAnimation(mHideScrollToUnreadAnim);
        mFirstUnreadMsg = null;
        listView.setOnScrollListener(null);
        Log.e("ConsuleFragment", "hide unread msg");
    }

    private void setUserInfoAttribute(EMMessage msg) {
        // Does nothing until mSelf is known; any existing "weichat" object is kept and a "visitor"
        // object with nickname, real name and a fixed patient description is put into it, while a
        // JSON error leaves the message without the attribute.
        if (mSelf != null) {
            String nick = mSelf.getNick();
            JSONObject js_weichat, js_visitor;
            try {
                js_weichat = getWeichatJasonObject(msg);
                js_visitor = new JSONObject();
                js_visitor.put("userNickname", nick);
                js_visitor.put("trueName", ClientManager.getIntance().getRealName());
                js_visitor.put("description", "患者");
                js_weichat.put("visitor", js_visitor);
                msg.setAttribute("weichat", js_weichat);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private JSONObject getWeichatJasonObject(EMMessage msg) throws JSONException {
        JSONObject js_weichat;
        // Parses a stored "weichat" string so its earlier keys survive; a missing attribute starts
        // an empty object, and malformed text throws JSONException to the caller.
        String weichatString = msg.getStringAttribute("weichat", null);
        if (weichatString == null) {
            js_weichat = new JSONObject();
        } else {
            js_weichat = new JSONObject(weichatString);
        }
        return js_weichat;
    }

    private void initMyView() {
        titleTextView = (TextView) view.findViewById(R.id.tv_title);
        memberCountTextView = (TextView) view.findViewById(R.id.tv_member_count);
        backLayout = view.findViewById(R.id.ll_back);
        backTextView = (TextView) view.findViewById(R.id.tv_back);
        aiteImageView = (ImageView) view.findViewById(R.id.iv_aite);
        detailsImageView = (ImageView) view.findViewById(R.id.iv_details);
        unreadNoticeView = view.findViewById(R.id.v_unread_notice);
        unreadMsgTextView = (TextView) view.findViewById(R.id.tv_unread_msg);
        unreadMsgLayout = view.findViewById(R.id.ll_unread_msg);
        healthRecordLayout = view.findViewById(R.id.rl_health_record);
        deleteHealthRecordImageView = (ImageView) view.findViewById(R.id.iv_healthrecord_delete);
        // Adds 10 px of extra spacing between lines of the input box, keeping the multiplier at 1.
        inputMenu.getEditText().setLineSpacing(10, 1);
    }

    private void initMyOnAction() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });

        aiteImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // The member chooser needs a group id, so one-to-one chats and unknown groups only
                // hide the keyboard.
                if (mGroupInfo == null) {
                    return;
                }
                Intent intent = new Intent(getActivity(), GroupMemberChooseActivity.class);
                intent.putExtra("group_id", mGroupInfo.getGroupId());
                startActivityForResult(intent, REQ_CODE_REMIND_MSG);
                getActivity().overridePendingTransition(R.anim.zoomupin, R.anim.zoomupout);
            }
        });

        unreadMsgLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToFirstUnreadMsg();
            }
        });

        // The scroll listener is attached after 700 ms, the same delay initData waits before
        // deciding on the unread banner.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        if (mFirstUnreadMsg != null) {
                            int firstUnreadMsgPosition = conversation.getMessagePosition(mFirstUnreadMsg);
                            // Hides the banner once the first visible row is at or above the first
                            // unread message's position.
                            if (firstVisibleItem <= firstUnreadMsgPosition && firstUnreadMsgPosition + visibleItemCount >= firstUnreadMsgPosition) {
                                hideUnreadMsgLayout();
                            }
                        }
                    }
                });
            }
        }, 700);

        messageList.setItemClickListener(new EaseChatMessageList.MessageListItemClickListener() {

            @Override
            public void onResendClick(EMMessage message) {
            }

            @Override
            public boolean onBubbleClick(EMMessage message) {
                // Attribute keys are tested in this order and the first one present picks the
                // screen; a bubble with none of them only hides the keyboard.
                if (message.getStringAttribute("antianaphylaxis", null) != null) {
                    Intent intent;
                    // Without a stored desensitization record the description screen opens,
                    // otherwise the list.
                    if (ClientManager.getIntance().getLastDesensitization() == null) {
                        intent = new Intent(getActivity(), DesensitizationDescriptionActivity.class);
                    } else {
                        intent = new Intent(getActivity(), DesensitizationListActivity.class);
                    }
                    startActivity(intent);
                } else if (message.getStringAttribute("medicationRecord", null) != null) {
                    Intent intent = new Intent(getActivity(), MedicineRecordListActivity.class);
                    startActivity(intent);
                } else if (message.getStringAttribute("asthma", null) != null) {
                    Intent intent = new Intent(getActivity(), fengliusuActivity.class);
                    startActivity(intent);
                }else if (message.getStringAttribute("patientInfo", null) != null) {
                    Intent intent = new Intent(getActivity(), HealthRecordActivity.class);
                    startActivity(intent);
                }else if (message.getStringAttribute("illnessDiagnosesRecord", null) != null) {
                    Intent intent = new Intent(getActivity(), HealthRecordActivity.class);
                    startActivity(intent);
                } else if (message.getStringAttribute("huanjiao_zhishi", null) != null) {
                    String url = message.getStringAttribute("huanjiao_zhishi", null);
                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                } else if (message.getStringAttribute("survey_wenjuan", null) != null) {
                    String url = message.getStringAttribute("survey_wenjuan", null);
                    // Takes the text after "?id=": a url ending in "?id=17" gives "17"; without
                    // the marker, indexOf gives -1 and the cut starts at index 3.
                    String questionnaire_id = url.substring(url.indexOf("?id=") + 4);
                    Log.e("EaseChatFragment", "url = " + url);
                    Log.e("EaseChatFragment", "questionnaire_id = " + questionnaire_id);
                    Intent intent = new Intent(getActivity(), QuestionnaireDetailsActivity.class);
                    intent.putExtra("questionnaire_id", questionnaire_id);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                }
                hideKeyboard();
                return false;
            }

            @Override
            public void onBubbleLongClick(View bubbleView, EMMessage message) {

                int[] location = new int[2];
                bubbleView.getLocationOnScreen(location);
                // Received messages can't be resent or revoked; sent ones always get the revoke
                // entry (the two-minute limit is checked on select), and only FAIL or CREATE ones
                // can be resent.
                if (message.direct == EMMessage.Direct.RECEIVE) {
                    menuPop.setCanResent(false);
                    menuPop.setCanRevoke(false);
                } else {
                    menuPop.setCanRevoke(true);
                    if (message.status == EMMessage.Status.FAIL || message.status == EMMessage.Status.CREATE) {
                        menuPop.setCanResent(true);
                    } else {
                        menuPop.setCanResent(false);
                    }
                }

                // Copy is offered only for text messages.
                if (message.getType() == EMMessage.Type.TXT) {
                    menuPop.setCanCopy(true);
                } else {
                    menuPop.setCanCopy(false);
                }

                MyCustomRowProvider provider = new MyCustomRowProvider(null);

                // Forward is offered only for text or image messages that the custom row provider
                // reports as type 0.
                if (provider.getCustomChatRowType(message) == 0 && (message.getType() == EMMessage.Type.TXT || message.getType() == EMMessage.Type.IMAGE)) {
                    menuPop.setCanForword(true);
                } else {
                    menuPop.setCanForword(false);
                }
                // Remembered for the menu's onSelect and, when forwarding, for the chooser's
                // result.
                mCurrentMsg = message;
                hideKeyboard();
                menuPop.update(getView());
            }

            @Override
            public void onUserAvatarClick(String username) {
                // Taps on the user's own avatar do nothing; names starting "doctor_" yield the id
                // after those 7 characters, so "doctor_42" gives "42", and any other avatar shows
                // a toast asking for a doctor's avatar.
                if (!EMChatManager.getInstance().getCurrentUser().equals(username)) {
                    if (username.startsWith("doctor_")) {
                        Intent intent = new Intent(getActivity(), NewDoctorDetailsActivity.class);
                        String doctorId = username.substring(7);
                        boolean isMyDoctor = false;
                        DoctorInfo doctor = ClientManager.getIntance().getMyDoctor(doctorId);
                        // is_mydoctor tells the details screen whether the doctor is among the
                        // user's doctors; for other doctors the recommended-doctor lookup is
                        // started for that id.
                        if (doctor != null) {
                            isMyDoctor = true;
                        }
                        if (doctor == null) {
                            ClientManager.getIntance().getRecommendDoctor(doctorId);
                        }
                        intent.putExtra("doc_id", doctorId);
                        intent.putExtra("is_mydoctor", isMyDoctor);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(), "请点击医生头像", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onUserAvatarLongClick(String username) {
                // In a group, long-pressing another member's avatar inserts a mention chip for
                // them; the user's own id is skipped.
                if (chatType == EaseConstant.CHATTYPE_GROUP) {
                    if (!ClientManager.getIntance().getHuanxinId().equals(username)) {
                        atSomeOne(username);
                    }
                }
            }
        });

        healthRecordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), HealthRecordActivity.class);
                startActivity(intent);
            }
        });
        deleteHealthRecordImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing remindHealthRecord keeps onResume's refreshHealthRecord from showing
                // the banner again.
                healthRecordLayout.setVisibility(View.GONE);
                remindHealthRecord = false;
            }
        });

        detailsImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Groups open their details for a result, whose leave flag onActivityResult
                // handles; one-to-one chats open the doctor details with the id after the first 7
                // characters of the peer name.
                if (mGroupInfo != null) {
                    Intent intent = new Intent(getActivity(), NewGroupDetailsActivity.class);
                    intent.putExtra("group_id", mGroupInfo.getGroupId());
                    startActivityForResult(intent, REQ_CODE_GROUP_DETAILS);
                } else {
                    Intent intent = new Intent(getActivity(), NewDoctorDetailsActivity.class);
                    intent.putExtra("doc_id", conversation.getUserName().substring(7));
                    intent.putExtra("hide_button", true);
                    startActivity(intent);
                }
            }
        });
        // Only group chats watch typing for '@'.
        if (chatType == EaseConstant.CHATTYPE_GROUP) {
            inputMenu.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // count == 1 means exactly one character was inserted, so pasted text does not
                    // open the chooser; start is that character's index and is kept in mAtStart.
                    if (count == 1) {
                        if (s.charAt(start) == '@' && mGroupInfo != null) {
                            Intent intent = new Intent(getActivity(), GroupMemberChooseActivity.class);
                            intent.putExtra("group_id", mGroupInfo.getGroupId());
                            startActivityForResult(intent, REQ_CODE_REMIND_MSG);
                            getActivity().overridePendingTransition(R.anim.zoomupin, R.anim.zoomupout);
                            mAtStart = start;
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a press starting more than 55 dp from the list's left edge hides the
                // keyboard; returning false lets the list still handle the touch.
                if (event.getAction() == MotionEvent.ACTION_DOWN && event.getX() > CommonUtils.dp2Px(getActivity(), 55)) {
                    hideKeyboard();
                }
                return false;
            }
        });
    }

    private void initPop() {
        // group notice
        noticePopupWindowHolder = new GroupNoticePopupWindowHolder(getActivity());
        // Tapping the notice popup recounts unread notices, which reads mGroupInfo.
        noticePopupWindowHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshUnreadGroupNoticesCount();
            }
        });

        menuPop = new EMMessageMenuPopupWindowHolder(getActivity());
        menuPop.setOnPopupSelectedListener(new PopupWindowHolder.OnPopupSelectedListener() {
            @Override
            public void onCancel() {
                mCurrentMsg = null;
            }

            @Override
            public void onSelect(String select) {
                // Each action needs the long-pressed message and is matched by the string the menu
                // passes.
                if (mCurrentMsg != null) {
                    switch (select) {
                        case "resent":
                            // Resend pushes the same message object through sendMessage again.
                            sendMessage(mCurrentMsg);
                            mCurrentMsg = null;
                            break;
                        case "forward":
                            // An image is forwarded only once its local file exists; otherwise a
                            // toast asks to download it first and mCurrentMsg stays set.
                            if (mCurrentMsg.getType() == EMMessage.Type.IMAGE) {
                                String filePath = ((ImageMessageBody) mCurrentMsg.getBody()).getLocalUrl();
                                File file = new File(filePath);
                                if (file.exists() == false) {
                                    Toast.makeText(getActivity(), "图片未下载,请先点击下载后再转发", Toast.LENGTH_SHORT).show();
                                    break;
                                }
                            }
                            Intent intent = new Intent(getActivity(), FriendAndGroupChooseActivity.class);
                            // The current peer is passed as "remove" to the chooser, and
                            // mCurrentMsg is kept for onActivityResult.
                            intent.putExtra("remove", conversation.getUserName());
                            startActivityForResult(intent, REQ_CODE_FORWARD_MSG);
                            break;
                        case "copy":
                            TextMessageBody body = (TextMessageBody) mCurrentMsg.getBody();
                            // Above HONEYCOMB the content ClipboardManager takes a plain-text
                            // ClipData; on HONEYCOMB and earlier the older text ClipboardManager
                            // is used.
                            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
                                ClipboardManager c = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
                                c.setPrimaryClip(ClipData.newPlainText("ubreath", body.getMessage()));
                            } else {
                                android.text.ClipboardManager c = (android.text.ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
                                c.setText(body.getMessage());
                            }
                            mCurrentMsg = null;
                            break;
                        case "revoke":
                            long time = System.currentTimeMillis();
                            // The limit is 2 * 60 * 1000 = 120000 ms: a message sent 90 s ago can
                            // be revoked, one sent 150 s ago shows a toast.
                            if (time - mCurrentMsg.getMsgTime() > 2 * 60 * 1000) {
                                Toast.makeText(getActivity(), "发送时间超过2分钟的消息,不能被撤回", Toast.LENGTH_SHORT).show();
                                break;
                            } else {
                                // The revoke is a CMD message carrying the original msgId both in
                                // its body params and as an attribute; sendMessage won't add it to
                                // the conversation, and the original is removed locally right
                                // after.
                                EMMessage revokeMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
                                revokeMsg.setTo(conversation.getUserName());
                                revokeMsg.setReceipt(conversation.getUserName());
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("msgId", mCurrentMsg.getMsgId());
                                CmdMessageBody cmdBody = new CmdMessageBody("revoke", params);
                                revokeMsg.addBody(cmdBody);
                                revokeMsg.setAttribute("msgId", mCurrentMsg.getMsgId());
                                sendMessage(revokeMsg);
                                conversation.removeMessage(mCurrentMsg.getMsgId());
                                mCurrentMsg = null;
                                break;
                            }
                        case "delete":
                            // Delete only removes the message from the local conversation and
                            // refreshes the list.
                            conversation.removeMessage(mCurrentMsg.getMsgId());
                            messageList.refresh();
                            mCurrentMsg = null;
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    private void initListener() {
        // Refreshes the list whenever RemindMessageInfoManager reports a change; deinitListener
        // removes this same instance in onDestroy, so the field must not be replaced in between.
        mMessageFilterRefreshedListener = new CommonRefreshedListener() {
            @Override
            public void refreshed() {
                messageList.refresh();
            }
        };

        RemindMessageInfoManager.getInstance().registerRefreshedListener(mMessageFilterRefreshedListener);
    }

    private void deinitListener() {
        RemindMessageInfoManager.getInstance().removeRefreshedListener(mMessageFilterRefreshedListener);
    }

    private void initAnimation() {
        // The end listener hides the banner and drops the animation reference.
        mHideScrollToUnreadAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.hidetoright);
        mHideScrollToUnreadAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                unreadMsgLayout.setVisibility(View.GONE);
                mHideScrollToUnreadAnim = null;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void initData() {
        mRemindMessageBackColor = getResources().getColor(R.color.colorBackgroundLight);
        ClientManager.getIntance().getEaseUser(EMChatManager.getInstance().getCurrentUser());
        // Takes the profile returned now and replaces it with the callback's user once loaded.
        mSelf = ClientManager.getIntance().getEaseUser(EMChatManager.getInstance().getCurrentUser(), new EaseUserManager.EaseUserCallback() {
            @Override
            public void onLoadSuccess(EaseUser user) {
                mSelf = user;
            }
        });

        refreshTitle();

        // Counted before the delay so the banner reflects the conversation as it was on open.
        final int unreadMsgCount = findFirstUnreadMsg();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If all unread messages fit in the rows on screen (5 unread, 8 rows) there is no
                // banner; above 99 it reads 99+, otherwise the count such as 40, and the back
                // label is recounted too.
                if (unreadMsgCount <= listView.getChildCount()) {
                    unreadMsgLayout.setVisibility(View.GONE);
                } else if (unreadMsgCount > 99) {
                    unreadMsgLayout.setVisibility(View.VISIBLE);
                    unreadMsgTextView.setText("99+条新消息");
                } else {
                    unreadMsgLayout.setVisibility(View.VISIBLE);
                    unreadMsgTextView.setText(unreadMsgCount + "条新消息");
                }
                refreshUnreadMsgCount();
            }
        }, 700);
    }

    private void refreshTitle() {
        // Besides the title this sets per-type state: groups load mGroupInfo, clear
        // remindHealthRecord and fetch members, while one-to-one chats set isServer, hide the '@'
        // button and enable and recheck the health record banner.
        NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        if (chatType == EaseConstant.CHATTYPE_GROUP) {
            // The title falls back from the known group's name with member count, to the
            // group_name argument, then to the raw group id.
            mGroupInfo = ClientManager.getIntance().getMyGroup(toChatUsername);
            String groupName = fragmentArgs.getString("group_name", null);
            if (mGroupInfo == null) {
                if (groupName != null) {
                    titleTextView.setText(groupName);
                } else {
                    titleTextView.setText(toChatUsername);
                }
            } else {
                titleTextView.setText(mGroupInfo.getGroupName());
                memberCountTextView.setText("(" + mGroupInfo.getMemberCount() + ")");
            }
            remindHealthRecord = false;
            detailsImageView.setImageResource(R.drawable.icon_group_detail);
            // Cancels the notification with id 342 for groups; one-to-one chats cancel id 341.
            nm.cancel(342);
            refreshGroupMembers();
        } else {
            isServer = conversation.getUserName().startsWith("server_");
            aiteImageView.setVisibility(View.GONE);
            // Peers named "server_..." get a fixed title and no details button; other peers'
            // titles are filled into titleTextView by ClientManager.
            if (isServer) {
                titleTextView.setText("优呼吸客服");
                detailsImageView.setVisibility(View.GONE);
            } else {

                ClientManager.getIntance().with(getContext()).client(AirApplication.getInstance().getclient()).key(toChatUsername).into(titleTextView);
            }
            remindHealthRecord = true;
            aiteImageView.setVisibility(View.GONE);
            refreshHealthRecord();
            nm.cancel(341);
        }
    }

    private void refreshHealthRecord() {
        // The banner shows only when no real name is stored and this chat allows the reminder.
        if (CommonManager.getInstance().getRealName() == null && remindHealthRecord) {
            healthRecordLayout.setVisibility(View.VISIBLE);
        } else {
            healthRecordLayout.setVisibility(View.GONE);
        }
    }

    private void refreshUnreadMsgCount() {
        // Counts unread messages in other conversations, total minus this one: 130 total with 20
        // here gives 110 and shows (99+), 25 with 5 shows (20), and 0 shows no number.
        int unreadCount = EMChatManager.getInstance().getUnreadMsgsCount() - conversation.getUnreadMsgCount();
        if (unreadCount == 0) {
            backTextView.setText("问诊");
        } else if (unreadCount > 99) {
            backTextView.setText("问诊(99+)");
        } else {
            backTextView.setText("问诊(" + unreadCount + ")");
        }
    }

    private void refreshGroupNotices() {
        // Needs mGroupInfo, which onResume checks before calling; success recounts unread notices
        // and errors go to StateCode.alertError.
        ClientManager.getIntance().loadGroupNotices(mGroupInfo.getGroupId(), new CommonCallback() {
            @Override
            public void onSuccess() {
                refreshUnreadGroupNoticesCount();
            }

            @Override
            public void onError(String state) {
                StateCode.alertError(state, getActivity());
            }
        });
    }

    /*
    * 打开聊天列表的时候获取群成员信息
    * */
    private void refreshGroupMembers() {
        // Success needs no action here; only errors are reported.
        ClientManager.getIntance().getGroupMembers(toChatUsername, new CommonCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(String state) {
                StateCode.alertError(state, getActivity());
            }
        });
    }

    private void refreshUnreadGroupNoticesCount() {
        // The dot follows the unread notice count; on the first call only, the newest unread
        // notice, if any, is shown in the popup over this fragment's view.
        int unreadNoticeCount = ClientManager.getIntance().getUnreadNoticeCount(mGroupInfo.getGroupId());
        if (unreadNoticeCount == 0) {
            unreadNoticeView.setVisibility(View.GONE);
        } else {
            unreadNoticeView.setVisibility(View.VISIBLE);
        }

        if (mLoadGroupNotices) {
            mLoadGroupNotices = false;
            GroupNoticeInfo unreadNotice = ClientManager.getIntance().getLastUnreadNotice(mGroupInfo.getGroupId());
            if (unreadNotice != null) {
                noticePopupWindowHolder.update(getView(), unreadNotice);
                unreadNoticeView.setVisibility(View.VISIBLE);
            } else {
                unreadNoticeView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds a new outgoing message for the forward target: text from the content, image from the
     * original's local file path; other types and a null source give null, and isGroup marks the
     * copy as a group chat message.
     */
    private EMMessage copyEMMessage(EMMessage msg, String toUserName, boolean isGroup) {
        if (msg == null) {
            return null;
        }

        EMMessage result = null;
        switch (msg.getType()) {
            case TXT:
                String content = ((TextMessageBody) msg.getBody()).getMessage();
                result = EMMessage.createTxtSendMessage(content, toUserName);
                if (isGroup && result != null) {
                    result.setChatType(EMMessage.ChatType.GroupChat);
                }
                break;
            case IMAGE:
                result = EMMessage.createImageSendMessage(((ImageMessageBody) msg.getBody()).getLocalUrl(), false, toUserName);
                if (isGroup && result != null) {
                    result.setChatType(EMMessage.ChatType.GroupChat);
                }
                break;
            default:
                break;
        }
        return result;
    }

    private int findFirstUnreadMsg() {
        // Returns the unread count (0 when none) and sets mFirstUnreadMsg; if fewer messages are
        // loaded than unread, up to 100 more come from the database and the count is capped at
        // 100. With 150 unread and 20 loaded the count becomes 100, and if 120 are then loaded
        // index 20 is the first unread; with 200 already loaded, index 50 and count 150.
        int unreadMsgCount = conversation.getUnreadMsgCount();
        if (unreadMsgCount > 0) {
            if (conversation.getMsgCount() < unreadMsgCount) {
                if (unreadMsgCount >= 100) {
                    unreadMsgCount = 100;
                }
                if (chatType == EaseConstant.CHATTYPE_GROUP) {
                    conversation.loadMoreGroupMsgFromDB(null, unreadMsgCount);
                } else {
                    conversation.loadMoreMsgFromDB(null, unreadMsgCount);
                }
            }
            int index = conversation.getMsgCount() - unreadMsgCount;
            // Clamped to 0 when fewer messages are loaded than counted.
            if (index < 0) {
                index = 0;
            }
            mFirstUnreadMsg = conversation.getMessage(index, false);
        }
        return unreadMsgCount > 0 ? unreadMsgCount : 0;
    }

    private void scrollToFirstUnreadMsg() {
        Log.e("ConsuleFragment", "scroll to unread msg");
        // The position is read at tap time and the scroll is posted after 200 ms; handleMessage
        // does the smooth scroll.
        if (mFirstUnreadMsg != null) {
            Log.e("ConsuleFragment", "start scroll to unread msg");
            Message msg = new Message();
            msg.what = MSG_TYPE_SCROLL_TO_REMINDMSG;
            msg.arg1 = conversation.getMessagePosition(mFirstUnreadMsg);
            mHandler.sendMessageDelayed(msg, 200);
        }
    }

    private void expandAtMessage(String content, EMMessage message) {
        // Adds a "remind" attribute only when the input box holds mention chips: their member ids,
        // the group id, the shown title, and the sender's nick, real name and avatar, with empty
        // nick and avatar for an unknown sender.
        EaseUser user = ClientManager.getIntance().getEaseUser(EMChatManager.getInstance().getCurrentUser());
        JSONArray ja_remind_id = getAtUserId();
        if (ja_remind_id != null) {
            Log.e("EaseChatFragment", "GET REMIND ID = " + ja_remind_id);
            JSONObject js_remind;
            js_remind = new JSONObject();
            try {
                js_remind.put("remind_id", ja_remind_id);
                js_remind.put("group_id", toChatUsername);
                js_remind.put("group", titleTextView.getText().toString());
                js_remind.put("nick", user != null ? user.getNick() : "");
                js_remind.put("real_name", ClientManager.getIntance().getRealName());
                js_remind.put("img", user != null ? user.getAvatar() : "");

                message.setAttribute("remind", js_remind);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    private JSONArray getAtUserId() {
        // Collects ImageSpans over the whole input text and cuts the first 11 characters, the
        // length of "huanxin_id:", from each source, so "huanxin_id:abc" gives "abc"; spans
        // without a source are skipped and null means no mentions.
        Editable editable = inputMenu.getEditText().getEditableText();
        ImageSpan[] spans = editable.getSpans(0, inputMenu.getEditText().getText().toString().length(), ImageSpan.class);
        JSONArray ja_remind_id = null;
        if (spans != null && spans.length != 0) {
            ja_remind_id = new JSONArray();
            for (int i = 0; i < spans.length; i++) {
                String source = spans[i].getSource();
                Log.e("EaseChatFragment", "get source = " + spans[i].getSource());
                if (source != null) {
                    if (source.startsWith("huanxin_id:")) {
                    }
                    ja_remind_id.put(source.substring(11));
                }
            }
            if (ja_remind_id.length() == 0) {
                ja_remind_id = null;
            }
        }
        return ja_remind_id;
    }

    protected void atSomeOne(final String huanxin_id) {
        // Works only in a group with known info, and unknown members get a toast; it switches the
        // input to keyboard mode and shows the IME, then returns without inserting if that member
        // is already mentioned.
        if (mGroupInfo != null && chatType == EaseConstant.CHATTYPE_GROUP) {
            final String nick;
            GroupInfo.GroupMemberInfo user = mGroupInfo.getGroupMember(huanxin_id);
            if (user == null) {
                Toast.makeText(getActivity(), "群成员信息不存在", Toast.LENGTH_SHORT).show();
                return;
            } else {
                nick = user.getName();
            }
            inputMenu.getTextMessage();

            final String atNick = "@" + nick + " ";

            inputMenu.hideExtendMenuContainer();
            inputMenu.setModeKeyboard();

            InputMethodManager systemService = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            showKeyBoard();

            Log.e("ConsuleFragment", "before 去重");

            // skip members that are already mentioned
            JSONArray ja_remind_ids = getAtUserId();
            if (ja_remind_ids != null) {
                try {
                    for (int i = 0; i < ja_remind_ids.length(); i++) {
                        if (huanxin_id.equals(ja_remind_ids.getString(i))) {
                            return;
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            Spannable spannable = new SpannableString(atNick);

            // The chip is a bitmap of "@nick " on a rounded background, sized to the text bounds
            // plus 10 px wide and 2 px tall, with the text drawn 5 px in.
            Paint paint = new Paint();
            paint.setTextSize(inputMenu.getEditText().getTextSize());
            paint.setAntiAlias(true);
            Rect bounds = new Rect();
            paint.getTextBounds(atNick, 0, atNick.length(), bounds);
            int blockHeight = bounds.height() + 2;
            int blockWidth = bounds.width() + 10;
            Bitmap bmp = Bitmap.createBitmap(blockWidth, blockHeight, Bitmap.Config.ARGB_8888);
            RectF rect = new RectF(0, 0, blockWidth, blockHeight);
            paint.setColor(mRemindMessageBackColor);
            Canvas canvas = new Canvas(bmp);
            canvas.drawRoundRect(rect, 5, 5, paint);
            paint.setColor(Color.BLACK);
            canvas.drawText(atNick, 5, blockHeight - 10, paint);

            // getSource returns "huanxin_id:" plus the member id, which getAtUserId reads back;
            // the span ends one before the length, so for "@Li " (length 4) it covers "@Li" and
            // the trailing space stays plain text.
            spannable.setSpan(new ImageSpan(getActivity(), bmp, ImageSpan.ALIGN_BASELINE) {
                @Override
                public String getSource() {
                    return "huanxin_id:" + huanxin_id;
                }
            }, 0, atNick.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The chip goes at the start of the input box, before any existing text.
            inputMenu.getEditText().getEditableText().insert(0, spannable);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed result forgets the pending '@' position, so the typed '@' stays in
        // the box.
        if (resultCode != Activity.RESULT_OK) {
            mAtStart = -1;
            return;
        } else {
            switch (requestCode) {
                case REQ_CODE_GROUP_DETAILS:
                    // When the details screen reports leaving the group, this chat closes and
                    // passes RESULT_OK to its own caller.
                    if (data.getBooleanExtra("exit_group", false)) {
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                        getActivity().overridePendingTransition(R.anim.backin, R.anim.backout);
                    }

                    break;
                case REQ_CODE_REMIND_MSG:
                    String huanxinId = data.getStringExtra("huanxin_id");
                    if (huanxinId != null) {
                        // Removes the '@' the user typed so the chip replaces it; a chooser opened
                        // from the '@' button leaves no pending index, and the chip is inserted
                        // 500 ms later through the handler.
                        if (mAtStart >= 0) {
                            inputMenu.getEditText().getText().delete(mAtStart, mAtStart + 1);
                            mAtStart = -1;
                        }
                        Message msg = new Message();
                        msg.what = MSG_TYPE_REMIND_SOMEONE;
                        msg.obj = huanxinId;
                        mHandler.sendMessageDelayed(msg, 500);
                    }

                    break;
                case REQ_CODE_FORWARD_MSG:
                    String forwardTo = data.getStringExtra("huanxin_id");
                    boolean isGroup = data.getBooleanExtra("is_group", false);
                    // Sends a copy of the long-pressed message to the chosen target without a
                    // callback; the copy is not added to this conversation.
                    EMMessage copyMsg = copyEMMessage(mCurrentMsg, forwardTo, isGroup);
                    if (copyMsg != null) {
                        EMChatManager.getInstance().sendMessage(copyMsg, null);
                        Toast.makeText(getActivity(), "转发成功", Toast.LENGTH_SHORT).show();
                    } else {
                        // When no copy was made for an image, the missing-download toast is shown.
                        if (mCurrentMsg.getType() == EMMessage.Type.IMAGE) {
                            Toast.makeText(getActivity(), "图片未下载,请先点击下载后再转发", Toast.LENGTH_SHORT).show();
                        }
                    }
                    mCurrentMsg = null;
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQ_PERMISSION_CAMERA:
                // Opens the camera once the first requested permission is granted; a denial does
                // nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    selectPicFromCamera();
                }
                break;
        }
    }

    /**
     * item click listener
     */
    class MyItemClickListener implements EaseChatExtendMenu.EaseChatExtendMenuItemClickListener {

        @Override
        public void onClick(int itemId, View view) {
            // Item 1 opens the local picture picker and item 2 the camera; from Android M the
            // camera permission is checked first and, if missing, requested and resumed in
            // onRequestPermissionsResult.
            switch (itemId) {
                case 1: // 图片
                    selectPicFromLocal();
                    break;
                case 2: { // 照相
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        int checkCameraPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
                        if (checkCameraPermission != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.CAMERA }, REQ_PERMISSION_CAMERA);
                            return;
                        }
                    }
                    selectPicFromCamera();
                    break;
                }
                default:
                    break;
            }
        }
    }
}
