/*
 * Drives the patient app's doctor, group and QR code screens under Robolectric against a local
 * test server, one fresh login per test. Small helpers find fragments, list views and rows by item
 * predicates, and navigation helpers chain taps and follow() calls from a tab to a screen, waiting
 * on each asynchronous load with waitFor before returning. The QR flows run end to end: scan()
 * feeds ZXing-encoded NV21 frames through the shadow camera's preview callback, and decode() reads
 * back the code image the app draws. otherPhone() changes server state behind the app's back with
 * the same account over plain HTTP, so refresh and error paths can be checked.
 */
package com.sydenix.ubreath.patient;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.support.v4.app.Fragment;
import android.view.*;
import android.widget.*;

import com.google.zxing.*;
import com.google.zxing.common.*;
import com.google.zxing.qrcode.*;
import com.sydenix.ubreath.patient.actconsule.*;
import com.sydenix.ubreath.patient.actshouye.*;
import com.sydenix.ubreath.patient.actuser.LoginActivity;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.data.*;
import com.sydenix.ubreath.patient.util.CommonUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.function.Predicate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 17, 47-51, 60-66: doctors, patient groups and QR codes. */
public class DoctorsTest extends AppTestBase {
    /**
     * Path of the join link that QR codes carry; tests append a type and an id, where type 1 adds
     * a doctor (job17) and type 0 joins a group (job65 and the scan branches).
     */
    private static final String JOIN_LINK = "/Home/Index/del_erweima?type=";

    /**
     * Returns the first fragment held by the main screen's support fragment manager that is an
     * instance of the type; a tab not yet created fails the test with an AssertionError naming the
     * class.
     */
    private static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Looks a list up in an activity, or else in a fragment's root view; any other object fails
     * the cast to Fragment, and a fragment whose view is not yet created throws on the null view.
     */
    private static AdapterView<?> list(Object in, int id) {
        return (AdapterView<?>) (in instanceof Activity ? ((Activity) in).findViewById(id) : ((Fragment) in).getView().findViewById(id));
    }

    /**
     * Scans the adapter's items from the top and returns the first match, so with duplicate names
     * the upper row wins; no match fails the test.
     */
    private static int position(AdapterView<?> list, Predicate<Object> match) {
        for (int i = 0; i < list.getCount(); i++) if (match.test(list.getItemAtPosition(i))) return i;
        throw new AssertionError("no matching row");
    }

    /**
     * Only rows on screen have child views, so the child index is the adapter position minus the
     * first visible position; for a row scrolled away the adapter builds a fresh, unattached view,
     * which still answers findViewById and performClick.
     */
    private static View row(AdapterView<?> list, Predicate<Object> match) {
        int i = position(list, match);
        View shown = list.getChildAt(i - list.getFirstVisiblePosition());
        return shown != null ? shown : list.getAdapter().getView(i, null, list);
    }

    /**
     * Goes through the list's item click listener as a tap would; for a row off screen the view
     * passed is null. The idle afterwards lets the click's work run before the caller checks
     * anything.
     */
    private static void clickItem(AdapterView<?> list, Predicate<Object> match) {
        int i = position(list, match);
        list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
        idle();
    }

    /**
     * Only doctor and group items carry names; hospital rows, recommend rows and any other item
     * give null.
     */
    private static String nameOf(Object o) {
        return o instanceof DoctorInfo ? ((DoctorInfo) o).getName() : o instanceof GroupInfo ? ((GroupInfo) o).getGroupName() : null;
    }

    /**
     * A null from nameOf never equals the name, so unnamed rows never match.
     */
    private static Predicate<Object> named(String name) {
        return o -> name.equals(nameOf(o));
    }

    /**
     * Opens the hospital drop-down, waits until its list holds more than one entry, then picks the
     * hospital by exact name.
     */
    private static void pickHospital(Activity a, int listId, String name) {
        click(a, R.id.rl_pull_down);
        waitFor("hospitals", () -> list(a, listId).getCount() > 1);
        clickItem(list(a, listId), o -> o instanceof HospitalInfo && name.equals(((HospitalInfo) o).getName()));
    }

    /** The "recommend" row that heads a list of the 问诊 tab. */
    private static final Predicate<Object> RECOMMEND_ROW = o -> o instanceof Adapter;

    /**
     * Joins the names of all named items in adapter order with single spaces, skipping unnamed
     * rows; trim drops the trailing space, so an empty list gives an empty string and assertions
     * can compare whole orderings such as "A B C".
     */
    private static String names(AdapterView<?> list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) if (nameOf(list.getItemAtPosition(i)) != null) b.append(nameOf(list.getItemAtPosition(i))).append(' ');
        return b.toString().trim();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /**
     * Runs 300 ms of queued work first so a popup opened by the last click is registered, then
     * returns the content of the latest popup window the application has shown.
     */
    private static View popup() {
        idleFor(300);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /**
     * The share call is observed through log lines under this tag; the last one is the latest
     * share, and an empty log fails with an index error.
     */
    private static String sharedToQQ() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Tencent");
        return logs.get(logs.size() - 1).msg;
    }

    /** The same account, signed in on another phone, posts a form to the server. */
    private String otherPhone(String path, String form) throws Exception {
        // Two POSTs run in order in one loop: the login, whose session cookie is kept, then the
        // given form sent with that cookie; only the second answer is returned. The login answer
        // must carry a Set-Cookie header, or the split throws.
        String cookie = null, answer = null;
        for (String[] call : new String[][] {{"/Home/User/login", "phone=" + PHONE + "&password="
                + CommonUtils.generatePassword(PASSWORD)}, {path, form}}) {
            // setDoOutput makes the request a POST, and the body is written before any header or
            // body is read.
            HttpURLConnection c = (HttpURLConnection) new URL(server.url() + call[0]).openConnection();
            c.setDoOutput(true);
            if (cookie != null) c.setRequestProperty("Cookie", cookie);
            c.getOutputStream().write(call[1].getBytes(StandardCharsets.UTF_8));
            // Only the name=value part before the first semicolon is kept, dropping attributes
            // such as the path, so it can be sent back as a Cookie header.
            if (cookie == null) cookie = c.getHeaderField("Set-Cookie").split(";")[0];
            // The \A delimiter makes next() read the whole body as one token.
            answer = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        }
        return answer;
    }


    /** A camera preview frame (NV21) of white paper, showing a QR code of the text unless it is null. */
    private static byte[] frame(String text, Camera camera) throws Exception {
        // The buffer matches the camera's preview size: a full luminance plane followed by half as
        // many chroma bytes, e.g. a 640x480 preview gives 640*480*3/2 = 460800 bytes.
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Every byte is set to 255, so the luminance plane reads as white paper.
        Arrays.fill(frame, (byte) 255);
        if (text == null) return frame;
        // The code is 300x300 pixels and is drawn at a 50-pixel offset into the luminance plane
        // only, dark modules as 0, so it lands intact only on a preview of at least 350x350.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        for (int y = 0; y < 300; y++)
            for (int x = 0; x < 300; x++)
                if (m.get(x, y)) frame[(y + 50) * size.width + x + 50] = 0;
        return frame;
    }

    /** Reads a QR code image (dark modules on transparent) as a camera would see it on white paper. */
    private static String decode(Bitmap code) throws Exception {
        // Pads the code with a 20-pixel white margin on every side, the quiet zone a QR reader
        // needs: a 300-pixel-wide code becomes a 340x340 image. The code is taken as square, using
        // its width for both sides.
        int w = code.getWidth(), m = 20, s = w + 2 * m;
        int[] px = new int[s * s];
        Arrays.fill(px, 0xFFFFFFFF);
        for (int y = 0; y < w; y++)
            for (int x = 0; x < w; x++)
                if (Color.alpha(code.getPixel(x, y)) != 0) px[(y + m) * s + x + m] = 0xFF000000;
        // HybridBinarizer turns the packed pixels into black and white before QRCodeReader
        // decodes; an image without a readable code throws and fails the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(s, s, px)))).getText();
    }

    /** The tab's scan icon (a home-page row holds an inert icon of the same id). */
    private static View scanIcon(View v) {
        // Depth-first search that returns the first view with the id that also has a click
        // listener, which skips the inert home-page icon; null when nothing matches.
        if (v.getId() == R.id.iv_qrcode_scan && v.hasOnClickListeners()) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = scanIcon(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Taps a tab's scan icon and holds a code before the camera; the result goes back to the main screen. */
    private void scan(MainActivity main, Fragment tab, String text) throws Exception {
        // The icon must be found in the tab's view, or the click throws.
        scanIcon(tab.getView()).performClick();
        CaptureActivity capture = follow(CaptureActivity.class);
        // The capture screen's camera is read from its private field so its preview callback can
        // be driven through the shadow camera.
        Camera camera = ReflectionHelpers.getField(capture, "mCamera");
        // A blank frame comes first and the screen must stay open, showing it finishes only on a
        // decoded code, not on any frame.
        shadowOf(camera).invokePreviewCallback(frame(null, camera));
        assertFalse("a frame without a code", capture.isFinishing());
        shadowOf(camera).invokePreviewCallback(frame(text, camera));
        assertTrue(capture.isFinishing());
        // Hands the capture screen's result to the main activity as onActivityResult would; that
        // is where the scanned text is acted on.
        returnResult(capture, main);
    }

    /**
     * Switches to the doctors tab and waits until its list, filled asynchronously, contains the
     * text among its joined names; this is a substring match, so part of a name also passes.
     */
    private AdapterView<?> doctorsTab(MainActivity main, String shows) {
        click(main, R.id.tv_tab_doctor);
        AdapterView<?> list = list(fragment(main, DoctorFragment.class), R.id.lv_doctor);
        waitFor("doctors tab", () -> names(list).contains(shows));
        return list;
    }

    /** Doctors tab → a doctor's row → the profile. */
    private NewDoctorDetailsActivity openDoctor(MainActivity main, String name) {
        // The profile counts as loaded once its department line holds more than two characters.
        clickItem(doctorsTab(main, name), named(name));
        NewDoctorDetailsActivity details = follow(NewDoctorDetailsActivity.class);
        waitFor("profile", () -> text(details, R.id.tv_department_position).length() > 2);
        return details;
    }

    /** Doctors tab → 推荐群组. */
    private NewGroupRecommendActivity openRecommendedGroups(MainActivity main) {
        // The recommend row's item is that plain string, matched by equals rather than by name;
        // the wait needs more than two groups loaded.
        clickItem(doctorsTab(main, "哮喘之家"), "recommnd_groups"::equals);
        NewGroupRecommendActivity groups = follow(NewGroupRecommendActivity.class);
        waitFor("recommended groups", () -> list(groups, R.id.lv_groups).getCount() > 2);
        return groups;
    }

    /** 问诊 tab → groups → 推荐群组. */
    private GroupRecommendActivity openGroupsByHospital(MainActivity main) {
        // On the consult tab the scroll container's second child opens the group list, whose
        // recommend row leads to the hospital-filtered groups.
        click(main, R.id.tv_tab_consule);
        TwoFragment consult = fragment(main, TwoFragment.class);
        ((ViewGroup) consult.getView().findViewById(R.id.sv_consule)).getChildAt(1).performClick();
        clickItem(list(consult, R.id.lv_group), RECOMMEND_ROW);
        GroupRecommendActivity groups = follow(GroupRecommendActivity.class);
        waitFor("groups", () -> list(groups, R.id.lv_group).getCount() > 2);
        return groups;
    }

    /** Doctors tab → a joined group → its chat → the details icon. */
    private NewGroupDetailsActivity openGroupDetails(MainActivity main, Activity[] chatOut) {
        // chatOut is an out parameter: the chat screen goes into its first slot so callers can
        // later pass results back through it.
        clickItem(doctorsTab(main, "哮喘之家"), named("哮喘之家"));
        chatOut[0] = follow(EaseConsuleActivity.class);
        settle(); // the chat's notice popup is up before the details screen opens its own popups
        click(chatOut[0], R.id.iv_details);
        NewGroupDetailsActivity details = follow(NewGroupDetailsActivity.class);
        // The details screen counts as loaded once its patient grid holds exactly two members.
        waitFor("members", () -> list(details, R.id.gv_patients).getCount() == 2);
        return details;
    }


    @Test
    public void job17_scanDoctorCard_makesTheDoctorMine() throws Exception {
        // A type-1 code scanned from the home tab adds doctor 2 to ClientManager's list and moves
        // the pager to its second page.
        MainActivity main = loginToMain();
        scan(main, fragment(main, OneNewFragment.class), server.url() + JOIN_LINK + "1&id=2");
        waitForToast("添加医生成功");
        assertTrue(ClientManager.getIntance().isMyDoctor("2"));
        assertEquals(1, main.mViewPager.getCurrentItem());
    }

    @Test
    public void job47_browseMyDoctorsGroupsAndRecommended_pullToRefresh() throws Exception {
        MainActivity main = loginToMain();
        AdapterView<?> list = doctorsTab(main, "赵医生");
        // Order before the change; after the other phone adds doctor 2, the reloaded list moves
        // that doctor up to second place.
        assertEquals("李医生 哮喘之家 钱医生 王医生 赵医生", names(list));
        // meanwhile, on the user's other phone, Dr Wang becomes one of the user's doctors
        assertEquals("{\"state\":\"0\"}", otherPhone("/Home/Index/del_erweima", "type=1&id=2"));
        // A downward drag on the list triggers its pull-to-refresh; the wait then checks the
        // reloaded order.
        drag(list, (android.widget.ListView) list, true);
        waitFor("reloaded lists", () -> names(list).equals("李医生 王医生 哮喘之家 钱医生 赵医生"));
    }

    @Test
    public void job48_findDoctorByHospital() {
        MainActivity main = loginToMain();
        click(main, R.id.tv_tab_consule);
        TwoFragment consult = fragment(main, TwoFragment.class);
        consult.getView().findViewById(R.id.rl_my_doctor).performClick();
        // The recommend row heading the my-doctors list opens the doctor finder.
        clickItem(list(consult, R.id.lv_my_doctor), RECOMMEND_ROW);
        DoctorRecommendActivity find = follow(DoctorRecommendActivity.class);
        AdapterView<?> doctors = list(find, R.id.lv_doctor);
        waitFor("all doctors, my own last", () -> names(doctors).equals("王医生 赵医生 钱医生 李医生"));
        // Picking a hospital filters the same list in place to that hospital's doctors and shows
        // its name in the header.
        pickHospital(find, R.id.lv_hospital, "北京协和医院");
        assertEquals("北京协和医院", text(find, R.id.tv_hospital));
        assertEquals("赵医生", names(doctors));
        clickItem(doctors, named("赵医生"));
        // The profile screen learns which doctor to show from the doc_id extra.
        assertEquals("3", follow(NewDoctorDetailsActivity.class).getIntent().getStringExtra("doc_id"));
    }

    @Test
    public void job49_viewDoctorProfileHoursAndIntroduction() {
        NewDoctorDetailsActivity details = openDoctor(loginToMain(), "王医生");
        // The name arrives separately from the rest of the profile, so it is awaited after the
        // profile has loaded.
        waitFor("name from the doctor's chat profile", () -> text(details, R.id.tv_name).equals("王医生"));
        assertEquals("变态反应科  副主任医师", text(details, R.id.tv_department_position));
        assertEquals("广州呼吸疾病研究所", text(details, R.id.tv_hospital));
        assertEquals("过敏性疾病、脱敏治疗", text(details, R.id.tv_good_at));
        // The action button offers to add the doctor, as doctor 2 is not yet the user's.
        assertEquals("添加为我的医生", text(details, R.id.bt_function));
        // clinic hours 001000001000000010000: Monday and Wednesday evenings, Saturday afternoon
        for (int id : new int[] {R.id.iv_mon_ev, R.id.iv_wed_ev, R.id.iv_sat_pm})
            assertEquals(View.VISIBLE, details.findViewById(id).getVisibility());
        // A slot without clinic hours is hidden with INVISIBLE, which keeps its place in the
        // timetable's layout.
        assertEquals(View.INVISIBLE, details.findViewById(R.id.iv_mon_am).getVisibility());
        click(details, R.id.ll_desc);
        assertEquals("擅长尘螨脱敏治疗。", text(follow(DoctorIntroduceActivity.class), R.id.tv_desc));
    }

    @Test
    public void job50_askDoctorToBecomeMine() {
        // The send button shows only once the health record has loaded, so the wait keeps the note
        // from being typed into an unloaded form.
        click(openDoctor(loginToMain(), "王医生"), R.id.bt_function);
        DoctorAddActivity add = follow(DoctorAddActivity.class);
        waitFor("health record", () -> add.findViewById(R.id.bt_sent).getVisibility() == View.VISIBLE);
        assertEquals("张三丰", text(add, R.id.tv_realname));
        type(add, R.id.et_note, "想做脱敏治疗");
        click(add, R.id.bt_sent);
        waitForToast("申请成功");
        assertTrue(add.isFinishing());
        // The stored request carries the doctor's id, the real name taken from the health record
        // and the typed note.
        assertTrue(server.dump("my_doctors").contains("\"doctor_id\":2,\"realname\":\"张三丰\",\"description\":\"想做脱敏治疗\""));
    }

    @Test
    public void job51_inviteFriendsFromDoctorProfile() {
        // The invite row opens a share popup; the logged share must be a shareToQQ call whose
        // target is the app's download page on the test server.
        click(openDoctor(loginToMain(), "李医生"), R.id.ll_invite);
        popup().findViewById(R.id.ll_share2qq).performClick();
        assertTrue(sharedToQQ(), sharedToQQ().startsWith("shareToQQ")
                && sharedToQQ().contains("targetUrl=" + server.url() + "/Home/Index/download"));
    }

    @Test
    public void job60_browseRecommendedGroups_myDoctorsFirst_orByHospital() {
        MainActivity main = loginToMain();
        NewGroupRecommendActivity groups = openRecommendedGroups(main);
        AdapterView<?> recommended = list(groups, R.id.lv_groups);
        assertEquals("哮喘之家 脱敏治疗交流群 儿童哮喘家长群", names(recommended));
        // Groups created by one of the user's doctors get their own header, other groups a plain
        // one.
        assertEquals("您的医生创建的群组", text(row(recommended, named("哮喘之家")).findViewById(R.id.tv_title)));
        assertEquals("群组", text(row(recommended, named("脱敏治疗交流群")).findViewById(R.id.tv_title)));
        // Finishing the first screen returns to the main screen before the hospital route starts.
        groups.finish();
        GroupRecommendActivity byHospital = openGroupsByHospital(main);
        pickHospital(byHospital, R.id.lv_hosptial, "北京协和医院");
        assertEquals("北京协和医院", text(byHospital, R.id.tv_hospital));
        assertEquals("儿童哮喘家长群", names(list(byHospital, R.id.lv_group)));
        clickItem(list(byHospital, R.id.lv_group), named("儿童哮喘家长群"));
        // The group's detail screen is closed back onto the hospital list, which must still show
        // only the picked hospital's group, so the filter survives the round trip.
        KnowledgeMeTest.closeOver(follow(GroupRecommendDetailActivity.class), byHospital);
        settle();
        assertEquals("儿童哮喘家长群", names(list(byHospital, R.id.lv_group)));
    }

    private GroupRecommendDetailActivity openRecommendedGroup(String name) {
        // Logs in itself, so it must start a test; the wait needs the doctor grid filled before
        // returning.
        clickItem(list(openRecommendedGroups(loginToMain()), R.id.lv_groups), named(name));
        GroupRecommendDetailActivity detail = follow(GroupRecommendDetailActivity.class);
        waitFor("members", () -> list(detail, R.id.gv_doctors).getCount() > 0);
        return detail;
    }

    @Test
    public void job61_lookAtGroupBeforeJoining() {
        GroupRecommendDetailActivity detail = openRecommendedGroup("脱敏治疗交流群");
        assertEquals("脱敏治疗交流群", text(detail, R.id.tv_name));
        assertEquals(1, list(detail, R.id.gv_doctors).getCount());
        // Patient members are hidden for a group the user has not joined, and the button offers to
        // apply.
        assertEquals(View.GONE, detail.findViewById(R.id.ll_patients).getVisibility());
        assertEquals("添加", text(detail, R.id.bt_add));
        // A null view is passed with position 0, the group's only doctor, whose profile opens for
        // doc_id 2.
        list(detail, R.id.gv_doctors).performItemClick(null, 0, 0);
        assertEquals("2", follow(NewDoctorDetailsActivity.class).getIntent().getStringExtra("doc_id"));
    }

    @Test
    public void job62_applyToJoinGroup() {
        // Same flow as a doctor request: wait for the record, send, then the membership row must
        // exist on the server.
        click(openRecommendedGroup("脱敏治疗交流群"), R.id.bt_add);
        GroupAddActivity add = follow(GroupAddActivity.class);
        waitFor("health record", () -> add.findViewById(R.id.bt_sent).getVisibility() == View.VISIBLE);
        click(add, R.id.bt_sent);
        waitForToast("申请成功");
        assertTrue(add.isFinishing());
        assertTrue(server.dump("group_members").contains("\"group_id\":2,\"user_id\":1"));
    }

    @Test
    public void job63_joinGroupDirectly() {
        GroupRecommendActivity groups = openGroupsByHospital(loginToMain());
        // The row's enter button joins without an application: the user is added on the server and
        // the group chat opens under the group's chat id.
        row(list(groups, R.id.lv_group), named("脱敏治疗交流群")).findViewById(R.id.tv_enter).performClick();
        waitForToast("加群成功");
        assertEquals("146000000000002", follow(EaseConsuleActivity.class).getIntent().getStringExtra("userId"));
        assertTrue(server.dump("group_members").contains("\"group_id\":2,\"user_id\":1"));
    }

    @Test
    public void job64_manageJoinedGroup_membersSilenceClearLeave() {
        MainActivity main = loginToMain();
        Activity[] chat = new Activity[1];
        NewGroupDetailsActivity details = openGroupDetails(main, chat);
        // The title carries the member count in parentheses.
        assertEquals("群组信息(4)", text(details, R.id.tv_title));
        click(details, R.id.rl_all_members);
        NewGroupMembersActivity members = follow(NewGroupMembersActivity.class);
        waitFor("all members", () -> list(members, R.id.lv_group_members).getCount() == 4);
        // Silencing is kept by ClientManager under the group's chat id.
        click(details, R.id.cb_group_silence);
        assertTrue(ClientManager.getIntance().isSilenceGroup("146000000000001"));
        click(details, R.id.rl_clear_msg);
        // Clearing messages asks first; the toast is read at once, with no wait, so clearing
        // finishes within the click.
        popup().findViewById(R.id.tv_ok).performClick();
        assertEquals("清除成功", ShadowToast.getTextOfLatestToast());
        // Leaving asks first as well, then waits for the server's answer.
        click(details, R.id.rl_delete_and_exit);
        popup().findViewById(R.id.tv_ok).performClick();
        waitForToast("退群成功");
        // Results travel back one screen at a time: the details result closes the chat, and the
        // chat's result makes the doctors tab drop the group.
        returnResult(details, chat[0]);
        assertTrue(chat[0].isFinishing());
        returnResult(chat[0], main);
        AdapterView<?> list = list(fragment(main, DoctorFragment.class), R.id.lv_doctor);
        waitFor("group gone", () -> !names(list).contains("哮喘之家"));
    }

    @Test
    public void job65_groupQrCode_decodesToJoinLink_andShares() throws Exception {
        click(openGroupDetails(loginToMain(), new Activity[1]), R.id.rl_qrcode);
        GroupQrCodeActivity qr = follow(GroupQrCodeActivity.class);
        assertEquals("哮喘之家", text(qr, R.id.tv_group_name));
        // The code is taken from the image view's bitmap and decoded as printed; it must carry the
        // type-0 join link for group 1.
        Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap();
        assertEquals(server.url() + JOIN_LINK + "0&id=1", decode(code));
        click(qr, R.id.iv_share);
        popup().findViewById(R.id.ll_share2qq).performClick();
        // The shared link is not the code's content: it points at get_erweima for the same group.
        assertTrue(sharedToQQ(), sharedToQQ().contains("targetUrl=" + server.url() + "/Home/Index/get_erweima?type=0&id=1"));
    }

    @Test
    public void job66_readGroupNotices_andPopupOnEnteringChat() {
        NewGroupDetailsActivity details = openGroupDetails(loginToMain(), new Activity[1]);
        // entering the chat popped up the latest unread notice
        waitFor("notice popup", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        // Entering the chat pops up the latest unread notice, read here before anything else is
        // opened.
        assertEquals("本周义诊通知", text(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.tv_title)));
        // The details screen shows the same notice, and the notice list holds both in the order
        // the server gives, with the empty view gone.
        assertEquals("本周义诊通知", text(details, R.id.tv_notice));
        click(details, R.id.rl_notice);
        GroupNoticesActivity notices = follow(GroupNoticesActivity.class);
        AdapterView<?> list = list(notices, R.id.lv_notices);
        waitFor("notices", () -> list.getCount() == 2);
        assertEquals("本周义诊通知", ((GroupNoticeInfo) list.getItemAtPosition(0)).getTitle());
        assertEquals("换季提醒", ((GroupNoticeInfo) list.getItemAtPosition(1)).getTitle());
        assertEquals(View.GONE, notices.findViewById(R.id.fl_empty).getVisibility());
    }

    // rules, branches, error paths

    @Test
    public void scanBranches_groupCode_joinedAlready_unknownGroup_foreignCode_noCamera() throws Exception {
        MainActivity main = loginToMain();
        TwoFragment consult = fragment(main, TwoFragment.class);
        // The consult tab's icon is used here; a type-0 code for group 2 joins it directly.
        scan(main, consult, server.url() + JOIN_LINK + "0&id=2");
        waitForToast("加入群组成功");
        assertTrue(server.dump("group_members").contains("\"group_id\":2,\"user_id\":1"));
        // Waits until the client's own group list holds group 2, so the repeat scan meets a joined
        // group.
        waitFor("group list", () -> ClientManager.getIntance().getMyGroupById("2") != null);
        scan(main, consult, server.url() + JOIN_LINK + "0&id=2");
        waitForToast("您已经加入该群组");
        // Group 99 does not exist, which ends in a not-found toast.
        scan(main, consult, server.url() + JOIN_LINK + "0&id=99");
        waitForToast("群信息不存在");
        scan(main, consult, "https://example.com/hello");
        // A code that is not a join link is refused at once, so the toast is read without waiting.
        assertEquals("无法识别的二维码", ShadowToast.getTextOfLatestToast());
        // the home icon asks for the camera first
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // With the camera denied, tapping the home icon starts only the permission request, and no
        // scanner screen follows it.
        scanIcon(fragment(main, OneNewFragment.class).getView()).performClick();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStarted().getAction());
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertNull("no scanner without the camera", nextStarted());
    }

    @Test
    public void doctorBranches_myDoctorOpensChat_realNameChecks_alreadyMine() {
        MainActivity main = loginToMain();
        NewDoctorDetailsActivity mine = openDoctor(main, "李医生");
        // For a doctor already the user's, the action starts a consultation: the chat opens under
        // the doctor's chat id and the pager moves to its third page.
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
        // Each pair is a typed name and the toast expected: empty, digits-only and mixed text are
        // refused at once, and the valid name (null) sends the request, checked by the wait below.
        String[][] tries = {{"", "真实姓名不能为空"}, {"12345", "真实姓名不合法"}, {"优呼吸8000", "真实姓名不合法"}, {"张三丰", null}};
        for (String[] t : tries) {
            type(ask, R.id.doctor_detail_edit, t[0]);
            click(ask, R.id.doctor_yanzheng_button);
            if (t[1] != null) assertEquals(t[1], ShadowToast.getTextOfLatestToast());
        }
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
        // A missing group closes the detail screen after its toast.
        waitForToast("无法获取群信息");
        assertTrue(gone.isFinishing());

        NewGroupDetailsActivity details = openGroupDetails(main, new Activity[1]);
        // The other phone leaves group 1 first, so the app still shows the group while the server
        // no longer has the user in it.
        assertEquals("{\"state\":\"0\"}", otherPhone("/Home/User/exitChatGroup", "id=1"));
        click(details, R.id.rl_delete_and_exit);
        popup().findViewById(R.id.tv_ok).performClick();
        waitForToast("你不是该群的成员");
        assertTrue(details.isFinishing());
        // Even on this error the screen finishes with a result whose exit_group is true.
        assertTrue(shadowOf(details).getResultIntent().getBooleanExtra("exit_group", false));
    }

    @Test
    public void incompleteHealthRecord_offersOnlyToCompleteIt() {
        // This account has no health record; the intent carries both doc_id and group_id so the
        // same intent fits either form screen.
        MainActivity main = loginAs("13900139000", "test123");
        for (Class<? extends Activity> screen : Arrays.asList(DoctorAddActivity.class, GroupAddActivity.class)) {
            Activity add = launch(screen, new Intent(main, screen).putExtra("doc_id", "2").putExtra("group_id", "2"));
            waitForToast("未填写健康档案");
            // Without a record, sending is hidden and only the complete-record button leads on, to
            // the health record screen.
            assertEquals(View.GONE, add.findViewById(R.id.bt_sent).getVisibility());
            click(add, R.id.bt_complete_healthrecord);
            follow(HealthRecordActivity.class);
        }
    }

    /** The area's screens that no job above reaches (older or orphaned ones), with the extras their callers pass. */
    @Test
    public void otherScreensOfTheAreaOpen() throws Exception {
        MainActivity main = loginToMain();
        openRecommendedGroups(main).finish();
        String[][] screens = {{"actshouye.DoctorDetailPhoneActivity", "doc_id", "1"},
                {"actconsule.FriendAndGroupChooseActivity", "remove", "doctor_1"},
                {"actconsule.GroupDetailsActivity", "huanxin_id", "146000000000001"},
                {"actconsule.GroupMemberChooseActivity", "group_id", "1"}, {"actconsule.GroupMembersActivity", "group_id", "1"}};
        // Each entry names a class under the app package, one extra and its value; the class is
        // loaded by that name and launched with the intent.
        for (String[] screen : screens) {
            Intent intent = new Intent().setClassName(main, "com.sydenix.ubreath.patient." + screen[0]).putExtra(screen[1], screen[2]);
            @SuppressWarnings("unchecked") Activity a = launch((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
            // After 1.5 s of queued work each screen must still be open, so neither its loading
            // nor its extras closed it.
            idleFor(1500);
            assertFalse(screen[0], a.isFinishing());
        }
    }
}
