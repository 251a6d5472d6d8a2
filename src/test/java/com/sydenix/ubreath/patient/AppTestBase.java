/*
 * Runs the app end to end under Robolectric. Each test starts from a reset stub server with camera
 * and storage permissions granted, then launches activities, follows the intents the app starts
 * and drives views by click, type and touch. Every launched controller is kept so the after-method
 * can let background work settle and then tear the activities down. The main looper is idled after
 * each action, and waitFor polls against a wall-clock limit because HTTP and AsyncTask work runs
 * on real threads outside the paused looper. loginAs chains these helpers into the full login path
 * that most tests begin with.
 */
package com.sydenix.ubreath.patient;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sydenix.ubreath.patient.widget.DeleteEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import stubserver.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as the phone would: launches activities from the intents the app starts, clicks,
 * types, and idles the main looper while the app talks to the replacement server on its threads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public abstract class AppTestBase {
    /**
     * Credentials of the default account that loginToMain logs in with.
     */
    public static final String PHONE = "13800138000";
    public static final String PASSWORD = "abc123";
    protected AppServer server;
    /**
     * Every controller launched during the test, in launch order, so closeActivities can pause,
     * stop and destroy each one.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void resetServer() {
        // The server is reset before every test so state left by an earlier test does not leak
        // into this one.
        server = TestApp.server();
        server.reset();
        // The user has answered the app's permission requests with yes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void closeActivities() {
        try {
            settle(); // calls still in flight would land in the next test's app
        } catch (AssertionError ignored) {
            // a test that failed may leave the app busy
        }
        // Controllers are torn down in launch order. One that the app already finished throws, and
        // that is swallowed so the rest still close.
        for (ActivityController<?> c : controllers) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already destroyed by the app
            }
        }
    }

    /** Launches an activity as the launcher or another app would. */
    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() drives the activity through create, start, post-create, resume and visible. The
        // idle that follows lets work posted from those callbacks run before the activity is
        // returned.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        idle();
        return c.get();
    }

    protected <T extends Activity> T launch(Class<T> type) {
        // A bare intent naming only the component, as a launcher would send.
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Opens the next activity the app started, which must be of the given type. */
    protected <T extends Activity> T follow(Class<T> type) {
        Intent intent = nextStarted();
        // nextStarted pops the intent from the application's queue, so each call consumes one. The
        // class check makes a wrong screen fail here rather than later in the test.
        assertNotNull("no activity was started, expected " + type.getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return launch(type, intent);
    }

    protected Intent nextStarted() {
        // Idling first lets a start request posted to the looper reach the queue. The result is
        // null when nothing was started.
        idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Hands a finished activity's result back to the activity that started it for a result. */
    protected void returnResult(Activity child, Activity parent) {
        idle();
        // receiveResult matches the child's own intent against the parent's start-for-result
        // requests to find the request code. It delivers the code and data the child set, so the
        // parent's onActivityResult runs before the final idle.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        // Advances the looper's fake clock by millis and runs everything that falls due, for work
        // posted with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the condition holds, while the app's HTTP threads work. */
    protected static void waitFor(String what, Callable<Boolean> condition) {
        // The looper clock is paused, so the ten-second limit uses the real clock while background
        // threads run. Each round idles, checks the condition, then sleeps 20 ms.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Only exceptions from the condition or the sleep are wrapped here. The AssertionError
            // from fail is an Error, so it passes through unchanged.
            throw new AssertionError(e);
        }
    }

    /** The first view under v (v included) that matches, or null. */
    protected static View find(View v, Predicate<View> p) {
        // Depth-first and pre-order: a parent is tested before its children, and children in index
        // order, so the first match in layout order wins.
        if (p.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), p);
            if (found != null) return found;
        }
        return null;
    }

    /** The shown text view under root that reads text, or null. */
    protected static View shown(View root, String text) {
        // Matches exact text only, and only views whose whole ancestry is visible, so hidden
        // copies of the same text are skipped.
        return find(root, v -> v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString()));
    }

    /** Waits until the app's HTTP and task threads have been quiet for a while. */
    protected static void settle() {
        java.util.concurrent.ThreadPoolExecutor http = (java.util.concurrent.ThreadPoolExecutor) com.sydenix.ubreath.patient.core.HttpClientManager.httpExecutor;
        java.util.concurrent.ThreadPoolExecutor tasks = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        // The one-element array lets the lambda keep a count across polls. A round is quiet when
        // both pools have no active thread and an empty queue. Any busy round resets the count,
        // and six quiet polls in a row are needed, about 100 ms with the sleeps in between, so a
        // task that queues another just after finishing is not missed.
        int[] quiet = {0};
        waitFor("server calls", () -> {
            boolean idle = http.getActiveCount() == 0 && http.getQueue().isEmpty() && tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty();
            quiet[0] = idle ? quiet[0] + 1 : 0;
            return quiet[0] > 5;
        });
    }

    /** A finger scrolls the list to its top (or end), drags on further down (or up) and lets go. */
    protected static void drag(View target, android.widget.ListView list, boolean down) {
        try { // a finger on the screen puts the window in touch mode
            // getViewRootImpl and touchModeChanged are hidden framework methods, so they are
            // reached by reflection.
            Object root = android.view.View.class.getMethod("getViewRootImpl").invoke(list);
            root.getClass().getMethod("touchModeChanged", boolean.class).invoke(root, true);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // First scrolls all the way to the edge the gesture starts from: for a downward pull, to
        // the top, where canScrollList(-1) turns false; for an upward pull, to the end.
        while (list.canScrollList(down ? -1 : 1)) {
            list.scrollListBy(down ? -200 : 200);
            idleFor(20);
        }
        long t = android.os.SystemClock.uptimeMillis();
        // The finger starts 10 px inside one edge of target and ends 10 px inside the other.
        // Events are DOWN at i=0, MOVE for i=1..6 and UP at i=7, 10 ms apart, with y moving in
        // sixths and held at the end for UP. With height 110 and down, y goes 10, 25, 40, …, 100,
        // then 100.
        float from = down ? 10 : target.getHeight() - 10;
        float to = down ? target.getHeight() - 10 : 10;
        for (int i = 0; i <= 7; i++) {
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : i == 7 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            target.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, action, 10, from + (to - from) * Math.min(i, 6) / 6, 0));
            idleFor(20);
        }
        // A further second on the fake clock lets work posted after the release run.
        idleFor(1000);
    }

    protected static void waitForToast(final String text) {
        waitFor("toast \"" + text + "\"", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the latest toast is compared, so an earlier toast with the same text can
                // satisfy the wait at once.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        // The resource entry name in the message shows which id was missing.
        assertNotNull("no view " + a.getResources().getResourceEntryName(id), v);
        v.performClick();
        idle();
    }

    protected static void type(Activity a, int id, String text) {
        View v = a.findViewById(id);
        // Any view with that id that is not a DeleteEditText must be an EditText, or the cast
        // throws. No idle follows, because text watchers run synchronously inside setText.
        if (v instanceof DeleteEditText) {
            ((DeleteEditText) v).setText(text);
        } else {
            ((EditText) v).setText(text);
        }
    }

    protected static String text(Activity a, int id) {
        // Throws if the id is not a TextView on this activity.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Logs in through the login screen, as a user does, and opens the main screen. */
    protected MainActivity loginToMain() {
        return loginAs(PHONE, PASSWORD);
    }

    protected MainActivity loginAs(String phone, String password) {
        com.sydenix.ubreath.patient.actuser.LoginActivity login = launch(com.sydenix.ubreath.patient.actuser.LoginActivity.class);
        type(login, R.id.det_phone, phone);
        type(login, R.id.det_password, password);
        click(login, R.id.login_button);
        // isFinishing is polled because the login request runs on background threads. MainActivity
        // must be the next intent started after it.
        waitFor("login", () -> login.isFinishing());
        MainActivity main = follow(MainActivity.class);
        settle(); // the user waits for the tabs to load
        return main;
    }
}
