/*
 * Order editing screen with three actions: the back icon closes it, a tap on the hidden layer
 * dismisses the soft keyboard, and the button opens payActivity. The order screen is not finished
 * when payment opens, so backing out of payment returns here.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydenix.ubreath.patient.R;

public class orderEditActivity extends Activity {
	
	private ImageView order_edit_back;//返回键
	private LinearLayout order_edit_hide_lay;//隐藏层，点击实现键盘隐藏
	private RelativeLayout order_edit_lay;//为了隐藏键盘
	private InputMethodManager manager;
	private TextView order_edit_button;//跳转到支付界面

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_edit);
		manager = (InputMethodManager) this.getSystemService(this.INPUT_METHOD_SERVICE); // 软键盘管理类
		order_edit_lay = (RelativeLayout) findViewById(R.id.order_edit_lay);
		order_edit_back = (ImageView) findViewById(R.id.order_edit_back);
		order_edit_hide_lay = (LinearLayout) findViewById(R.id.order_edit_hide_lay);
		order_edit_button = (TextView) findViewById(R.id.order_edit_button);
		
		order_edit_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});
		order_edit_hide_lay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideKeyboard();
			}
		});
		order_edit_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(orderEditActivity.this,payActivity.class);
				startActivity(i);
				// zoomin/zoomout is the forward transition; the screens' back actions use
				// backin/backout.
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			}
		});
	}
	
	/**
	 * Moves focus onto the container layout first, so the focused input loses focus, then hides
	 * the keyboard using the newly focused view's window token.
	 */
	private void hideKeyboard() {
		// Both flags are needed, because in touch mode requestFocus on a layout succeeds only if
		// the layout is focusable in touch mode.
		order_edit_lay.setFocusable(true);      
		order_edit_lay.setFocusableInTouchMode(true); 
		order_edit_lay.requestFocus();
		if(getCurrentFocus()!=null && getCurrentFocus().getWindowToken()!=null){
			manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
	                InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
