/*
 * Edits one text value, with the mode chosen by the "from" extra. In "personinfo" mode the field
 * is prefilled with the nickname, and submit sends it to the server through ClientManager while
 * the progress bar shows until the callback. In "name" and "illness" modes, submit returns the
 * text to the caller as a RESULT_OK result keyed by the mode name. The submit listener stores the
 * trimmed input in text before branching, and submitNickName reads that field, so the two must run
 * in that order.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.CommonCallback;
import com.sydenix.ubreath.patient.util.ScreenUtils;

public class healthDanganSingleaeditActivity extends BaseActivity {

	private ImageView healthda_singleedit_back;
	private ImageView healthda_singleedit_delete;
	private EditText healthda_singleedit_edit;
	private ProgressBar healthda_singleedit_progress;
	private TextView healthdan_singleeidt_submit;
	private InputMethodManager manager;
	/**
	 * Trimmed input captured on each submit tap; submitNickName sends this value rather than
	 * reading the field itself.
	 */
	private String text;
	
	private String from = "";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_healthda_singleedit);
		manager = (InputMethodManager) this
				.getSystemService(this.INPUT_METHOD_SERVICE); // 软键盘管理类
		healthda_singleedit_back = (ImageView) findViewById(R.id.healthda_singleedit_back);
		healthda_singleedit_edit = (EditText) findViewById(R.id.healthda_singleedit_edit);
		healthdan_singleeidt_submit = (TextView) findViewById(R.id.healthdan_singleeidt_submit);
		healthda_singleedit_progress = (ProgressBar) findViewById(R.id.healthda_singleedit_progress);
		healthda_singleedit_delete = (ImageView) findViewById(R.id.healthda_singleedit_delete);
		
		// An absent "from" key yields an empty string, which matches no branch below, so the field
		// stays unfilled and submit does nothing.
		from = getIntent().getExtras().getString("from", "");
		healthda_singleedit_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});
		healthda_singleedit_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				healthda_singleedit_edit.setText("");
			}
		});
		// A missing or non-positive "max_len" leaves input unlimited. The filter is installed
		// before the prefill below, so a prefilled value longer than the limit is cut too: a
		// 12-character name with max_len 10 shows its first 10 characters.
		int maxLen = getIntent().getIntExtra("max_len", 0);
		//设置限制数量
		if(maxLen > 0){
			healthda_singleedit_edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLen)});
		}
		if(from.equals("personinfo")){
			healthda_singleedit_edit.setHint("请输入昵称");
			healthda_singleedit_edit.setText(getIntent().getExtras().getString("nickname"));
		}else if(from.equals("name")){
			healthda_singleedit_edit.setHint("请输入姓名");
			healthda_singleedit_edit.setText(getIntent().getExtras().getString("name"));
		}else if(from.equals("illness")){
			healthda_singleedit_edit.setHint("请输入患病史名称");
			healthda_singleedit_edit.setText(getIntent().getExtras().getString("illness"));
		}
		healthdan_singleeidt_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Leading and trailing spaces are dropped, so "  abc " is submitted as "abc".
				text = healthda_singleedit_edit.getText().toString().trim();
				if(from.equals("personinfo")){
					healthda_singleedit_progress.setVisibility(View.VISIBLE);
					submitNickName();
				}else if(from.equals("name")){
					Intent i = new Intent();
					i.putExtra("name", text);
					setResult(RESULT_OK,i);
					finish();
					overridePendingTransition(R.anim.backin, R.anim.backout);
				}else if(from.equals("illness")){
					Intent i = new Intent();
					i.putExtra("illness", text);
					setResult(RESULT_OK,i);
					finish();
					overridePendingTransition(R.anim.backin, R.anim.backout);
				}
			}
		});
	}
	
	private void submitNickName(){
		ClientManager.getIntance().submitNickName(text, new CommonCallback() {
			
			@Override
			public void onSuccess() {
				new ScreenUtils().showAlert("修改成功", true, healthDanganSingleaeditActivity.this);
				setResult(RESULT_OK);
				finish();
				overridePendingTransition(R.anim.backin, R.anim.backout);
			}
			
			@Override
			public void onError(String state) {
				// Only a null state, treated as a network failure, shows an alert; any other state
				// just hides the progress bar so the user can submit again.
				if(state == null){
					new ScreenUtils().showAlert("网络不给力", true, healthDanganSingleaeditActivity.this);
				}
				healthda_singleedit_progress.setVisibility(View.GONE);
			}
		});
	}

	private void hideKeyboard() {
		if (getCurrentFocus() != null
				&& getCurrentFocus().getWindowToken() != null) {
			manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
