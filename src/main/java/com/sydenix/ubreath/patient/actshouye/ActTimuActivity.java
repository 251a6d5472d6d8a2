/*
 * Runs an asthma questionnaire one question at a time. The "from" extra selects a five-question
 * adult form or a seven-question child form. Tapping an answer highlights it through the adapter,
 * adds its points to score, pushes an undo State and, 200 ms later, shows the next question. On
 * the last question the tap only highlights, and the submit button adds that answer and opens
 * ActScoreActivity with the total. The back arrow pops the undo stack to show the previous
 * question again with its old answer, and closes the screen only once the stack is empty.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.util.ScreenUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ActTimuActivity extends BaseActivity {
	private static final int REQ_CODE_COMPLETE = 1;
	
	private ImageView act_timu_back;
	
	private TextView act_timu_title;
	private TextView act_timu_question;
	private TextView act_timu_tips;
	private TextView act_timu_button;
	private ListView act_timu_list;
	private LinearLayout act_timu_tips_lay;
	
	private Adapter adapter;
	private List<String> data = new ArrayList<String>();
	private List<String> data_select = new ArrayList<String>();
	
	private String from;
	
	/**
	 * Row index of the highlighted answer. 100 means nothing is chosen: no row ever has that
	 * index, so no row is highlighted and submit refuses to go on.
	 */
	private int select_position = 100;
	/**
	 * Count of answered questions, so the question on screen is number + 1. holdHistory raises it
	 * and resetHistory lowers it.
	 */
	private int number = 0;
	/**
	 * Running total of points from the answers already advanced past. The last question's answer
	 * is added only when the total is sent.
	 */
	private int score = 0;
	private int score_cundang = 0;
	ScreenUtils sutil = new ScreenUtils();
	
	Handler h = new Handler();
	/**
	 * True while a tapped answer waits for the next question to be shown. Taps are ignored then.
	 */
	private boolean mAdvancing = false;
	
	/**
	 * Undo stack. push and poll both work at the head of the list, so the newest State comes back
	 * first.
	 */
	private LinkedList<State> mStateList = new LinkedList<State>();
	/**
	 * Score as it stood before the current tap's points were added. It is saved into the State so
	 * that undo can restore it.
	 */
	private int history_score = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_act_timu);

		act_timu_back = (ImageView) findViewById(R.id.act_timu_back);
		act_timu_list = (ListView) findViewById(R.id.act_timu_list);
		act_timu_question = (TextView) findViewById(R.id.act_timu_question);
		act_timu_tips_lay = (LinearLayout) findViewById(R.id.act_timu_tips_lay);
		act_timu_button = (TextView) findViewById(R.id.act_timu_button);
		act_timu_tips = (TextView) findViewById(R.id.act_timu_tips);
		act_timu_title = (TextView) findViewById(R.id.act_timu_title);
		
		act_timu_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Undoes one answer if there is one to undo. Only when nothing is left does back
				// leave the screen.
				if(!resetHistory()){
					finish();
					overridePendingTransition(R.anim.backin, R.anim.backout);
				}
			}
		});
		
		adapter = new Adapter(ActTimuActivity.this);
		act_timu_list.setAdapter(adapter);
		act_timu_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Ignores taps during the 200 ms delay, so one question cannot be scored or
				// recorded twice.
				if(mAdvancing){
					return;
				}
				select_position = position;
				adapter.notifyDataSetChanged();
				
				history_score = score;
				Log.e("number",""+number);
				// Taps advance only on the questions before the last one (adult 1–4, child 1–6).
				// On the last question the tap only highlights, and submit finishes the form.
				if("adult".equals(from)){
					if(number < 4){
						mAdvancing = true;
						checkToNext();
					}
				}else{
					if(number < 6){
						mAdvancing = true;
						checkToNext();
					}
				}
			}
		});
		
		act_timu_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(from.equals("adult")){
					if(select_position == 100){
						sutil.showAlert("请完成第5题", true, ActTimuActivity.this);
					}else{
						// With number on the last question, checkToNext changes nothing, so the
						// final answer's points are added here instead. Adult rows score A=1 to
						// E=5, so answering C everywhere gives 3×4 + 3 = 15.
						checkToNext();
						
						Intent i = new Intent(ActTimuActivity.this,ActScoreActivity.class);
						i.putExtra("from", "adult");
						i.putExtra("score", score + select_position + 1);
						startActivityForResult(i,REQ_CODE_COMPLETE);
						overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
						
						// The result is set and this screen closed at once, so the score screen
						// takes its place.
						setResult(RESULT_OK);
						ActTimuActivity.this.finish();
					}
				}else if(from.equals("child")){
					if(select_position == 100){
						sutil.showAlert("请完成第7题", true, ActTimuActivity.this);
					}else{
						checkToNext();
						
						Intent i = new Intent(ActTimuActivity.this,ActScoreActivity.class);
						i.putExtra("from", "child");
						// Parent questions score in reverse, from A=5 down to F=0, so choosing B
						// on question 7 adds 4.
						i.putExtra("score", score + (5-select_position));
						startActivityForResult(i,REQ_CODE_COMPLETE);
						overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
						
						setResult(RESULT_OK);
						ActTimuActivity.this.finish();
					}
				}
			}
		});
		
		// Read after the listeners are set up, which works because they only use from once the
		// user acts. An absent or unknown value shows no question at all.
		from = getIntent().getExtras().getString("from","");
		if(from.equals("adult")){
			act_timu_title.setText("ACT");
			adult_question(1);
		}else if(from.equals("child")){
			act_timu_title.setText("C-ACT");
			
			act_timu_tips.setText("让你的孩子回答1~4个问题，家长请完成5~7三个问题。\n完成测试后点击提交\n为了孩子的健康与未来，不妨试一下吧！");
			
			child_question(1);
		}
	}
	
	
	/**
	 * Adds the selected answer's points, records undo state and schedules the next question. Child
	 * questions 1–4 score by row index (A=0 to D=3), and questions 5–6 score 5 minus the index.
	 * The delayed runnable clears the selection before drawing, so the new question starts with no
	 * highlight.
	 */
	private void checkToNext(){
		if("adult".equals(from)){
			if(number < 4){
				score = score + select_position + 1;
				holdHistory();
				h.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						select_position = 100;
						adult_question(number + 1);
					}
				}, 200);
			}
		}else if("child".equals(from)){
			if(number <= 3){
				score = score + select_position;
				holdHistory();
				h.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						select_position = 100;
						child_question(number + 1);
					}
				}, 200);
			}else if(number < 6){
				score = score + (5-select_position);
				holdHistory();
				h.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						select_position = 100;
						child_question(number + 1);
					}
				}, 200);
			}
		}
	}
	
	/**
	 * Runs after score has taken the new points and before the delayed question change. It
	 * increments number and stores the pre-tap score along with the chosen row.
	 */
	private void holdHistory(){
		State state = new State();
		
		number++;
		state.score = history_score;
		state.selectedPosition = select_position;
		state.score_cundang = score_cundang;
		
		mStateList.push(state);
	}
	
	/**
	 * 重置上一意图
	 */
	private synchronized boolean resetHistory(){
		// Restores score to its value before the last answer and re-highlights that answer. It
		// then shows question number (the last one answered) before decrementing. Example: with
		// two answers given, number is 2, so back shows question 2 with its old choice and leaves
		// number at 1. Returns false when the stack is empty.
		if(mStateList.size() == 0){
			return false;
		}else{
			final State state = mStateList.poll();
			score = state.score;
			score_cundang = state.score_cundang;
			select_position = state.selectedPosition;
			
			if("adult".equalsIgnoreCase(from)){
				adult_question(number);
			}else if("child".equalsIgnoreCase(from)){
				child_question(number);
			}
			number--;
			return true;
		}
	}
	
	/**
	 * Fills data with the five options of question num and clears mAdvancing so taps work again.
	 * Only question 5 swaps the tips panel for the submit button. Any other num leaves the list
	 * empty.
	 */
	private synchronized void adult_question(int num){
		mAdvancing = false;
		data.clear();
		act_timu_button.setVisibility(View.GONE);
		act_timu_tips_lay.setVisibility(View.VISIBLE);
		switch (num) {
		case 1:
			data.add("A  所有时间");
			data.add("B  大多时间");
			data.add("C  有些时候");
			data.add("D  很少时候");
			data.add("E  没有");
			adapter.notifyDataSetChanged();
			act_timu_question.setText("1.在过去4周内，在工作、学习或加重，有多少时候哮喘妨碍您进行日常活动？");
			break;
			
		case 2:
			data.add("A  每天不止1次");
			data.add("B  一天1次");
			data.add("C  每周3至6次");
			data.add("D  每周1至2次");
			data.add("E  完全没有");
			adapter.notifyDataSetChanged();
			act_timu_question.setText("2.在过去4周内，您有多少次呼吸困难？");
			break;
			
		case 3:
			data.add("A  每周4晚或更多");
			data.add("B  每周2至3晚");
			data.add("C  每周1次");
			data.add("D  1至2次/4周");
			data.add("E  没有");
			adapter.notifyDataSetChanged();
			act_timu_question.setText("3.在过去4周内，因为哮喘症状（喘息、咳嗽、呼吸困难。胸闷或疼痛），您有多少次在夜间醒来或早上比平时早醒？");
			break;
			
		case 4:
			data.add("A  每天3次以上");
			data.add("B  每天1至2次");
			data.add("C  每周2至3次");
			data.add("D  每周1次或更少");
			data.add("E  没有");
			adapter.notifyDataSetChanged();
			act_timu_question.setText("4.在过去4周内，您有多少次使用急救药物治疗？");
			break;
			
		case 5:
			data.add("A  没有控制");
			data.add("B  控制很差");
			data.add("C  有所控制");
			data.add("D  控制很好");
			data.add("E  完全控制");
			adapter.notifyDataSetChanged();
			act_timu_question.setText("5.您如何评估过去4周内您的哮喘控制情况？");
			act_timu_button.setVisibility(View.VISIBLE);
			act_timu_tips_lay.setVisibility(View.GONE);
			break;
		}
		
		sutil.setListViewHeightBasedOnChildren(act_timu_list);
	}
	
	/**
	 * Same flow as the adult form, with four options for questions 1–4 and six for questions 5–7.
	 * Only question 7 shows the submit button.
	 */
	private void child_question(int num){
		mAdvancing = false;
		data.clear();
		act_timu_button.setVisibility(View.GONE);
		act_timu_tips_lay.setVisibility(View.VISIBLE);
		switch (num) {
		case 1:
			data.add("A  很差");
			data.add("B  差");
			data.add("C  好");
			data.add("D  很好");
			adapter.notifyDataSetChanged();
			act_timu_question.setText("1.今天你的哮喘怎么样？");
			break;
			
		case 2:
			data.add("A  很大问题，我不能做我想做的事");
			data.add("B  是个问题，我不喜欢这样");
			data.add("C  这是个小问题，我能应付");
			data.add("D  没问题");
			adapter.notifyDataSetChanged();
			act_timu_question.setText("2.当你在跑步、锻炼或运动时，哮喘是个多大的问题？");
			break;
			
		case 3:
			data.add("A  会，一直都会");
			data.add("B  会，大部分时候会");
			data.add("C  会，有时候会");
			data.add("D  从来不会");
			adapter.notifyDataSetChanged();
			act_timu_question.setText("3.你会因哮喘而咳嗽吗？");
			break;

		case 4:
			data.add("A  会，一直都会");
			data.add("B  会，大部分时候会");
			data.add("C  会，有时候会");
			data.add("D  从来不会");
			adapter.notifyDataSetChanged();
			act_timu_question.setText("4.你会因为哮喘而在夜里醒来吗？");
			break;

		case 5:
			data.add("A  没有");
			data.add("B  1~3天");
			data.add("C  4~10天");
			data.add("D  11~18天");
			data.add("E  19~24天");
			data.add("F  每天");
			adapter.notifyDataSetChanged();
			act_timu_question.setText("5.在过去的4周里，您的孩子有几天日间有哮喘症状？");
			break;

		case 6:
			data.add("A  没有");
			data.add("B  1~3天");
			data.add("C  4~10天");
			data.add("D  11~18天");
			data.add("E  19~24天");
			data.add("F  每天");
			adapter.notifyDataSetChanged();
			act_timu_question.setText("6.在过去的4周里，您的孩子有几天因为哮喘在白天出现喘息声？");
			break;

		case 7:
			data.add("A  没有");
			data.add("B  1~3天");
			data.add("C  4~10天");
			data.add("D  11~18天");
			data.add("E  19~24天");
			data.add("F  每天");
			adapter.notifyDataSetChanged();
			act_timu_question.setText("7.在过去的4周里，您的孩子有几天因为哮喘而在夜里醒来？");
			act_timu_button.setVisibility(View.VISIBLE);
			act_timu_tips_lay.setVisibility(View.GONE);
			break;
		}
		sutil.setListViewHeightBasedOnChildren(act_timu_list);
	}

	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Closes this screen when the score screen reports success.
		if(resultCode == RESULT_OK){
			finish();
		}
	}
	
	private class Adapter extends BaseAdapter{
		private LayoutInflater mInflater;
		
		public Adapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		/**
		 * Rows are recycled through the ViewHolder tag. Each call resets both the colour and the
		 * background, because a recycled row may still carry the highlight from another position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null){
				holder = new ViewHolder();
				
				convertView = mInflater.inflate(R.layout.adapter_act_timu, null);
				holder.text = (TextView) convertView.findViewById(R.id.adapter_act_timu_text);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.text.setText(data.get(position));
			
			if(position == select_position){
				holder.text.setTextColor(0xffffffff);
				holder.text.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_blueroud));
			}else{
				holder.text.setTextColor(0xff000000);
				holder.text.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_blueround_strpke_5dp));
			}

			return convertView;
		}
		
		private final class ViewHolder {
			TextView text;
		}
	}
	
	/**
	 * One undo entry: the score before an answer, the row chosen, and score_cundang, which is
	 * saved and restored as it stands.
	 */
	private class State{
		public int score;
		public int selectedPosition;
		public int score_cundang;
	}
}
