/*
 * Drives the account screens end to end under Robolectric. Each test launches an activity, types
 * and clicks through it with the inherited helpers, and follows the activities it starts. Outcomes
 * are checked through toasts, the "login" preference file, the app's HTTP client and rows dumped
 * from the server's tables. Wizard tests replace the shared in-memory health record first, because
 * later assertions read it directly.
 */
package com.sydenix.ubreath.patient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;

import com.easemob.chat.EMChatManager;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.sydenix.ubreath.patient.actme.AboutUsActivity;
import com.sydenix.ubreath.patient.actme.SettingActivity;
import com.sydenix.ubreath.patient.actme.SettingRevirsepassActivity;
import com.sydenix.ubreath.patient.actuser.LoginActivity;
import com.sydenix.ubreath.patient.actuser.ServiceAgreementActivity;
import com.sydenix.ubreath.patient.actuser.bandphoneActivity;
import com.sydenix.ubreath.patient.actuser.findpass1Activity;
import com.sydenix.ubreath.patient.actuser.findpass2Activity;
import com.sydenix.ubreath.patient.actuser.huanzheBirthdayActivity;
import com.sydenix.ubreath.patient.actuser.huanzheHeightActivity;
import com.sydenix.ubreath.patient.actuser.huanzheSexActivity;
import com.sydenix.ubreath.patient.actuser.huanzheWeightActivity;
import com.sydenix.ubreath.patient.actuser.registerActivity;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.HealthRecordInfoManager;
import com.sydenix.ubreath.patient.core.data.DoctorInfo;
import com.sydenix.ubreath.patient.core.data.HealthRecordInfo;
import com.sydenix.ubreath.patient.util.CommonUtils;
import com.sydenix.ubreath.patient.util.StateCode;
import com.sydenix.ubreath.patient.widget.PickerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4-14: remember flag, guest, register, agreement, patient data, passwords, settings, session. */
public class AccountTest extends AppTestBase {
    /**
     * Phone number for fresh registrations; the registration tests look up its users row
     * afterwards.
     */
    private static final String NEW_PHONE = "13600136000";

    private static SharedPreferences prefs(String name) {
        // The tests read the app's login state from the private file named "login": remember,
        // islogin, password and huanxin_id.
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Server state of a call made with the app's own HTTP client (its session cookie). */
    private static String appCall(String action, String... kv) throws Exception {
        // The empty field gives the form at least one part even when kv is empty, as in the
        // get_mydetail calls.
        FormEncodingBuilder form = new FormEncodingBuilder().add("_", "");
        // kv alternates names and values; with an odd length, kv[i + 1] runs past the end and
        // throws.
        for (int i = 0; i < kv.length; i += 2) {
            form.add(kv[i], kv[i + 1]);
        }
        Request r = new Request.Builder().url(AirApplication.URL + "/Home/User/" + action).post(form.build()).build();
        // Only the reply's state field is returned; the tests compare it with "0" and "10001".
        return new JSONObject(AirApplication.getInstance().getclient().newCall(r).execute().body().string()).getString("state");
    }

    /**
     * Returns the first dumped row whose field, read as a string, equals the value's string form,
     * so numeric ids match too; the test fails when no row does.
     */
    private JSONObject row(String table, String key, Object value) throws Exception {
        JSONArray rows = new JSONArray(server.dump(table));
        for (int i = 0; i < rows.length(); i++) {
            if (String.valueOf(value).equals(rows.getJSONObject(i).optString(key))) {
                return rows.getJSONObject(i);
            }
        }
        throw new AssertionError("no " + table + " row with " + key + "=" + value);
    }

    private static void clickAndToast(Activity a, int id, String toast) {
        // Earlier toasts are cleared so the wait can only be met by a toast this click produced.
        ShadowToast.reset();
        click(a, id);
        waitForToast(toast);
    }

    private SettingActivity openSettings() {
        // Logs in through the inherited helper, switches to the "me" tab and opens settings from
        // there.
        MainActivity main = loginToMain();
        click(main, R.id.tv_tab_me);
        click(main, R.id.rl_setting);
        return follow(SettingActivity.class);
    }

    /** Login → 注册 → code from the SMS stand-in → 注册; the screen closes with RESULT_OK. */
    private registerActivity register(LoginActivity login, String phone, String password) {
        click(login, R.id.login_toregister);
        registerActivity reg = follow(registerActivity.class);
        type(reg, R.id.det_phone, phone);
        // The code is requested, and its toast awaited, before it is read, so the server has a
        // code for this phone.
        clickAndToast(reg, R.id.register_getcode, "验证码已发送");
        type(reg, R.id.det_password, password);
        type(reg, R.id.register_phone_code, server.smsCode(phone));
        click(reg, R.id.register_button);
        // Registration finishes asynchronously, so the test waits for the screen to close rather
        // than checking at once.
        waitFor("registered", reg::isFinishing);
        return reg;
    }

    /** The user turns a wheel to the value and lets go. */
    private static void pick(PickerView picker, String value) {
        // setSelected only moves the wheel; a touch that lands and lifts at one point half a
        // second later then acts as the release.
        picker.setSelected(value);
        long t = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 50, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 10, 50, 0));
    }

    @Test
    public void job04_rememberLoginChoice() {
        LoginActivity login = launch(LoginActivity.class);
        // The check mark starts hidden, a tap saves remember=true, and a fresh login screen
        // restores the mark from that flag.
        assertEquals(View.GONE, login.findViewById(R.id.login_autologin_img).getVisibility());
        click(login, R.id.login_autologin_lay);
        assertTrue(prefs("login").getBoolean("remember", false));
        LoginActivity again = launch(LoginActivity.class);
        assertEquals(View.VISIBLE, again.findViewById(R.id.login_autologin_img).getVisibility());
        click(again, R.id.login_autologin_lay);
        // The default passed is true, so a missing key fails this check rather than passing as
        // false.
        assertFalse(prefs("login").getBoolean("remember", true));
        assertEquals(View.GONE, again.findViewById(R.id.login_autologin_img).getVisibility());
    }

    @Test
    public void job05_browseWithoutAccount() {
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.login_dontlogin);
        MainActivity main = follow(MainActivity.class);
        // A guest has no login flag and no chat connection.
        assertFalse(prefs("login").getBoolean("islogin", false));
        assertFalse(EMChatManager.getInstance().isConnected());
        settle(); // the tabs load as for anyone; the guest stays on the main screen
        // Drains every activity started meanwhile and fails if any of them is the login screen.
        for (Intent i; (i = nextStarted()) != null; ) assertNotEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
        click(main, R.id.tv_tab_doctor);
        AdapterView<?> doctors = (AdapterView<?>) main.findViewById(R.id.lv_doctor);
        waitFor("a recommended doctor", () -> {
            for (int i = 0; i < doctors.getCount(); i++) {
                // The instanceof check keeps the name lookup to DoctorInfo entries.
                if (doctors.getItemAtPosition(i) instanceof DoctorInfo && "王医生".equals(((DoctorInfo) doctors.getItemAtPosition(i)).getName())) return true;
            }
            return false;
        });
        click(main, R.id.tv_tab_knowledge);
        waitFor("an article", () -> shown(main.getWindow().getDecorView(), "认识支气管哮喘") != null);
    }

    @Test
    public void job06_registerWithSmsCode() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.login_toregister);
        registerActivity reg = follow(registerActivity.class);
        // An empty phone is refused before any request is made.
        click(reg, R.id.register_getcode);
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
        type(reg, R.id.det_phone, NEW_PHONE);
        clickAndToast(reg, R.id.register_getcode, "验证码已发送");
        String code = server.smsCode(NEW_PHONE);
        // The button label turns into a two-digit countdown once a code has been sent.
        waitFor("countdown", () -> text(reg, R.id.register_getcode).matches("\\d\\d秒后重新发送"));
        click(reg, R.id.register_getcode);
        assertEquals("locked for 60 s: no second request", View.GONE, reg.findViewById(R.id.register_progress).getVisibility());

        click(reg, R.id.register_button);
        assertEquals("账号密码不能为空", ShadowToast.getTextOfLatestToast());
        // "abc 12" is six characters long, so only the space can cause the refusal.
        type(reg, R.id.det_password, "abc 12");
        click(reg, R.id.register_button);
        assertEquals("密码不少于六位数，且不能包含空格", ShadowToast.getTextOfLatestToast());
        type(reg, R.id.det_password, "newpw1");
        click(reg, R.id.register_button);
        assertEquals("手机验证码不能为空", ShadowToast.getTextOfLatestToast());
        // Picks a six-digit code that differs from the real one whichever it is, so the server
        // must refuse it with 10004.
        type(reg, R.id.register_phone_code, code.equals("111111") ? "222222" : "111111");
        clickAndToast(reg, R.id.register_button, StateCode.codemean(10004));
        // A refused code keeps the screen open for another try.
        assertFalse(reg.isFinishing());

        type(reg, R.id.register_phone_code, code);
        click(reg, R.id.register_button);
        waitFor("registered", reg::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        // row throws when the phone is missing, so this line checks that the account was created.
        row("users", "phone", NEW_PHONE);
        assertTrue(prefs("login").getBoolean("islogin", false));
        // The stored password is the generated form of the typed one, not the plain text.
        assertEquals(CommonUtils.generatePassword("newpw1"), prefs("login").getString("password", null));
    }

    @Test
    public void job07_readServiceAgreement() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.login_toregister);
        registerActivity reg = follow(registerActivity.class);
        click(reg, R.id.ll_service_agreement);
        ServiceAgreementActivity page = follow(ServiceAgreementActivity.class);
        // The URL is read from what the WebView last loaded, not from the layout.
        String url = shadowOf((WebView) page.findViewById(R.id.wb_service_agreement)).getLastLoadedUrl();
        assertEquals(AirApplication.URL + "/index.php/Home/Index/fuwuxieyi.html", url);
        // The same URL is fetched with the app's client, to check the page is really served with
        // the expected heading.
        String html = AirApplication.getInstance().getclient().newCall(new Request.Builder().url(url).build())
                .execute().body().string();
        assertTrue(html.contains("服务协议"));
    }

    @Test
    public void job08_fillPatientDataAfterRegistering() throws Exception {
        HealthRecordInfoManager.mHealthRecordInfo = new HealthRecordInfo(null); // a fresh process
        LoginActivity login = launch(LoginActivity.class);
        // The finished registration screen's RESULT_OK is handed back to login, which then closes
        // and opens the first wizard step.
        returnResult(register(login, NEW_PHONE, "newpw1"), login);
        assertTrue(login.isFinishing());
        huanzheSexActivity sex = follow(huanzheSexActivity.class);
        click(sex, R.id.ll_female);
        click(sex, R.id.tv_next);
        huanzheHeightActivity height = follow(huanzheHeightActivity.class);
        // Lets the rulers lay out and reach their defaults before they are read.
        idleFor(300);
        assertEquals("170.0", text(height, R.id.huanzhexinxi_height_height_text));
        // The ruler reads 250 minus the offset divided by 10, so scrolling up 50 px takes 170 to
        // 175.
        height.findViewById(R.id.vruler).scrollBy(0, -50);
        assertEquals("175.0", text(height, R.id.huanzhexinxi_height_height_text));
        click(height, R.id.tv_next);
        huanzheWeightActivity weight = follow(huanzheWeightActivity.class);
        idleFor(300);
        // The weight ruler reads the offset divided by 10, so 20 px to the right takes its default
        // of 60 to 62.
        weight.findViewById(R.id.sv_weight).scrollBy(20, 0);
        assertEquals("62.0", text(weight, R.id.huanzhexinxi_weight_weight_text));
        click(weight, R.id.tv_next);
        huanzheBirthdayActivity birthday = follow(huanzheBirthdayActivity.class);
        pick((PickerView) birthday.findViewById(R.id.pv_year), "1990");
        pick((PickerView) birthday.findViewById(R.id.pv_month), "5");
        pick((PickerView) birthday.findViewById(R.id.pv_date), "20");
        click(birthday, R.id.tv_next);
        waitFor("main screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // Both flags must be set on the main-screen intent, so the wizard screens are cleared from
        // the task.
        int clearTask = Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK;
        assertEquals("the wizard is closed", clearTask, shadowOf(RuntimeEnvironment.getApplication())
                .peekNextStartedActivity().getFlags() & clearTask);
        follow(MainActivity.class);

        Calendar cal = Calendar.getInstance();
        // The birthday is stored in seconds; it is turned into milliseconds and read back in local
        // time.
        cal.setTimeInMillis(HealthRecordInfoManager.mHealthRecordInfo.getBirthday() * 1000L);
        assertEquals("1990-5-20", cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DATE));
        JSONObject rec = row("healthrecords", "user_id", row("users", "phone", NEW_PHONE).get("id"));
        // Female is stored as 1; the default male shows up as 0 in the refused-code test.
        assertEquals(1, rec.getInt("sex"));
        assertEquals(175, rec.getInt("height"));
        assertEquals(62, rec.getInt("weight"));
        // Both sides are in seconds: the Calendar milliseconds are divided by 1000.
        assertEquals(cal.getTimeInMillis() / 1000, rec.getLong("birth"));
    }

    @Test
    public void job09_resetForgottenPassword() {
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.login_forgetpass_text);
        findpass1Activity step1 = follow(findpass1Activity.class);
        click(step1, R.id.findpass1_getcode);
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
        type(step1, R.id.det_phone, PHONE);
        clickAndToast(step1, R.id.findpass1_getcode, "发送验证码成功");
        String code = server.smsCode(PHONE);
        click(step1, R.id.findpass1_button);
        assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());
        // Same trick as in registration: a code that is surely wrong must come back as 10004.
        type(step1, R.id.findpass1_code, code.equals("111111") ? "222222" : "111111");
        clickAndToast(step1, R.id.findpass1_button, StateCode.codemean(10004));
        type(step1, R.id.findpass1_code, code);
        click(step1, R.id.findpass1_button);
        // Step one closes itself once the code is accepted and opens step two.
        waitFor("step 2", step1::isFinishing);

        findpass2Activity step2 = follow(findpass2Activity.class);
        click(step2, R.id.findpass2_button);
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        // "new-pw1" is long enough and has no space, yet gets the same format toast, so a hyphen
        // is refused too.
        type(step2, R.id.det_password, "new-pw1");
        click(step2, R.id.findpass2_button);
        assertEquals("密码不少于六位数，且不能包含空格", ShadowToast.getTextOfLatestToast());
        type(step2, R.id.det_password, "newpw1");
        clickAndToast(step2, R.id.findpass2_button, "修改密码成功");
        assertTrue(step2.isFinishing());

        // The login screen is still open beneath the finished steps and must accept the new
        // password.
        type(login, R.id.det_phone, PHONE);
        type(login, R.id.det_password, "newpw1");
        click(login, R.id.login_button);
        waitFor("login with the new password", login::isFinishing);
        follow(MainActivity.class);
    }

    @Test
    public void job10_changePasswordInSettings() throws Exception {
        SettingActivity settings = openSettings();
        click(settings, R.id.setting_revirsepass_lay);
        SettingRevirsepassActivity change = follow(SettingRevirsepassActivity.class);
        // The checks run in a fixed order: missing old password, missing new password, new equal
        // to old, bad format, and only then the server.
        click(change, R.id.setting_revirsepass_button);
        assertEquals("请输入原密码", ShadowToast.getTextOfLatestToast());
        type(change, R.id.det_old_password, "wrong99");
        click(change, R.id.setting_revirsepass_button);
        assertEquals("请输入新密码", ShadowToast.getTextOfLatestToast());
        type(change, R.id.det_new_password, "wrong99");
        click(change, R.id.setting_revirsepass_button);
        assertEquals("新密码与旧密码一致", ShadowToast.getTextOfLatestToast());
        type(change, R.id.det_new_password, "new pw");
        click(change, R.id.setting_revirsepass_button);
        assertEquals("密码不少于六位数，且不能包含空格", ShadowToast.getTextOfLatestToast());
        type(change, R.id.det_new_password, "newpw1");
        // Only the server knows the old password is wrong; it answers 10007 and the screen stays
        // open.
        clickAndToast(change, R.id.setting_revirsepass_button, StateCode.codemean(10007));
        assertFalse(change.isFinishing());

        // Correcting only the old password, with the new one still typed, succeeds and closes the
        // screen.
        type(change, R.id.det_old_password, PASSWORD);
        clickAndToast(change, R.id.setting_revirsepass_button, "密码修改成功");
        assertTrue(change.isFinishing());
        assertEquals(CommonUtils.generatePassword("newpw1"), prefs("login").getString("password", null));
        // The local copy and the server row hold the same generated form.
        assertEquals(CommonUtils.generatePassword("newpw1"), row("users", "phone", PHONE).getString("password"));
    }

    @Test
    public void job11_logout() throws Exception {
        SettingActivity settings = openSettings();
        // The main screen is kept before logging out, to check that logout finishes it as well.
        MainActivity main = MainActivity.instance;
        click(settings, R.id.setting_logout);
        waitFor("logged out", settings::isFinishing);
        follow(LoginActivity.class);
        assertTrue(main.isFinishing());
        assertFalse(EMChatManager.getInstance().isConnected());
        assertFalse(prefs("login").getBoolean("islogin", true));
        // A call with the app's own client, after logout, gets 10001, so the server session really
        // ended and not only the local state.
        assertEquals("server session ended", "10001", appCall("get_mydetail"));
    }

    @Test
    public void job12_clearLocalCache() {
        SettingActivity settings = openSettings();
        // Waits until doctors and the chat id are cached, so clearing has something to remove.
        waitFor("my doctors cached", () -> !ClientManager.getIntance().getMyDoctors().isEmpty()
                && prefs("login").getString("huanxin_id", null) != null);
        settle();
        click(settings, R.id.setting_cache_lay);
        assertEquals("清除成功", ShadowToast.getTextOfLatestToast());
        assertTrue(ClientManager.getIntance().getMyDoctors().isEmpty());
        assertNull(prefs("login").getString("huanxin_id", null));
        // Clearing the cache leaves the user logged in.
        assertTrue(prefs("login").getBoolean("islogin", false));
    }

    @Test
    public void job13_aboutUsCallsTheHotline() {
        SettingActivity settings = openSettings();
        click(settings, R.id.setting_aboutus_lay);
        AboutUsActivity about = follow(AboutUsActivity.class);
        click(about, R.id.tv_phone);
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dialled number is exactly the hotline text shown on the page.
        assertEquals("tel:" + text(about, R.id.tv_phone), call.getDataString());
    }

    /** Logs in on the login screen; the change happens on the server before the main screen opens. */
    private void loginThenOnServer(Runnable change) {
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.det_phone, PHONE);
        type(login, R.id.det_password, PASSWORD);
        click(login, R.id.login_button);
        waitFor("login", login::isFinishing);
        // The change runs after the login screen closes but before the main screen exists, so the
        // main screen starts with a session the server no longer knows.
        change.run();
        follow(MainActivity.class); // its first calls are answered 10001
    }

    @Test
    public void job14_expiredSession_logsInAgainSilently() {
        // After the reset the stored login still works on the server, so the app is expected to
        // recover without the user.
        loginThenOnServer(server::reset);
        // The app's client gets state "0" again once the app has logged in again by itself.
        waitFor("silent re-login", () -> "0".equals(appCall("get_mydetail")));
        // No screen is started, so the user was never sent to the login page.
        assertNull(nextStarted());
        assertTrue(prefs("login").getBoolean("islogin", false));
    }

    @Test
    public void expiredSession_passwordChangedElsewhere_asksForLogin() {
        loginThenOnServer(() -> {
            server.reset();
            try {
                // After the reset, the password is changed directly on the server through the
                // forgot-password calls, so the app's saved password no longer matches.
                assertEquals("0", appCall("foundpassword_getcode", "phone", PHONE));
                // The new password is sent already generated, in the same form the app stores.
                assertEquals("0", appCall("foundpassword_resetpassword", "phone", PHONE, "code", server.smsCode(PHONE),
                        "password", CommonUtils.generatePassword("other1")));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        waitForToast("密码被修改,请重新登录");
        Intent i = nextStarted();
        assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
        // CLEAR_TASK means the main screen cannot be reached with back.
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(prefs("login").getBoolean("islogin", true));
    }

    @Test
    public void registerCodeRefused_unlocksTheButton_andWizardChecksEachStep() {
        HealthRecordInfoManager.mHealthRecordInfo = new HealthRecordInfo(null);
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.login_toregister);
        registerActivity reg = follow(registerActivity.class);
        type(reg, R.id.det_phone, PHONE);
        // Requesting a code for PHONE is refused with 10002; the button returns to its idle label
        // with no countdown.
        clickAndToast(reg, R.id.register_getcode, StateCode.codemean(10002));
        assertEquals("发送验证码", text(reg, R.id.register_getcode));
        // No code was issued for the number.
        assertNull(server.smsCode(PHONE));
        reg.finish();

        returnResult(register(login, NEW_PHONE, "newpw1"), login);
        huanzheSexActivity sex = follow(huanzheSexActivity.class);
        click(sex, R.id.tv_next); // male is chosen by default
        huanzheHeightActivity height = follow(huanzheHeightActivity.class);
        idleFor(300);
        // An offset of 2500 px reads 250 - 250 = 0, a height the next step refuses.
        height.findViewById(R.id.vruler).scrollTo(0, 250 * 10);
        assertEquals("0.0", text(height, R.id.huanzhexinxi_height_height_text));
        click(height, R.id.tv_next);
        assertEquals("请选择身高", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        // An offset of 800 px reads 170 again, the value checked at the end.
        height.findViewById(R.id.vruler).scrollTo(0, 80 * 10);
        click(height, R.id.tv_next);
        huanzheWeightActivity weight = follow(huanzheWeightActivity.class);
        idleFor(300);
        assertEquals("60.0", text(weight, R.id.huanzhexinxi_weight_weight_text));
        // Offset 0 reads a weight of 0, which is refused; 550 px then gives 55.
        weight.findViewById(R.id.sv_weight).scrollTo(0, 0);
        click(weight, R.id.tv_next);
        assertEquals("请选择体重", ShadowToast.getTextOfLatestToast());
        weight.findViewById(R.id.sv_weight).scrollTo(55 * 10, 0);
        click(weight, R.id.tv_next);
        huanzheBirthdayActivity birthday = follow(huanzheBirthdayActivity.class);

        server.reset(); // the new account is gone: the submit fails
        clickAndToast(birthday, R.id.tv_next, "网络不给力");
        // The progress bar is hidden again after the failure, so the user can retry.
        assertEquals(View.GONE, birthday.findViewById(R.id.pb_watting).getVisibility());
        assertNull(nextStarted());
        // The values chosen in the wizard stay in the in-memory record after the failed submit:
        // 170, 55 and male as 0.
        assertEquals(170, HealthRecordInfoManager.mHealthRecordInfo.getHeight());
        assertEquals(55, HealthRecordInfoManager.mHealthRecordInfo.getWeight());
        assertEquals(0, HealthRecordInfoManager.mHealthRecordInfo.getSex());
    }

    @Test
    public void logoutWithoutNetwork_keepsTheUserIn() {
        SettingActivity settings = openSettings();
        String url = AirApplication.URL;
        // Points the app at a local address so the logout request fails.
        AirApplication.URL = "http://127.0.0.1:1";
        try {
            clickAndToast(settings, R.id.setting_logout, "网络不给力");
        } finally {
            // The URL is restored even if the assertion fails, so later tests still reach the
            // server.
            AirApplication.URL = url;
        }
        // A failed logout changes nothing: both screens stay open, the progress bar is hidden, the
        // login flag is kept and no screen starts.
        assertFalse(settings.isFinishing());
        assertFalse(MainActivity.instance.isFinishing());
        assertEquals(View.GONE, settings.findViewById(R.id.setting_progress).getVisibility());
        assertTrue(prefs("login").getBoolean("islogin", false));
        assertNull(nextStarted());
    }

    @Test
    public void everyAccountScreenOpensWithItsCallersExtras() {
        Class<?>[] screens = {LoginActivity.class, registerActivity.class, ServiceAgreementActivity.class,
                bandphoneActivity.class, findpass1Activity.class, findpass2Activity.class, huanzheSexActivity.class,
                huanzheHeightActivity.class, huanzheWeightActivity.class, huanzheBirthdayActivity.class,
                SettingActivity.class, SettingRevirsepassActivity.class, AboutUsActivity.class};
        for (Class<?> c : screens) {
            // The cast only fits the signature of launch; every listed class is an Activity.
            @SuppressWarnings("unchecked") Class<Activity> type = (Class<Activity>) c;
            // Every screen gets the same phone and code extras, and none may finish itself on
            // launch.
            Intent i = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("phone", PHONE).putExtra("code", "123456");
            assertFalse(c.getSimpleName(), launch(type, i).isFinishing());
        }
    }
}
