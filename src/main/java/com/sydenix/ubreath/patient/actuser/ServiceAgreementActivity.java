/*
 * Shows the service agreement by loading a server page into a WebView, with a back icon that
 * closes the screen using the back transition.
 */
package com.sydenix.ubreath.patient.actuser;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;

//服务协议界面
public class ServiceAgreementActivity extends BaseActivity{

    private ImageView iv_back;
    private WebView wb_service_agreement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_agreement);
        initView();
        initOnAction();
        initData();
    }


    private void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        wb_service_agreement = (WebView) findViewById(R.id.wb_service_agreement);
    }

    private void initOnAction() {
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });
    }

    private void initData(){
        // The page path is appended to AirApplication.URL, so the agreement shown follows
        // whichever server that constant points at.
        String result = AirApplication.URL + "/index.php/Home/Index/fuwuxieyi.html";

        wb_service_agreement.loadUrl(result);// 内容
    }
}
