/*
 * Builds the patient home screen as a pull-to-refresh list with one row that holds every home
 * section: a carousel, up to four articles, the latest desensitization injection, an
 * unread-questionnaire badge, a weekly PEF chart with a colored reminder, and shortcut tiles.
 * onCreateView inflates only the frame and wires the refresh, scroll-fade and scan handlers. The
 * row's widgets exist only after HomePageAdapter first builds that row, which then wires its
 * clicks and calls initData. Each setupX method copies what ClientManager, PEFInfoManager or
 * QuestionnaireInfoManager currently hold into fields and views. Each refreshX method asks
 * ClientManager to load from the network and reruns the matching setups on success, and screens
 * opened for a result come back through onActivityResult to trigger the same updates.
 */
package com.sydenix.ubreath.patient;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sydenix.ubreath.patient.actknowdage.WebViewActivity;
import com.sydenix.ubreath.patient.actshouye.AsthmaPlanDescriptionActivity;
import com.sydenix.ubreath.patient.actshouye.CaptureActivity;
import com.sydenix.ubreath.patient.actshouye.DoctorDetailActivity;
import com.sydenix.ubreath.patient.actshouye.GroupRecommendDetailActivity;
import com.sydenix.ubreath.patient.actshouye.MedicineRecordListActivity;
import com.sydenix.ubreath.patient.actshouye.QuestionnairesActivity;
import com.sydenix.ubreath.patient.actshouye.RemindListActivity;
import com.sydenix.ubreath.patient.actshouye.fengliusuActivity;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.CommonCallback;
import com.sydenix.ubreath.patient.core.PEFInfoManager;
import com.sydenix.ubreath.patient.core.QuestionnaireInfoManager;
import com.sydenix.ubreath.patient.core.data.ArticleInfo;
import com.sydenix.ubreath.patient.core.data.CarouselInfo;
import com.sydenix.ubreath.patient.core.data.DesensitizationInfo;
import com.sydenix.ubreath.patient.core.data.PEFReviewInfo;
import com.sydenix.ubreath.patient.core.data.QuestionnaireInfo;
import com.sydenix.ubreath.patient.desensitization.DesensitizationDescriptionActivity;
import com.sydenix.ubreath.patient.desensitization.DesensitizationListActivity;
import com.sydenix.ubreath.patient.util.CommonUtils;
import com.sydenix.ubreath.patient.util.ImageCacheUtils;
import com.sydenix.ubreath.patient.util.StateCode;
import com.sydenix.ubreath.patient.widget.CarouselsIndicator;
import com.sydenix.ubreath.patient.widget.CarouselsView;
import com.sydenix.ubreath.patient.widget.PEFChartView;
import com.sydenix.ubreath.patient.widget.Pull2LoadListView;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class OneNewFragment extends Fragment {

    /**
     * Root of the frame inflated in onCreateView; initView looks up the list, status strip and
     * scan widgets inside it.
     */
    private View mView;

    /**
     * Outer list whose header pull runs refreshHomePage and refreshCarousels; its only row comes
     * from mAdapter.
     */
    private Pull2LoadListView homePageListView;
    private HomePageAdapter mAdapter;

    // 状态栏部分
    private View statusView;
    /**
     * The scan click listener is bound in initOnAction to the frame's instance, before
     * initItemView assigns this field again from the row's own lookup.
     */
    private ImageView qrcodeScanImageView;
    private View qrcodeScanLayout;

    // 列表项中的部分
    private ArticlesAdapter mArticlesAdapter;
    private ListView articlesListView;
    private CarouselsView carouselsView;
    private CarouselsIndicator carouselsIndicator;
    private CarouselsAdapter mCarouselsAdapter;
    private View articlesView;
    private View desensitizationView;
    private View pefView;
    private View medicineRecordView;
    private View clinicRemindView;
    private View startDesensitizationView;
    private View startAsthmaView;
    private View questionnaireView;
    private ImageView unreadQuestionnaireImageView;
    private TextView unreadQuestionnaireTextView;
    private PEFChartView pefChartView;
    private View pefRoundDotView;
    private TextView kindlyReminderTextView;

    private View pefChartLayout;

    private View recentDesensitizationView;
    private TextView desensitizationDaysTextView;
    private View desensitizationDaysView;
    private TextView injectionNumberTextView;
    private TextView desensitizationTimeTextView;
    private TextView injectionDoseTextView;

    /**
     * Reminder texts picked by checkPEF: the first when the reading is below 60% of the predicted
     * value, the second below 80%, the third otherwise.
     */
    private String pefRateInDanger = "您最近一次的峰流速低于正常预计值的60%，请立即就医";
    private String pefRateWarning = "您最近一次的峰流速低于正常预计值的80%，请联系您的主治医师调整您的剂量";
    private String pefRateSafe = "您最近一次的峰流速高于正常预计值的80%，请按时服用药物并保持";

    /**
     * Request codes for startActivityForResult, matched in onActivityResult; the PEF code is
     * shared by both PEF tiles and the asthma-plan tile, so all three lead to the same reload.
     */
    private final static int REQ_CODE_EDIT_DESENSITIZATION = 1;
    private final static int REQ_CODE_READ_QUESTIONNAIRE = 2;
    private final static int REQ_CODE_EDIT_PEF = 3;

    /**
     * The adapters read these lists directly, so setupCarousels and setupArticles clear and refill
     * them in place instead of assigning new lists.
     */
    private List<CarouselInfo> mCarousels = new ArrayList<>(); // 轮播图数据列表
    private List<ArticleInfo> mArticles = new ArrayList<>(); // 文章数据列表
    /**
     * Null means no recent injection is known; it decides whether the desensitization tile opens
     * the introduction screen or the injection list.
     */
    private DesensitizationInfo mRecentDesensi = null; // 最近一次脱敏

    public OneNewFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_one_new, container, false);
        // Only the frame is set up here; the row's widgets, clicks and data wait until the list
        // lays out its single item.
        initView();
        initOnAction();
        return mView;
    }

    private void initView() {
        homePageListView = (Pull2LoadListView) mView.findViewById(R.id.lv_home_page);
        homePageListView.setPullMode(2);
        mAdapter = new HomePageAdapter();
        homePageListView.setAdapter(mAdapter);

        statusView = mView.findViewById(R.id.ll_status);
        qrcodeScanImageView = (ImageView) mView.findViewById(R.id.iv_qrcode_scan);
        qrcodeScanLayout = mView.findViewById(R.id.ll_scancode);
        // From KitKat on the content is padded by the platform's status_bar_height dimension so it
        // starts below the status bar; padding both the strip and the scan layout keeps them
        // aligned.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            int statusHeightId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            int statusHeight = getResources().getDimensionPixelSize(statusHeightId);
            statusView.setPadding(0, statusHeight, 0, 0);
            qrcodeScanLayout.setPadding(0, statusHeight, 0, 0);
        } else {
            // Below KitKat the strip is hidden, and initOnAction adds no fading scroll listener
            // either.
            statusView.setVisibility(View.GONE);
        }
    }

    private void initOnAction() {
        homePageListView.setOnPull2RefreshListener(new Pull2LoadListView.OnPull2RefreshListener() {
            @Override
            public void onPullHeaderReleased() {
                // Both loads run at the same time, but only refreshHomePage's callbacks call
                // finishLoadingHeader, so the pull indicator ends when the home-page load returns,
                // on success or error.
                refreshHomePage();
                refreshCarousels();
            }

            @Override
            public void onPullFooterReleased() {

            }
        });
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            homePageListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Row widgets are null until the single row is built, so the fade is skipped
                    // until then.
                    if (carouselsView != null) {
                        View view = absListView.getChildAt(0);
                        if (view != null) {
                            // How far the row has scrolled up, as a share of the carousel height:
                            // with a 400 px carousel and a row top at -200, scale is 0.5; it is
                            // clamped to 0..0.95, so the strip never becomes fully opaque.
                            float scale = (float) (-view.getTop()) / (float) (carouselsView.getHeight());
                            if (scale < 0) {
                                scale = 0;
                            }
                            if (scale > 0.95f) {
                                scale = 0.95f;
                            }
                            // With scale 0.5 this gives alpha 127; at the 0.95 cap it gives 242.
                            int alpha = (int) (scale * 255f);
                            int color = getResources().getColor(R.color.colorMain);
                            // Keeps the RGB of colorMain and replaces its top byte with the
                            // computed alpha, so alpha 127 yields a 0x7F alpha byte.
                            color = (color & 0xffffff) | (alpha << 24);
                            statusView.setBackgroundColor(color);
                        }
                    }
                }
            });
        }
        qrcodeScanImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From Marshmallow on, camera permission is checked at run time before the scanner
                // may open.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // 6.0 权限申请
                    int hasCameraPermission = ContextCompat.checkSelfPermission(getActivity(),
                            android.Manifest.permission.CAMERA);
                    if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                            /* 没有相机权限,申请权限 */
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{android.Manifest.permission.CAMERA}, 1);
                        // This tap ends after the request is made; the scanner opens only on a
                        // later tap, once permission is granted.
                        return;
                    }
                }
                MobclickAgent.onEvent(getActivity(), "ask_click_scan");
                Intent intent_S = new Intent();
                intent_S.setClass(getContext(), CaptureActivity.class);
                intent_S.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                // Started through the host activity, so the scan result goes to the activity's
                // onActivityResult rather than this fragment's; NO_HISTORY keeps the scanner out
                // of the back stack once it is left.
                getActivity().startActivityForResult(intent_S, 1);
                getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });
    }

    /**
     * Looks up every row widget in the freshly inflated row (the parameter hides the mView field)
     * and attaches the carousel and article adapters. It has to run before initItemOnAction and
     * initData, which use these fields and adapters.
     */
    private void initItemView(View mView) {
        carouselsView = (CarouselsView) mView.findViewById(R.id.cv_carousel);
        carouselsIndicator = (CarouselsIndicator) mView.findViewById(R.id.ci_carousel);
        desensitizationView = mView.findViewById(R.id.ll_desensitization);
        pefView = mView.findViewById(R.id.ll_pef);
        medicineRecordView = mView.findViewById(R.id.ll_medicine_record);
        clinicRemindView = mView.findViewById(R.id.ll_clinic_remind);
        startDesensitizationView = mView.findViewById(R.id.rl_start_desensitization);
        startAsthmaView = mView.findViewById(R.id.rl_start_asthma);
        articlesListView = (ListView) mView.findViewById(R.id.lv_articles);
        articlesView = mView.findViewById(R.id.ll_articles);
        questionnaireView = mView.findViewById(R.id.rl_questionnaire);
        unreadQuestionnaireImageView = (ImageView) mView.findViewById(R.id.iv_unread_questionnaire);
        unreadQuestionnaireTextView = (TextView) mView.findViewById(R.id.tv_unread_questionnaire);
        pefChartView = (PEFChartView) mView.findViewById(R.id.cv_pef);
        pefRoundDotView = mView.findViewById(R.id.v_pef_found_dot);
        kindlyReminderTextView = (TextView) mView.findViewById(R.id.tv_kindly_reminder);
        pefChartLayout = mView.findViewById(R.id.ll_pef_chartview);
        qrcodeScanImageView = (ImageView) mView.findViewById(R.id.iv_qrcode_scan);

        recentDesensitizationView = mView.findViewById(R.id.ll_recent_desensitization);
        desensitizationDaysTextView = (TextView) mView.findViewById(R.id.tv_desensitization_days);
        injectionNumberTextView = (TextView) mView.findViewById(R.id.tv_injection_number);
        desensitizationTimeTextView = (TextView) mView.findViewById(R.id.tv_desensitization_time);
        injectionDoseTextView = (TextView) mView.findViewById(R.id.tv_injection_dose);
        desensitizationDaysView = mView.findViewById(R.id.ll_desensitization_days);

        mCarouselsAdapter = new CarouselsAdapter();
        carouselsView.setAdapter(mCarouselsAdapter);
        carouselsView.setAutoFlow(true);
        carouselsView.setIndicator(carouselsIndicator);
        // 设置carouselsview为固定比例
        ViewGroup.LayoutParams params = carouselsView.getLayoutParams();
        // Sizes the carousel to the window width at a fixed 1242:555 ratio; for a 1080 px width
        // the height is 1080 * 555 / 1242 = 482 px after integer division.
        params.width = getActivity().getWindow().getDecorView().getWidth();
        // The decor width is 0 before the window is laid out; in that case the layout's own size
        // is kept.
        if (params.width > 0) {
            params.height = params.width * 555 / 1242;
            carouselsView.setLayoutParams(params);
        }

        mArticlesAdapter = new ArticlesAdapter();
        articlesListView.setAdapter(mArticlesAdapter);
    }

    /**
     * Binds each row tile to its screen. Tiles whose screens can change home data use
     * startActivityForResult with a request code so onActivityResult can refresh; the
     * medicine-record and reminder tiles use plain startActivity and cause no refresh.
     */
    private void initItemOnAction() {
        carouselsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Only positions inside mCarousels are used, and the URL is routed by its scheme
                // in jumpCarousels.
                if (position < mCarousels.size()) {
                    jumpCarousels(mCarousels.get(position).getUrl());
                }
            }
        });
        articlesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Articles open WebViewActivity by article id, not by URL.
                if (position < mArticles.size()) {
                    Intent intent = new Intent();
                    intent.setClass(getContext(), WebViewActivity.class);
                    intent.putExtra("article_id", mArticles.get(position).getId());
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                }
            }
        });
        desensitizationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(getActivity(), "home_click_desensitization");
                // mRecentDesensi comes from the last setupDesensitizations run; both branches
                // report back under the desensitization code so a RESULT_OK reloads the home page.
                if(mRecentDesensi==null) {
                    Intent intent = new Intent(getActivity(), DesensitizationDescriptionActivity.class);
                    startActivityForResult(intent, REQ_CODE_EDIT_DESENSITIZATION);
                    getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                }else{
                    Intent intent = new Intent(getActivity(), DesensitizationListActivity.class);
                    startActivityForResult(intent, REQ_CODE_EDIT_DESENSITIZATION);
                    getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                }
            }
        });
        // Visible only when setupDesensitizations found no recent injection.
        startDesensitizationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "home_click_desensitization_list");
                Intent intent = new Intent(getActivity(), DesensitizationDescriptionActivity.class);
                startActivityForResult(intent, REQ_CODE_EDIT_DESENSITIZATION);
                getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });
        // Visible only when a recent injection is shown.
        recentDesensitizationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "home_click_desensitization_list");
                Intent intent = new Intent(getActivity(), DesensitizationListActivity.class);
                startActivityForResult(intent, REQ_CODE_EDIT_DESENSITIZATION);
                getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });
        // Same destination and request code as the chart layout below.
        pefView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(getActivity(), "home_click_pef");
                Intent intent = new Intent(getActivity(), fengliusuActivity.class);
                startActivityForResult(intent, REQ_CODE_EDIT_PEF);
                getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });
        medicineRecordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(getActivity(), "home_click_medicine");
                Intent intent = new Intent(getActivity(), MedicineRecordListActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });
        // onActivityResult clears the unread flag on any return from this screen, whatever the
        // result code.
        questionnaireView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "home_click_questionnaire");
                Intent intent = new Intent(getActivity(), QuestionnairesActivity.class);
                startActivityForResult(intent, REQ_CODE_READ_QUESTIONNAIRE);
                getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });
        clinicRemindView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "home_click_medical_reminder");
                Intent intent = new Intent(getActivity(), RemindListActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });
        pefChartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(getActivity(), "home_click_asthma");
                Intent intent = new Intent(getActivity(), fengliusuActivity.class);
                startActivityForResult(intent, REQ_CODE_EDIT_PEF);
                getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });
        // Shown when no last PEF exists; it returns under the PEF code so a RESULT_OK reloads both
        // the week review and the home page.
        startAsthmaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "home_click_asthma");
                Intent intent = new Intent(getActivity(), AsthmaPlanDescriptionActivity.class);
                startActivityForResult(intent, REQ_CODE_EDIT_PEF);
                getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });
    }

    /**
     * Called once, when the row is first inflated. It first fills the row from whatever the
     * managers already hold so the screen is not blank, then starts the three network loads, whose
     * callbacks rerun the setups with fresh data.
     */
    private void initData() {
        setupCarousels();
        setupArticles();
        setupDesensitizations();
        setupQuestionnaires();
        setupPEF();
        setupLastPEF();
        refreshCarousels();
        refreshHomePage();
        refreshPEF();
    }

    /**
     * On success both PEF setups run again, because the chart and the predicted value used by the
     * reminder both come from the week review; errors are ignored.
     */
    private void refreshPEF(){
        ClientManager.getIntance().loadPEFWeekReview(new CommonCallback() {
            @Override
            public void onSuccess() {
                setupPEF();
                setupLastPEF();
            }

            @Override
            public void onError(String state) {

            }
        });
    }

    /**
     * A successful carousel load rebuilds both the carousel and the article lists; errors are
     * ignored and show nothing.
     */
    private void refreshCarousels() {
        ClientManager.getIntance().loadCarousels(new CommonCallback() {
            @Override
            public void onSuccess() {
                setupCarousels();
                setupArticles();
            }

            @Override
            public void onError(String state) {

            }
        });
    }

    /**
     * On success this updates the injection card, the questionnaire badge and the PEF reminder; on
     * error StateCode shows an alert. Both paths end the pull-to-refresh header.
     */
    private void refreshHomePage() {
        ClientManager.getIntance().loadHomePage(new CommonCallback() {
            @Override
            public void onSuccess() {
                setupDesensitizations();
                setupQuestionnaires();
                setupLastPEF();
                homePageListView.finishLoadingHeader();
            }

            @Override
            public void onError(String state) {
                StateCode.alertError(state, getActivity());
                homePageListView.finishLoadingHeader();
            }
        });
    }

    private void refreshDesensitizations() {
        ClientManager.getIntance().loadDesensitizations(new CommonCallback() {
            @Override
            public void onSuccess() {
                setupDesensitizations();
            }

            @Override
            public void onError(String state) {

            }
        });
    }

    private void refreshQuestionnaires() {
        ClientManager.getIntance().loadQuestionnaires(new CommonCallback() {
            @Override
            public void onSuccess() {
                setupQuestionnaires();
            }

            @Override
            public void onError(String state) {

            }
        });
    }

    /**
     * All setup methods are synchronized on the fragment, so they never run at the same time on
     * this instance. A null review is still handed to the chart, but the predicted value is set
     * only when a review exists.
     */
    private synchronized void setupPEF() {
        PEFReviewInfo review = ClientManager.getIntance().getPEFWeekReview();
        pefChartView.setPEFReview(review);
        if (review != null) {
            pefChartView.setPredictedValue(PEFInfoManager.getInstance().calculatePEF(review));
        }
    }

    /**
     * Compares a reading with the predicted value: for predicted 400 the bounds are 240 and 320,
     * so 200 gives red, 300 orange and 350 blue, each with its reminder text.
     */
    private synchronized void checkPEF(int pef, int predictedPEF) {
        if (pef < 0.6f * predictedPEF) {
            kindlyReminderTextView.setText(pefRateInDanger);
            pefRoundDotView.setBackgroundResource(R.drawable.shape_mark_red);
        } else if (pef < 0.8f * predictedPEF) {
            kindlyReminderTextView.setText(pefRateWarning);
            pefRoundDotView.setBackgroundResource(R.drawable.shape_mark_orange);
        } else {
            kindlyReminderTextView.setText(pefRateSafe);
            pefRoundDotView.setBackgroundResource(R.drawable.shape_mark_blue);
        }
    }

    /**
     * Copies ClientManager's carousels into the list the adapter reads, then notifies it.
     */
    private synchronized void setupCarousels() {
        mCarousels.clear();
        mCarousels.addAll(ClientManager.getIntance().getCarousels());
        mCarouselsAdapter.notifyDataSetChanged();
    }

    /**
     * Takes the first article of each of categories 0 to 3, so there are at most four; empty
     * categories are skipped, so if only 0 and 2 have articles the list holds two. The whole
     * article section is hidden when nothing is found.
     */
    private synchronized void setupArticles() {
        mArticles.clear();
        for (int i = 0; i < 4; i++) {
            List<ArticleInfo> articles = ClientManager.getIntance().getArticles(i);
            if (articles.size() > 0) {
                mArticles.add(articles.get(0));
            }
        }
        mArticlesAdapter.notifyDataSetChanged();
        if (mArticles.size() == 0) {
            articlesView.setVisibility(View.GONE);
        } else {
            articlesView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows either the recent-injection card or the start tile. The card shows days since the
     * injection, injection number, date and time, bottle number and dose.
     */
    private synchronized void setupDesensitizations() {
        mRecentDesensi = ClientManager.getIntance().getRecentDesensitization();
        if (mRecentDesensi == null) {
            recentDesensitizationView.setVisibility(View.GONE);
            startDesensitizationView.setVisibility(View.VISIBLE);
        } else {
            recentDesensitizationView.setVisibility(View.VISIBLE);
            startDesensitizationView.setVisibility(View.GONE);
            // getTime is multiplied by 1000, treating it as seconds and turning it into
            // milliseconds before the gap to now is counted.
            int days = CommonUtils.daysBetween(mRecentDesensi.getTime() * 1000L, Calendar.getInstance().getTimeInMillis());
            // A 120-day gap shows 99+, a 5-day gap shows 05, and a negative gap, an injection in
            // the future, hides the day counter while keeping its space.
            if (days > 99) {
                desensitizationDaysView.setVisibility(View.VISIBLE);
                desensitizationDaysTextView.setText(String.format("99+", days));
            } else if (days >= 0) {
                desensitizationDaysView.setVisibility(View.VISIBLE);
                desensitizationDaysTextView.setText(String.format("%02d", days));
            } else {
                desensitizationDaysView.setVisibility(View.INVISIBLE);
            }
            injectionNumberTextView.setText("第" + mRecentDesensi.getInjectNumber() + "针");
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            desensitizationTimeTextView.setText(CommonUtils.getRemindDateString(mRecentDesensi.getTime() * 1000L) + " " + sdf.format(mRecentDesensi.getTime() * 1000L));
            StringBuilder sb = new StringBuilder();
            // An empty dose string is replaced by fixed placeholder text; otherwise the dose is
            // shown followed by ml.
            sb.append("瓶号: ").append(mRecentDesensi.getBottleNumber()).append("号瓶  注射量: ").append(mRecentDesensi.getDose().length() == 0 ? "未填写" : mRecentDesensi.getDose() + " ml");
            injectionDoseTextView.setText(sb.toString());
        }
    }

    /**
     * The badge shows only when QuestionnaireInfoManager reports an unread questionnaire.
     */
    private synchronized void setupQuestionnaires() {
        QuestionnaireInfo qInfo = QuestionnaireInfoManager.getInstance().getLastUnreadQuestionnaire();
        if (qInfo != null) {
            unreadQuestionnaireImageView.setVisibility(View.VISIBLE);
            unreadQuestionnaireTextView.setVisibility(View.VISIBLE);
        } else {
            unreadQuestionnaireImageView.setVisibility(View.GONE);
            unreadQuestionnaireTextView.setVisibility(View.GONE);
        }
    }

    /**
     * With no last PEF reading the start-asthma tile is shown instead of the chart; otherwise the
     * reminder is computed from the latest reading against the predicted value from the week
     * review.
     */
    private synchronized void setupLastPEF() {
        PEFReviewInfo.BriefPEFInfo brief = PEFInfoManager.getInstance().getLastPEF();
        if (brief == null) {
            startAsthmaView.setVisibility(View.VISIBLE);
            pefChartLayout.setVisibility(View.GONE);
        } else {
            startAsthmaView.setVisibility(View.GONE);
            pefChartLayout.setVisibility(View.VISIBLE);
            int pefPredicted = PEFInfoManager.getInstance().calculatePEF(ClientManager.getIntance().getPEFWeekReview());
            // A second reading of 0 counts as missing, so the first reading is checked instead.
            if(brief.getPef2() == 0) {
                checkPEF(brief.getPef1(), pefPredicted);
            }else{
                checkPEF(brief.getPef2(), pefPredicted);
            }
        }
    }

    private void jumpCarousels(String carouselUrl) {
        if (carouselUrl == null || carouselUrl.length() == 0) {
            return;
        }

        if (carouselUrl.startsWith("http://") || carouselUrl.startsWith("https://")) {
            jumpToUrl(carouselUrl);
        } else if (carouselUrl.startsWith("article://")) {
            String article_id = carouselUrl.replace("article://article_id=", "");
            jumpToArticle(article_id);
        } else if (carouselUrl.startsWith("doctor://")) {
            String doc_id = carouselUrl.replace("doctor://doctor_id=", "");
            jumpToDoctor(doc_id);
        } else if (carouselUrl.startsWith("group://")) {
            String groupId = carouselUrl.replace("group://group_id=", "");
            jumpToGroup(groupId);
        }
    }

    /**
     * Opens the raw URL in WebViewActivity, with no zoom transition, unlike the other jump
     * helpers.
     */
    private void jumpToUrl(String url) {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    private void jumpToArticle(String articleId) {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("article_id", articleId);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }

    /**
     * NO_HISTORY keeps the group screen out of the back stack once the user leaves it.
     */
    private void jumpToGroup(String groupId) {
        Intent intent = new Intent(getActivity(), GroupRecommendDetailActivity.class);
        intent.putExtra("group_id", groupId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }

    private void jumpToDoctor(String doctorId) {
        Intent intent = new Intent(getActivity(), DoctorDetailActivity.class);
        intent.putExtra("doc_id", doctorId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }

    /**
     * The first switch handles returns that matter whatever the result code; the second runs only
     * on RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_CODE_READ_QUESTIONNAIRE:
                // Marks questionnaires read and hides the badge on any return from the
                // questionnaire list.
                ClientManager.getIntance().setQuestionnairesUnread(false);
                setupQuestionnaires();
                break;
            case REQ_CODE_EDIT_DESENSITIZATION:
            case REQ_CODE_EDIT_PEF:
                break;
        }
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQ_CODE_EDIT_DESENSITIZATION:
                    // refreshHomePage loads in the background, while setupDesensitizations updates
                    // the card at once from what ClientManager already holds; the load's callback
                    // updates it again when it finishes.
                    refreshHomePage();
                    setupDesensitizations();
                    break;
                case REQ_CODE_EDIT_PEF:
                    // Reloads the week review for the chart and the home page for the last-reading
                    // reminder.
                    refreshPEF();
                    refreshHomePage();
                    break;
            }
        }
    }

    /**
     * Adapter for the outer list with exactly one row that holds the whole home page.
     */
    private class HomePageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return this;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // The row is built, wired and filled only when the list gives no view to reuse, which
            // for a single row normally happens on the first layout; a reused view is returned
            // unchanged.
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_home_page, null);
                initItemView(view);
                initItemOnAction();
                initData();
            }
            return view;
        }
    }

    /**
     * Adapter for the article list; it reads mArticles directly, so it shows whatever
     * setupArticles last stored.
     */
    private class ArticlesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mArticles.size();
        }

        @Override
        public Object getItem(int position) {
            return mArticles.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the article object's hashCode as the row id.
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder h;
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_article, null);
                h = new ViewHolder();
                h.titleTextView = (TextView) view.findViewById(R.id.tv_article_title);
                h.articleImageView = (ImageView) view.findViewById(R.id.iv_article);
                h.contentTextView = (TextView) view.findViewById(R.id.tv_content);
                h.hotView = view.findViewById(R.id.iv_hot);
                // The hot marker is always hidden for home-page articles.
                h.hotView.setVisibility(View.GONE);
                view.setTag(h);
            } else {
                h = (ViewHolder) view.getTag();
            }
            // Fills title and brief, then loads the article photo at 200x200 by its photo key,
            // with a placeholder shown until it loads.
            ArticleInfo articleInfo = mArticles.get(position);
            h.titleTextView.setText(articleInfo.getTitle());
            h.contentTextView.setText(articleInfo.getBrief());
            // 加载图片
            ImageCacheUtils.with(getContext()).size(200, 200).localize().client(AirApplication.getInstance().getclient())
                    .holdDefault(R.drawable.image_alt).key(articleInfo.getPhoto()).into(h.articleImageView);
            return view;
        }

        private class ViewHolder {
            public TextView titleTextView;
            public ImageView articleImageView;
            public TextView contentTextView;
            public View hotView;
        }
    }

    /**
     * Feeds the carousel from mCarousels; each page knows its position through its ViewHolder so
     * clicks can find its entry.
     */
    private class CarouselsAdapter extends CarouselsView.BaseCarouselsAdapter {
        private CarouselOnClickListener mOnClickListener = new CarouselOnClickListener();

        @Override
        public int getCount() {
            return mCarousels.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if (view == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(getActivity()).inflate(R.layout.one_viewflow, null);
                viewHolder.img = (ImageView) view.findViewById(R.id.fgshouye_lunbo_imgView);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // Positions may run past the list size, so they wrap: with 3 carousels, position 5
            // maps to entry 2.
            viewHolder.position = position % mCarousels.size();
            CarouselInfo carouselInfo = mCarousels.get(viewHolder.position);
            String key = carouselInfo.getPhoto();
            // The image is fetched from the server base URL plus the photo key, and the key is
            // also used as the cache key.
            String url = AirApplication.URL + "/" + key;
            ImageCacheUtils.with(getContext()).localize().client(AirApplication.getInstance().getclient())
                    .holdDefault(R.drawable.image_alt).key(key).url(url).into(viewHolder.img);
            // One shared listener serves every page; it reads the page's position from the
            // ViewHolder tag.
            view.setOnClickListener(mOnClickListener);
            return view;
        }

        /**
         * Clears the bitmap when the carousel releases a page so the image is no longer held by
         * the view.
         */
        @Override
        public void releaseView(int pos, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.img.setImageBitmap(null);
        }

        private final class ViewHolder {
            public int position;
            public ImageView img;
        }

        /**
         * Opens the carousel entry's URL directly in WebViewActivity without the scheme routing
         * that jumpCarousels applies.
         */
        private class CarouselOnClickListener implements View.OnClickListener {

            @Override
            public void onClick(View view) {
                ViewHolder viewHolder = (ViewHolder) view.getTag();
                Intent intent = new Intent();
                intent.setClass(getContext(), WebViewActivity.class);
                intent.putExtra("url", mCarousels.get(viewHolder.position).getUrl());
                startActivity(intent);
            }
        }
    }
}
