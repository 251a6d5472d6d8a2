/*
 * Intro screen shown before an unwritten questionnaire is filled in. It keeps the id handed over
 * by its launcher and, when start is tapped, passes that id on to QuestionnaireDetailsActivity and
 * waits for a result. When that screen returns, this one closes too, and passes RESULT_OK up only
 * when the questionnaire reported completion, so the list screen knows to reload.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;

public class QuestionnaireStartActivity extends BaseActivity{

	private static final int REQ_CODE_QUESTIONNAIRE = 1;
	
	/** 返回按钮 */
	private ImageView backImageView;
	
	/** 开始答题按钮 */
	private TextView startTextView;
	
	
	private String mQuestionnaireId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_questionnaire_start);
		initView();
		initOnAction();
		initData();
	}
	
	/** 初始化视图 */
	private void initView()
	{
		backImageView = (ImageView) findViewById(R.id.iv_back);
		startTextView = (TextView) findViewById(R.id.tv_start);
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
		
		startTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getBaseContext(), QuestionnaireDetailsActivity.class);
				// mQuestionnaireId is read at click time, so initData running after initOnAction
				// still fills it before any tap.
				i.putExtra("questionnaire_id", mQuestionnaireId);
				startActivityForResult(i, REQ_CODE_QUESTIONNAIRE);
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			}
		});
	}
	
	/** 初始化数据 */
	private void initData()
	{
		mQuestionnaireId = getIntent().getStringExtra("questionnaire_id");
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode)
		{
		// Finishes on any result for this request, including a plain back press on the details
		// page, so the user lands back on the list rather than on this intro.
		case REQ_CODE_QUESTIONNAIRE:
			if(resultCode == RESULT_OK)
			{
				// Forwarding RESULT_OK is what makes the list screen reload and show the entry as
				// written.
				setResult(RESULT_OK);
			}
			finish();
			break;
		}
	}
}
