package com.sydenix.ubreath.patient;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.easeui.widget.EaseChatInputMenu;
import com.easemob.easeui.widget.EaseChatMessageList;
import com.easemob.easeui.widget.chatrow.EaseChatRow;
import com.sydenix.ubreath.patient.actconsule.EaseConsuleActivity;
import com.sydenix.ubreath.patient.actconsule.FriendAndGroupChooseActivity;
import com.sydenix.ubreath.patient.actconsule.GroupDetailsActivity;
import com.sydenix.ubreath.patient.actconsule.GroupMemberChooseActivity;
import com.sydenix.ubreath.patient.actconsule.GroupMembersActivity;
import com.sydenix.ubreath.patient.actconsule.SearchMembersActivity;
import com.sydenix.ubreath.patient.actconsule.NewGroupDetailsActivity;
import com.sydenix.ubreath.patient.actconsule.SystemMessageActivity;
import com.sydenix.ubreath.patient.actshouye.HealthRecordActivity;
import com.sydenix.ubreath.patient.actshouye.NewDoctorDetailsActivity;
import com.sydenix.ubreath.patient.actuser.LoginActivity;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.data.DoctorInfo;
import com.sydenix.ubreath.patient.core.data.GroupInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 52-59: chat with doctors, groups and customer service; the 问诊 tab; notifications. */
public class ChatTest extends AppTestBase {
    private static final String GROUP = "146000000000001";
    private static final int PLACEHOLDER = 0xFF1E88E5;

    /** The phone reports this app's task on top (MyEaseNotifier asks for it). */
    @Before
    public void appInFront() throws Exception {
        runningTask(RuntimeEnvironment.getApplication().getPackageName());
        // A new process: the doctors tab has not loaded yet (a static of the last process's time).
        Field last = DoctorFragment.class.getDeclaredField("mLastRefreshTime");
        last.setAccessible(true);
        last.set(null, 0L);
    }

    private static void runningTask(String pkg) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(pkg, pkg + ".Main");
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static TextView findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static void tap(View root, String text) {
        View v = findText(root, text);
        assertNotNull("no \"" + text + "\" shown", v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** Long-presses the bubble showing text, then picks the menu item. */
    private static void menu(Activity chat, String text, String item) {
        idleFor(50);
        View v = findText(messages(chat), text);
        assertNotNull("no bubble \"" + text + "\"", v);
        menu(v, item);
    }

    private static void menu(View v, String item) {
        while (!v.isLongClickable()) v = (View) v.getParent();
        v.performLongClick();
        idle();
        PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pw.isShowing());
        tap(pw.getContentView(), item);
    }

    private static void clickChild(ExpandableListView list, int group, int child) {
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(null, flat, 0);
        idle();
    }

    private static ListView messages(Activity chat) {
        return find(chat.getWindow().getDecorView(), EaseChatMessageList.class).getListView();
    }

    /** The row on screen for the message at position. */
    private static EaseChatRow row(Activity chat, int position) {
        ListView list = messages(chat);
        list.setSelection(position);
        idleFor(50);
        return (EaseChatRow) list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void send(Activity chat, String text) {
        EaseChatInputMenu input = find(chat.getWindow().getDecorView(), EaseChatInputMenu.class);
        input.getEditText().setText(text);
        tap(input, "发送");
    }

    /** The latest intent started for a result with this action (the queue is shared by all activities). */
    private static Intent startedForResult(Activity a, String action) {
        for (ShadowActivity.IntentForResult i; (i = shadowOf(a).getNextStartedActivityForResult()) != null;) {
            if (action.equals(i.intent.getAction())) return i.intent;
        }
        throw new AssertionError("nothing started for " + action);
    }

    private static int centerColor(Drawable d) {
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private EaseConsuleActivity openGroupChat() {
        MainActivity main = loginToMain();
        click(main, R.id.tv_tab_doctor);
        ExpandableListView doctors = (ExpandableListView) main.findViewById(R.id.lv_doctor);
        waitFor("my groups", () -> doctors.getExpandableListAdapter() != null && doctors.getExpandableListAdapter().getGroupCount() > 1
                && doctors.getExpandableListAdapter().getChild(1, 0) instanceof GroupInfo);
        clickChild(doctors, 1, 0);
        EaseConsuleActivity chat = follow(EaseConsuleActivity.class);
        waitFor("group members", () -> ClientManager.getIntance().getMyGroup(GROUP).getGroupMember("user_3") != null);
        return chat;
    }

    private void chooseMember(EaseConsuleActivity chat, String huanxinId) {
        GroupMemberChooseActivity choose = follow(GroupMemberChooseActivity.class);
        ListView members = (ListView) choose.findViewById(R.id.lv_group_members);
        waitFor("members", () -> members.getAdapter().getCount() == 3);
        for (int i = 0; i < members.getAdapter().getCount(); i++) {
            if (((GroupInfo.GroupMemberInfo) members.getAdapter().getItem(i)).getHuanxinId().equals(huanxinId)) {
                members.performItemClick(null, i, 0);
            }
        }
        returnResult(choose, chat);
        idleFor(600);
    }

    private EaseConsuleActivity openDoctorChat() {
        MainActivity main = loginToMain();
        click(main, R.id.tv_tab_doctor);
        ExpandableListView doctors = (ExpandableListView) main.findViewById(R.id.lv_doctor);
        waitFor("my doctors", () -> doctors.getExpandableListAdapter() != null && doctors.getExpandableListAdapter().getGroupCount() > 0
                && doctors.getExpandableListAdapter().getChild(0, 0) instanceof DoctorInfo);
        clickChild(doctors, 0, 0);
        NewDoctorDetailsActivity details = follow(NewDoctorDetailsActivity.class);
        waitFor("doctor details", () -> text(details, R.id.bt_function).length() > 0);
        click(details, R.id.bt_function);
        return follow(EaseConsuleActivity.class);
    }

    @Test
    public void job53_groupChatMentionsAMember() throws Exception {
        EaseConsuleActivity chat = openGroupChat();
        assertEquals("哮喘之家", text(chat, R.id.tv_title));
        EditText input = find(chat.getWindow().getDecorView(), EaseChatInputMenu.class).getEditText();
        input.getText().append("@");
        chooseMember(chat, "user_3");
        click(chat, R.id.iv_aite);
        chooseMember(chat, "doctor_1");
        click(chat, R.id.iv_aite);
        chooseMember(chat, "user_3");
        assertEquals("@李医生 @李四 ", input.getText().toString());
        input.getText().append("请看公告");
        tap(chat.getWindow().getDecorView(), "发送");
        EMMessage sent = EMChatManager.getInstance().getConversation(GROUP).getLastMessage();
        assertEquals(EMMessage.ChatType.GroupChat, sent.getChatType());
        JSONObject remind = new JSONObject(sent.getStringAttribute("remind", null));
        assertEquals("[\"user_3\",\"doctor_1\"]", remind.getJSONArray("remind_id").toString());
        assertEquals(GROUP, remind.getString("group_id"));
        assertEquals("哮喘之家", remind.getString("group"));

        EMMessage stranger = EMMessage.createTxtSendMessage("大家好", null);
        stranger.setChatType(EMMessage.ChatType.GroupChat);
        stranger.setTo(GROUP);
        EMChatManager.deliverMessage("user_99", stranger);
        row(chat, 1).getUserAvatarView().performLongClick();
        assertEquals("群成员信息不存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job54_messageMenu() throws Exception {
        EaseConsuleActivity chat = openDoctorChat();
        EMConversation conversation = EMChatManager.getInstance().getConversation("doctor_1");
        send(chat, "第一条");
        send(chat, "第二条");
        send(chat, "第三条");

        menu(chat, "第一条", "复制");
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("第一条", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        menu(chat, "第一条", "转发");
        FriendAndGroupChooseActivity choose = follow(FriendAndGroupChooseActivity.class);
        type(choose, R.id.et_search, "哮喘");
        ListView friends = (ListView) choose.findViewById(R.id.lv_friends);
        assertEquals(1, friends.getAdapter().getCount());
        friends.performItemClick(null, 0, 0);
        returnResult(choose, chat);
        assertEquals("转发成功", ShadowToast.getTextOfLatestToast());
        EMMessage copy = EMChatManager.getInstance().getConversation(GROUP).getLastMessage();
        assertEquals("第一条", ((TextMessageBody) copy.getBody()).getMessage());
        assertEquals(EMMessage.ChatType.GroupChat, copy.getChatType());
        assertEquals(3, conversation.getMsgCount());

        final List<EMMessage> acks = new ArrayList<>();
        EMChatManager.getInstance().registerEventListener(e -> acks.add((EMMessage) e.getData()),
                new EMNotifierEvent.Event[]{EMNotifierEvent.Event.EventDeliveryAck});
        EMMessage second = conversation.getMessage(1, false);
        menu(chat, "第二条", "撤回");
        assertEquals(2, conversation.getMsgCount());
        assertEquals(EMMessage.Type.CMD, acks.get(0).getType());
        assertEquals("revoke", ((CmdMessageBody) acks.get(0).getBody()).action);
        assertEquals(second.getMsgId(), acks.get(0).getStringAttribute("msgId", null));
        EMMessage third = conversation.getLastMessage();
        Field time = EMMessage.class.getDeclaredField("msgTime");
        time.setAccessible(true);
        time.set(third, third.getMsgTime() - 121000);
        menu(chat, "第三条", "撤回");
        assertEquals("发送时间超过2分钟的消息,不能被撤回", ShadowToast.getTextOfLatestToast());
        assertEquals(2, conversation.getMsgCount());
        menu(chat, "第三条", "删除");
        assertEquals(1, conversation.getMsgCount());
        assertEquals(1, messages(chat).getAdapter().getCount());

        EMMessage picture = EMMessage.createImageSendMessage("/sdcard/none.jpg", false, null);
        EMChatManager.deliverMessage("doctor_1", picture);
        EaseChatRow received = row(chat, 1);
        View image = ((ViewGroup) received.getUserAvatarView().getParent()).getChildAt(1);
        menu(find((ViewGroup) image, ImageView.class), "转发");
        assertEquals("图片未下载,请先点击下载后再转发", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        EMChatManager.getInstance().logout();
        send(chat, "断网时");
        EMMessage failed = conversation.getLastMessage();
        assertEquals(EMMessage.Status.FAIL, failed.status);
        EMChatManager.getInstance().login("user_1", "hx-pw-1", new EMCallBack() {
            public void onSuccess() { }
            public void onError(int code, String message) { }
            public void onProgress(int progress, String status) { }
        });
        menu(chat, "断网时", "重发");
        assertEquals(EMMessage.Status.SUCCESS, failed.status);

    }

    @Test
    public void job55_openRecordsFromStructuredMessages() {
        EaseConsuleActivity chat = openDoctorChat();
        String[][] cards = {{"antianaphylaxis", "1", "EaseChatRowRemindDesensi", "DesensitizationListActivity"},
                {"medicationRecord", "1", "EaseChatRowRemindMedicine", "MedicineRecordListActivity"},
                {"asthma", "1", "EaseChatRowRemindPEF", "fengliusuActivity"},
                {"patientInfo", "1", "EaseChatRowRemindHealthRecord", "HealthRecordActivity"},
                {"illnessDiagnosesRecord", "1", "EaseChatRowRemindDiagnosisRecord", "HealthRecordActivity"},
                {"huanjiao_zhishi", server.url() + "/Home/Index/article?id=2", "EaseChatRowHuanJiao", "WebViewActivity"},
                {"survey_wenjuan", server.url() + "/Home/Index/interview_write?id=2", "EaseChatRowWenJuan", "QuestionnaireDetailsActivity"}};
        for (String[] card : cards) {
            EMMessage m = EMMessage.createTxtSendMessage("请查看" + card[0], null);
            m.setAttribute(card[0], card[1]);
            EMChatManager.deliverMessage("doctor_1", m);
        }
        for (int i = 0; i < cards.length; i++) {
            EaseChatRow row = row(chat, i);
            assertEquals(cards[i][2], row.getClass().getSimpleName());
            View v = findText(row, "请查看" + cards[i][0]);
            while (!v.hasOnClickListeners()) v = (View) v.getParent();
            v.performClick();
            Intent opened = nextStarted();
            assertEquals(cards[i][3], opened.getComponent().getShortClassName().replaceAll(".*\\.", ""));
            if (i == 5) assertEquals(cards[i][1], opened.getStringExtra("url"));
            if (i == 6) assertEquals("2", opened.getStringExtra("questionnaire_id"));
        }
    }

    @Test
    public void job56_jumpToFirstUnread() {
        MainActivity main = loginToMain();
        for (int i = 0; i < 20; i++) {
            EMMessage m = EMMessage.createTxtSendMessage("消息" + i, null);
            m.setChatType(EMMessage.ChatType.GroupChat);
            m.setTo(GROUP);
            EMChatManager.deliverMessage("user_3", m);
        }
        click(main, R.id.tv_tab_doctor);
        ExpandableListView doctors = (ExpandableListView) main.findViewById(R.id.lv_doctor);
        waitFor("my groups", () -> doctors.getExpandableListAdapter().getChild(1, 0) instanceof GroupInfo);
        clickChild(doctors, 1, 0);
        EaseConsuleActivity chat = follow(EaseConsuleActivity.class);
        idleFor(800);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.ll_unread_msg).getVisibility());
        assertEquals("20条新消息", text(chat, R.id.tv_unread_msg));
        assertEquals(View.GONE, chat.findViewById(R.id.rl_health_record).getVisibility());
        click(chat, R.id.ll_unread_msg);
        idleFor(1500);
        assertEquals(0, messages(chat).getFirstVisiblePosition());
        assertEquals(View.GONE, chat.findViewById(R.id.ll_unread_msg).getVisibility());
    }

    @Test
    public void job56_healthRecordBanner() {
        // Without a health record (no real name) a single chat offers to fill it in.
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.det_phone, "13900139000");
        type(login, R.id.det_password, "test123");
        click(login, R.id.login_button);
        waitFor("login", login::isFinishing);
        MainActivity main = follow(MainActivity.class);
        click(main, R.id.tv_tab_me);
        click(main, R.id.rl_connect_us);
        EaseConsuleActivity chat = follow(EaseConsuleActivity.class);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.rl_health_record).getVisibility());
        click(chat, R.id.rl_health_record);
        follow(HealthRecordActivity.class);
        click(chat, R.id.iv_healthrecord_delete);
        assertEquals(View.GONE, chat.findViewById(R.id.rl_health_record).getVisibility());
    }

    @Test
    public void job57_customerService() throws Exception {
        MainActivity main = loginToMain();
        click(main, R.id.tv_tab_me);
        click(main, R.id.rl_connect_us);
        EaseConsuleActivity chat = follow(EaseConsuleActivity.class);
        assertEquals("优呼吸客服", text(chat, R.id.tv_title));
        assertEquals(View.GONE, chat.findViewById(R.id.iv_details).getVisibility());
        waitFor("my profile", () -> ClientManager.getIntance().getEaseUser("user_1") != null);
        send(chat, "怎么添加医生");
        EMMessage sent = EMChatManager.getInstance().getConversation("server_1").getLastMessage();
        JSONObject visitor = new JSONObject(sent.getStringAttribute("weichat", null)).getJSONObject("visitor");
        assertEquals("张三丰", visitor.getString("userNickname"));
        assertEquals("张三丰", visitor.getString("trueName"));
        assertEquals("患者", visitor.getString("description"));
    }

    private static EMMessage groupMessage(String text, String remindId) throws Exception {
        EMMessage m = EMMessage.createTxtSendMessage(text, null);
        m.setChatType(EMMessage.ChatType.GroupChat);
        m.setTo(GROUP);
        if (remindId != null) {
            m.setAttribute("remind", new JSONObject().put("remind_id", new JSONArray().put(remindId))
                    .put("group_id", GROUP).put("group", "哮喘之家").put("nick", "李四"));
        }
        return m;
    }

    private static View listRow(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void job58_consultTab() throws Exception {
        MainActivity main = loginToMain();
        EMChatManager.deliverMessage("doctor_1", EMMessage.createTxtSendMessage("今天感觉如何", null));
        EMChatManager.deliverMessage("doctor_1", EMMessage.createTxtSendMessage("记得复诊", null));
        EMChatManager.deliverMessage("user_3", groupMessage("@张三丰 看一下", "user_1"));
        click(main, R.id.tv_tab_consule);
        ListView conversations = (ListView) main.findViewById(R.id.lv_response);
        waitFor("system messages", () -> conversations.getAdapter().getCount() == 3);
        idleFor(600);
        View remind = listRow(conversations, 0);
        assertEquals("哮喘之家", ((TextView) remind.findViewById(R.id.tv_message_type)).getText().toString());
        assertEquals("@张三丰 看一下", ((TextView) remind.findViewById(R.id.tv_message_content)).getText().toString());
        assertEquals(View.VISIBLE, remind.findViewById(R.id.tv_remind).getVisibility());
        View doctor = listRow(conversations, 1);
        assertEquals("记得复诊", ((TextView) doctor.findViewById(R.id.tv_message_content)).getText().toString());
        assertEquals("2", ((TextView) doctor.findViewById(R.id.tv_unread_msg)).getText().toString());
        waitFor("doctor's name", () -> "李医生".equals(((TextView) doctor.findViewById(R.id.tv_name)).getText().toString()));
        View system = listRow(conversations, 2);
        assertEquals("系统信息", ((TextView) system.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("世界哮喘日义诊活动即将开始。", ((TextView) system.findViewById(R.id.tv_message_content)).getText().toString());
        assertEquals("3", ((TextView) system.findViewById(R.id.tv_unread_msg)).getText().toString());
        assertEquals("6", text(main, R.id.tv_main_unread));

        doctor.findViewById(R.id.tv_delete).performClick();
        idleFor(1100);
        assertEquals(2, conversations.getAdapter().getCount());
        assertEquals("4", text(main, R.id.tv_main_unread));
        assertEquals(0, EMChatManager.getInstance().getConversation("doctor_1").getMsgCount());

        conversations.performItemClick(null, 0, 0);
        Intent group = nextStarted();
        assertEquals(EaseConsuleActivity.class.getName(), group.getComponent().getClassName());
        assertEquals(GROUP, group.getStringExtra("userId"));
        assertEquals(2, group.getIntExtra("chatType", 0));
        conversations.performItemClick(null, 1, 0);
        follow(SystemMessageActivity.class);

        click(main, R.id.rl_my_doctor);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_my_doctor_content).getVisibility());
        ListView myDoctors = (ListView) main.findViewById(R.id.lv_my_doctor);
        myDoctors.performItemClick(null, 2, 0);
        assertEquals("doctor_1", follow(EaseConsuleActivity.class).getIntent().getStringExtra("userId"));

        tap(main.findViewById(R.id.sv_consule), "群组");
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_group_content).getVisibility());
        ListView groups = (ListView) main.findViewById(R.id.lv_group);
        waitFor("my groups", () -> ClientManager.getIntance().getMyGroupList().size() == 1);
        groups.getOnItemLongClickListener().onItemLongClick(groups, null, 2, 0);
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "清除消息记录");
        assertEquals(0, EMChatManager.getInstance().getConversation(GROUP).getMsgCount());
        assertTrue(ClientManager.getIntance().getRemindMessageInfos().isEmpty());
        groups.performItemClick(null, 2, 0);
        EaseConsuleActivity chat = follow(EaseConsuleActivity.class);
        assertEquals("哮喘之家", text(chat, R.id.tv_title));
    }

    @Test
    public void job59_newMessageNotifies() throws Exception {
        EaseConsuleActivity chat = openGroupChat();
        click(chat, R.id.iv_details);
        NewGroupDetailsActivity details = follow(NewGroupDetailsActivity.class);
        click(details, R.id.cb_group_silence);
        assertTrue(ClientManager.getIntance().isSilenceGroup(GROUP));
        NotificationManager nm = (NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("doctor's profile", () -> ClientManager.getIntance().getEaseUser("doctor_1") != null);

        EMChatManager.deliverMessage("doctor_1", EMMessage.createTxtSendMessage("在前台", null));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        runningTask("com.android.launcher");
        EMChatManager.deliverMessage("user_3", groupMessage("普通群消息", null));
        assertNull(shadowOf(nm).getNotification(342));
        EMChatManager.deliverMessage("user_3", groupMessage("@张三丰 请回复", "user_1"));
        Notification group = shadowOf(nm).getNotification(342);
        assertEquals("哮喘之家 @张三丰 请回复", group.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        EMChatManager.deliverMessage("doctor_1", EMMessage.createTxtSendMessage("请按时复诊", null));
        Notification single = shadowOf(nm).getNotification(341);
        assertEquals("李医生 请按时复诊", single.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent open = shadowOf(single.contentIntent).getSavedIntent();
        EaseConsuleActivity doctorChat = launch(EaseConsuleActivity.class, open);
        assertEquals("李医生", text(doctorChat, R.id.tv_title));
        assertNull(shadowOf(nm).getNotification(341));
        EaseConsuleActivity groupChat = launch(EaseConsuleActivity.class, shadowOf(group.contentIntent).getSavedIntent());
        assertEquals("哮喘之家", text(groupChat, R.id.tv_title));
        assertNull(shadowOf(nm).getNotification(342));
    }

    private <T extends Activity> T open(Class<T> type, Object... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer) intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
            else intent.putExtra((String) extras[i], (String) extras[i + 1]);
        }
        return launch(type, intent);
    }

    @Test
    public void screensOpenWithTheirCallersExtras() {
        loginToMain();
        waitFor("my groups", () -> ClientManager.getIntance().getMyGroupList().size() == 1);
        assertEquals("李医生", text(open(EaseConsuleActivity.class, "userId", "doctor_1"), R.id.tv_title));
        assertEquals("哮喘之家", text(open(EaseConsuleActivity.class, "userId", GROUP, "chatType", 2, "chat_group_id", "1"), R.id.tv_title));
        assertEquals("哮喘之家", text(open(EaseConsuleActivity.class, "userId", GROUP, "chatType", 2, "group_name", "哮喘之家", "reminderId", "user_3"), R.id.tv_title));
        assertEquals("优呼吸客服", text(open(EaseConsuleActivity.class, "userId", "server_1"), R.id.tv_title));
        GroupMemberChooseActivity choose = open(GroupMemberChooseActivity.class, "group_id", "1");
        waitFor("members", () -> ((ListView) choose.findViewById(R.id.lv_group_members)).getAdapter().getCount() == 3);
        assertTrue(open(GroupMemberChooseActivity.class, "group_id", "99").isFinishing());
        FriendAndGroupChooseActivity forward = open(FriendAndGroupChooseActivity.class, "remove", "doctor_1");
        assertEquals(1, ((ListView) forward.findViewById(R.id.lv_friends)).getAdapter().getCount());
        assertFalse(open(SystemMessageActivity.class).isFinishing());

        // The older group screens (reached only from the unhosted ConsuleFragment).
        GroupDetailsActivity details = open(GroupDetailsActivity.class, "huanxin_id", GROUP);
        assertEquals("哮喘之家", text(details, R.id.tv_group_name));
        click(details, R.id.rl_all_members);
        GroupMembersActivity members = follow(GroupMembersActivity.class);
        ExpandableListView list = (ExpandableListView) members.findViewById(R.id.lv_group_members);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(0)), 0);
        SearchMembersActivity search = follow(SearchMembersActivity.class);
        type(search, R.id.et_search, "李");
        assertFalse(search.isFinishing());
        assertTrue(open(GroupDetailsActivity.class, "huanxin_id", "999").isFinishing());
        assertEquals("群信息不存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job52_chatWithMyDoctor() throws Exception {
        EaseConsuleActivity chat = openDoctorChat();
        assertEquals("李医生", text(chat, R.id.tv_title));
        EMConversation conversation = EMChatManager.getInstance().getConversation("doctor_1");

        send(chat, "医生您好");
        File photo = new File(chat.getCacheDir(), "peak.png");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        View root = chat.getWindow().getDecorView();
        tap(root, "+");
        tap(root, "相册");
        Intent pick = startedForResult(chat, Intent.ACTION_PICK);
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        tap(root, "拍照");
        Intent camera = startedForResult(chat, MediaStore.ACTION_IMAGE_CAPTURE);
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        idle();

        assertEquals(3, conversation.getMsgCount());
        assertEquals(3, messages(chat).getAdapter().getCount());
        assertEquals(EMMessage.Type.TXT, conversation.getMessage(0, false).getType());
        assertEquals(EMMessage.Type.IMAGE, conversation.getMessage(1, false).getType());
        assertEquals(EMMessage.Type.IMAGE, conversation.getMessage(2, false).getType());
        for (EMMessage m : conversation.getAllMessages()) assertEquals(EMMessage.Status.SUCCESS, m.status);
        assertNotNull(findText(row(chat, 0), "医生您好"));

        EMMessage reply = EMMessage.createTxtSendMessage("请按时用药", null);
        EMChatManager.deliverMessage("doctor_1", reply);
        waitFor("doctor's nick", () -> "李医生".equals(row(chat, 3).getUsernickView().getText().toString()));
        assertNotNull(findText(row(chat, 3), "请按时用药"));
        waitFor("doctor's avatar", () -> String.valueOf(row(chat, 3).getUserAvatarView().getTag()).startsWith("img/doctor/1.png")
                && centerColor(row(chat, 3).getUserAvatarView().getDrawable()) != PLACEHOLDER);
    }
}
