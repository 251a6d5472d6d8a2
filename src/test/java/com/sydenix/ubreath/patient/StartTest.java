/*
 * Drives the app's start screen, version guide and login form under Robolectric, and checks which
 * activity each path ends in. Each test first writes the "guide" and "login" shared preferences
 * that StartActivity reads, then launches it, so those writes must come before launch. With
 * nothing written, as in job02, the guide appears. The chat checks use the in-memory
 * EMChatManager, whose isConnected turns true only after a login.
 */
package com.sydenix.ubreath.patient;

import android.content.Context;
import android.content.SharedPreferences;

import com.easemob.chat.EMChatManager;
import com.sydenix.ubreath.patient.actuser.LoginActivity;
import com.sydenix.ubreath.patient.util.CommonUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 1-3: open the app, the guide of a new version, log in. */
public class StartTest extends AppTestBase {

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static void markGuideSeen() throws Exception {
        // Storing the running APK's version code under "version" marks the guide as seen; job02
        // skips this call and so gets the guide.
        prefs("guide").edit().putString("version", CommonUtils.getApkVersionCode(RuntimeEnvironment.getApplication())).commit();
    }

    private static void storeAccount(String password) {
        // islogin true with a phone and the generatePassword form of the password is what the
        // start screen turns into an automatic login; passing a password other than PASSWORD makes
        // the server refuse it.
        prefs("login").edit().putBoolean("islogin", true).putString("phone", PHONE)
                .putString("password", CommonUtils.generatePassword(password)).commit();
    }

    @Test
    public void job01_openTheApp_notLoggedIn_showsLoginAfterSplash() throws Exception {
        markGuideSeen();
        launch(StartActivity.class);
        idleFor(2000);
        // Nothing is started after 2000 ms and LoginActivity follows after 1100 ms more, which
        // keeps the splash delay between 2000 and 3100 ms.
        assertNull(nextStarted());
        idleFor(1100);
        follow(LoginActivity.class);
    }

    @Test
    public void job01_openTheApp_storedAccount_opensMain() throws Exception {
        markGuideSeen();
        storeAccount(PASSWORD);
        launch(StartActivity.class);
        waitFor("chat login", () -> EMChatManager.getInstance().isConnected());
        idleFor(3100);
        follow(MainActivity.class);
    }

    @Test
    public void job01_openTheApp_refusedPassword_opensLogin() throws Exception {
        markGuideSeen();
        storeAccount("changed1");
        StartActivity start = launch(StartActivity.class);
        waitFor("auto login refused", () -> {
            // Idling inside the condition lets time pass between checks, so the refused login's
            // answer can arrive and finish StartActivity.
            idleFor(500);
            return start.isFinishing();
        });
        follow(LoginActivity.class);
    }

    @Test
    public void job02_newVersion_showsGuideThenLogin() throws Exception {
        launch(StartActivity.class);
        idleFor(3100);
        GuideActivity guide = follow(GuideActivity.class);
        click(guide, R.id.tv_skip);
        assertEquals(CommonUtils.getApkVersionCode(guide), prefs("guide").getString("version", null));
        follow(LoginActivity.class);
    }

    @Test
    public void job03_login_checksFieldsAndServerAnswer() {
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.login_button);
        assertEquals("账号不能为空", ShadowToast.getTextOfLatestToast());
        type(login, R.id.det_phone, PHONE);
        click(login, R.id.login_button);
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());

        type(login, R.id.det_password, "wrong99");
        click(login, R.id.login_button);
        // Any toast other than the empty-password one counts as the refusal; its text is not
        // checked.
        waitFor("refusal", () -> ShadowToast.getTextOfLatestToast() != null
                && !"密码不能为空".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(prefs("login").getBoolean("islogin", false));

        type(login, R.id.det_password, PASSWORD);
        click(login, R.id.login_button);
        waitFor("login", login::isFinishing);
        follow(MainActivity.class);
        assertTrue(prefs("login").getBoolean("islogin", false));
        assertTrue(EMChatManager.getInstance().isConnected());
    }
}
