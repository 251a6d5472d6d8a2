/*
 * Hosts the app's five-tab main screen: a ViewPager of five fragments paired by index with five
 * bottom tab labels, where a tab click moves the pager and a page change recolors the tabs. It
 * also receives the result of a QR scan. It reads a type and an id from the scanned URI, asks
 * ClientManager to join a chat group or add a doctor, and reports the outcome through alerts. The
 * consult tab's fragment reports an unread count, which drives the badge. A static instance points
 * at the live activity between onCreate and onDestroy.
 */
package com.sydenix.ubreath.patient;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.sydenix.ubreath.patient.actknowdage.ArticleListFragment;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.CommonCallback;
import com.sydenix.ubreath.patient.util.ScreenUtils;
import com.sydenix.ubreath.patient.util.StateCode;

import java.util.ArrayList;

/**
 * 主界面: 首页、医生、问诊、知识、我的 五个标签页
 */
public class MainActivity extends BaseFragmentActivity {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this activity, so a
     * newer instance that has already replaced it is not wiped.
     */
    public static MainActivity instance;
    /**
     * onActivityResult ignores any result not returned for this request code.
     */
    private static final int REQ_CODE_SCAN = 1;

    public ViewPager mViewPager;
    private TextView[] mTabs;
    private TextView mUnreadTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // 各标签页按状态栏高度留出顶部空间
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_main);

        TwoFragment twoFragment = new TwoFragment();
        // The listener reads mUnreadTextView when it fires, not when it is created, so it relies
        // on firing only after that field is assigned further down in onCreate. A count of 0 or
        // less hides the badge.
        twoFragment.setOnUnreadMessageCountChangedListener(new TwoFragment.OnUnreadMessageCountChangedListener() {
            @Override
            public void onUnreadMessageCountChanged(int count) {
                mUnreadTextView.setText(String.valueOf(count));
                mUnreadTextView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            }
        });
        // List order is tab order: page i belongs to mTabs[i], so home, doctor, consult, knowledge
        // and me must stay in the same order in both arrays.
        ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(new OneNewFragment());
        fragments.add(new DoctorFragment());
        fragments.add(twoFragment);
        fragments.add(new KnowledgeFragment());
        fragments.add(new FourNewFragment());

        mUnreadTextView = (TextView) findViewById(R.id.tv_main_unread);
        mViewPager = (ViewPager) findViewById(R.id.vp_main);
        // A limit of 5 keeps every other page attached, so no tab's fragment is destroyed and
        // rebuilt when the user moves away from it.
        mViewPager.setOffscreenPageLimit(fragments.size());
        mViewPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragments));
        mTabs = new TextView[]{(TextView) findViewById(R.id.tv_tab_home), (TextView) findViewById(R.id.tv_tab_doctor),
                (TextView) findViewById(R.id.tv_tab_consule), (TextView) findViewById(R.id.tv_tab_knowledge),
                (TextView) findViewById(R.id.tv_tab_me)};
        for (int i = 0; i < mTabs.length; i++) {
            final int page = i;
            mTabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // false switches without the sliding animation; the page-change listener below
                    // still fires and recolors the tabs.
                    mViewPager.setCurrentItem(page, false);
                }
            });
        }
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // The ViewPager does not report its initial page through onPageSelected, so the first tab
        // is colored here by hand.
        selectTab(0);
    }

    /**
     * Colors the tab at position blue and all others gray; a position outside 0 to 4 leaves every
     * tab gray.
     */
    private void selectTab(int position) {
        for (int i = 0; i < mTabs.length; i++) {
            mTabs[i].setTextColor(getResources().getColor(i == position ? R.color.wordblue : R.color.wordgray));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * 扫描二维码的结果: type=0 加入群组, type=1 添加医生
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled scans, results of other requests and missing data all end here silently.
        if (requestCode != REQ_CODE_SCAN || resultCode != RESULT_OK || data == null) {
            return;
        }
        String result = data.getStringExtra("result");
        Uri uri = result == null ? null : Uri.parse(result);
        // getQueryParameter throws on opaque URIs such as "mailto:x", so those count as
        // unreadable. Trace: a hierarchical URI with query type=1&id=42 gives type "1" and id "42"
        // and goes to scanDoctorECard("42"). One with type=2, or with no id, shows the
        // unrecognized-code alert.
        final String type = uri == null || uri.isOpaque() ? null : uri.getQueryParameter("type");
        String id = uri == null || uri.isOpaque() ? null : uri.getQueryParameter("id");
        if (id == null || !("0".equals(type) || "1".equals(type))) {
            new ScreenUtils().showAlert("无法识别的二维码", true, getApplicationContext());
            return;
        }
        // Chosen before the callback and kept final so the callback can show it; type here is
        // always "0" or "1".
        final String done = "0".equals(type) ? "加入群组成功" : "添加医生成功";
        CommonCallback callback = new CommonCallback() {
            @Override
            public void onSuccess() {
                new ScreenUtils().showAlert(done, true, getApplicationContext());
                // Index 1 is the doctor tab; this time the switch is animated.
                mViewPager.setCurrentItem(1);
            }

            @Override
            public void onError(String result) {
                // 10012: no group or doctor of that id
                if ("10012".equals(result) && "0".equals(type)) {
                    new ScreenUtils().showAlert("群信息不存在", true, getApplicationContext());
                } else {
                    StateCode.alertError(result, MainActivity.this);
                }
            }
        };
        // Type "0" joins a chat group by id, and type "1" adds the doctor whose e-card id was
        // scanned; both share the callback above.
        if ("0".equals(type)) {
            ClientManager.getIntance().joinChatGroup(id, callback);
        } else {
            ClientManager.getIntance().scanDoctorECard(id, callback);
        }
    }

    /**
     * 知识标签页: 四类文章, 每类一个 ArticleListFragment
     */
    public static class KnowledgeFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_knowledge, container, false);
            final ViewPager pager = (ViewPager) view.findViewById(R.id.vp_knowledge);
            ArrayList<Fragment> fragments = new ArrayList<Fragment>();
            // Tab view i opens page i, and page i is an ArticleListFragment built with
            // article_type i, so types 0 to 3 follow the order of these ids. No tab highlighting
            // is kept here.
            int[] tabIds = {R.id.tv_knowledge_type0, R.id.tv_knowledge_type1, R.id.tv_knowledge_type2, R.id.tv_knowledge_type3};
            for (int i = 0; i < tabIds.length; i++) {
                Bundle args = new Bundle();
                args.putInt("article_type", i);
                Fragment fragment = new ArticleListFragment();
                fragment.setArguments(args);
                fragments.add(fragment);
                final int page = i;
                view.findViewById(tabIds[i]).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pager.setCurrentItem(page);
                    }
                });
            }
            pager.setOffscreenPageLimit(fragments.size());
            // The child fragment manager makes the article pages belong to this fragment, which
            // itself lives inside the main pager.
            pager.setAdapter(new MyFragmentPagerAdapter(getChildFragmentManager(), fragments));
            return view;
        }
    }
}
