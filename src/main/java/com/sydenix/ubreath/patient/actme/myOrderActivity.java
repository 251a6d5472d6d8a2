/*
 * Shows two order lists (all orders and unpaid orders) in a two-page ViewPager under a pair of tab
 * labels and a sliding underline. A tab click only moves the pager. The page listener then does
 * the rest: it greys both labels, colours the chosen one blue and slides the underline. The
 * underline's current x position is kept in transx and the page in currIndex, and both are shared
 * by the two listeners. InitWidth must run before InitViewPager so the underline width is known
 * before any page can be selected.
 */
package com.sydenix.ubreath.patient.actme;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydenix.ubreath.patient.MyFragmentPagerAdapter;
import com.sydenix.ubreath.patient.R;

import java.util.ArrayList;

/**
 * 我的预约
 */
public class myOrderActivity extends FragmentActivity {
    private ViewPager myorder_vp;
    private TextView myoerder_tv_tab_1;
    private TextView my_order_tv_tab_2;
    private ImageView my_order_iv_bottom_line;
    private int currIndex = 0; //当前页面的编号
    /**
     * Number of tabs, used to split the screen width into equal underline slots.
     */
    private int num = 2;
    private int offset =0; //横线初始左偏移量
    /**
     * X position the underline was last animated to; each new animation starts from here.
     */
    private int transx;
    /**
     * Width of one tab slot in pixels; for a 1080-pixel-wide screen with num 2 this is 540.
     */
    private int avg;


    private ArrayList<Fragment> fragmentsList;

    private myOrderAllFragment myOrderAllFragment;
    private myOrderNopayFragment myOrderNopayFragment;
    private ImageView my_order_back;
    /**
     * Cached in onCreate because the page listener reads colours from it.
     */
    Resources resources;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_order);
        resources = getResources();
        my_order_back= (ImageView) findViewById(R.id.my_order_back);
        myoerder_tv_tab_1= (TextView) findViewById(R.id.myoerder_tv_tab_1);
        my_order_tv_tab_2= (TextView) findViewById(R.id.my_order_tv_tab_2);
        my_order_iv_bottom_line= (ImageView) findViewById(R.id.my_order_iv_bottom_line);
        myorder_vp= (ViewPager) findViewById(R.id.myorder_vp);

        InitWidth();   //初始化各个控件长度
        InitViewPager(); //初始化MyViewPager

        myoerder_tv_tab_1.setOnClickListener(new MyOnClickListener(0));
        my_order_tv_tab_2.setOnClickListener(new MyOnClickListener(1));
        my_order_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myOrderActivity.this.finish();
                // Called right after finish so the closing activity uses the back animations
                // instead of the default transition.
                overridePendingTransition(R.anim.backin,R.anim.backout);

            }
        });
    }


    /**
     * 初始化各个控件长度
     */
    private void InitWidth() {

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);

        int screenW =dm.widthPixels;    //获取手机屏幕的宽度
        // Integer division, so an odd screen width loses one pixel.
        avg = screenW/num;   //底部横线的宽度
        transx =0;
    }
    /**
     * 初始化MyViewPager
     */
    private void InitViewPager() {
        fragmentsList = new ArrayList<Fragment>();
        myOrderAllFragment = new myOrderAllFragment();
        myOrderNopayFragment = new myOrderNopayFragment();
        fragmentsList.add(myOrderAllFragment);
        fragmentsList.add(myOrderNopayFragment);
        // The list order fixes the page indexes: page 0 is all orders and page 1 is unpaid orders,
        // matching the tab indexes given to MyOnClickListener.
        myorder_vp.setAdapter(new MyFragmentPagerAdapter(this.getSupportFragmentManager(), fragmentsList));
        myorder_vp.setOnPageChangeListener(new MyOnPageChangeListener());
        myorder_vp.setCurrentItem(0);  //设置当前显示标签页为第一页
    }


    /**
     * viewPager的页面监听器
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener{



        @Override
        public void onPageScrolled(int i, float v, int i2) {

        }
        @Override
        public void onPageSelected(int arg0) {
            // Skips the animation when the selected page is already current, such as the initial
            // selection of page 0.
            if (currIndex != arg0) {   //如果当前页面的编号和页面修改后的编号不一致时

                clearcolor();

                Animation animation = null;

                switch (arg0) {
                    case 0:
                        // Slides from wherever the line sits back to the left edge, for example
                        // from 540 to 0 with avg 540.
                        animation = new TranslateAnimation(transx, offset, 0, 0);
                        myoerder_tv_tab_1.setTextColor(resources.getColor(R.color.wordblue));
                        transx = 0;
                        break;
                    case 1:
                        // Slides to the second slot, for example from 0 to 540, and transx records
                        // that end point for the next move.
                        animation = new TranslateAnimation(transx,  offset+avg, 0, 0);
                        my_order_tv_tab_2.setTextColor(resources.getColor(R.color.wordblue));
                        transx = avg+offset;
                        break;

                }

                currIndex = arg0;

                // TranslateAnimation does not move the view's layout, so without this the line
                // would snap back to x 0 and transx would no longer match what is drawn.
                animation.setFillAfter(true);  //设置动画结束后，保存结束时的状态
                animation.setDuration(300);   //设置动画执行的时间
                my_order_iv_bottom_line.startAnimation(animation); //横线开始动画
            }
        }
        @Override
        public void onPageScrollStateChanged(int arg0) {}
    }

    private void clearcolor() {
        myoerder_tv_tab_1.setTextColor(getResources().getColor(R.color.wordgray));
        my_order_tv_tab_2.setTextColor(getResources().getColor(R.color.wordgray));
    }


    /**
     * Fragment界面上tab的点击监听器
     */
    public class MyOnClickListener implements View.OnClickListener {

        /**
         * Page index this listener selects: 0 for the first tab, 1 for the second.
         */
        private int index = 0;

        public MyOnClickListener(int i){
            index = i;
        }

        @Override
        public void onClick(View v) {
            //tab切换
            if (currIndex != index) {
                // Jumps without smooth scrolling; currIndex is updated later by onPageSelected,
                // not here.
                myorder_vp.setCurrentItem(index,false);
            }
        }
    }


}
