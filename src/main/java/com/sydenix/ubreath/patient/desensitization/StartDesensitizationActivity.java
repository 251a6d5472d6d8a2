/*
 * Shows a screen with a single add button that has a ripple animation around it, and opens the
 * desensitization editor when the button is tapped. Each onStart posts a delayed message to
 * mHandler, which starts the ripple centred on the button, and onStop stops it. The editor is
 * started for a result. If the editor reports that something was created, this screen passes the
 * same "create" flag back to its own caller and closes.
 */
package com.sydenix.ubreath.patient.desensitization;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.widget.RippleView;

public class StartDesensitizationActivity extends BaseActivity {

    /**
     * The only message code mHandler acts on; it runs startRipple.
     */
    private static final int MSG_TYPE_START_RIPPLE = 1;
    /**
     * Request code for the editor launch, checked again in onActivityResult.
     */
    private static final int REQ_CODE_EDIT_DESENSITIZATION = 1;
    private RippleView rippleView;
    private ImageView backImageView;
    private ImageView desensitizationImageView;
    private View desensitizationView;
    /**
     * A no-argument Handler is bound to the Looper of the thread that builds the activity, which
     * is the main thread, so startRipple runs on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TYPE_START_RIPPLE:
                    startRipple();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_desensitization);
        initView();
        initOnAction();
        initData();


    }

    @Override
    public void onStart() {
        super.onStart();
        Message msg = new Message();
        msg.what = MSG_TYPE_START_RIPPLE;
        // startRipple reads view positions and sizes, which are only set once layout has run.
        // Sending the message with a 500 ms delay runs it after this start call has returned.
        mHandler.sendMessageDelayed(msg, 500);
    }

    @Override
    public void onStop() {
        // Stops the ripple each time the screen is hidden; the next onStart posts a fresh start
        // message.
        rippleView.stop();
        super.onStop();
    }

    private void initView() {
        rippleView = (RippleView) findViewById(R.id.rv_add_desensitization);
        backImageView = (ImageView) findViewById(R.id.iv_back);
        desensitizationImageView = (ImageView) findViewById(R.id.iv_add_desensitization);
        desensitizationView = findViewById(R.id.ll_desensitization);
    }

    private void initOnAction() {
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });

        desensitizationImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), DesensitizationEditActivity.class);
                intent.putExtra("back2list", true);
                // The result arrives in onActivityResult under REQ_CODE_EDIT_DESENSITIZATION.
                startActivityForResult(intent, REQ_CODE_EDIT_DESENSITIZATION);
                overridePendingTransition(R.anim.zoomin, R.anim.zoomout);

            }
        });
    }

    private void initData() {

    }

    private void startRipple() {
        // The button's offset inside desensitizationView is added to that container's own offset.
        // For example, a container left of 40 and a button left of 100 give startX 140.
        int startX = desensitizationImageView.getLeft() + desensitizationView.getLeft();
        int startY = desensitizationImageView.getTop() + desensitizationView.getTop();
        int width = desensitizationImageView.getWidth();
        int height = desensitizationImageView.getHeight();
        // Centres the ripple on the button. With startX 140 and width 110, the centre x is
        // (int)(140 + 55) = 195.
        rippleView.setRippleCenter((int) (startX + width * 0.5f), (int) (startY + height * 0.5f));
        rippleView.setStartWidth(width);
        // The radius is a fixed fraction of the width, truncated. A width of 110 gives (int)19.998
        // = 19.
        rippleView.setStartRadius((int) (width * 0.1818));
        rippleView.setStartColor(getResources().getColor(R.color.colorMain));
        rippleView.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, so the screen stays open.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQ_CODE_EDIT_DESENSITIZATION:
                    // The flag defaults to false when the extra is absent, and then this screen
                    // stays open.
                    boolean createNew = data.getBooleanExtra("create", false);
                    if (createNew) {
                        Log.e("StartDesensi", "CREATE DESENSI");
                        // Forwards create=true to whoever started this activity, then closes it
                        // with the back animation.
                        Intent intent = new Intent();
                        intent.putExtra("create", true);
                        setResult(RESULT_OK, intent);
                        finish();
                        overridePendingTransition(R.anim.backin, R.anim.backout);
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
