/*
 * Runs a three-page swipeable intro: the pages are inflated once into a list that the inner
 * adapter hands to the ViewPager, and each page change slides an indicator bar and shows the start
 * button only on the last page. The three full-size images are decoded the first time the window
 * gains focus, when the pager's size is known, and they are released in onDestroy. Tapping start
 * or skip records the app version code in preferences and then opens either the main screen or the
 * login screen.
 */
package com.sydenix.ubreath.patient;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydenix.ubreath.patient.actuser.LoginActivity;
import com.sydenix.ubreath.patient.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class GuideActivity extends BaseActivity
{
    private ViewPager guideViewPager;
    private View pageIndicatorView;
    private View indicatorLayout;
    private ImageView startImageView;
    private TextView skipTextView;

    private List<View> mPageViews = new ArrayList<>();

    /**
     * Page index the indicator bar currently sits at; the next slide animation starts from here.
     */
    private int mOldIndex = 0;
    /**
     * Set once the images are decoded, so later focus changes do not decode them again.
     */
    private boolean mLoadImage = false;
    private ImageView imageView1;
    private ImageView imageView2;
    private ImageView imageView3;
    private Bitmap bmp1;
    private Bitmap bmp2;
    private Bitmap bmp3;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_guide);

        initView();
        initPageView();
        initOnAction();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // Image decoding is deferred to here because setSourceIntoImageView reads the pager's
        // measured width and height.
        loadImages();
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (bmp1 != null)
        {
            // The view is cleared before its bitmap is recycled so it never draws a recycled
            // bitmap; the null checks cover an activity destroyed before loadImages ran.
            imageView1.setImageBitmap(null);
            bmp1.recycle();
            bmp1 = null;
        }

        if (bmp2 != null)
        {
            imageView2.setImageBitmap(null);
            bmp2.recycle();
            bmp2 = null;
        }

        if (bmp3 != null)
        {
            imageView3.setImageBitmap(null);
            bmp3.recycle();
            bmp3 = null;
        }
    }

    private void initView()
    {
        guideViewPager = findViewById(R.id.vp_guide);
        pageIndicatorView = findViewById(R.id.v_page_indicator);
        indicatorLayout = findViewById(R.id.ll_indicator);
        startImageView = findViewById(R.id.iv_start);
        skipTextView = findViewById(R.id.tv_skip);
    }

    private void initOnAction()
    {
        guideViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrollStateChanged(int state)
            {
            }

            @Override
            public void onPageScrolled(int index, float percent, int offset)
            {
            }

            @Override
            public void onPageSelected(int position)
            {
                slideIndicatorLine(position);
                // Index 2 is the third and last page, the only one that shows the start button.
                if(position ==2)
                {
                    startImageView.setVisibility(View.VISIBLE);
                }else
                {
                    startImageView.setVisibility(View.GONE);
                }
            }
        });

        View.OnClickListener go2MainListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //将版本号写进配置文件
                SharedPreferences sp =  getSharedPreferences("guide", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                try
                {
                    // If the version code cannot be read, the stack trace is printed and apply
                    // still runs, so the file is saved without a "version" entry.
                    editor.putString("version", CommonUtils.getApkVersionCode(getBaseContext()));
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    e.printStackTrace();
                }

                editor.apply();

                Intent intent;
                // Callers pass the "login" extra as true to go straight to the main screen; if it
                // is missing it defaults to false, which leads to the login screen.
                if(getIntent().getBooleanExtra("login", false))
                {
                    intent = new Intent(getBaseContext(), MainActivity.class);
                }else
                {
                    intent = new Intent(getBaseContext(), LoginActivity.class);
                }

                startActivity(intent);
                finish();
                // This runs after finish so the zoom animations replace the default exit
                // transition.
                overridePendingTransition(R.anim.zoompopin, R.anim.zoompopout);
            }
        };

        startImageView.setOnClickListener(go2MainListener);
        skipTextView.setOnClickListener(go2MainListener);
    }

    private synchronized void slideIndicatorLine(int index)
    {

        // Travel distance is the track width minus the bar width, split into two steps for three
        // pages. For example, a 300 px track and a 100 px bar give 200; moving from page 0 to page
        // 2 animates from x=0 to x=200.
        int width = indicatorLayout.getWidth() - pageIndicatorView.getWidth();
        int startX = (int) (mOldIndex * width / 2);
        int endX = (int) (index * width / 2);


        Animation anim = new TranslateAnimation(startX, endX, 0, 0);
        // Keeps the bar at its end position after the animation, because the animation does not
        // move the view itself.
        anim.setFillAfter(true);
        anim.setDuration(300);

        mOldIndex = index;

        pageIndicatorView.startAnimation(anim);
    }

    private void initPageView()
    {
        //实例化引导页控件
        LayoutInflater inflater = LayoutInflater.from(getBaseContext());
        View view1 = inflater.inflate(R.layout.pageitem_guide1, null);
        View view2 = inflater.inflate(R.layout.pageitem_guide2, null);
        View view3 = inflater.inflate(R.layout.pageitem_guide3, null);

        mPageViews.add(view1);
        mPageViews.add(view2);
        mPageViews.add(view3);

        GuidePagesAdapter pagesAdapter = new GuidePagesAdapter();

        guideViewPager.setAdapter(pagesAdapter);

        // Replaces the start button found in initView with the one inside the third page, so
        // initOnAction, which runs next, attaches the click listener to that button.
        startImageView = view3.findViewById(R.id.iv_start);
    }

    private synchronized void loadImages()
    {
        if(!mLoadImage)
        {
            imageView1 = mPageViews.get(0).findViewById(R.id.iv_guide);
            bmp1 = setSourceIntoImageView(R.drawable.guide_page1, imageView1);

            imageView2 = mPageViews.get(1).findViewById(R.id.iv_guide);
            bmp2 = setSourceIntoImageView(R.drawable.guide_page2, imageView2);

            imageView3 = mPageViews.get(2).findViewById(R.id.iv_guide);
            bmp3 = setSourceIntoImageView(R.drawable.guide_page3, imageView3);

            mLoadImage = true;
        }
    }

    private Bitmap setSourceIntoImageView(int sourceId, ImageView imageView)
    {
        // Uses the larger side of the pager and the larger side of the image, so the ratio holds
        // in either orientation.
        int maxViewWidth = Math.max(guideViewPager.getWidth(), guideViewPager.getHeight());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), sourceId, options);

        int minBitmapWidth = Math.max(options.outWidth, options.outHeight);

        int sampleSize = minBitmapWidth / maxViewWidth;
        if(sampleSize > 0)
        {
            options.inSampleSize = sampleSize;
        }
        options.inPreferQualityOverSpeed = true;

        // This fixed sample size replaces the computed one, so every image is decoded at half its
        // width and height.
        options.inSampleSize = 2;
        options.inJustDecodeBounds = false;
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), sourceId, options);

        imageView.setImageBitmap(bmp);

        return bmp;
    }

    private class GuidePagesAdapter extends PagerAdapter
    {
        @Override
        public int getCount()
        {
            return mPageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // instantiateItem returns the page view itself as the key, so identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Only detaches the view; it stays in mPageViews and is re-added when the page
            // returns.
            container.removeView(mPageViews.get(position));
        }

        @Override
        public View instantiateItem(ViewGroup container, int position)
        {
            container.addView(mPageViews.get(position));
            return mPageViews.get(position);
        }
    }
}
