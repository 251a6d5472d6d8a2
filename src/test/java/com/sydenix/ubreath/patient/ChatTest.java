/*
 * Tests chat end to end. Each test logs in against the stub server, opens a chat from the doctors
 * tab, the 问诊 tab, the me tab or a notification, then checks the screens, the chat manager's
 * conversations and the client manager's caches. Incoming messages are injected with deliver,
 * which hands them to the chat manager as coming from the given account and idles the looper. The
 * before-method makes this app the phone's top task and clears the doctors tab's last refresh
 * time, so every test loads the tab anew. revoke builds the command messages the other side would
 * send, and menu, row and tap reach into chat rows and popups by their shown text.
 */
package com.sydenix.ubreath.patient;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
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
import com.sydenix.ubreath.patient.actconsule.NewGroupDetailsActivity;
import com.sydenix.ubreath.patient.actconsule.SearchMembersActivity;
import com.sydenix.ubreath.patient.actconsule.SystemMessageActivity;
import com.sydenix.ubreath.patient.actshouye.HealthRecordActivity;
import com.sydenix.ubreath.patient.actshouye.NewDoctorDetailsActivity;
import com.sydenix.ubreath.patient.actuser.LoginActivity;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.data.DoctorInfo;
import com.sydenix.ubreath.patient.core.data.GroupInfo;

import androidx.test.platform.app.InstrumentationRegistry;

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
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 52-59: chat with doctors, groups and customer service; the 问诊 tab; notifications. */
public class ChatTest extends AppTestBase {
    /**
     * Chat id of the account's only group. It is used as conversation key, message target and the
     * remind group_id.
     */
    private static final String GROUP = "146000000000001";

    @Before
    public void newProcess() throws Exception {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // the user touches the screen
        // Puts this app on top so the notifier treats it as in the foreground, until a test
        // switches to another package.
        runningTask(RuntimeEnvironment.getApplication().getPackageName());
        // A new process: the doctors tab has not loaded yet (a static holds the last load time).
        Field last = DoctorFragment.class.getDeclaredField("mLastRefreshTime");
        last.setAccessible(true);
        // The field is static, so null is the receiver. Setting it to 0 makes the last load look
        // arbitrarily old.
        last.set(null, 0L);
    }

    /** The phone's top task (MyEaseNotifier asks whether it is this app's). */
    private static void runningTask(String pkg) {
        // Only baseActivity is set, and its package identifies the app. The class name after it is
        // arbitrary.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(pkg, pkg + ".Main");
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    private static String str(View v) { return ((TextView) v).getText().toString(); }

    private static String str(View row, int id) { return str(row.findViewById(id)); }

    /** Taps the shown text (its clickable parent when the text itself is not). */
    private static void tap(View root, String text) {
        View v = shown(root, text);
        assertNotNull("no \"" + text + "\" shown", v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        // Walks up from the text to the nearest ancestor with a click listener, since rows often
        // listen on a container. If none has one, the topmost View ancestor is clicked.
        v.performClick();
        idle();
    }

    private static View root(Activity a) { return a.getWindow().getDecorView(); }

    private static ListView messages(Activity chat) {
        // The first EaseChatMessageList under the decor view. The cast throws if the chat has
        // none.
        return ((EaseChatMessageList) find(root(chat), v -> v instanceof EaseChatMessageList)).getListView();
    }

    private static EditText input(Activity chat) {
        return ((EaseChatInputMenu) find(root(chat), v -> v instanceof EaseChatInputMenu)).getEditText();
    }

    /** The row on screen for the message at position. */
    private static EaseChatRow row(Activity chat, int position) {
        ListView list = messages(chat);
        // setSelection brings the position into view and idleFor lets layout run. The row is then
        // the child at its offset from the first visible position.
        list.setSelection(position);
        idleFor(50);
        return (EaseChatRow) list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void send(Activity chat, String text) {
        input(chat).setText(text);
        // 发送 is the send button's text, and tapping it sends whatever the input holds.
        tap(root(chat), "发送");
    }

    /** Long-presses the bubble holding v (or showing text v), then picks the menu item. */
    private static void menu(Activity chat, Object v, String item) {
        // A short wait lets rows from a recent delivery lay out. A string is looked up as shown
        // text in the message list, while a view is used directly. The loop then climbs to the
        // first long-clickable ancestor, which owns the menu.
        idleFor(50);
        View bubble = v instanceof View ? (View) v : shown(messages(chat), (String) v);
        while (!bubble.isLongClickable()) bubble = (View) bubble.getParent();
        bubble.performLongClick();
        idle();
        // The context menu is taken to be the application's latest PopupWindow, and it must be
        // showing.
        PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pw.isShowing());
        tap(pw.getContentView(), item);
    }

    private static void deliver(String from, EMMessage m) {
        // Hands the message to the chat manager as received from the given account, then idles so
        // listeners and list refreshes run.
        EMChatManager.deliverMessage(from, m);
        idle();
    }

    /**
     * A plain text message with a null receiver. Callers set the target and chat type where it
     * matters.
     */
    private static EMMessage text(String text) { return EMMessage.createTxtSendMessage(text, null); }

    private static EMMessage groupMessage(String text, String remindId) throws Exception {
        EMMessage m = text(text);
        m.setChatType(EMMessage.ChatType.GroupChat);
        m.setTo(GROUP);
        if (remindId != null) {
            // The remind attribute marks an @-mention. remind_id lists the mentioned account ids,
            // and group and nick give the names shown in previews. Passing user_1, the logged-in
            // account, makes the message mention the user.
            m.setAttribute("remind", new JSONObject().put("remind_id", new JSONArray().put(remindId))
                    .put("group_id", GROUP).put("group", "哮喘之家").put("nick", "李四"));
        }
        return m;
    }

    /** Opens the chat of the first child of the doctors tab's group (0 my doctors, 1 my groups). */
    private EaseConsuleActivity fromDoctorsTab(MainActivity main, int group, Class<?> childType) {
        click(main, R.id.tv_tab_doctor);
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.lv_doctor);
        // Tab data arrives from the server asynchronously, so this polls until the wanted group
        // exists and its first child is of childType.
        waitFor("doctors tab", () -> {
            ExpandableListAdapter a = list.getExpandableListAdapter();
            return a.getGroupCount() > group && a.getChildrenCount(group) > 0 && childType.isInstance(a.getChild(group, 0));
        });
        // Packed group/child position is converted to the flat list index that performItemClick
        // needs.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0)), 0);
        // A group opens its chat directly. A doctor goes through the details screen, whose
        // function button gets a label only after details load, so the test waits for text before
        // clicking.
        if (group == 1) return follow(EaseConsuleActivity.class);
        NewDoctorDetailsActivity details = follow(NewDoctorDetailsActivity.class);
        waitFor("doctor details", () -> text(details, R.id.bt_function).length() > 0);
        click(details, R.id.bt_function);
        return follow(EaseConsuleActivity.class);
    }

    private EaseConsuleActivity openDoctorChat() { return fromDoctorsTab(loginToMain(), 0, DoctorInfo.class); }

    private EaseConsuleActivity openGroupChat() {
        EaseConsuleActivity chat = fromDoctorsTab(loginToMain(), 1, GroupInfo.class);
        // Members load after the chat opens. Waiting for user_3 makes later member lookups find
        // them.
        waitFor("group members", () -> ClientManager.getIntance().getMyGroup(GROUP).getGroupMember("user_3") != null);
        return chat;
    }

    /** The queue of intents started for a result is shared by all activities. */
    private static Intent startedForResult(Activity a, String action) {
        // Drains the start-for-result queue until an intent with the action shows up. Intents
        // skipped along the way are discarded, and an empty queue fails.
        for (ShadowActivity.IntentForResult i; (i = shadowOf(a).getNextStartedActivityForResult()) != null;) {
            if (action.equals(i.intent.getAction())) return i.intent;
        }
        throw new AssertionError("nothing started for " + action);
    }

    @Test
    public void job52_chatWithMyDoctor() throws Exception {
        // Sends text, then a gallery photo and a camera photo, and expects three successful
        // messages in that order: text, image, image.
        EaseConsuleActivity chat = openDoctorChat();
        assertEquals("李医生", text(chat, R.id.tv_title));
        EMConversation conversation = EMChatManager.getInstance().getConversation("doctor_1");
        send(chat, "医生您好");
        File photo = new File(chat.getCacheDir(), "peak.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A tiny real PNG gives the gallery path a decodable file.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        tap(root(chat), "+");
        tap(root(chat), "相册");
        // The picker is answered with the file URI, as if the user chose it.
        shadowOf(chat).receiveResult(startedForResult(chat, Intent.ACTION_PICK), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Camera permission is revoked so that tapping 拍照 has to request it. The grant is then fed
        // back by calling onRequestPermissionsResult directly.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        tap(root(chat), "拍照"); // asks for the camera; once allowed, the camera opens
        ShadowActivity.PermissionsRequest asked = shadowOf(chat).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        chat.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The capture result carries a bitmap under data, the thumbnail form of
        // ACTION_IMAGE_CAPTURE.
        shadowOf(chat).receiveResult(startedForResult(chat, MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        idle();
        assertEquals(3, messages(chat).getAdapter().getCount());
        EMMessage.Type[] types = {EMMessage.Type.TXT, EMMessage.Type.IMAGE, EMMessage.Type.IMAGE};
        for (int i = 0; i < 3; i++) {
            assertEquals(types[i], conversation.getMessage(i, false).getType());
            assertEquals(EMMessage.Status.SUCCESS, conversation.getMessage(i, false).status);
        }
        assertNotNull(shown(row(chat, 0), "医生您好"));

        // The incoming message lands at index 3, after the three sent ones.
        deliver("doctor_1", text("请按时用药"));
        assertNotNull(shown(row(chat, 3), "请按时用药"));
        // Nick and avatar fill in only after the doctor's profile loads, so this polls. The avatar
        // tag must name the doctor's image path, and the centre pixel must differ from the
        // placeholder colour.
        waitFor("doctor's nick and avatar", () -> {
            ImageView avatar = row(chat, 3).getUserAvatarView();
            Bitmap b = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
            return "李医生".equals(str(row(chat, 3).getUsernickView())) && String.valueOf(avatar.getTag()).startsWith("img/doctor/1.png")
                    && b.getPixel(b.getWidth() / 2, b.getHeight() / 2) != 0xFF1E88E5; // not the placeholder
        });
    }

    @Test
    public void job53_groupChatMentionsAMember() throws Exception {
        EaseConsuleActivity chat = openGroupChat();
        // Typing @ by hand opens the member chooser for the first round. The next two rounds open
        // it from the @ icon.
        input(chat).getText().append("@");
        String[] chosen = {"user_3", "doctor_1", "user_3"}; // typed "@", then the @ icon twice
        for (int k = 0; k < 3; k++) {
            if (k > 0) click(chat, R.id.iv_aite);
            GroupMemberChooseActivity choose = follow(GroupMemberChooseActivity.class);
            ListView members = (ListView) choose.findViewById(R.id.lv_group_members);
            waitFor("members", () -> members.getAdapter().getCount() == 3);
            for (int i = 0; i < 3; i++) {
                // Clicks the member whose account id was chosen for this round, then hands the
                // chooser's result back to the chat.
                if (((GroupInfo.GroupMemberInfo) members.getAdapter().getItem(i)).getHuanxinId().equals(chosen[k])) members.performItemClick(null, i, 0);
            }
            returnResult(choose, chat);
            idleFor(600);
        }
        // user_3 was picked twice but its name appears once.
        assertEquals("@李医生 @李四 ", input(chat).getText().toString());
        input(chat).getText().append("请看公告");
        tap(root(chat), "发送");
        EMMessage sent = EMChatManager.getInstance().getConversation(GROUP).getLastMessage();
        assertEquals(EMMessage.ChatType.GroupChat, sent.getChatType());
        JSONObject remind = new JSONObject(sent.getStringAttribute("remind", null));
        // remind_id keeps the ids in first-picked order, without duplicates.
        assertEquals("[\"user_3\",\"doctor_1\"]", remind.getJSONArray("remind_id").toString());
        assertEquals(GROUP + " 哮喘之家", remind.getString("group_id") + " " + remind.getString("group"));

        // user_99 is not a group member, so long-pressing its avatar only shows the not-found
        // toast.
        deliver("user_99", groupMessage("大家好", null));
        row(chat, 1).getUserAvatarView().performLongClick();
        assertEquals("群成员信息不存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job54_resendForwardCopyRevokeDelete() throws Exception {
        EaseConsuleActivity chat = openDoctorChat();
        EMConversation conversation = EMChatManager.getInstance().getConversation("doctor_1");
        // Three sent messages give indices 0..2 for copy, revoke and delete.
        for (String s : new String[]{"第一条", "第二条", "第三条"}) send(chat, s);
        menu(chat, "第一条", "复制");
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("第一条", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Forwarding opens the chooser. Searching 哮喘 leaves one entry, the group, and returning
        // sends a group-chat copy with the same text.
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

        List<EMMessage> sentCmds = new ArrayList<>();
        // Records messages reported by delivery acks. The revoke command for the second message is
        // expected first.
        EMChatManager.getInstance().registerEventListener(e -> sentCmds.add((EMMessage) e.getData()),
                new EMNotifierEvent.Event[]{EMNotifierEvent.Event.EventDeliveryAck});
        String second = conversation.getMessage(1, false).getMsgId();
        // Revoking removes the message from both conversation and list, and sends a revoke command
        // carrying the original msgId.
        menu(chat, "第二条", "撤回");
        assertEquals(2, conversation.getMsgCount());
        assertEquals(2, messages(chat).getAdapter().getCount());
        assertNull(shown(messages(chat), "第二条"));
        assertEquals("revoke", ((CmdMessageBody) sentCmds.get(0).getBody()).action);
        assertEquals(second, sentCmds.get(0).getStringAttribute("msgId", null));
        EMMessage third = conversation.getLastMessage();
        // msgTime is private, so reflection backdates the third message by 121 s, one second past
        // the two-minute limit.
        Field time = EMMessage.class.getDeclaredField("msgTime");
        time.setAccessible(true);
        time.set(third, third.getMsgTime() - 121000); // sent over 2 minutes ago
        menu(chat, "第三条", "撤回");
        assertEquals("发送时间超过2分钟的消息,不能被撤回", ShadowToast.getTextOfLatestToast());
        // Deleting has no time limit. Only the first message remains.
        menu(chat, "第三条", "删除");
        assertEquals(1, conversation.getMsgCount());
        assertEquals(1, messages(chat).getAdapter().getCount());

        // An image whose local path does not exist counts as not downloaded, so forwarding shows a
        // toast and starts no chooser.
        deliver("doctor_1", EMMessage.createImageSendMessage("/sdcard/none.jpg", false, null));
        EaseChatRow received = row(chat, 1);
        menu(chat, find(received, v -> v instanceof ImageView && v != received.getUserAvatarView()), "转发");
        assertEquals("图片未下载,请先点击下载后再转发", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        // Logged out, sending fails and the row shows the ! marker. After logging back in, 重发
        // resends the same message object, whose status turns SUCCESS.
        EMChatManager.getInstance().logout(); // the chat service drops
        send(chat, "断网时");
        EMMessage failed = conversation.getLastMessage();
        assertEquals(EMMessage.Status.FAIL, failed.status);
        assertNotNull(shown(row(chat, 2), "!"));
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
        // Each card gives the attribute key, its value, the expected chat-row class suffix and the
        // target activity relative to the app package. The key set on a text message selects the
        // row type, and tapping the row opens the target screen.
        String[][] cards = {{"antianaphylaxis", "1", "RemindDesensi", "desensitization.DesensitizationListActivity"},
                {"medicationRecord", "1", "RemindMedicine", "actshouye.MedicineRecordListActivity"},
                {"asthma", "1", "RemindPEF", "actshouye.fengliusuActivity"},
                {"patientInfo", "1", "RemindHealthRecord", "actshouye.HealthRecordActivity"},
                {"illnessDiagnosesRecord", "1", "RemindDiagnosisRecord", "actshouye.HealthRecordActivity"},
                {"huanjiao_zhishi", server.url() + "/Home/Index/article?id=2", "HuanJiao", "actknowdage.WebViewActivity"},
                {"survey_wenjuan", server.url() + "/Home/Index/interview_write?id=2", "WenJuan", "actshouye.QuestionnaireDetailsActivity"}};
        for (String[] card : cards) {
            EMMessage m = text("请查看" + card[0]);
            m.setAttribute(card[0], card[1]);
            deliver("doctor_1", m);
        }
        for (int i = 0; i < cards.length; i++) {
            EaseChatRow row = row(chat, i);
            assertEquals("EaseChatRow" + cards[i][2], row.getClass().getSimpleName());
            tap(row, "请查看" + cards[i][0]);
            // nextStarted pops the intent, so each tap's intent is checked before the next tap.
            Intent opened = nextStarted();
            assertEquals(getClass().getPackage().getName() + "." + cards[i][3], opened.getComponent().getClassName());
            // Card 5 is the article, whose URL is passed on unchanged. Card 6 is the
            // questionnaire, whose id=2 query value arrives as questionnaire_id.
            if (i == 5) assertEquals(cards[i][1], opened.getStringExtra("url"));
            if (i == 6) assertEquals("2", opened.getStringExtra("questionnaire_id"));
        }
    }

    @Test
    public void job56_jumpToFirstUnread() throws Exception {
        MainActivity main = loginToMain();
        // Twenty group messages arrive before the chat opens, so all of them are unread.
        for (int i = 0; i < 20; i++) deliver("user_3", groupMessage("消息" + i, null));
        EaseConsuleActivity chat = fromDoctorsTab(main, 1, GroupInfo.class);
        // The group's notice popup shows once its data loads, and it must be dismissed before the
        // unread banner is checked.
        waitFor("the group's notice", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow notice = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(shown(notice.getContentView(), "本周义诊通知"));
        tap(notice.getContentView(), "知道了");
        idleFor(800);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.ll_unread_msg).getVisibility());
        assertEquals("20条新消息", text(chat, R.id.tv_unread_msg));
        // The health-record banner stays hidden for the default account.
        assertEquals(View.GONE, chat.findViewById(R.id.rl_health_record).getVisibility());
        // Clicking the banner scrolls to the first unread message, index 0 here since all 20 are
        // unread, and hides the banner.
        click(chat, R.id.ll_unread_msg);
        idleFor(1500);
        assertEquals(0, messages(chat).getFirstVisiblePosition());
        assertEquals(View.GONE, chat.findViewById(R.id.ll_unread_msg).getVisibility());
    }

    @Test
    public void job56_healthRecordBannerOpensRecordOrCloses() {
        LoginActivity login = launch(LoginActivity.class); // an account without health record (no real name)
        type(login, R.id.det_phone, "13900139000");
        type(login, R.id.det_password, "test123");
        click(login, R.id.login_button);
        waitFor("login", login::isFinishing);
        MainActivity main = follow(MainActivity.class);
        click(main, R.id.tv_tab_me);
        // The customer-service chat opens from the me tab.
        click(main, R.id.rl_connect_us);
        EaseConsuleActivity chat = follow(EaseConsuleActivity.class);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.rl_health_record).getVisibility());
        click(chat, R.id.rl_health_record);
        // follow only pops the started record screen. The chat stays, so its close icon can be
        // clicked next.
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
        // The customer-service chat hides the details icon.
        assertEquals(View.GONE, chat.findViewById(R.id.iv_details).getVisibility());
        // The sent message's weichat attribute carries visitor fields from the logged-in account's
        // profile, so the test waits for the profile first.
        waitFor("my profile", () -> ClientManager.getIntance().getEaseUser("user_1") != null);
        send(chat, "怎么添加医生");
        EMMessage sent = EMChatManager.getInstance().getConversation("server_1").getLastMessage();
        JSONObject visitor = new JSONObject(sent.getStringAttribute("weichat", null)).getJSONObject("visitor");
        assertEquals("张三丰 张三丰 患者", visitor.getString("userNickname") + " " + visitor.getString("trueName") + " " + visitor.getString("description"));
    }

    @Test
    public void job58_consultTab() throws Exception {
        MainActivity main = loginToMain();
        // Two doctor messages arrive, then a group message mentioning the logged-in account. The
        // sleep keeps the group message strictly newer, so it sorts first.
        deliver("doctor_1", text("今天感觉如何"));
        deliver("doctor_1", text("记得复诊"));
        Thread.sleep(5); // newer by the clock
        deliver("user_3", groupMessage("@张三丰 看一下", "user_1"));
        click(main, R.id.tv_tab_consule);
        ListView conversations = (ListView) main.findViewById(R.id.lv_response);
        // Three rows: the mention with its group name and remind marker, the doctor chat with 2
        // unread, and system messages with 3 unread. The main badge sums them: 1 + 2 + 3 = 6.
        waitFor("system messages", () -> conversations.getAdapter().getCount() == 3);
        idleFor(600);
        // A null convertView builds a fresh row, so each row is read independently of what the
        // list shows.
        View remind = conversations.getAdapter().getView(0, null, conversations);
        assertEquals("哮喘之家 @张三丰 看一下", str(remind, R.id.tv_message_type) + " " + str(remind, R.id.tv_message_content));
        assertEquals(View.VISIBLE, remind.findViewById(R.id.tv_remind).getVisibility());
        View doctor = conversations.getAdapter().getView(1, null, conversations);
        assertEquals("记得复诊 2", str(doctor, R.id.tv_message_content) + " " + str(doctor, R.id.tv_unread_msg));
        waitFor("doctor's name", () -> "李医生".equals(str(doctor, R.id.tv_name)));
        View system = conversations.getAdapter().getView(2, null, conversations);
        assertEquals("系统信息 世界哮喘日义诊活动即将开始。 3",
                str(system, R.id.tv_name) + " " + str(system, R.id.tv_message_content) + " " + str(system, R.id.tv_unread_msg));
        assertEquals("6", text(main, R.id.tv_main_unread));

        // Deleting the doctor chat clears its messages. After the delayed refresh, two rows remain
        // and the badge drops by 2 to 4.
        doctor.findViewById(R.id.tv_delete).performClick();
        idleFor(1100);
        assertEquals(2, conversations.getAdapter().getCount());
        assertEquals("4", text(main, R.id.tv_main_unread));
        assertEquals(0, EMChatManager.getInstance().getConversation("doctor_1").getMsgCount());
        // After the deletion, the group is row 0 and system messages are row 1.
        conversations.performItemClick(null, 0, 0);
        EaseConsuleActivity groupChat = follow(EaseConsuleActivity.class);
        assertEquals("哮喘之家", text(groupChat, R.id.tv_title));
        conversations.performItemClick(null, 1, 0);
        follow(SystemMessageActivity.class);

        click(main, R.id.rl_my_doctor);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_my_doctor_content).getVisibility());
        ListView myDoctors = (ListView) main.findViewById(R.id.lv_my_doctor);
        // The count includes a header and a footer, so the doctor is at position 2.
        waitFor("my doctors", () -> myDoctors.getAdapter().getCount() == 4); // header, 图文咨询, 李医生, footer
        myDoctors.performItemClick(null, 2, 0);
        assertEquals("李医生", text(follow(EaseConsuleActivity.class), R.id.tv_title));

        tap(main.findViewById(R.id.sv_consule), "群组");
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_group_content).getVisibility());
        ListView groups = (ListView) main.findViewById(R.id.lv_group);
        waitFor("my groups", () -> groups.getAdapter().getCount() == 4); // header, 推荐群组, 哮喘之家, footer
        // Long-pressing the group opens a popup. Clearing its history empties the conversation and
        // the remind list.
        groups.getOnItemLongClickListener().onItemLongClick(groups, null, 2, 0);
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "清除消息记录");
        assertEquals(0, EMChatManager.getInstance().getConversation(GROUP).getMsgCount());
        assertTrue(ClientManager.getIntance().getRemindMessageInfos().isEmpty());
        groups.performItemClick(null, 2, 0);
        // Opened from the groups list, the chat gets its group under chat_group_id rather than by
        // its chat id.
        assertEquals("1", follow(EaseConsuleActivity.class).getIntent().getStringExtra("chat_group_id"));
    }

    @Test
    public void job59_newMessageNotifiesUnlessGroupSilenced() throws Exception {
        EaseConsuleActivity chat = openGroupChat();
        click(chat, R.id.iv_details);
        // Silences the group through the checkbox on its details screen.
        click(follow(NewGroupDetailsActivity.class), R.id.cb_group_silence);
        assertTrue(ClientManager.getIntance().isSilenceGroup(GROUP));
        NotificationManager nm = (NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("doctor's profile", () -> ClientManager.getIntance().getEaseUser("doctor_1") != null);
        // While this app is the top task, an incoming message posts no notification.
        deliver("doctor_1", text("在前台"));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        // Another package on top puts the app in the background. An ordinary message from the
        // silenced group posts nothing under 342, but a message mentioning the user still does.
        runningTask("com.android.launcher");
        deliver("user_3", groupMessage("普通群消息", null));
        assertNull(shadowOf(nm).getNotification(342));
        deliver("user_3", groupMessage("@张三丰 请回复", "user_1"));
        Notification group = shadowOf(nm).getNotification(342);
        assertEquals("哮喘之家 @张三丰 请回复", group.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        deliver("doctor_1", text("请按时复诊"));
        // Single-chat messages are notified under id 341, apart from group ones under 342.
        Notification single = shadowOf(nm).getNotification(341);
        assertEquals("李医生 请按时复诊", single.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Launching the chat from each notification's saved intent opens the right chat and
        // cancels that notification.
        assertEquals("李医生", text(launch(EaseConsuleActivity.class, shadowOf(single.contentIntent).getSavedIntent()), R.id.tv_title));
        assertNull(shadowOf(nm).getNotification(341));
        assertEquals("哮喘之家", text(launch(EaseConsuleActivity.class, shadowOf(group.contentIntent).getSavedIntent()), R.id.tv_title));
        assertNull(shadowOf(nm).getNotification(342));
    }

    private static EMMessage revoke(String msgId, boolean inGroup) {
        // A revoke command with an empty parameter map, naming the target by its msgId attribute.
        // Group revokes are addressed to GROUP, and others keep the default chat type.
        EMMessage cmd = EMMessage.createSendMessage(EMMessage.Type.CMD);
        cmd.addBody(new CmdMessageBody("revoke", new HashMap<String, String>()));
        cmd.setAttribute("msgId", msgId);
        if (inGroup) {
            cmd.setChatType(EMMessage.ChatType.GroupChat);
            cmd.setTo(GROUP);
        }
        return cmd;
    }

    /** Only the sender of a message can revoke it (and its @-reminder); the back label counts the other chats' unread. */
    @Test
    public void otherSideRevokesOnlyItsOwnMessages() throws Exception {
        EaseConsuleActivity chat = openDoctorChat();
        EMMessage wrong = text("说错了");
        deliver("doctor_1", wrong);
        EMMessage mention = groupMessage("@张三丰 在吗", "user_1");
        deliver("user_3", mention);
        // A group mention that arrives while in the doctor chat counts as one unread from other
        // chats in the back label.
        assertEquals("问诊(1)", text(chat, R.id.tv_back));
        assertEquals(1, ClientManager.getIntance().getRemindMessageInfos().size());
        // Wrong senders first: the doctor revoking the group message and user_3 revoking the
        // doctor's message change nothing.
        deliver("doctor_1", revoke(mention.getMsgId(), true));
        deliver("user_3", revoke(wrong.getMsgId(), false));
        assertEquals(1, EMChatManager.getInstance().getConversation(GROUP).getMsgCount());
        assertEquals(1, ClientManager.getIntance().getRemindMessageInfos().size());
        assertEquals(1, messages(chat).getAdapter().getCount());
        // Then the real senders: both messages and the mention's reminder go away.
        deliver("user_3", revoke(mention.getMsgId(), true));
        deliver("doctor_1", revoke(wrong.getMsgId(), false));
        assertEquals(0, EMChatManager.getInstance().getConversation(GROUP).getMsgCount());
        assertTrue(ClientManager.getIntance().getRemindMessageInfos().isEmpty());
        assertEquals(0, messages(chat).getAdapter().getCount());
    }

    private <T extends Activity> T open(Class<T> type, String key, String value) {
        // Launches the screen with one string extra, as its caller would.
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type).putExtra(key, value));
    }

    /** What the other screens of the area do with their callers' extras (the rest open in the jobs above). */
    @Test
    public void screensOpenWithTheirCallersExtras() {
        loginToMain();
        // Waits for the group list so the screens below can resolve GROUP.
        waitFor("my groups", () -> ClientManager.getIntance().getMyGroupList().size() == 1);
        assertTrue(open(GroupMemberChooseActivity.class, "group_id", "99").isFinishing()); // not my group
        // The older group screens, reached only from the unhosted ConsuleFragment.
        GroupDetailsActivity details = open(GroupDetailsActivity.class, "huanxin_id", GROUP);
        assertEquals("哮喘之家", text(details, R.id.tv_group_name));
        waitFor("members", () -> ClientManager.getIntance().getMyGroup(GROUP).getGroupMember("user_3") != null);
        click(details, R.id.rl_all_members);
        ExpandableListView list = (ExpandableListView) follow(GroupMembersActivity.class).findViewById(R.id.lv_group_members);
        // Clicking the first group's header opens the member search.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(0)), 0);
        SearchMembersActivity search = follow(SearchMembersActivity.class);
        type(search, R.id.et_search, "李");
        // Searching 李 matches two members.
        assertEquals(2, ((ListView) search.findViewById(R.id.lv_search_result)).getAdapter().getCount());
        // An unknown group finishes the details screen at once and shows a toast.
        assertTrue(open(GroupDetailsActivity.class, "huanxin_id", "999").isFinishing());
        assertEquals("群信息不存在", ShadowToast.getTextOfLatestToast());
    }
}
