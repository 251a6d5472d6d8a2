/*
 * Runs a chat screen on top of EaseChatFragment for one-to-one, customer-service and group
 * conversations. onActivityCreated reads the arguments, binds and wires the views, loads the
 * animations, starts the group-member fetch that fills the @-doctor panel, shows the remind bar,
 * and then sets the title and widgets by chat type. Mentions work in two steps: atSomeOne puts
 * "@nick " into the input and records nick→id in mAtNick2HuanxinId; sendTextMessage then turns
 * each @token into an id inside a "remind" attribute and clears that map. mHandler runs delayed UI
 * work, and the refresh listener registered here is removed in onDestroy.
 */
package com.sydenix.ubreath.patient.hxim;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.easeui.domain.EaseUser;
import com.easemob.easeui.ui.EaseChatFragment;
import com.easemob.easeui.utils.EaseSmileUtils;
import com.easemob.easeui.widget.EaseChatExtendMenu;
import com.easemob.easeui.widget.EaseChatMessageList;
import com.easemob.util.DateUtils;
import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.actconsule.GroupDetailsActivity;
import com.sydenix.ubreath.patient.actconsule.GroupNoticesActivity;
import com.sydenix.ubreath.patient.actshouye.DoctorDetailActivity;
import com.sydenix.ubreath.patient.actshouye.HealthRecordActivity;
import com.sydenix.ubreath.patient.actshouye.MedicineRecordListActivity;
import com.sydenix.ubreath.patient.actshouye.fengliusuActivity;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.CommonCallback;
import com.sydenix.ubreath.patient.core.CommonManager;
import com.sydenix.ubreath.patient.core.CommonRefreshedListener;
import com.sydenix.ubreath.patient.core.EaseUserManager;
import com.sydenix.ubreath.patient.core.HttpClientManager;
import com.sydenix.ubreath.patient.core.RemindMessageInfoManager;
import com.sydenix.ubreath.patient.core.data.DoctorInfo;
import com.sydenix.ubreath.patient.core.data.GroupInfo;
import com.sydenix.ubreath.patient.core.data.GroupNoticeInfo;
import com.sydenix.ubreath.patient.core.data.RemindMessageInfo;
import com.sydenix.ubreath.patient.desensitization.DesensitizationDescriptionActivity;
import com.sydenix.ubreath.patient.desensitization.DesensitizationListActivity;
import com.sydenix.ubreath.patient.util.ImageCacheUtils;
import com.sydenix.ubreath.patient.util.StateCode;
import com.sydenix.ubreath.patient.widget.EMMessageMenuPopupWindowHolder;
import com.sydenix.ubreath.patient.widget.GroupNoticePopupWindowHolder;
import com.sydenix.ubreath.patient.widget.PopupWindowHolder;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses state inherited from the base fragment (chatType, toChatUsername, conversation,
 * messageList, listView, inputMenu, fragmentArgs, pagesize, itemIds); chatType 2 takes the group
 * branch and 1 counts as a single chat.
 */
public class ConsuleFragment extends EaseChatFragment {

	/**
	 * Request code for GroupDetailsActivity; onActivityResult closes this screen when that
	 * activity returns OK with exit_group set.
	 */
	private static final int REQ_CODE_GROUP_DETAILS = 100;
	private static final int MSG_TYPE_SCROLL_TO_REMINDMSG = 1;
	private static final int MSG_TYPE_POP_NOTICE = 2;
	private static final int MSG_TYPE_REFRESH_GROUP_NOTICES = 3;

	private View view;
	private TextView titleTextView;
	private ImageView backImageView;
	private ImageView callDoctorImageView;
	private ImageView aiteImageView;
	private ListView doctorsListView;
	private LinearLayout atDoctorLinearLayout;
	private View groupNoticeView;
	private TextView unreadNoticeTextView;
	private View maskView;
	private TextView cancelAtTextView;

	// 定位按钮的开始触摸的位置
	private int mStartTouchX, mStartTouchY;
	// 开始时按钮的位置
	private int mStartAiteX, mStartAiteY;
	/**
	 * Last clamped position of the draggable @ button, written on each move and turned into layout
	 * margins when the finger lifts.
	 */
	private int mAiteX, mAiteY;
	// 已经将按钮移动
	private boolean mMoveAite;

	// 动画：从底部弹出显示
	private Animation anim_slideupfrombottom;
	/// 动画：从底部缩回隐藏
	private Animation anim_slidedowntobottom;

	/**
	 * Failed outgoing message whose long-press opened menuPop; set before the menu shows, reset on
	 * cancel, and resent when "resent" is chosen.
	 */
	private EMMessage mCurrentMsg;

	// 当前聊天的用户或群组
	private EaseUser mSelf;
	/**
	 * Stays null for single chats and for groups that ClientManager has not cached; onResume and
	 * the notice click check it before any notice work.
	 */
	private GroupInfo mGroupInfo;
	// @用户列表，仅显示医生
	private List<String> mDoctorList = new ArrayList<String>();
	/**
	 * Reads mDoctorList directly, so refreshDoctorList has to call notifyDataSetChanged after it
	 * changes the list.
	 */
	private AtDoctorAdapter mAtDoctorAdapter = new AtDoctorAdapter();

	/**
	 * Paired by index with itemdrawables and the inherited itemIds; registerExtendMenuItem loops
	 * over itemStrings.length, so the other two arrays need at least that many entries.
	 */
	protected int[] itemStrings = { R.string.photo, R.string.shot };
	protected int[] itemdrawables = { R.drawable.image_alt, R.drawable.cam };
	protected MyItemClickListener extendMenuItemClickListener = new MyItemClickListener();

	/**
	 * Maps each display nick that atSomeOne inserted to its chat id; getHuanxinId reads it while a
	 * text is being sent, and it is cleared after each send, so an entry lasts for one message
	 * only.
	 */
	private Map<String, String> mAtNick2HuanxinId = new HashMap<String, String>();
	/**
	 * Kept so that deinitListeners can unregister the same instance; null means nothing is
	 * registered, which also stops initListeners from registering twice.
	 */
	private CommonRefreshedListener mRemindMessageRefreshedListener = null;

	// 提醒条
	private LinearLayout remindbarLinearLayout;
	private TextView reminderTextView;
	private TextView remindTimeTextView;
	private TextView remindContentTextView;
	private TextView remindDeleteTextView;
	// 当前用户所提醒的消息
	private RemindMessageInfo mRemindMessageInfo;

	// 是否第一次拉取消息，第一次拉取需要弹出公告
	private boolean mLoadGroupNotices = true;

	/**
	 * Built in initPop; update(anchor, info) shows the latest unread group notice once per
	 * fragment.
	 */
	private GroupNoticePopupWindowHolder noticePopupWindowHolder;
	private EMMessageMenuPopupWindowHolder menuPop;

	// 提醒消息的id
	private String mReminderId;

	private View healthRecordLayout;
	private ImageView deleteHealthRecordImageView;

	// 是否提醒填写健康档案
	private boolean remindHealthRecord = false;

	// 临时变量，判断是否是客服聊天
	private boolean isServer;

	/**
	 * Created without a Looper, so it posts to the thread that builds the fragment; it holds back
	 * scrolling and notice recounts until the list and data have settled.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TYPE_SCROLL_TO_REMINDMSG:
				// arg1 is the index of the reminded message in the conversation's message list,
				// worked out in scrollToRemindMessage.
				listView.setSelection(msg.arg1);
				break;
			case MSG_TYPE_REFRESH_GROUP_NOTICES:
				refreshUnreadGroupNoticesCount();
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Not attached to the container here; the kept root is where initMyView looks up every
		// custom widget.
		view = inflater.inflate(R.layout.fragment_consule, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Read before the init steps because initData reads "reminderId" and the group branch
		// reads "group_name" from it; the steps then run in order, since each later one uses
		// fields the earlier ones set.
		fragmentArgs = getArguments();

		// 初始化控件
		initMyView();
		// 处理额外的Action
		initMyOnAction();
		// 初始化动画
		initAnimation();
		// 初始化数据
		initData();
		// 初始化事件监听器
		initListeners();
		// 初始化弹出窗口
		initPop();

		ClientManager.getIntance().getEaseUser(EMChatManager.getInstance().getCurrentUser());
		// Returns the cached user, or null, at once; the callback replaces mSelf when loading
		// finishes, and setUserInfoAttribute sends nothing extra while it is still null.
		mSelf = ClientManager.getIntance().getEaseUser(EMChatManager.getInstance().getCurrentUser(),
				new EaseUserManager.EaseUserCallback() {
					@Override
					public void onLoadSuccess(EaseUser user) {
						mSelf = user;
					}
				});
		NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		// 群聊
		if (chatType == 2) {
			// obtain group chat information
			callDoctorImageView.setImageResource(R.drawable.more);
			// 获取群组信息
			mGroupInfo = ClientManager.getIntance().getMyGroup(toChatUsername);

			// Title order: cached group name first, then the "group_name" argument, then the raw
			// group id.
			String groupName = fragmentArgs.getString("group_name", null);
			if (mGroupInfo == null) {
				// 如果没有，但是Activity传递过来了
				if (groupName != null) {
					titleTextView.setText(groupName);
				} else {
					titleTextView.setText(toChatUsername);
				}
			} else {
				titleTextView.setText(mGroupInfo.getGroupName());
			}
			remindHealthRecord = false;
			// Group chats clear the notification with this id; the single-chat branch clears id
			// 341 instead.
			nm.cancel(342);
		} else {
			// 用户
			remindHealthRecord = true;
			// Conversation ids that start with "server_" count as customer service; isServer is
			// only set here, so group chats keep the default false.
			isServer = (conversation.getUserName().startsWith("server_"));
			aiteImageView.setVisibility(View.GONE);
			callDoctorImageView.setVisibility(View.GONE);
			groupNoticeView.setVisibility(View.GONE);
			if (isServer) {
				titleTextView.setText("优呼吸客服");
				callDoctorImageView.setVisibility(View.GONE);
			} else {
				// Looks up the display name for toChatUsername through ClientManager's builder and
				// writes it into the title view.
				ClientManager.getIntance() .with(getContext()).client(AirApplication.getInstance().getclient()) .key(toChatUsername) .into(titleTextView);

			}
			// Single chats show the health-record banner while no real name is known;
			// remindHealthRecord was set to true just above for this check.
			refreshHealthRecord();
			nm.cancel(341);
		}
	}

	@Override
	protected void registerExtendMenuItem() {
		// Sets the same two entries again, so the extend menu holds only photo and camera;
		// MyItemClickListener expects the matching itemIds to be 1 and 2.
		itemStrings = new int[] { R.string.photo, R.string.shot };
		for (int i = 0; i < itemStrings.length; i++) {
			inputMenu.registerExtendMenuItem(
					itemStrings[i],
					itemdrawables[i],
					itemIds[i],
					extendMenuItemClickListener);
		}
	}

	// 释放监听器以及内存
	@Override
	public void onDestroy() {
		// Unregisters the remind listener so RemindMessageInfoManager no longer calls
		// refreshRemindBar on a fragment that has been torn down.
		super.onDestroy();
		// 释放事件监听器
		deinitListeners();
		// 内存压力过大，清空图片缓存
		ImageCacheUtils.trimCache();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Run again on resume because the user may have filled in their real name in
		// HealthRecordActivity, which is opened from this banner.
		refreshHealthRecord();
		// 刷新未读公告通知
		if (mGroupInfo != null) {
			// 如果是第一次拉取消息，须优先拉取群组公告，且延迟一段时间
			if (mLoadGroupNotices) {
				refreshGroupNotices();
			} else {
				android.os.Message msg = new android.os.Message();
				msg.what = MSG_TYPE_REFRESH_GROUP_NOTICES;
				mHandler.sendMessageDelayed(msg, 500);
			}
		}
	}

	@Override
	protected void sendTextMessage(String content) {
		// The remind attribute has to be attached before sendMessage so it goes out with the
		// message; clearing the map afterwards stops nicks from this message from resolving in the
		// next.
		EMMessage message = EMMessage.createTxtSendMessage(content, toChatUsername);
		expandAtMessage(content, message);
		sendMessage(message);
		mAtNick2HuanxinId.clear();
	}

	@Override
	protected void sendMessage(EMMessage message) {
		// 客服添加用户信息
		if (isServer) {
			// Adds the visitor block only for customer-service chats, and only when mSelf has
			// loaded.
			setUserInfoAttribute(message);
		}
		// 记录发送消息事件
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
		// The base class does the actual send; everything above only adds attributes and
		// analytics.
		super.sendMessage(message);
	}

	// 监听聊天消息，刷新View
	@Override
	public void onEvent(EMNotifierEvent event) {
		// Every branch refreshes the list on the UI; only a new message in this conversation may
		// also move the view to the last item.
		switch (event.getEvent()) {
		case EventNewMessage: // 普通消息
		{
			EMMessage message = (EMMessage) event.getData();
			String username = null;
			// 群组消息
			if (message.getChatType() == EMMessage.ChatType.GroupChat || message.getChatType() == EMMessage.ChatType.ChatRoom) {
				username = message.getTo();
			} else {
				// 单聊消息
				username = message.getFrom();
			}

			// 如果是当前会话的消息，刷新聊天页面
			if (username.equals(toChatUsername)) {
				// When the screen was opened for a reminder, a plain refresh keeps the position on
				// the reminded message instead of jumping to the newest one.
				if (mReminderId == null) {
					messageList.refreshSelectLast();
				} else {
					messageList.refresh();
				}
			}
			break;
		}
		case EventDeliveryAck: // 已送达回执
		case EventReadAck: // 已读回执
			// 重新加载所有的消息
			messageList.refresh();
			break;
		case EventOfflineMessage: // 离线消息
			// 重新加载所有的消息
			messageList.refresh();
			break;
		default:
			break;
		}
	}

	@Override
	protected void hideKeyboard() {
		super.hideKeyboard();
		// Also hides the soft keyboard through the input field's window token, after the base
		// class has done its own hiding.
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(inputMenu.getEditText().getWindowToken(), 0);
	}

	// 设置客服用户名属性信息
	private void setUserInfoAttribute(EMMessage msg) {
		if (mSelf != null) {
			String nick = mSelf.getNick();
			try {
				// Merges into any existing "weichat" attribute so its other keys survive, then
				// adds a visitor object holding the nick, the real name and a fixed description.
				JSONObject js_weichat = getWeichatJasonObject(msg);
				JSONObject js_visitor = new JSONObject();
				js_visitor.put("userNickname", nick);
				js_visitor.put("trueName", ClientManager.getIntance().getRealName());
				js_visitor.put("description", "患者");
				js_weichat.put("visitor", js_visitor);
				msg.setAttribute("weichat", js_weichat);
			} catch (JSONException e) {
				// On a JSON error the message is still sent, without the visitor block.
				e.printStackTrace();
			}
		}
	}

	// 解析Weichat的属性信息
	private JSONObject getWeichatJasonObject(EMMessage msg) throws JSONException {
		// A missing attribute gives an empty object; a string that does not parse throws, and
		// setUserInfoAttribute catches that.
		String weichatString = msg.getStringAttribute("weichat", null);
		JSONObject js_weichat;
		if (weichatString == null) {
			js_weichat = new JSONObject();
		} else {
			js_weichat = new JSONObject(weichatString);
		}
		return js_weichat;
	}

	// 初始化自定义控件
	private void initMyView() {
		titleTextView = (TextView) view.findViewById(R.id.tv_title);
		backImageView = (ImageView) view.findViewById(R.id.iv_back);
		callDoctorImageView = (ImageView) view.findViewById(R.id.iv_call_doctor);
		aiteImageView = (ImageView) view.findViewById(R.id.iv_aite);
		doctorsListView = (ListView) view.findViewById(R.id.lv_doctors);
		atDoctorLinearLayout = (LinearLayout) view.findViewById(R.id.ll_at_doctor);
		maskView = view.findViewById(R.id.v_mask);
		cancelAtTextView = (TextView) view.findViewById(R.id.tv_cancel_at);
		groupNoticeView = view.findViewById(R.id.fl_group_notice);
		unreadNoticeTextView = (TextView) view.findViewById(R.id.tv_unread_notice);

		remindbarLinearLayout = (LinearLayout) view.findViewById(R.id.ll_remind_bar);
		reminderTextView = (TextView) view.findViewById(R.id.tv_reminder);
		remindTimeTextView = (TextView) view.findViewById(R.id.tv_remind_time);
		remindContentTextView = (TextView) view.findViewById(R.id.tv_remind_content);
		remindDeleteTextView = (TextView) view.findViewById(R.id.tv_remind_delete);

		healthRecordLayout = view.findViewById(R.id.rl_health_record);
		deleteHealthRecordImageView = (ImageView) view.findViewById(R.id.iv_healthrecord_delete);

		// Attached while the list is still empty; initData fills mDoctorList later through
		// refreshDoctorList.
		doctorsListView.setAdapter(mAtDoctorAdapter);
		mAtDoctorAdapter.notifyDataSetChanged();
	}

	// 初始化自定义按钮事件
	private void initMyOnAction() {
		backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// finish
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});

		callDoctorImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any chat type other than 1 opens group details; in single chats this button is
				// hidden anyway.
				if (chatType != 1) {
					// 进入群详情
					Intent intent = new Intent();
					intent.setClass(getContext(), GroupDetailsActivity.class);
					intent.putExtra("huanxin_id", toChatUsername);
					startActivityForResult(intent, REQ_CODE_GROUP_DETAILS);
					getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				}
			}
		});

		aiteImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				// The slide-up animation's start listener shows the panel and the mask, and the
				// slide-down animation's end listener hides both again.
				atDoctorLinearLayout.startAnimation(anim_slideupfrombottom);
			}
		});

		cancelAtTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				atDoctorLinearLayout.startAnimation(anim_slidedowntobottom);
			}
		});

		doctorsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
				// The adapter item is a doctor's chat id string, taken from mDoctorList.
				String doctorName = (String) doctorsListView.getAdapter().getItem(position);
				atSomeOne(doctorName);
				atDoctorLinearLayout.startAnimation(anim_slidedowntobottom);
			}
		});

		remindbarLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marks the remind entry as read, scrolls to its message, and then rebuilds the
				// bar from whatever the manager returns now.
				ClientManager.getIntance().setRemindMessageUnread(mRemindMessageInfo, false);
				scrollToRemindMessage();
				refreshRemindBar();
			}
		});

		remindDeleteTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After removal, refreshRemindBar queries the manager again and hides the bar if
				// it now returns null.
				ClientManager.getIntance().removeRemindMessageInfo(mRemindMessageInfo);
				refreshRemindBar();
			}
		});

		// 点击遮罩，隐藏@医生列表
		maskView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				atDoctorLinearLayout.startAnimation(anim_slidedowntobottom);
			}
		});

		// 拖动@按钮，限制在聊天列表范围内
		aiteImageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ACTION_DOWN returns false so the view can still start a click; on release a drag
				// consumes the event, which suppresses the click, while a tap returns false so the
				// click goes through.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mStartTouchX = (int) event.getRawX();
					mStartTouchY = (int) event.getRawY();
					mStartAiteX = aiteImageView.getLeft();
					mStartAiteY = aiteImageView.getTop();
					mMoveAite = false;
					return false;
				case MotionEvent.ACTION_MOVE:
					// New position is the start position plus the finger's movement; e.g. button
					// left 100, touch x 300, finger at 340 gives mAiteX 140.
					mAiteX = (int) event.getRawX() + mStartAiteX - mStartTouchX;
					mAiteY = (int) event.getRawY() + mStartAiteY - mStartTouchY;
					// Clamps the button inside the chat list's width and height, so its left/top
					// lies between 0 and the list size minus the button size.
					if (mAiteX < 0) {
						mAiteX = 0;
					}
					if (mAiteY < 0) {
						mAiteY = 0;
					}
					if (mAiteX + aiteImageView.getWidth() > listView.getWidth()) {
						mAiteX = listView.getWidth() - aiteImageView.getWidth();
					}
					if (mAiteY + aiteImageView.getHeight() > listView.getHeight()) {
						mAiteY = listView.getHeight() - aiteImageView.getHeight();
					}
					// layout() moves the button right away, but the next layout pass would put it
					// back, so the default branch also stores the position as margins.
					aiteImageView.layout(mAiteX, mAiteY, mAiteX + aiteImageView.getWidth(), mAiteY + aiteImageView.getHeight());

					int distanceX = mAiteX - mStartAiteX;
					int distanceY = mAiteY - mStartAiteY;
					// Counts as a drag only once the move is more than half the button width; e.g.
					// width 80 and dx 30, dy 40 gives 50 > 40.
					int distance = (int) Math.sqrt(distanceX * distanceX + distanceY * distanceY);
					if (distance > aiteImageView.getWidth() / 2) {
						mMoveAite = true;
					}
					break;
				// Covers ACTION_UP, ACTION_CANCEL and every other action.
				default:
					if (mMoveAite) {
						FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) aiteImageView.getLayoutParams();
						params.leftMargin = mAiteX;
						params.topMargin = mAiteY;
						// Top-left gravity makes the margins measure from the parent's top-left
						// corner, the same origin that layout() used during the drag.
						params.gravity = Gravity.LEFT | Gravity.TOP;
						aiteImageView.setLayoutParams(params);
					} else {
						return false;
					}
				}
				return true;
			}
		});

		groupNoticeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mGroupInfo == null) {
					return;
				}
				Intent intent = new Intent(getActivity(), GroupNoticesActivity.class);
				intent.putExtra("group_id", mGroupInfo.getGroupId());
				startActivity(intent);
			}
		});

		// 设置聊天列表控件的监听，添加电子处方、问诊单、用药日志单的跳转
		messageList.setItemClickListener(new EaseChatMessageList.MessageListItemClickListener() {
			@Override
			public void onResendClick(EMMessage message) {
			}

			@Override
			public boolean onBubbleClick(EMMessage message) {
				// 用药前准备 - 电子处方单
				if (message.getStringAttribute("antianaphylaxis", null) != null) {
					Intent intent;
					// 查询脱敏处方单是否已经开过，是则显示处方单列表，否则说明功能介绍
					if (ClientManager.getIntance().getLastDesensitization() == null) {
						intent = new Intent(getActivity(), DesensitizationDescriptionActivity.class);
					} else {
						intent = new Intent(getActivity(), DesensitizationListActivity.class);
					}
					startActivity(intent);
				}
				// 个人健康档案 -用药日志单
				else if(message.getStringAttribute("medicationRecord", null) != null ){
					Intent intent=new Intent(getActivity(), MedicineRecordListActivity.class);
					startActivity(intent);
				}
				//个人健康档案 -哮喘问诊单
				else if(message.getStringAttribute("asthma", null) != null ){
					Intent intent=new Intent(getActivity(), fengliusuActivity.class);
					startActivity(intent);
				}
				//个人健康档案
				else if(message.getStringAttribute("patientInfo", null) != null ){
					Intent intent=new Intent(getActivity(), HealthRecordActivity.class);
					startActivity(intent);
				}
				//个人健康档案 - 诊断记录
				else if(message.getStringAttribute("illnessDiagnosesRecord", null) != null){
					Intent intent=new Intent(getActivity(), HealthRecordActivity.class);
					startActivity(intent);
				}
				return false;
			}

			@Override
			public void onBubbleLongClick(View v, EMMessage message) {
				// Only outgoing messages that failed get the resend menu; the keyboard is hidden
				// first so the popup is not covered.
				if (message.direct != EMMessage.Direct.RECEIVE && message.status == EMMessage.Status.FAIL) {
					mCurrentMsg = message;
					hideKeyboard();
					menuPop.update(getView());
				}
			}

			@Override
			public void onUserAvatarClick(String username) {
				// 点击医生头像查看医生信息
				if (!EMChatManager.getInstance().getCurrentUser().equals(username)) {
					if (username.startsWith("doctor_")) {
						Intent intent = new Intent(getActivity(), DoctorDetailActivity.class);
						// Removes the seven-character "doctor_" prefix to get the doctor id, e.g.
						// "doctor_12" gives "12".
						String doctorId = username.substring(7);
						boolean isMyDoctor = false;
						DoctorInfo doctor = ClientManager.getIntance().getMyDoctor(doctorId);
						if (doctor != null) {
							isMyDoctor = true;
						}
						// A doctor who is not among the user's own doctors is asked for from
						// ClientManager as a recommended doctor, and is_mydoctor stays false.
						if (doctor == null) {
							ClientManager.getIntance().getRecommendDoctor(doctorId);
						}
						intent.putExtra("doc_id", doctorId);
						intent.putExtra("is_mydoctor", isMyDoctor);
						startActivity(intent);
					} else {
						// A duration of 0 is Toast.LENGTH_SHORT.
						Toast.makeText(getActivity(), "请点击医生头像", 0).show();
					}
				}
			}

			@Override
			public void onUserAvatarLongClick(String username) {
			}
		});

		// 健康档案
		healthRecordLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), HealthRecordActivity.class);
				startActivity(intent);
			}
		});
		// 删除聊天中的健康档案
		deleteHealthRecordImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hides the banner for this fragment instance; setting remindHealthRecord to false
				// stops refreshHealthRecord from showing it again on resume.
				healthRecordLayout.setVisibility(View.GONE);
				remindHealthRecord = false;
			}
		});

	}

	// 初始化弹出窗口
	private void initPop() {
		// 初始化群组公告弹窗
		noticePopupWindowHolder = new GroupNoticePopupWindowHolder(getActivity());
		noticePopupWindowHolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click on the notice popup recounts unread notices, so the badge shows the new
				// read state.
				refreshUnreadGroupNoticesCount();
			}
		});

		// 初始化菜单弹窗
		menuPop = new EMMessageMenuPopupWindowHolder(getActivity());
		menuPop.setOnPopupSelectedListener(new PopupWindowHolder.OnPopupSelectedListener() {
			@Override
			public void onCancel() {
				mCurrentMsg = null;
			}

			@Override
			public void onSelect(String select) {
				// Only the "resent" choice does anything; the kept message goes through
				// sendMessage again, analytics and attributes included.
				if (mCurrentMsg != null) {
					// 重新发送消息
					if ("resent".equals(select))
						sendMessage(mCurrentMsg);
				}
			}
		});
	}

	// 初始化动画
	private void initAnimation() {
		anim_slideupfrombottom = AnimationUtils.loadAnimation(getContext(), R.anim.slideupfrombottom);
		anim_slidedowntobottom = AnimationUtils.loadAnimation(getContext(), R.anim.slidedowntobottom);
		anim_slideupfrombottom.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
				atDoctorLinearLayout.setVisibility(View.VISIBLE);
				maskView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
			}
		});
		anim_slidedowntobottom.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				atDoctorLinearLayout.setVisibility(View.GONE);
				maskView.setVisibility(View.GONE);
			}
		});
	}

	private void initData() {
		// Runs for every chat type; the doctor list is filled only when getMyGroup then returns a
		// group for this chat id.
		ClientManager.getIntance().getGroupMembers(toChatUsername, new CommonCallback() {
			@Override
			public void onSuccess() {
				GroupInfo groupInfo = ClientManager.getIntance().getMyGroup(toChatUsername);
				if (groupInfo != null) {
					refreshDoctorList(groupInfo.getGroupMembers());
				}
			}

			@Override
			public void onError(String error) {
			}
		});
		// A non-null reminderId means the screen was opened for a specific reminder;
		// refreshRemindBar then scrolls on its own, and onEvent avoids jumping to the last
		// message.
		mReminderId = fragmentArgs.getString("reminderId", null);
		refreshRemindBar();
	}

	private void initListeners() {
		if (mRemindMessageRefreshedListener == null) {
			mRemindMessageRefreshedListener = new CommonRefreshedListener() {
				@Override
				public void refreshed() {
					// The manager may call back on any thread, so the bar refresh, which touches
					// views, is posted to the UI thread.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshRemindBar();
						}
					});
				}
			};
			RemindMessageInfoManager.getInstance().registerRefreshedListener(mRemindMessageRefreshedListener);
		}
	}

	private void deinitListeners() {
		if (mRemindMessageRefreshedListener != null) {
			RemindMessageInfoManager.getInstance().removeRefreshedListener(mRemindMessageRefreshedListener);
			mRemindMessageRefreshedListener = null;
		}
	}

	/*
	 * 更新填写健康档案功能
	 */
	private void refreshHealthRecord() {
		// The banner shows only when no real name is stored and this chat allows the reminder,
		// that is, a single chat whose banner was not dismissed.
		if (CommonManager.getInstance().getRealName() == null && remindHealthRecord) {
			healthRecordLayout.setVisibility(View.VISIBLE);
		} else {
			healthRecordLayout.setVisibility(View.GONE);
		}
	}

	private void refreshGroupNotices() {
		// Only called when mGroupInfo is non-null; on success the badge is recounted and the
		// first-load popup is shown.
		ClientManager.getIntance().loadGroupNotices(mGroupInfo.getGroupId(), new CommonCallback() {
			@Override
			public void onSuccess() {
				refreshUnreadGroupNoticesCount();
			}

			@Override
			public void onError(String error) {
				StateCode.alertError(error, getActivity());
			}
		});
	}

	private void refreshUnreadGroupNoticesCount() {
		int unreadNoticeCount = ClientManager.getIntance().getUnreadNoticeCount(mGroupInfo.getGroupId());
		// Badge rule: 0 hides it, more than 99 shows "99+", anything else shows the number; e.g. 5
		// shows "5" and 150 shows "99+".
		if (unreadNoticeCount == 0) {
			unreadNoticeTextView.setVisibility(View.GONE);
		} else if (unreadNoticeCount > 99) {
			unreadNoticeTextView.setText("99+");
			unreadNoticeTextView.setVisibility(View.VISIBLE);
		} else {
			unreadNoticeTextView.setText(String.valueOf(unreadNoticeCount));
			unreadNoticeTextView.setVisibility(View.VISIBLE);
		}
		// The flag is cleared here, so the latest unread notice pops up at most once, after the
		// first count.
		if (mLoadGroupNotices) {
			mLoadGroupNotices = false;
			// 刷新弹窗公告
			GroupNoticeInfo info = ClientManager.getIntance().getLastUnreadNotice(mGroupInfo.getGroupId());
			if (info != null) {
				noticePopupWindowHolder.update(getView(), info);
			}
		}
	}

	// 刷新提醒条
	private void refreshRemindBar() {
		// 不是群聊不显示提醒信息
		if (!conversation.isGroup()) {
			remindbarLinearLayout.setVisibility(View.GONE);
		} else {
			// Looks up by chat id and mReminderId, which may be null when the screen was not
			// opened for a reminder.
			mRemindMessageInfo = ClientManager.getIntance().getRemindMessageInfo(toChatUsername, mReminderId);
			if (mRemindMessageInfo == null) {
				remindbarLinearLayout.setVisibility(View.GONE);
			} else {
				ClientManager.getIntance().with(getContext()).client(HttpClientManager.getInstance().getClient()) .key(mRemindMessageInfo.getUserId()).into(reminderTextView);
				remindTimeTextView.setText(DateUtils.getTimestampString(new Date(mRemindMessageInfo.getTime())));
				remindContentTextView.setText(EaseSmileUtils.getSmiledText(getContext(), mRemindMessageInfo.getText()));
				remindbarLinearLayout.setVisibility(View.VISIBLE);
				// Scrolls on its own only when opened for a reminder; otherwise the user taps the
				// bar to scroll.
				if (mReminderId != null) {
					scrollToRemindMessage();
				}
			}
		}
	}

	// 滚动到被@的消息
	private void scrollToRemindMessage() {
		if (mRemindMessageInfo != null) {
			// 查找被@的消息，找不到则从数据库加载更早的消息
			EMMessage remindMessage = null;
			List<EMMessage> msgs = null;
			// Tries up to 25 rounds; each miss loads one page (pagesize) of older messages before
			// the oldest loaded one and looks again, so at most 25 pages are searched.
			for (int n = 0; remindMessage == null && n < 25; n++) {
				remindMessage = conversation.getMessage(mRemindMessageInfo.getMessageId());
				msgs = conversation.getAllMessages();
				if (remindMessage == null) {
					// An empty conversation has no oldest message to page back from, so the search
					// stops.
					if (msgs == null || msgs.size() == 0) {
						return;
					}
					// 为了适应较大数量的消息
					Log.e("ChatActivity", "remindMessage = " + msgs.size());
					conversation.loadMoreGroupMsgFromDB(msgs.get(0).getMsgId(), pagesize);
				} else {
					break;
				}
			}
			// msgs is the list from the round that found the message, so indexOf gives its place
			// in what messageList shows after the refresh.
			if (remindMessage != null && msgs != null) {
				// 刷新消息
				messageList.refresh();
				// 延迟处理，否则不能滚动到正确位置
				android.os.Message msg = new android.os.Message();
				msg.what = MSG_TYPE_SCROLL_TO_REMINDMSG;
				msg.arg1 = msgs.indexOf(remindMessage);
				// Held back 200 ms so the refreshed list can bind the newly loaded messages before
				// setSelection runs.
				mHandler.sendMessageDelayed(msg, 200);
			} else {
				Log.e("ConsuleFragment", "remind Message is " + remindMessage + ", msgs = " + msgs);
			}
		}
	}

	// 扩展一些自定义属性，比如一些提醒信息等，服务端做相关处理
	private void expandAtMessage(String content, EMMessage message) {
		// 添加@属性
		EaseUser user = ClientManager.getIntance().getEaseUser(EMChatManager.getInstance().getCurrentUser());
		// A null array means the text has no @tokens, and then no remind attribute is added.
		JSONArray ja_remind_id = getAtUserId(content);
		if (ja_remind_id != null) {
			JSONObject js_remind = new JSONObject();
			try {
				js_remind.put("remind_id", ja_remind_id);
				js_remind.put("group_id", toChatUsername);
				// The group name is taken from the current title text, so it is whatever
				// onActivityCreated put there.
				js_remind.put("group", titleTextView.getText().toString());
				js_remind.put("nick", user != null ? user.getNick() : "");
				js_remind.put("real_name", ClientManager.getIntance().getRealName());
				js_remind.put("img", user != null ? user.getAvatar() : "");
				message.setAttribute("remind", js_remind);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// 获取@清单组Id
	private JSONArray getAtUserId(String content) {
		JSONArray ja_remind_id = new JSONArray();
		// 匹配 @ 后的昵称
		Pattern pattern = Pattern.compile("@\\S+");
		Matcher matcher = pattern.matcher(content);
		while (matcher.find()) {
			String nick = matcher.group().substring(1);
			Log.e("EaseChatFragment", "mach user nick = " + nick);
			// A token that is not in the map is sent as typed, so "@doctor_12" typed by hand
			// already carries the id.
			ja_remind_id.put(getHuanxinId(nick));
		}
		// An empty array becomes null so expandAtMessage can skip the attribute.
		if (ja_remind_id.length() == 0) {
			ja_remind_id = null;
		}
		return ja_remind_id;
	}

	// 获取@清单组Id(老版本)
	@SuppressWarnings("unused")
	private String getAtUserId_bak(String content) {
		StringBuilder builder = new StringBuilder();
		// 匹配 @ 后的昵称
		Pattern pattern = Pattern.compile("@\\S+");
		Matcher matcher = pattern.matcher(content);
		int n = 0;
		while (matcher.find()) {
			String nick = matcher.group().substring(1);
			Log.e("EaseChatFragment", "mach user nick = " + nick);
			if (n > 0) {
				builder.append(" ");
			}
			builder.append(getHuanxinId(nick));
			n++;
		}
		return builder.length() == 0 ? null : builder.toString();
	}

	/**
	 * Scans the map for an exact key match and falls back to the nick itself when there is none.
	 */
	private String getHuanxinId(String nick) {
		for (Map.Entry<String, String> entry : mAtNick2HuanxinId.entrySet()) {
			if (entry.getKey().equals(nick)) {
				return entry.getValue();
			}
		}
		return nick;
	}

	// 刷新可@的医生列表
	private synchronized void refreshDoctorList(List<GroupInfo.GroupMemberInfo> members) {
		// synchronized so that two callbacks cannot interleave the clear and the refill; only
		// members whose id starts with "doctor_" are kept.
		mDoctorList.clear();
		for (GroupInfo.GroupMemberInfo member : members) {
			// 现在只允许 @ 医生
			if (member.getHuanxinId().startsWith("doctor_")) {
				mDoctorList.add(member.getHuanxinId());
			}
		}
		mAtDoctorAdapter.notifyDataSetChanged();
	}

	protected void atSomeOne(String huanxin_id) {
		// The display nick comes from the cached user; if no user is cached, the raw id is used.
		EaseUser user = ClientManager.getIntance().getEaseUser(huanxin_id);
		String nick = huanxin_id;
		if (user != null) {
			nick = user.getNick();
		}
		String message = inputMenu.getTextMessage();
		String atNick = "@" + nick;
		String atId = "@" + huanxin_id;
		inputMenu.hideExtendMenuContainer();
		((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
		inputMenu.setModeKeyboard();
		// If the text already has "@nick" or "@id", nothing is inserted and the map is left as it
		// is.
		if (message.contains(atNick) || message.contains(atId)) {
			return;
		}
		// Puts the mention in front of the current text, e.g. "hi" becomes "@nickA hi".
		inputMenu.setTextMessage(atNick + " " + inputMenu.getTextMessage());
		// Keyed by nick, so two doctors who share a nick keep only the id of the later one.
		mAtNick2HuanxinId.put(nick, huanxin_id);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results with RESULT_OK are looked at, and data is read without a null check.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQ_CODE_GROUP_DETAILS:
				// 退群
				if (data.getBooleanExtra("exit_group", false)) {
					getActivity().finish();
					getActivity().overridePendingTransition(R.anim.backin, R.anim.backout);
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Shows mDoctorList's chat ids; each row writes a resolved name into its TextView, and the id
	 * string's hashCode serves as the item id.
	 */
	private class AtDoctorAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mDoctorList.size();
		}

		@Override
		public Object getItem(int position) {
			return mDoctorList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mDoctorList.get(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// Inflated rows keep a ViewHolder in their tag, so recycled rows skip
				// findViewById.
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.listitem_at_doctor, null);
				holder = new ViewHolder();
				holder.tv_doctor_name = (TextView) convertView.findViewById(R.id.tv_doctor_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
				// Each row, reused or not, looks its name up again for the id at this position.
				ClientManager .getIntance().with(getContext()).client(AirApplication.getInstance().getclient()) .key(mDoctorList.get(position)).into(holder.tv_doctor_name);
			return convertView;
		}
	}

	// 刷新视图优化
	private class ViewHolder {
		public TextView tv_doctor_name;
	}

	/**
	 * Extend-menu ids 1 and 2 open the gallery picker and the camera; other ids do nothing.
	 */
	class MyItemClickListener implements EaseChatExtendMenu.EaseChatExtendMenuItemClickListener {
		@Override
		public void onClick(int itemId, View view) {
			switch (itemId) {
			case 1: // 照片
				selectPicFromLocal();
				break;
			case 2: // 选取拍照
				selectPicFromCamera();
				break;
			default:
				break;
			}

		}
	}
}
