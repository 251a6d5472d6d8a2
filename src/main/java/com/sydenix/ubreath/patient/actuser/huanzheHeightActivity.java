/*
 * Lets the user pick a height on a vertical ruler, then moves on to the weight step.
 * getHeightFromRuler and setHeightToRuler tie the ruler's scroll offset to the height with a
 * linear mapping. The maximum of 250 sits at offset 0, and each unit is mRulerUnitWidth pixels.
 * Scroll events write the height into the shared HealthRecordInfoManager.mHealthRecordInfo. On
 * each resume, a delayed handler message scrolls the ruler to the stored height, defaulting to
 * 170.
 */
package com.sydenix.ubreath.patient.actuser;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.core.HealthRecordInfoManager;
import com.sydenix.ubreath.patient.util.ScreenUtils;
import com.sydenix.ubreath.patient.widget.RulerScrollView;
import com.sydenix.ubreath.patient.widget.RulerView;

import java.text.DecimalFormat;

public class huanzheHeightActivity extends BaseActivity {

    private RulerScrollView ruler;
    /**
     * Label text shown until the delayed scroll sets the real value.
     */
    private String height="170.0";
    /**
     * Replaced in constructRuler by 10dp in pixels; it is the divisor that turns a scroll offset
     * into units.
     */
    private int mRulerUnitWidth = 15;
    private TextView user_height_value;
    private int mRulerHead;
    private int maxHeight = 250,minHeight = 0;
    private LinearLayout rulerlayout;
    private RulerView rv_height;
    private ImageView iv_sex;
    private TextView tv_pre,tv_next;
    private static final int MSG_TYPE_REFRESH_DATA = 1;

    /**
     * Created on the main thread, so scroll() runs there and may touch the views.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TYPE_REFRESH_DATA:
                    scroll();
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_huanzhexinxi_height);
        initViews();
        initOnAction();
        constructRuler();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initData();
    }

    private void scroll() {
        int h = HealthRecordInfoManager.mHealthRecordInfo.getHeight();
        // A missing or non-positive height is displayed and scrolled to as 170, without writing
        // 170 into the record here.
        if (h <= 0) {
            h = 170;
        }
        setHeightToRuler(h);
        user_height_value.setText(df.format(h));
    }

    protected void initViews(){
        user_height_value = (TextView) findViewById(R.id.huanzhexinxi_height_height_text);
        user_height_value.setText(height);
        tv_pre = (TextView) findViewById(R.id.tv_pre);
        tv_next = (TextView) findViewById(R.id.tv_next);
        iv_sex = (ImageView) findViewById(R.id.iv_sex);

        ruler = (RulerScrollView) findViewById(R.id.vruler);
        rv_height = (RulerView) findViewById(R.id.rv_height);
        rv_height.setInverse(true);
    }

    private void initOnAction() {
        tv_pre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });

        tv_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A height of 0 means none has been chosen, so the user stays on this step.
                if (HealthRecordInfoManager.mHealthRecordInfo.getHeight() == 0) {
                    Toast.makeText(getBaseContext(), "请选择身高", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(getBaseContext(), huanzheWeightActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                }
            }
        });

        ruler.setOnMyScrollChangeListener(new RulerScrollView.OnMyScrollChangedListener() {
            @Override
            public void onScrollChanged(int x, int y) {
                // Each scroll step updates both the label and the shared record, so the height
                // carried forward is the one the ruler last showed.
                int curHeight = getHeightFromRuler();
                user_height_value.setText(df.format(Double.valueOf(curHeight).doubleValue()));
                HealthRecordInfoManager.mHealthRecordInfo.setHeight(curHeight);
            }
        });
    }

    private void initData() {

        Message msg = new Message();
        msg.what = MSG_TYPE_REFRESH_DATA;
        // The scroll is deferred by 300 ms instead of running inside onResume, giving the ruler
        // time to be laid out before it is moved.
        mHandler.sendMessageDelayed(msg,300);

        if (HealthRecordInfoManager.mHealthRecordInfo.getSex() == 0) {
            iv_sex.setImageResource(R.drawable.man);
        } else {
            iv_sex.setImageResource(R.drawable.women);
        }
    }

    DecimalFormat df = new DecimalFormat("0.0");

    private void constructRuler() {
        new ScreenUtils();
        // Adds 100dp of head and tail padding at the ends of the ruler and sets 10dp per unit.
        mRulerHead = ScreenUtils.dip2px(this, 100);
        mRulerUnitWidth = ScreenUtils.dip2px(this, 10);

        rv_height.setMinValue(minHeight);
        rv_height.setMaxValue(maxHeight);
        rv_height.setUnitWidth(mRulerUnitWidth);
        rv_height.setHead(mRulerHead);
        rv_height.setTail(mRulerHead);
        rv_height.setRulerWidth(ScreenUtils.dip2px(this,70));
        rv_height.setTextSize(ScreenUtils.dip2px(this,14));
        rv_height.setUnitLineLength(ScreenUtils.dip2px(this,25));
        rv_height.setBigUnitLineLength(ScreenUtils.dip2px(this,35));
        rv_height.requestLayout();
    }

    private int getHeightFromRuler() {
        // Integer division drops a partial unit. With a 30 px unit, a scrollY of 2400 gives 250 -
        // 80 = 170, and 2429 still gives 170.
        int weight = maxHeight - (ruler.getScrollY() / mRulerUnitWidth + minHeight);
        return weight;
    }

    /**
     * Inverse of getHeightFromRuler: height 170 with a 30 px unit scrolls to (250 - 170 - 0) * 30
     * = 2400.
     */
    private void setHeightToRuler(int height) {
        height = maxHeight - height;
        int scrollY = (height - minHeight) * mRulerUnitWidth;
        ruler.scrollTo(0, scrollY);
    }
}
