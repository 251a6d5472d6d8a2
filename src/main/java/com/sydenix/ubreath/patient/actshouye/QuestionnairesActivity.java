/*
 * Lists the patient's questionnaires, first from ClientManager's cached copy and then again after
 * a server reload shown with a progress bar. mQuestionnaires is the one list the adapter reads;
 * refreshQuestionnaires(List) copies new data into it, notifies the adapter and switches between
 * the list and the empty-state layout. Tapping an unfilled entry opens QuestionnaireStartActivity
 * for a result, and a RESULT_OK reply triggers another server reload so the entry shows as written
 * with its score. Tapping a filled entry opens QuestionnaireDetailsActivity directly, with no
 * result expected.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.CommonCallback;
import com.sydenix.ubreath.patient.core.data.QuestionnaireInfo;
import com.sydenix.ubreath.patient.util.StateCode;

import java.util.ArrayList;
import java.util.List;

/**
 * 病患问卷列表页
 */
public class QuestionnairesActivity extends BaseActivity{
	
	private static final int REQ_CODE_QUESTIONNAIRE = 1;

	/** 返回按钮 */
	private ImageView backImageView;
	
	/** 问卷列表 */
	private List<QuestionnaireInfo> mQuestionnaires = new ArrayList<QuestionnaireInfo>();
	
	/** 问卷列表容器 */
	private ListView questionnairesListView;
	
	/** 问卷列表适配器 */
	private QuestionnairesAdapter mAdapter;
	
	/** 加载进度 */
	private ProgressBar waittingProgressBar;
	
	/** 无数据 */
	private View noDataLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_questionnaires);
		initView();
		initOnAction();
		initData();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	/** 初始化视图 */
	private void initView()
	{
		backImageView = (ImageView) findViewById(R.id.iv_back);
		questionnairesListView = (ListView) findViewById(R.id.lv_questionnaires);
		waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);
		noDataLayout = findViewById(R.id.ll_no_data);
		
		// The adapter must exist before initData runs, because refreshQuestionnaires calls
		// notifyDataSetChanged on it.
		mAdapter = new QuestionnairesAdapter();
		questionnairesListView.setAdapter(mAdapter);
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
		
		questionnairesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes mQuestionnaires directly, the same list that getView reads, so
				// the tapped row and the looked-up entry match.
				QuestionnaireInfo questionnaire = mQuestionnaires.get(position);
				// Unwritten entries go through the intro screen so a finished answer can be
				// reported back; written ones only show the filled-in page.
				if(!questionnaire.isWritten())
				{
					Intent i = new Intent(QuestionnairesActivity.this, QuestionnaireStartActivity.class);
					i.putExtra("questionnaire_id", questionnaire.getId());
					startActivityForResult(i, REQ_CODE_QUESTIONNAIRE);
				}
				else
				{
					Intent i = new Intent(getBaseContext(), QuestionnaireDetailsActivity.class);
					i.putExtra("questionnaire_id", questionnaire.getId());
					startActivity(i);
					overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				}
			}
		});
	}
	
	/** 初始化数据 */
	private void initData()
	{
		// Cached data is shown at once so the screen isn't empty while the network call in the
		// no-argument overload is pending.
		refreshQuestionnaires(ClientManager.getIntance().getQuestionnaires());
		refreshQuestionnaires();
	}
	
	/** 刷新列表 */
	private synchronized void refreshQuestionnaires(List<QuestionnaireInfo> questionnaires)
	{
		// Guards against being handed mQuestionnaires itself: clear() would then empty the very
		// list addAll() copies from, so a 5-item list would end up with 0 items.
		if(questionnaires != mQuestionnaires)
		{
			mQuestionnaires.clear();
			mQuestionnaires.addAll(questionnaires);
		}
		mAdapter.notifyDataSetChanged();
		
		// An empty list shows the no-data layout instead of the ListView, and the reverse when
		// there is at least one entry.
		if(mQuestionnaires.size() == 0)
		{
			noDataLayout.setVisibility(View.VISIBLE);
			questionnairesListView.setVisibility(View.GONE);
		}
		else
		{
			noDataLayout.setVisibility(View.GONE);
			questionnairesListView.setVisibility(View.VISIBLE);
		}
	}
	
	private void refreshQuestionnaires()
	{
		waittingProgressBar.setVisibility(View.VISIBLE);
		// The progress bar stays visible until one of the callbacks hides it; on error the list
		// keeps whatever it last showed and only an alert appears.
		ClientManager.getIntance().loadQuestionnaires(new CommonCallback() {
			@Override
			public void onSuccess() {
				waittingProgressBar.setVisibility(View.GONE);
				refreshQuestionnaires(ClientManager.getIntance().getQuestionnaires());
			}
			
			@Override
			public void onError(String errCode) {
				waittingProgressBar.setVisibility(View.GONE);
				StateCode.alertError(errCode, getBaseContext());
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a completed questionnaire triggers a reload; a cancelled one leaves the list as it
		// is.
		if(resultCode == RESULT_OK)
		{
			switch(requestCode)
			{
			case REQ_CODE_QUESTIONNAIRE:
				refreshQuestionnaires();
				break;
			}
		}
	}
	
	/**
	 * 问卷列表适配器
	 */
	private class QuestionnairesAdapter extends BaseAdapter
	{
		public int getCount() {
			return mQuestionnaires.size();
		}

		public Object getItem(int position) {
			return mQuestionnaires.get(position);
		}

		public long getItemId(int position) {
			// The row id comes from the item object's hashCode, not from its position.
			return getItem(position).hashCode();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			
			// A new row is inflated only when there is no recycled view; otherwise its ViewHolder
			// is taken back from the tag set here.
			if(convertView == null)
			{
				convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_questionnaire, null);
				viewHolder = new ViewHolder();
				viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.tv_title);
				viewHolder.isfinishImageView = (ImageView) convertView.findViewById(R.id.iv_is_finished);
				viewHolder.scoreTextView = (TextView) convertView.findViewById(R.id.tv_score);
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			QuestionnaireInfo questionnaire = mQuestionnaires.get(position);
			viewHolder.titleTextView.setText(questionnaire.getName());
			
			// Both branches set the score view's visibility because rows are recycled: a row
			// reused from a written entry would otherwise still show the old score for an
			// unwritten one.
			if(questionnaire.isWritten())
			{
				viewHolder.isfinishImageView.setImageResource(R.drawable.questionnaire_completed);
				// For example, a score of 12 shows as "12分".
				viewHolder.scoreTextView.setText(String.format("%d分", questionnaire.getScore()));
				viewHolder.scoreTextView.setVisibility(View.VISIBLE);
			}
			else
			{
				viewHolder.isfinishImageView.setImageResource(R.drawable.questionnaire_uncomplete);
				viewHolder.scoreTextView.setVisibility(View.GONE);
			}
			
			return convertView;
		}
		private class ViewHolder
		{
			/** 问卷标题 */
			public TextView titleTextView;
			/** 是否完成 */
			public ImageView isfinishImageView;
			/** 问卷分数 */
			public TextView scoreTextView;
		}
	}
}
