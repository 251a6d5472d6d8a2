/*
 * Shows one questionnaire as a server web page, picked by the questionnaire_id extra from the
 * launching intent. onCreate looks up and configures the WebView, wires the back button and URL
 * interception, then loads the page; initData must run after initView because it loads into the
 * WebView that initView finds. Link navigation inside the page is intercepted: a URL holding the
 * turnbacktolistpage marker closes the screen with RESULT_OK so the caller can react, and all
 * other links are not loaded.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;

/**
 * 问卷详情页
 */
public class QuestionnaireDetailsActivity extends BaseActivity{
	
	private String wenjuanid;
	
	/** 返回按钮 */
	private ImageView backImageView;
	/** 问卷内容容器 */
	private WebView questionnaireWebView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_questionnaire_details);
		initView();
		initOnAction();
		initData();
	}
	
	/** 初始化视图 */
	private void initView()
	{
		backImageView = (ImageView) findViewById(R.id.iv_back);
		questionnaireWebView = (WebView) findViewById(R.id.wb_questionnaire);
		
		WebSettings ws = questionnaireWebView.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setDefaultTextEncodingName("utf-8");
		ws.setAllowContentAccess(true);// 是否可访问Content Provider的资源，默认值 true
		ws.setAppCacheEnabled(false);//关闭应用缓存
		ws.setBuiltInZoomControls(false);
		// Wide viewport plus overview mode lays the page out at its own viewport width and then
		// zooms out so that width fits the screen.
		ws.setUseWideViewPort(true);
		ws.setLoadWithOverviewMode(true);
		questionnaireWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// 自适应屏幕大小
		ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
	}
	
	/** 初始化动作 */
	private void initOnAction()
	{
		backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});
		
		questionnaireWebView.setWebViewClient(new WebViewClient(){

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The page signals that it is done by navigating to a URL with this marker;
				// RESULT_OK then reaches whichever screen started this one for a result.
				if(url.contains("turnbacktolistpage"))
				{
					setResult(RESULT_OK);
					finish();
					overridePendingTransition(R.anim.backin, R.anim.backout);
				}
				// Returning true tells the WebView the URL was handled here, so no link ever loads
				// inside the view, including the marker URL.
				return true;
			}
			
		});
	}
	
	/** 初始化数据 */
	private void initData()
	{
		String id = getIntent().getStringExtra("questionnaire_id");
		// If the extra is missing, string concatenation makes the query read id=null.
		questionnaireWebView.loadUrl(AirApplication.URL + "/Home/Index/interview_write?id=" + id);
	}
}
