/*
 * Screen with only two behaviours wired: the back icon closes it with a zoom transition, and
 * tapping the blank layout hides the soft keyboard. No field on it is read or sent to a server.
 */
package com.sydenix.ubreath.patient.actuser;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sydenix.ubreath.patient.R;

public class bandphoneActivity extends Activity {
    private ImageView bandphone_back;
    private RelativeLayout bandphne_lay;
    private LinearLayout bandphone_hideboard_lay;
    private InputMethodManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bandphone);
        // Kept for hideKeyboard, the only place it is used.
        manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        bandphone_back = (ImageView) findViewById(R.id.bandphone_back);
        bandphne_lay = (RelativeLayout) findViewById(R.id.bandphne_lay);
        bandphone_hideboard_lay = (LinearLayout) findViewById(R.id.bandphone_hideboard_lay);

        bandphone_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });

        bandphone_hideboard_lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });
    }

    /**
     * Focus is moved to the root layout before hiding so no text field keeps focus after the
     * keyboard closes; the null checks skip the call when nothing is focused or the view has no
     * window.
     */
    private void hideKeyboard() {
        bandphne_lay.setFocusable(true);
        bandphne_lay.setFocusableInTouchMode(true);
        bandphne_lay.requestFocus();
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            manager.hideSoftInputFromWindow(getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
