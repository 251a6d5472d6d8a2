/*
 * Shows the user's treatment log as a web page. onCreate binds the views and sets the back button
 * to close the screen with the reverse animation. initData then builds the page URL from
 * AirApplication.URL and the uid extra and loads it in the WebView.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;

public class fengliusuHuiguActivity extends BaseActivity {

	private ImageView iv_back;	//返回
	private WebView wb_pef_review;	//webview
	
	private String mUserId;		//用户id
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fengliusu_huigu);
		initView();
		initOnAction();
		initData();
	}
	
	private void initView() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		wb_pef_review = (WebView) findViewById(R.id.wb_pef_review);
	}
	
	private void initOnAction() {
		iv_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fengliusuHuiguActivity.this.finish();
				fengliusuHuiguActivity.this.overridePendingTransition(
						R.anim.backin, R.anim.backout);
			}
		});
	}
	
	/**
	 * 初始化数据
	 */
	private void initData() {
		Intent intent = getIntent();
		mUserId = intent.getStringExtra("uid");	//获取用户ID
		// JavaScript is enabled before loadUrl so the page's scripts run on the first load.
		wb_pef_review.getSettings().setJavaScriptEnabled(true);
		// For example, a uid of 42 gives AirApplication.URL followed by
		// /home/Index/treatmentlog?uid=42.
		String url = AirApplication.URL + "/home/Index/treatmentlog?uid=" + mUserId;
		wb_pef_review.loadUrl(url);
	}
}
