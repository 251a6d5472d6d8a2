/*
 * One Robolectric walk on a 360×740 dp screen, from the splash through the guide, login, all five
 * tabs, the PEF diary and the share popup of the asthma plan. Each checked control goes through
 * assertOnScreen, and each step forward goes through touch. touch sends a down/up pair to the
 * window root at the view's centre, so a view drawn over the target would take the touch instead
 * and fail the step. Each touch changes which activity or tab is showing, so the steps must stay
 * in this order.
 */
package com.sydenix.ubreath.patient;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.sydenix.ubreath.patient.actshouye.AsthmaPlanDescriptionActivity;
import com.sydenix.ubreath.patient.actshouye.fengliusuActivity;
import com.sydenix.ubreath.patient.actuser.LoginActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens on a phone of 360 by 740 dp, drawn as the phone draws them: from the start, a finger
 * goes through the guide, the login screen, each tab and on into two screens, and every control on
 * the way must be on the screen, larger than 0 px and reached by the touch.
 */
@Config(qualifiers = "w360dp-h740dp")
public class ScreenWalkTest extends AppTestBase {

    @Test
    public void walkFromTheStart_eachControlIsOnScreenAndTakesATouch() {
        launch(StartActivity.class);
        // Runs the start screen's timers for 3.1 s until it hands over to the guide.
        idleFor(3100);
        GuideActivity guide = follow(GuideActivity.class);
        guide.onWindowFocusChanged(true); // the phone hands the laid-out window its focus
        ImageView page = (ImageView) guide.findViewById(R.id.vp_guide).findViewById(R.id.iv_guide);
        assertOnScreen(page);
        assertNotNull("the guide page shows no picture", page.getDrawable());
        touch(guide.findViewById(R.id.tv_skip));

        LoginActivity login = follow(LoginActivity.class);
        for (int id : new int[]{R.id.login_dontlogin, R.id.det_phone, R.id.det_password, R.id.login_forgetpass_text, R.id.login_toregister}) {
            assertOnScreen(login.findViewById(id));
        }
        touch(login.findViewById(R.id.login_hideboard_lay)); // the room below the form puts the keyboard away
        touch(login.findViewById(R.id.login_autologin_lay));
        assertOnScreen(login.findViewById(R.id.login_autologin_img));
        type(login, R.id.det_phone, PHONE);
        type(login, R.id.det_password, PASSWORD);
        touch(login.findViewById(R.id.login_button));
        waitFor("login", login::isFinishing);
        MainActivity main = follow(MainActivity.class);
        settle();

        int[][] tabs = {
                {R.id.tv_tab_home, R.id.ll_scancode, R.id.ll_desensitization, R.id.ll_pef, R.id.ll_medicine_record, R.id.ll_clinic_remind, R.id.rl_questionnaire},
                {R.id.tv_tab_doctor, R.id.lv_doctor},
                {R.id.tv_tab_consule, R.id.iv_qrcode_scan, R.id.sv_consule, R.id.rl_response, R.id.rl_my_doctor},
                {R.id.tv_tab_knowledge, R.id.tv_knowledge_type0, R.id.tv_knowledge_type3, R.id.vp_knowledge},
                {R.id.tv_tab_me, R.id.rl_header, R.id.rl_health_record, R.id.rl_asthma_desc, R.id.rl_setting, R.id.rl_more}};
        // The tabs are visited from the last to the first, so every tap changes the tab and the
        // walk ends on home, where the ll_pef entry touched below is shown.
        for (int tab = 4; tab >= 0; tab--) {
            touch(main.findViewById(tabs[tab][0]));
            assertEquals(tab, main.mViewPager.getCurrentItem());
            // The view is taken from the pager adapter's fragment for that tab, so only the shown
            // tab's controls are checked.
            View shown = ((MyFragmentPagerAdapter) main.mViewPager.getAdapter()).getItem(tab).getView();
            for (int i = 1; i < tabs[tab].length; i++) {
                assertOnScreen(shown.findViewById(tabs[tab][i]));
            }
        }
        assertOnScreen(main.findViewById(R.id.tv_main_unread)); // the seeded account has unread messages

        touch(main.findViewById(R.id.ll_pef));
        fengliusuActivity pef = follow(fengliusuActivity.class);
        for (int id : new int[]{R.id.fengliusu_back, R.id.fengliusu_pef_edit, R.id.tv_save, R.id.fengliusu_dyspnea_text, R.id.fengliusu_cough_text}) {
            assertOnScreen(pef.findViewById(id));
        }

        touch(main.findViewById(R.id.tv_tab_me));
        touch(main.findViewById(R.id.rl_asthma_desc));
        AsthmaPlanDescriptionActivity plan = follow(AsthmaPlanDescriptionActivity.class);
        touch(plan.findViewById(R.id.iv_share));
        View share = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int id : new int[]{R.id.ll_share2weixin, R.id.ll_share2moments, R.id.ll_share2qq, R.id.ll_share2message, R.id.tv_cancel}) {
            assertOnScreen(share.findViewById(id));
        }
    }

    private static String name(View v) {
        // Uses the id's resource name when the view has an id, so failure messages name the
        // control; otherwise it falls back to toString.
        return v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : v.toString();
    }

    /** Shown, larger than 0 px and wholly inside its window. */
    private static void assertOnScreen(View v) {
        assertNotNull(v);
        assertTrue(name(v) + " is not shown", v.isShown());
        assertTrue(name(v) + " is 0 px", v.getWidth() > 0 && v.getHeight() > 0);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        View window = v.getRootView();
        // Both corners must lie inside the root view. A view partly below the 740 dp window or
        // left of it fails the test.
        assertTrue(name(v) + " is off the screen", at[0] >= 0 && at[1] >= 0
                && at[0] + v.getWidth() <= window.getWidth() && at[1] + v.getHeight() <= window.getHeight());
    }

    /** A finger taps the middle of the view; what lies on top there gets the touch. */
    private static void touch(View v) {
        assertOnScreen(v);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The tap lands at the view's centre in window coordinates, the same point for the down
        // and the up event.
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        View window = v.getRootView();
        long t = SystemClock.uptimeMillis();
        boolean[] reached = {false};
        // The spy returns false, so the view's own touch handling still runs after it is marked as
        // reached.
        View.OnTouchListener spy = (view, event) -> {
            reached[0] = true;
            return false;
        };
        // Any OnTouchListener that v already had is replaced for this tap and left null
        // afterwards.
        v.setOnTouchListener(spy);
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        v.setOnTouchListener(null);
        assertTrue(name(v) + " is not reached by a touch", reached[0]);
        // 300 ms lets clicks and started screens settle before the next step.
        idleFor(300);
    }
}
