/*
 * Launches the splash screen, waits out its delay, skips the guide, logs in with the given or
 * default account and prints each screen's shown texts, then each of the five main tabs; it stops
 * after printing "login refused" if the login screen stays open. The print helpers idle first so
 * pending UI work lands before texts are collected, and collect skips anything not shown.
 */
package com.sydenix.ubreath.patient;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydenix.ubreath.patient.actuser.LoginActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The README's start command: starts the replacement server (TestApp), launches the manifest's
 * launcher activity as the phone does, runs the looper through the splash time and prints each
 * screen it reaches with the texts it shows. Run with `mvn -q test -Dtest=StartApp`; the
 * account typed on the login screen can be given with -Dphone= and -Dpassword=.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() {
        System.out.println("replacement server: " + server.url());
        Activity splash = launch(StartActivity.class);
        print(splash);
        // 3100 ms of looper time lets the splash delay pass, so the guide screen has been started
        // when followed.
        idleFor(3100);
        GuideActivity guide = follow(GuideActivity.class);
        print(guide);
        click(guide, R.id.tv_skip);
        LoginActivity login = follow(LoginActivity.class);
        print(login);
        type(login, R.id.det_phone, System.getProperty("phone", PHONE));
        type(login, R.id.det_password, System.getProperty("password", PASSWORD));
        click(login, R.id.login_button);
        // The spinner hiding while the login screen stays open means the server answered without
        // letting the account in.
        waitFor("login", () -> login.isFinishing() || login.findViewById(R.id.login_progress).getVisibility() != View.VISIBLE);
        if (!login.isFinishing()) {
            System.out.println("login refused");
            return;
        }
        MainActivity main = follow(MainActivity.class);
        for (int page = 0; page < 5; page++) {
            // Jumps to each page without the smooth scroll, then gives its loads a second of
            // looper time.
            main.mViewPager.setCurrentItem(page, false);
            idleFor(1000);
            print(main);
        }
    }

    /** The current tab's page, then the tab bar. */
    private static void print(MainActivity main) {
        idle();
        List<String> texts = new ArrayList<>();
        MyFragmentPagerAdapter adapter = (MyFragmentPagerAdapter) main.mViewPager.getAdapter();
        // Collects only the current page's fragment view, so pages the pager keeps alongside it
        // are not printed.
        collect(adapter.getItem(main.mViewPager.getCurrentItem()).getView(), texts);
        // The tab bar is taken as the parent of the home tab view.
        collect((View) main.findViewById(R.id.tv_tab_home).getParent(), texts);
        System.out.println("== MainActivity, tab " + main.mViewPager.getCurrentItem() + ": " + String.join(" | ", texts));
    }

    private static void print(Activity activity) {
        idle();
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + String.join(" | ", texts));
    }

    private static void collect(View view, List<String> texts) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees are
        // skipped.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out, and line breaks become spaces so each screen prints on one
        // line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
