/*
 * Shows either an article or a plain URL in a WebView, with back, reload, collect and share
 * controls. initData chooses the mode: a non-empty "url" extra loads that page with collect and
 * share hidden, while an "article_id" extra looks the article up through ClientManager, fetching
 * it when it is not cached, before setupView builds the URL and loads it. The progress bar,
 * mLoading and mLoadingFailed together track one load: the error callbacks set the failure flag
 * and show the no-data layout, and onPageFinished shows the WebView only when no error occurred.
 * The busy flag allows only one collect or uncollect request at a time.
 */
package com.sydenix.ubreath.patient.actknowdage;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.core.ArticleInfoManager;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.ShareManager;
import com.sydenix.ubreath.patient.core.data.ArticleInfo;
import com.sydenix.ubreath.patient.util.ImageCacheUtils;
import com.sydenix.ubreath.patient.util.ScreenUtils;
import com.sydenix.ubreath.patient.widget.PopupWindowHolder;
import com.sydenix.ubreath.patient.widget.SharePopupWindowHolder;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.List;

public class WebViewActivity extends BaseActivity {

    private WebView articleWebView;
    private ProgressBar waittingProgressBar;
    private ImageView backImageView,shareImageView,
            collectImageView;
    /**
     * Stays null until initData or setupView assigns it; the reload button uses null to decide
     * between fetching the article again and reloading the page.
     */
    private String id ="",url;
    /**
     * True while an add or cancel collection request is outstanding.
     */
    private boolean busy = false;
    private PopupWindowHolder sharePop;

    private String mArticleId;
    private ArticleInfo mArticle;

    private TextView reloadTextView;
    private View noDataLayout;
    /**
     * mLoading starts true because loading begins in onCreate, and reload taps are ignored while
     * it is true; mLoadingFailed is set by the error callbacks and cleared once the main page
     * finishes.
     */
    private boolean mLoading = true,mLoadingFailed= false;

    /**
     * Start time of the most recent reload, in milliseconds.
     */
    private long mStartLoadingTime = 0;

    private static final int MSG_TYPE_FINISH_LOADING = 1;
    /**
     * Created on the main thread, so its messages are handled there; the finish-loading case
     * repeats what onPageFinished does to the views and flags.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_TYPE_FINISH_LOADING:
                    waittingProgressBar.setVisibility(View.GONE);
                    mLoading = false;
                    reloadTextView.setText("重新加载");
                    if(url.equals(url)){
                        if(!mLoadingFailed){
                            articleWebView.setVisibility(View.VISIBLE);
                            noDataLayout.setVisibility(View.GONE);
                        }
                        mLoadingFailed = false;
                    }
                break;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The WebViewClient is set in initOnAction before initData calls loadUrl, so the first
        // load already reports errors and completion to the handlers that update the views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        initView();
        initOnAction();
        initPop();
        initData();
    }
    private void initView() {
        backImageView = (ImageView) findViewById(R.id.iv_back);
        collectImageView = (ImageView) findViewById(R.id.iv_collect);
        shareImageView = (ImageView) findViewById(R.id.iv_share);
        waittingProgressBar = (ProgressBar) findViewById(R.id.pb_watting);
        articleWebView = (WebView) findViewById(R.id.wb_article);
        noDataLayout = findViewById(R.id.ll_no_data);
        reloadTextView = (TextView) findViewById(R.id.tv_reload);
        // Visible from the start, matching mLoading's initial value of true.
        waittingProgressBar.setVisibility(View.VISIBLE);
    }

    private void initOnAction() {
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                setResult(-1);
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });
        reloadTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps during a load in progress are ignored.
                if(!mLoading){
                    mLoading = true;
                    mStartLoadingTime = Calendar.getInstance().getTimeInMillis();
                    waittingProgressBar.setVisibility(View.VISIBLE);
                    // A null url means the article was never resolved, for example after
                    // loadArticle failed, so the article is fetched again instead of the page
                    // being reloaded.
                    if(url == null){
                        loadArticle();
                    }else{
                        articleWebView.loadUrl(url);
                    }
                }
            }
        });

        articleWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                // Failed subresources such as images or scripts are ignored, and only a main-frame
                // failure replaces the page with the no-data layout.
                if(!request.isForMainFrame()){
                    return;
                }
                articleWebView.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);
                mLoadingFailed = true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                articleWebView.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);
                mLoadingFailed = true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                waittingProgressBar.setVisibility(View.GONE);
                mLoading = false;
                // The parameter shadows the field, hence WebViewActivity.this.url; only the page
                // the activity asked for decides the visibility, so other URLs finishing leave the
                // views as they are.
                if(url.equals(WebViewActivity.this.url)){
                    if(!mLoadingFailed){
                        articleWebView.setVisibility(View.VISIBLE);
                        noDataLayout.setVisibility(View.GONE);
                    }
                    // Reset so that the next reload starts without the earlier failure.
                    mLoadingFailed = false;
                }
            }
        });
        collectImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getBaseContext(), "essay_click_collection");
                // Relies on mArticle being non-null; the button is only made visible by setupView
                // when an article was found, and is hidden in plain URL mode.
                if (mArticle.isCollection()) {
                    cancelCollectionArticle();
                } else {
                    addCollectionArticle();
                }
            }
        });

        shareImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getBaseContext(), "essay_click_share");
                showSharePopup();
            }
        });
    }

    private void initPop() {
        sharePop = new SharePopupWindowHolder(getBaseContext());
        sharePop.setOnPopupSelectedListener(new PopupWindowHolder.OnPopupSelectedListener() {
            @Override
            public void onCancel() {
            }
            @Override
            public void onSelect(String select) {
                String title = mArticle.getTitle();
                String content = mArticle.getBrief();
                String photo;
                // With the is_banner extra, photo is the ImageCacheUtils key for the article photo
                // at 500x300; otherwise the key is built at 200x200.
                if(getIntent().getBooleanExtra("is_banner",false)){
                    photo = ImageCacheUtils.with(getBaseContext()).size(500,300).key(mArticle.getPhoto()).getKey();
                }else{
                    photo = ImageCacheUtils.with(getBaseContext()).size(200,200).key(mArticle.getPhoto()).getKey();
                }
                // Each popup choice maps to a numeric type for ShareManager; qq and zone pass the
                // raw photo value instead of the cache key, and an unrecognised choice keeps type
                // 0.
                int shareType = 0;
                if("qq".equals(select)){
                    shareType = 2;
                    photo = mArticle.getPhoto();
                }else if("zone".equals(select)){
                    shareType = 3;
                    photo = mArticle.getPhoto();
                }else if("weixin".equals(select)){
                    shareType = 4;
                }else if("moments".equals(select)){
                    shareType = 5;
                }else if("message".equals(select)){
                    shareType = 1;
                }
                // "&share=1" joins the query already present in the fallback article URL; for
                // example, .../article?id=42 becomes .../article?id=42&share=1.
                ShareManager.getInstance().share(url + "&share=1",title,content,photo,shareType,WebViewActivity.this);
            }
        });
    }
    private void initData() {
        // A non-empty url extra means plain page mode, with no article, so the collect and share
        // buttons are hidden.
        url = getIntent().getStringExtra("url");
        if(url!=null && url.length()>0){
            articleWebView.loadUrl(url);
            collectImageView.setVisibility(View.GONE);
            shareImageView.setVisibility(View.GONE);
        }else{
            String article_id = getIntent().getStringExtra("article_id");
            // With neither extra there is nothing to show, and the activity closes at once.
            if(article_id == null){
                articleWasNotFound();
            }else{
                mArticleId = article_id;
                // Tries the cached copy first; on a miss, loadArticle fetches it and calls
                // setupView again, while the immediate setupView call with a null article hides
                // the buttons in the meantime.
                mArticle = ClientManager.getIntance().getArticleById(article_id);
                if(mArticle == null){
                    loadArticle();
                }
                setupView();
            }
        }
    }

    private void setupView(){
        if(mArticle == null){
            shareImageView.setVisibility(View.GONE);
            collectImageView.setVisibility(View.GONE);
        }else{
            shareImageView.setVisibility(View.VISIBLE);
            collectImageView.setVisibility(View.VISIBLE);
            url = mArticle.getUrl();
            if(url == null){
                // Fallback URL built from the id; for example, id 42 gives URL +
                // "/Home/Index/article?id=42".
                url = AirApplication.URL + "/Home/Index/article?id=" + mArticle.getId();
            }
            // The star icon matches the collection state before the page starts loading.
            setUpCollectionView();
            articleWebView.loadUrl(url);
        }
    }
    private void setUpCollectionView(){
        if(mArticle.isCollection()){
            collectImageView.setImageResource(R.drawable.yellowstar);
        }else{
            collectImageView.setImageResource(R.drawable.whitestar);
        }
    }
    private void articleWasNotFound(){
        finish();
        overridePendingTransition(R.anim.backin, R.anim.backout);
    }
    private void loadArticle(){
        ClientManager.getIntance().loadArticles(mArticleId, new ArticleInfoManager.ArticleCallback() {
            @Override
            public void callback(List<ArticleInfo> articles) {
                // Re-reads the article from the cache by id rather than from the returned list; if
                // it is still missing, setupView hides the buttons again.
                mArticle = ClientManager.getIntance().getArticleById(mArticleId);
                setupView();
            }

            @Override
            public void onFailed(String state) {
                waittingProgressBar.setVisibility(View.GONE);
                mLoading = false;
                articleWebView.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);
            }
        });
    }
    /**
     * A second tap while a request is pending only shows a wait alert; both callbacks clear busy
     * so the next tap goes through.
     */
    private synchronized void addCollectionArticle(){
        if(busy){
            new ScreenUtils().showAlert("请稍后再试",true,getApplicationContext());
        }else{
            busy = true;
            ClientManager.getIntance().addCollectionArticle(this.mArticle.getId(), new ArticleInfoManager.ArticleCallback() {
                @Override
                public void callback(List<ArticleInfo> articles) {

                    mArticle.setCollection(true);
                    setUpCollectionView();
                    Toast.makeText(getBaseContext(),"收藏成功",Toast.LENGTH_SHORT).show();
                    busy = false;
                }

                @Override
                public void onFailed(String state) {
                    busy = false;
                    // The network alert appears only when state is null; a failure with a non-null
                    // state is silent.
                    if(state == null){
                        new ScreenUtils().showAlert("网络不给力",true,getApplicationContext());
                    }
                }
            });
        }
    }
    private void cancelCollectionArticle(){
        if(busy){
            new ScreenUtils().showAlert("请稍后再试",true,getApplicationContext());
        }else{
            busy = true;
            ClientManager.getIntance().cancelCollectionArticle(this.mArticle.getId(), new ArticleInfoManager.ArticleCallback() {
                @Override
                public void callback(List<ArticleInfo> articles) {
                    // The local flag and star change only after the server reports success, so the
                    // icon follows the server's state.
                    mArticle.setCollection(false);
                    Toast.makeText(getBaseContext(),"取消收藏",Toast.LENGTH_SHORT).show();
                    setUpCollectionView();
                    busy = false;
                }

                @Override
                public void onFailed(String state) {
                    busy = false;
                    if(state == null){
                        new ScreenUtils().showAlert("网络不给力",true,getApplicationContext());
                    }
                }
            });
        }
    }
    private void showSharePopup(){
        // Shows the share popup anchored to the window's decor view.
        sharePop.update(this.getWindow().getDecorView());
    }
    /**
     * Builds a plain-text ACTION_SEND intent carrying the current url and shows the system
     * chooser, which appears on every call.
     */
    private void shareArticle(){
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "你好");
        shareIntent.putExtra(Intent.EXTRA_TITLE, "标题");
        shareIntent.putExtra(Intent.EXTRA_TEXT, url);
        shareIntent.setType("text/plain");

        //设置分享列表的标题，并且每次都显示分享列表
        startActivity(Intent.createChooser(shareIntent, "分享到"));
    }

}
