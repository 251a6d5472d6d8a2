package com.sydenix.ubreath.patient;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sydenix.ubreath.patient.actconsule.EaseConsuleActivity;
import com.sydenix.ubreath.patient.actconsule.GroupNoticesActivity;
import com.sydenix.ubreath.patient.actconsule.GroupQrCodeActivity;
import com.sydenix.ubreath.patient.actconsule.NewGroupDetailsActivity;
import com.sydenix.ubreath.patient.actconsule.NewGroupMembersActivity;
import com.sydenix.ubreath.patient.actconsule.FriendAndGroupChooseActivity;
import com.sydenix.ubreath.patient.actconsule.GroupDetailsActivity;
import com.sydenix.ubreath.patient.actconsule.GroupMemberChooseActivity;
import com.sydenix.ubreath.patient.actconsule.GroupMembersActivity;
import com.sydenix.ubreath.patient.actshouye.CaptureActivity;
import com.sydenix.ubreath.patient.actshouye.DoctorDetailActivity;
import com.sydenix.ubreath.patient.actshouye.DoctorDetailPhoneActivity;
import com.sydenix.ubreath.patient.actshouye.HealthRecordActivity;
import com.sydenix.ubreath.patient.actshouye.doctorYanzhengActivity;
import com.sydenix.ubreath.patient.actuser.LoginActivity;
import com.sydenix.ubreath.patient.actshouye.GroupAddActivity;
import com.sydenix.ubreath.patient.actshouye.GroupRecommendActivity;
import com.sydenix.ubreath.patient.actshouye.GroupRecommendDetailActivity;
import com.sydenix.ubreath.patient.actshouye.NewGroupRecommendActivity;
import com.sydenix.ubreath.patient.core.data.GroupNoticeInfo;
import com.sydenix.ubreath.patient.actshouye.DoctorAddActivity;
import com.sydenix.ubreath.patient.actshouye.DoctorIntroduceActivity;
import com.sydenix.ubreath.patient.actshouye.DoctorRecommendActivity;
import com.sydenix.ubreath.patient.actshouye.NewDoctorDetailsActivity;
import com.sydenix.ubreath.patient.core.data.HospitalInfo;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.data.DoctorInfo;
import com.sydenix.ubreath.patient.core.data.GroupInfo;
import com.sydenix.ubreath.patient.util.CommonUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 17, 47-51, 60-66: doctors, patient groups and QR codes. */
public class DoctorsTest extends AppTestBase {

    @Before
    public void forgetLastDoctorsRefresh() {
        // DoctorFragment skips its first load within 10 s of the last one, a static that outlives a test's app
        ReflectionHelpers.setStaticField(DoctorFragment.class, "mLastRefreshTime", 0L);
    }

    // ---------------------------------------------------------------- helpers

    private static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Taps the first row of a list whose item matches. */
    private static void clickItem(AdapterView<?> list, Predicate<Object> match) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item != null && match.test(item)) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        fail("no matching row");
    }

    private static Predicate<Object> doctor(String name) {
        return o -> o instanceof DoctorInfo && name.equals(((DoctorInfo) o).getName());
    }

    private static Predicate<Object> group(String name) {
        return o -> o instanceof GroupInfo && name.equals(((GroupInfo) o).getGroupName());
    }

    /** The names of the list's items of one kind, in the order shown. */
    private static String names(AdapterView<?> list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            Object o = list.getItemAtPosition(i);
            if (o instanceof DoctorInfo) b.append(((DoctorInfo) o).getName()).append(' ');
            if (o instanceof GroupInfo) b.append(((GroupInfo) o).getGroupName()).append(' ');
        }
        return b.toString().trim();
    }

    /** The same account, signed in on another phone, posts a form to the server; returns the answer. */
    private String otherPhone(String path, String form) throws Exception {
        String cookie = null, answer = null;
        for (String[] call : new String[][] {{"/Home/User/login", "phone=" + PHONE + "&password="
                + CommonUtils.generatePassword(PASSWORD)}, {path, form}}) {
            HttpURLConnection c = (HttpURLConnection) new URL(server.url() + call[0]).openConnection();
            c.setDoOutput(true);
            if (cookie != null) c.setRequestProperty("Cookie", cookie);
            c.getOutputStream().write(call[1].getBytes(StandardCharsets.UTF_8));
            if (cookie == null) cookie = c.getHeaderField("Set-Cookie").split(";")[0];
            answer = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        }
        return answer;
    }

    /** Drags a list down from its top and lets go, as a user pulls to refresh. */
    private static void pull(View list) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 60; y <= 610; y += 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
            idleFor(20);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 610, 0));
        idleFor(500);
    }

    /** A camera preview frame (NV21) showing a QR code of the text on white paper. */
    private static byte[] frameWithQr(String text, Camera camera) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 255);
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        int x0 = (size.width - 300) / 2, y0 = (size.height - 300) / 2;
        for (int y = 0; y < 300; y++)
            for (int x = 0; x < 300; x++)
                if (m.get(x, y)) frame[(y0 + y) * size.width + x0 + x] = 0;
        return frame;
    }

    /** The tab's scan icon (a home-page row holds an inert icon of the same id). */
    private static View scanIcon(View v) {
        if (v.getId() == R.id.iv_qrcode_scan && v.hasOnClickListeners()) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = scanIcon(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens the scanner from a tab's scan icon and shows it the code; the scan result goes back to the main screen. */
    private void scan(MainActivity main, Fragment tab, String text) throws Exception {
        scanIcon(tab.getView()).performClick();
        CaptureActivity capture = follow(CaptureActivity.class);
        Camera camera = ReflectionHelpers.getField(capture, "mCamera");
        shadowOf(camera).invokePreviewCallback(frameWithQr(text, camera));
        assertTrue(capture.isFinishing());
        returnResult(capture, main);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void job17_scanDoctorCard_makesTheDoctorMine() throws Exception {
        MainActivity main = loginToMain();
        scan(main, fragment(main, OneNewFragment.class), server.url() + "/Home/Index/del_erweima?type=1&id=2");
        waitForToast("添加医生成功");
        assertTrue(ClientManager.getIntance().isMyDoctor("2"));
        assertEquals(1, main.mViewPager.getCurrentItem());
    }

    @Test
    public void job47_browseMyDoctorsGroupsAndRecommended_pullToRefresh() throws Exception {
        MainActivity main = loginToMain();
        click(main, R.id.tv_tab_doctor);
        ExpandableListView list = (ExpandableListView) fragment(main, DoctorFragment.class).getView().findViewById(R.id.lv_doctor);
        waitFor("lists", () -> names(list).equals("李医生 哮喘之家 钱医生 王医生 赵医生"));
        // meanwhile, on the user's other phone, Dr Wang becomes one of the user's doctors
        assertEquals("{\"state\":\"0\"}", otherPhone("/Home/Index/del_erweima", "type=1&id=2"));
        pull(list);
        waitFor("reloaded lists", () -> names(list).equals("李医生 王医生 哮喘之家 钱医生 赵医生"));
    }

    /** Doctors tab → a doctor's row → the profile. */
    private NewDoctorDetailsActivity openDoctor(MainActivity main, String name) {
        click(main, R.id.tv_tab_doctor);
        ExpandableListView list = (ExpandableListView) fragment(main, DoctorFragment.class).getView().findViewById(R.id.lv_doctor);
        waitFor("doctors", () -> names(list).contains(name));
        clickItem(list, doctor(name));
        NewDoctorDetailsActivity details = follow(NewDoctorDetailsActivity.class);
        waitFor("profile", () -> text(details, R.id.tv_department_position).length() > 2);
        return details;
    }

    @Test
    public void job48_findDoctorByHospital() {
        MainActivity main = loginToMain();
        click(main, R.id.tv_tab_consule);
        TwoFragment consult = fragment(main, TwoFragment.class);
        consult.getView().findViewById(R.id.rl_my_doctor).performClick();
        clickItem((AdapterView<?>) consult.getView().findViewById(R.id.lv_my_doctor), o -> o instanceof android.widget.Adapter);
        DoctorRecommendActivity find = follow(DoctorRecommendActivity.class);
        AdapterView<?> doctors = (AdapterView<?>) find.findViewById(R.id.lv_doctor);
        // my own doctor comes last
        waitFor("all doctors", () -> names(doctors).equals("王医生 赵医生 钱医生 李医生"));
        click(find, R.id.rl_pull_down);
        clickItem((AdapterView<?>) find.findViewById(R.id.lv_hospital), o -> o instanceof HospitalInfo
                && "北京协和医院".equals(((HospitalInfo) o).getName()));
        assertEquals("北京协和医院", text(find, R.id.tv_hospital));
        assertEquals("赵医生", names(doctors));
        clickItem(doctors, doctor("赵医生"));
        assertEquals("3", follow(NewDoctorDetailsActivity.class).getIntent().getStringExtra("doc_id"));
    }

    @Test
    public void job49_viewDoctorProfileHoursAndIntroduction() {
        MainActivity main = loginToMain();
        NewDoctorDetailsActivity details = openDoctor(main, "王医生");
        assertEquals("变态反应科  副主任医师", text(details, R.id.tv_department_position));
        assertEquals("广州呼吸疾病研究所", text(details, R.id.tv_hospital));
        assertEquals("过敏性疾病、脱敏治疗", text(details, R.id.tv_good_at));
        assertEquals("添加为我的医生", text(details, R.id.bt_function));
        // clinic hours 001000001000000010000: Monday evening, Wednesday evening, Saturday afternoon
        assertEquals(View.VISIBLE, details.findViewById(R.id.iv_mon_ev).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.iv_wed_ev).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.iv_sat_pm).getVisibility());
        assertEquals(View.INVISIBLE, details.findViewById(R.id.iv_mon_am).getVisibility());
        click(details, R.id.ll_desc);
        assertEquals("擅长尘螨脱敏治疗。", text(follow(DoctorIntroduceActivity.class), R.id.tv_desc));
    }

    @Test
    public void job50_askDoctorToBecomeMine() {
        MainActivity main = loginToMain();
        NewDoctorDetailsActivity details = openDoctor(main, "王医生");
        click(details, R.id.bt_function);
        DoctorAddActivity add = follow(DoctorAddActivity.class);
        waitFor("health record", () -> add.findViewById(R.id.pb_waitting).getVisibility() != View.VISIBLE);
        assertEquals("张三丰", text(add, R.id.tv_realname));
        type(add, R.id.et_note, "想做脱敏治疗");
        click(add, R.id.bt_sent);
        waitForToast("申请成功");
        assertTrue(add.isFinishing());
        assertTrue(server.dump("my_doctors").contains("\"doctor_id\":2,\"realname\":\"张三丰\",\"description\":\"想做脱敏治疗\""));
    }

    @Test
    public void job51_inviteFriendsFromDoctorProfile() {
        MainActivity main = loginToMain();
        NewDoctorDetailsActivity details = openDoctor(main, "李医生");
        click(details, R.id.ll_invite);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.ll_share2qq).performClick();
        String shared = ShadowLog.getLogsForTag("Tencent").get(ShadowLog.getLogsForTag("Tencent").size() - 1).msg;
        assertTrue(shared, shared.startsWith("shareToQQ") && shared.contains("targetUrl=" + server.url() + "/Home/Index/download"));
    }

    /** The row view a list shows for the first matching item. */
    private static View row(AdapterView<?> list, Predicate<Object> match) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item != null && match.test(item)) {
                View shown = list.getChildAt(i - list.getFirstVisiblePosition());
                return shown != null ? shown : list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError("no matching row");
    }

    private static View popup() {
        idleFor(300);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private NewGroupRecommendActivity openRecommendedGroups(MainActivity main) {
        click(main, R.id.tv_tab_doctor);
        AdapterView<?> list = (AdapterView<?>) fragment(main, DoctorFragment.class).getView().findViewById(R.id.lv_doctor);
        waitFor("my groups", () -> names(list).contains("哮喘之家"));
        clickItem(list, "recommnd_groups"::equals);
        NewGroupRecommendActivity groups = follow(NewGroupRecommendActivity.class);
        waitFor("recommended groups", () -> ((AdapterView<?>) groups.findViewById(R.id.lv_groups)).getCount() > 2);
        return groups;
    }

    /** 问诊 tab → groups → 推荐群组. */
    private GroupRecommendActivity openGroupsByHospital(MainActivity main) {
        click(main, R.id.tv_tab_consule);
        TwoFragment consult = fragment(main, TwoFragment.class);
        ((android.view.ViewGroup) consult.getView().findViewById(R.id.sv_consule)).getChildAt(1).performClick();
        clickItem((AdapterView<?>) consult.getView().findViewById(R.id.lv_group), o -> o instanceof android.widget.Adapter);
        GroupRecommendActivity groups = follow(GroupRecommendActivity.class);
        waitFor("groups", () -> ((AdapterView<?>) groups.findViewById(R.id.lv_group)).getCount() > 2);
        return groups;
    }

    /** Doctors tab → a joined group → its chat → the details icon. */
    private NewGroupDetailsActivity openGroupDetails(MainActivity main, Activity[] chatOut) {
        click(main, R.id.tv_tab_doctor);
        AdapterView<?> list = (AdapterView<?>) fragment(main, DoctorFragment.class).getView().findViewById(R.id.lv_doctor);
        waitFor("my groups", () -> names(list).contains("哮喘之家"));
        clickItem(list, group("哮喘之家"));
        EaseConsuleActivity chat = follow(EaseConsuleActivity.class);
        if (chatOut != null) chatOut[0] = chat;
        click(chat, R.id.iv_details);
        NewGroupDetailsActivity details = follow(NewGroupDetailsActivity.class);
        waitFor("members", () -> ((AdapterView<?>) details.findViewById(R.id.gv_patients)).getCount() == 2);
        return details;
    }

    @Test
    public void job60_browseRecommendedGroups_myDoctorsFirst_orByHospital() {
        MainActivity main = loginToMain();
        NewGroupRecommendActivity groups = openRecommendedGroups(main);
        assertEquals("哮喘之家 脱敏治疗交流群 儿童哮喘家长群", names((AdapterView<?>) groups.findViewById(R.id.lv_groups)));
        groups.finish();
        GroupRecommendActivity byHospital = openGroupsByHospital(main);
        AdapterView<?> list = (AdapterView<?>) byHospital.findViewById(R.id.lv_group);
        click(byHospital, R.id.rl_pull_down);
        clickItem((AdapterView<?>) byHospital.findViewById(R.id.lv_hosptial), o -> o instanceof HospitalInfo
                && "北京协和医院".equals(((HospitalInfo) o).getName()));
        assertEquals("北京协和医院", text(byHospital, R.id.tv_hospital));
        assertEquals("儿童哮喘家长群", names(list));
    }

    @Test
    public void job61_lookAtGroupBeforeJoining() {
        MainActivity main = loginToMain();
        NewGroupRecommendActivity groups = openRecommendedGroups(main);
        clickItem((AdapterView<?>) groups.findViewById(R.id.lv_groups), group("脱敏治疗交流群"));
        GroupRecommendDetailActivity detail = follow(GroupRecommendDetailActivity.class);
        AdapterView<?> doctors = (AdapterView<?>) detail.findViewById(R.id.gv_doctors);
        waitFor("members", () -> doctors.getCount() == 1);
        assertEquals("脱敏治疗交流群", text(detail, R.id.tv_name));
        assertEquals(View.GONE, detail.findViewById(R.id.ll_patients).getVisibility());
        assertEquals("添加", text(detail, R.id.bt_add));
        doctors.performItemClick(null, 0, 0);
        assertEquals("2", follow(NewDoctorDetailsActivity.class).getIntent().getStringExtra("doc_id"));
    }

    @Test
    public void job62_applyToJoinGroup() {
        MainActivity main = loginToMain();
        NewGroupRecommendActivity groups = openRecommendedGroups(main);
        clickItem((AdapterView<?>) groups.findViewById(R.id.lv_groups), group("脱敏治疗交流群"));
        GroupRecommendDetailActivity detail = follow(GroupRecommendDetailActivity.class);
        waitFor("group", () -> ((AdapterView<?>) detail.findViewById(R.id.gv_doctors)).getCount() == 1);
        click(detail, R.id.bt_add);
        GroupAddActivity add = follow(GroupAddActivity.class);
        waitFor("health record", () -> add.findViewById(R.id.bt_sent).getVisibility() == View.VISIBLE);
        click(add, R.id.bt_sent);
        waitForToast("申请成功");
        assertTrue(add.isFinishing());
        assertTrue(server.dump("group_members").contains("\"group_id\":2,\"user_id\":1"));
    }

    @Test
    public void job63_joinGroupDirectly() {
        MainActivity main = loginToMain();
        GroupRecommendActivity groups = openGroupsByHospital(main);
        row((AdapterView<?>) groups.findViewById(R.id.lv_group), group("脱敏治疗交流群")).findViewById(R.id.tv_enter).performClick();
        waitForToast("加群成功");
        assertEquals("146000000000002", follow(EaseConsuleActivity.class).getIntent().getStringExtra("userId"));
        assertTrue(server.dump("group_members").contains("\"group_id\":2,\"user_id\":1"));
    }

    @Test
    public void job64_manageJoinedGroup_membersSilenceClearLeave() {
        MainActivity main = loginToMain();
        Activity[] chat = new Activity[1];
        NewGroupDetailsActivity details = openGroupDetails(main, chat);
        assertEquals("群组信息(4)", text(details, R.id.tv_title));
        assertEquals("哮喘之家", text(details, R.id.tv_name));
        click(details, R.id.rl_all_members);
        NewGroupMembersActivity members = follow(NewGroupMembersActivity.class);
        waitFor("all members", () -> ((AdapterView<?>) members.findViewById(R.id.lv_group_members)).getCount() == 4);
        click(details, R.id.cb_group_silence);
        assertTrue(ClientManager.getIntance().isSilenceGroup("146000000000001"));
        click(details, R.id.rl_clear_msg);
        popup().findViewById(R.id.tv_ok).performClick();
        assertEquals("清除成功", ShadowToast.getTextOfLatestToast());
        click(details, R.id.rl_delete_and_exit);
        popup().findViewById(R.id.tv_ok).performClick();
        waitForToast("退群成功");
        returnResult(details, chat[0]);
        assertTrue(chat[0].isFinishing());
        returnResult(chat[0], main);
        AdapterView<?> list = (AdapterView<?>) fragment(main, DoctorFragment.class).getView().findViewById(R.id.lv_doctor);
        waitFor("group gone", () -> !names(list).contains("哮喘之家"));
    }

    @Test
    public void job65_groupQrCode_decodesToJoinLink_andShares() throws Exception {
        MainActivity main = loginToMain();
        NewGroupDetailsActivity details = openGroupDetails(main, null);
        click(details, R.id.rl_qrcode);
        GroupQrCodeActivity qr = follow(GroupQrCodeActivity.class);
        assertEquals("哮喘之家", text(qr, R.id.tv_group_name));
        Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap();
        assertEquals(server.url() + "/Home/Index/del_erweima?type=0&id=1", decode(code));
        click(qr, R.id.iv_share);
        popup().findViewById(R.id.ll_share2qq).performClick();
        String shared = ShadowLog.getLogsForTag("Tencent").get(ShadowLog.getLogsForTag("Tencent").size() - 1).msg;
        assertTrue(shared, shared.contains("targetUrl=" + server.url() + "/Home/Index/get_erweima?type=0&id=1"));
    }

    /** Reads a QR code image (dark modules on transparent) as a phone camera would, on white paper. */
    private static String decode(Bitmap code) throws Exception {
        int w = code.getWidth(), h = code.getHeight(), m = 20, W = w + 2 * m, H = h + 2 * m;
        int[] px = new int[W * H];
        java.util.Arrays.fill(px, 0xFFFFFFFF);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if (Color.alpha(code.getPixel(x, y)) != 0) px[(y + m) * W + x + m] = 0xFF000000;
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(W, H, px)))).getText();
    }

    @Test
    public void job66_readGroupNotices_andPopupOnEnteringChat() {
        MainActivity main = loginToMain();
        NewGroupDetailsActivity details = openGroupDetails(main, null);
        // entering the chat popped up the latest unread notice
        assertEquals("本周义诊通知", ((TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.tv_title)).getText().toString());
        assertEquals("本周义诊通知", text(details, R.id.tv_notice));
        click(details, R.id.rl_notice);
        GroupNoticesActivity notices = follow(GroupNoticesActivity.class);
        AdapterView<?> list = (AdapterView<?>) notices.findViewById(R.id.lv_notices);
        waitFor("notices", () -> list.getCount() == 2);
        assertEquals("本周义诊通知", ((GroupNoticeInfo) list.getItemAtPosition(0)).getTitle());
        assertEquals("换季提醒", ((GroupNoticeInfo) list.getItemAtPosition(1)).getTitle());
        assertEquals(View.GONE, notices.findViewById(R.id.fl_empty).getVisibility());
    }

    // ---------------------------------------------------------------- rules, branches, error paths

    @Test
    public void scanBranches_groupCode_joinedAlready_unknownGroup_foreignCode() throws Exception {
        MainActivity main = loginToMain();
        TwoFragment consult = fragment(main, TwoFragment.class);
        scan(main, consult, server.url() + "/Home/Index/del_erweima?type=0&id=2");
        waitForToast("加入群组成功");
        assertTrue(server.dump("group_members").contains("\"group_id\":2,\"user_id\":1"));
        waitFor("group list", () -> ClientManager.getIntance().getMyGroupById("2") != null);
        scan(main, consult, server.url() + "/Home/Index/del_erweima?type=0&id=2");
        waitForToast("您已经加入该群组");
        scan(main, consult, server.url() + "/Home/Index/del_erweima?type=0&id=99");
        waitForToast("群信息不存在");
        scan(main, consult, "https://example.com/hello");
        assertEquals("无法识别的二维码", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void doctorBranches_myDoctorOpensChat_realNameChecks_alreadyMine() {
        MainActivity main = loginToMain();
        NewDoctorDetailsActivity mine = openDoctor(main, "李医生");
        assertEquals("发起问诊", text(mine, R.id.bt_function));
        click(mine, R.id.bt_function);
        assertEquals("doctor_1", follow(EaseConsuleActivity.class).getIntent().getStringExtra("userId"));
        assertEquals(2, main.mViewPager.getCurrentItem());

        // the older profile, as a doctor:// banner opens it
        DoctorDetailActivity old = launch(DoctorDetailActivity.class, new Intent(main, DoctorDetailActivity.class).putExtra("doc_id", "3"));
        waitFor("old profile", () -> text(old, R.id.tv_clinic_hours).length() > 0);
        assertEquals("\n星期四 上午\n星期五 上午", text(old, R.id.tv_clinic_hours));
        click(old, R.id.tv_add_my_doctor);
        doctorYanzhengActivity ask = follow(doctorYanzhengActivity.class);
        type(ask, R.id.doctor_detail_edit, "");
        click(ask, R.id.doctor_yanzheng_button);
        assertEquals("真实姓名不能为空", ShadowToast.getTextOfLatestToast());
        for (String bad : new String[] {"12345", "优呼吸8000"}) {
            type(ask, R.id.doctor_detail_edit, bad);
            click(ask, R.id.doctor_yanzheng_button);
            assertEquals("真实姓名不合法", ShadowToast.getTextOfLatestToast());
        }
        type(ask, R.id.doctor_detail_edit, "张三丰");
        click(ask, R.id.doctor_yanzheng_button);
        waitForToast("申请成功");
        assertTrue(server.dump("my_doctors").contains("\"doctor_id\":3,\"realname\":\"张三丰\""));

        // asking a doctor who is already mine: the server's 20001
        DoctorAddActivity again = launch(DoctorAddActivity.class, new Intent(main, DoctorAddActivity.class).putExtra("doc_id", "3"));
        waitFor("record", () -> again.findViewById(R.id.bt_sent).getVisibility() == View.VISIBLE);
        click(again, R.id.bt_sent);
        waitForToast("已经加为好友");
    }

    @Test
    public void groupBranches_unknownGroup_leaveWhenAlreadyOut() throws Exception {
        MainActivity main = loginToMain();
        // a group:// banner naming a group that no longer exists
        GroupRecommendDetailActivity gone = launch(GroupRecommendDetailActivity.class,
                new Intent(main, GroupRecommendDetailActivity.class).putExtra("group_id", "99"));
        waitForToast("无法获取群信息");
        assertTrue(gone.isFinishing());

        Activity[] chat = new Activity[1];
        NewGroupDetailsActivity details = openGroupDetails(main, chat);
        assertEquals("{\"state\":\"0\"}", otherPhone("/Home/User/exitChatGroup", "id=1"));
        click(details, R.id.rl_delete_and_exit);
        popup().findViewById(R.id.tv_ok).performClick();
        waitForToast("你不是该群的成员");
        assertTrue(details.isFinishing());
        assertTrue(shadowOf(details).getResultIntent().getBooleanExtra("exit_group", false));
    }

    @Test
    public void incompleteHealthRecord_offersOnlyToCompleteIt() {
        MainActivity main = loginAs("13900139000", "test123");
        for (Class<? extends Activity> screen : java.util.Arrays.asList(DoctorAddActivity.class, GroupAddActivity.class)) {
            Activity add = launch(screen, new Intent(main, screen).putExtra("doc_id", "2").putExtra("group_id", "2"));
            waitForToast("未填写健康档案");
            assertEquals(View.GONE, add.findViewById(R.id.bt_sent).getVisibility());
            click(add, R.id.bt_complete_healthrecord);
            follow(HealthRecordActivity.class);
        }
    }

    private MainActivity loginAs(String phone, String password) {
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.det_phone, phone);
        type(login, R.id.det_password, password);
        click(login, R.id.login_button);
        waitFor("login", login::isFinishing);
        return follow(MainActivity.class);
    }

    @Test
    public void everyScreenOfTheAreaOpens() {
        MainActivity main = loginToMain();
        openRecommendedGroups(main).finish();
        Object[][] screens = {
                {CaptureActivity.class}, {DoctorAddActivity.class, "doc_id", "2"}, {DoctorDetailActivity.class, "doc_id", "1"},
                {DoctorDetailPhoneActivity.class, "doc_id", "1"}, {DoctorIntroduceActivity.class, "doc_desc", "简介"},
                {DoctorRecommendActivity.class, "from", "tuwen"}, {NewDoctorDetailsActivity.class, "doc_id", "1"},
                {doctorYanzhengActivity.class, "doc_id", "2"}, {GroupAddActivity.class, "group_id", "2"},
                {GroupRecommendActivity.class}, {GroupRecommendDetailActivity.class, "group_id", "1"},
                {NewGroupRecommendActivity.class}, {FriendAndGroupChooseActivity.class, "remove", "doctor_1"},
                {GroupDetailsActivity.class, "huanxin_id", "146000000000001"}, {GroupMemberChooseActivity.class, "group_id", "1"},
                {GroupMembersActivity.class, "group_id", "1"}, {GroupNoticesActivity.class, "group_id", "1"},
                {GroupQrCodeActivity.class, "id", "1"}, {NewGroupDetailsActivity.class, "group_id", "1"},
                {NewGroupMembersActivity.class, "group_id", "1"}};
        for (Object[] screen : screens) {
            @SuppressWarnings("unchecked") Class<? extends Activity> type = (Class<? extends Activity>) screen[0];
            Intent intent = new Intent(main, type);
            if (screen.length > 1) intent.putExtra((String) screen[1], (String) screen[2]);
            Activity a = launch(type, intent);
            idleFor(1500);
            assertFalse(type.getSimpleName(), a.isFinishing());
        }
    }
}
