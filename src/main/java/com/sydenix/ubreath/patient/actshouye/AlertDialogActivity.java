/*
 * Shows a reminder as a screen that can appear over the lock screen and turn the display on. It
 * fills its texts from intent extras and plays the default notification sound once. Cancel only
 * closes it. OK first opens a details screen chosen by the "type" extra, passing the "id" extra,
 * and then closes. onCreate sets up the views before the listeners and the data, since both use
 * the fields that initView fills.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.desensitization.DesensitizationDetailsActivity;

import java.io.IOException;
import java.text.SimpleDateFormat;

public class AlertDialogActivity extends Activity{
	private TextView titleTextView;
	private TextView timeTextView;
	private TextView contentTextView;
	private TextView noteTextView;
	private TextView cancelTextView;
	private TextView okTextView;
	private String mDataId;
	private String mType;
	
	private SimpleDateFormat mTimeFormat = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		
		setContentView(R.layout.activity_alert_dialog);
		
		initView();
		initOnAction();
		initData();
		initSound();
	}
	
	private void initView() {
		titleTextView = (TextView)findViewById(R.id.tv_title);
		timeTextView = (TextView)findViewById(R.id.tv_time);
		contentTextView = (TextView) findViewById(R.id.tv_content);
		noteTextView = (TextView)findViewById(R.id.tv_note);
		cancelTextView = (TextView)findViewById(R.id.tv_cancel);
		okTextView = (TextView)findViewById(R.id.tv_ok);
	}
	
	private void initOnAction() {
		cancelTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		okTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Any other type just closes the dialog. The two target screens take the same id
				// under different extra keys.
				if ("desensi".equals(mType)) {
					Intent intent = new Intent(getBaseContext(),DesensitizationDetailsActivity.class);
					intent.putExtra("id", mDataId);
					startActivity(intent);
					overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				} else if ("clinic".equals(mType)) {
					Intent intent = new Intent(getBaseContext(),RemindDetailActivity.class);
					intent.putExtra("remind_id", mDataId);
					startActivity(intent);
					overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				}
				
				finish();
			}
		});
	}
	
	
	private void initData() {
		Intent intent = getIntent();
		
		titleTextView.setText(intent.getStringExtra("title"));
		// The time extra is in epoch milliseconds, and an absent extra is formatted as zero.
		timeTextView.setText("时间: " + mTimeFormat.format(intent.getLongExtra("time", 0)));
		contentTextView.setText(intent.getStringExtra("content"));
		noteTextView.setText("备注: " + intent.getStringExtra("note"));
		
		// Kept for the OK handler, which uses them to pick and address the details screen.
		mType  = intent.getStringExtra("type");
		mDataId  = intent.getStringExtra("id");
	}
	
	/**
	 * Playback follows the order MediaPlayer requires: set the data source, prepare synchronously,
	 * then start. An I/O failure is only logged, and the dialog still shows.
	 */
	private void initSound() {
		try {  
			MediaPlayer mp = new MediaPlayer();  
   
            mp.reset();  
            mp.setDataSource(getBaseContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));  
            mp.prepare();  
            mp.start();  
    		} catch (IOException e) {  
    			e.printStackTrace();  
    		}
	}
	
}
