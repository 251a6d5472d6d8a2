/*
 * Shows one reminder, looked up in ClientManager's cache by the remind_id extra, with its title,
 * date and time, note, and whether the alert is on. The fields are refilled in onResume, so each
 * return to the screen shows the cached state, and the screen closes if the reminder can no longer
 * be found. Edits happen in RemindEditActivity: a deletion result closes this screen and passes
 * delete=true to the caller. A modification sets mModified, which onBack turns into a modify=true
 * result when the user leaves by either back path.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.data.RemindInfo;
import com.sydenix.ubreath.patient.util.CommonUtils;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 提醒详情
 */
public class RemindDetailActivity extends BaseActivity{

	SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm");
	private static final int REQ_CODE_EDIT_REMIND = 1;
	
	/** 提醒数据 */
	private RemindInfo mRemind;
	
	/** 返回按钮 */
	private ImageView backImageView;
	
	/** 编辑 */
	private TextView editTextView;
	
	/** 标题 */
	private TextView titleTextView;
	
	/** 提示时间 */
	private TextView timeTextView;
	
	/** 是否提醒 */
	private TextView remindTextView;
	
	/** 备注 */
	private TextView noteTextView;
	
	/**
	 * Set once an edit reports a change and never cleared, so the caller still learns of it even
	 * if later edits change nothing.
	 */
	private boolean mModified = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remind_details);
		initView();
		initOnAction();
	}
	
	@Override
	public void onBackPressed()
	{
		onBack();
		// onBack runs first because super.onBackPressed finishes the activity, and the result has
		// to be set before finishing to be delivered.
		super.onBackPressed();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		initData();
	}
	
	private void initView()
	{
		backImageView = (ImageView) findViewById(R.id.iv_back);
		editTextView = (TextView) findViewById(R.id.tv_edit);
		titleTextView = (TextView) findViewById(R.id.tv_title);
		timeTextView = (TextView) findViewById(R.id.tv_time);
		remindTextView = (TextView) findViewById(R.id.tv_remind);
		noteTextView = (TextView) findViewById(R.id.tv_note);
	}

	private void initOnAction()
	{
		backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same order as onBackPressed: set the result, then finish.
				onBack();
				finish();
				overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});
		
		editTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getBaseContext(), "view_reminder_click_update");
				// 编辑
				Intent i = new Intent(RemindDetailActivity.this, RemindEditActivity.class);
				// The same id is passed on so the editor opens this reminder.
				i.putExtra("remind_id", mRemind.getId());
				startActivityForResult(i, REQ_CODE_EDIT_REMIND);
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			}
		});
	}
	
	private void initData()
	{
		String id = getIntent().getStringExtra("remind_id");
		mRemind = ClientManager.getIntance().getRemindInfoById(id);
		// A null lookup means the reminder is not in the cache, for example after it was deleted
		// elsewhere, so the screen simply closes.
		if(mRemind == null)
		{
			finish();
			overridePendingTransition(R.anim.backin, R.anim.backout);
		}
		else
		{
			titleTextView.setText(mRemind.getTitle());
			
			// The stored time is in seconds; multiplying by 1000L gives milliseconds in long
			// arithmetic, e.g. 90 seconds becomes 90000 ms.
			long time = mRemind.getTime() * 1000L;
			// The day text comes from CommonUtils and the clock part is 24-hour HH:mm, e.g. 14:05.
			timeTextView.setText(CommonUtils.getRemindDateString(time) + " " + mTimeFormat.format(time));
			
			noteTextView.setText(mRemind.getNote());
			
			// 0 means the alert is off and any other value means it is on.
			if(mRemind.getIsRemind() == 0)
			{
				remindTextView.setText("未开启");
			}
			else
			{
				remindTextView.setText("已开启");
			}
		}
	}
	
	private void onBack()
	{
		if(mModified)
		{
			Intent i = new Intent();
			i.putExtra("modify", true);
			setResult(RESULT_OK, i);
		}
	}
	private String timeDev(Date dsmall , Date dbigger) {
        // 毫秒ms
        long diff = dbigger.getTime() - dsmall.getTime();

        String s;
        long diffMinutes = diff / 1000 / 60;
        if(diffMinutes==0)
        	s = "准时";
        else if(diffMinutes<60)
        	s = "提前"+diffMinutes+"分钟";
        else{
        	long diffHours =  diffMinutes / 60;
        	if(diffHours<24)
            	s= "提前"+diffHours+"小时";
        	else{
        		long diffDays = diffHours / 24;
        		s = "提前"+diffDays+"天";
        	}
        }

        return s;
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode)
		{
		case REQ_CODE_EDIT_REMIND:
			if(resultCode == RESULT_OK)
			{
				// 是否删除
				boolean deleted = data.getBooleanExtra("delete", false);
				// A deleted reminder has nothing left to show, so this screen closes at once and
				// tells its own caller to drop the entry.
				if(deleted)
				{
					Intent i = new Intent();
					i.putExtra("delete", true);
					setResult(RESULT_OK, i);
					finish();
					overridePendingTransition(R.anim.backin, R.anim.backout);
				}
				else
				{
					boolean modified = data.getBooleanExtra("modify", false);
					if(modified)
					{
						// Records the change for onBack and refreshes the fields from the cache
						// with the edited values.
						mModified = true;
						initData();
					}
				}
			}
			break;
		}
	}
}
