/*
 * Shows the health record held by ClientManager and sends a request to join the chat group whose
 * id arrives in the "group_id" intent extra. onCreate binds the views and click handlers, then
 * starts an asynchronous record fetch; onStart redraws from the cached record every time the
 * screen becomes visible. setUpView shows the send action only for a completed record, and
 * requestChatGroupAdd checks that condition again before it calls ClientManager.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.CommonCallback;
import com.sydenix.ubreath.patient.core.HealthRecordInfoManager;
import com.sydenix.ubreath.patient.core.HttpClientManager;
import com.sydenix.ubreath.patient.core.data.HealthRecordInfo;
import com.sydenix.ubreath.patient.util.StateCode;

public class GroupAddActivity extends BaseActivity {

	/**
	 * Read from the "group_id" extra in initData and passed unchanged to the join request.
	 */
	private String mGroupId;

	private ImageView backImageView;
	
	private ImageView avatarImageView;
	
	private TextView realNameTextView;
	
	private TextView sexTextView;
	
	private TextView heightTextView;
	
	private TextView weightTextView;
	
	private TextView allergyTextView;
	
	private TextView illnessTextView;
	
	private TextView healthrecordButton;
	
	private TextView completeHealthrecordButton;
	
	private TextView sentButton;
	
	/**
	 * Its visibility also serves as the in-flight flag: requestChatGroupAdd ignores clicks while
	 * it is visible.
	 */
	private ProgressBar waittingProgressBar;
	
	/**
	 * Filled both from the cache in onStart and from the fetch callback in initData; it stays null
	 * until one of them supplies a record.
	 */
	private HealthRecordInfo mHealthRecord;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_group_add);
		
		// initView must run first, because the listeners and the progress bar used by the next two
		// calls are the fields it assigns.
		initView();
		initOnAction();
		initData();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Re-reading the cache on every start means that after returning from HealthRecordActivity
		// the buttons match the edited record without a new network fetch.
		mHealthRecord = ClientManager.getIntance().getHealthRecord();
		setUpView();
	}
	
	private void initView() {
		
		backImageView = (ImageView)findViewById(R.id.iv_back);
		
		avatarImageView = (ImageView)findViewById(R.id.iv_avatar);
		
		realNameTextView = (TextView)findViewById(R.id.tv_realname);
		
		sexTextView = (TextView)findViewById(R.id.tv_sex);
		
		heightTextView = (TextView)findViewById(R.id.tv_height);
		
		weightTextView = (TextView)findViewById(R.id.tv_weight);
		
		allergyTextView = (TextView)findViewById(R.id.tv_allergy);
		
		illnessTextView = (TextView)findViewById(R.id.tv_illness);
		
		healthrecordButton = (TextView)findViewById(R.id.bt_healthrecord);
		
		completeHealthrecordButton = (TextView)findViewById(R.id.bt_complete_healthrecord);
		
		sentButton = (TextView)findViewById(R.id.bt_sent);
		
		waittingProgressBar = (ProgressBar)findViewById(R.id.pb_waitting);
	}
	
	private void initOnAction() {
		
		backImageView.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GroupAddActivity.this.finish();
				GroupAddActivity.this.overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});
		
		healthrecordButton.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(getBaseContext(), HealthRecordActivity.class);
				GroupAddActivity.this.startActivity(intent);
			}
		});
		
		// Opens the same editor as the button above; setUpView makes exactly one of the two
		// visible.
		completeHealthrecordButton.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(getBaseContext(), HealthRecordActivity.class);
				GroupAddActivity.this.startActivity(intent);
			}
		});
		
		sentButton.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				requestChatGroupAdd();
			}
		});
	}
	
	private void initData() {
		
		mGroupId = this.getIntent().getStringExtra("group_id");
		// While visible, this also blocks join requests until the fetch finishes either way.
		waittingProgressBar.setVisibility(View.VISIBLE);
		ClientManager.getIntance().getHealthRecord(new HealthRecordInfoManager.HealthRecordCallback() {
			
			@Override
			public void callback(HealthRecordInfo healthRecord) {
				waittingProgressBar.setVisibility(View.GONE);
				mHealthRecord = healthRecord;
				
				setUpView();
			}
			
			@Override
			public void onFailed(String state) {
				
				waittingProgressBar.setVisibility(View.GONE);
				// On failure mHealthRecord keeps whatever onStart read from the cache, so the
				// screen still reflects that value.
				StateCode.alertError(state, getBaseContext());
			}
		});
	}
	
	/**
	 * Example: a null or incomplete record shows only the "complete record" button; a completed
	 * one shows the view and send buttons instead.
	 */
	private synchronized void setUpView() {
		
		if (mHealthRecord == null || !mHealthRecord.isCompleted()) {
			
			healthrecordButton.setVisibility(View.GONE);
			sentButton.setVisibility(View.GONE);
			completeHealthrecordButton.setVisibility(View.VISIBLE);
		} else {
			healthrecordButton.setVisibility(View.VISIBLE);
			sentButton.setVisibility(View.VISIBLE);
			completeHealthrecordButton.setVisibility(View.GONE);
		}
		// The avatar is loaded for the key from getHuanxinId() whether or not a record exists.
		ClientManager.with(getBaseContext())
		.client(HttpClientManager.getInstance().getClient())
		.key(ClientManager.getIntance().getHuanxinId())
		.avatar(avatarImageView)
		.into(null);
		
		// With no record the text views are left untouched, keeping the layout's text or the last
		// values written.
		if (mHealthRecord != null) {
			
			realNameTextView.setText(mHealthRecord.getName());
			// A sex value of 0 shows the male label; any other value shows the female label.
			switch (mHealthRecord.getSex()) {
				case 0:
					sexTextView.setText("男");
					break;
				default:
					sexTextView.setText("女");
					break;
			}
			// Example: a height of 170 is shown as "170 cm".
			heightTextView.setText(mHealthRecord.getHeight() + " cm");
			weightTextView.setText(mHealthRecord.getWeight() + " kg");
			
			allergyTextView.setText(mHealthRecord.getAllergy());
			illnessTextView.setText(mHealthRecord.getIllness());
		}
	}
	
	private synchronized void requestChatGroupAdd() {
		
		if (waittingProgressBar.getVisibility() != View.VISIBLE) {
			
			// 没有健康档案,需要上传
			if (mHealthRecord == null || !mHealthRecord.isCompleted()) {
				
				Toast.makeText(getBaseContext(), "请先完善健康档案", Toast.LENGTH_SHORT).show();
				return;
			}
			
			// 显示等待动画,请求加群
			waittingProgressBar.setVisibility(View.VISIBLE);
			// On success the activity finishes and the progress bar is never hidden, so no second
			// request can start; on error it is hidden so the user can retry.
			ClientManager.getIntance().requestChatGroupAdd(mGroupId, new CommonCallback() {
				
				@Override
				public void onSuccess() {
					
					Toast.makeText(GroupAddActivity.this.getApplicationContext(), "申请成功", Toast.LENGTH_SHORT).show();
					GroupAddActivity.this.finish();
					GroupAddActivity.this.overridePendingTransition(R.anim.backin, R.anim.backout);
				}
				
				@Override
				public void onError(String state) {
					
					waittingProgressBar.setVisibility(View.GONE);
					StateCode.alertError(state, getBaseContext());
				}
			});
		}
	}
}
