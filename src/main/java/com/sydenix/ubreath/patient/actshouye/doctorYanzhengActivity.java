/*
 * Lets the user send a verification request to the doctor named by the doc_id extra, along with
 * the user's real name. onCreate binds the views and click handlers and reads doc_id. initData
 * then fills the name field from ClientManager, but only when that name passes checkRealName. The
 * submit button validates the text and calls addDoctor, which shows the progress bar while the
 * request is pending. On success the screen closes with the back animation; on failure the bar is
 * hidden and the state code is reported. Tapping the outer layout hides the soft keyboard.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.CommonCallback;
import com.sydenix.ubreath.patient.util.ScreenUtils;
import com.sydenix.ubreath.patient.util.StateCode;

public class doctorYanzhengActivity extends BaseActivity {

	private ImageView doctor_yanzheng_back;
	private ImageView doctor_yanzheng_delete;
	
	private RelativeLayout doctoryanzheng_lay;
	private LinearLayout doctor_yanzheng_hidelay;
	
	private EditText doctor_detail_edit;
	private TextView doctor_yanzheng_button;
	private ProgressBar doctor_yanzheng_progress;
	private InputMethodManager manager;
	/**
	 * Doctor number read from the launching intent and sent with each request; empty when the key
	 * is missing from the extras bundle.
	 */
	private String doc_id;
	private String desstr;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doctor_yanzheng);
		manager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
		doctor_yanzheng_back=(ImageView) findViewById(R.id.doctor_yanzheng_back);
		doctor_yanzheng_hidelay=(LinearLayout) findViewById(R.id.doctor_yanzheng_hidelay);
		doctor_yanzheng_delete=(ImageView) findViewById(R.id.doctor_yanzheng_delete);
		
		doctoryanzheng_lay=(RelativeLayout) findViewById(R.id.doctoryanzheng_lay);
		doctor_detail_edit=(EditText) findViewById(R.id.doctor_detail_edit);
		doctor_yanzheng_button=(TextView) findViewById(R.id.doctor_yanzheng_button);
		doctor_yanzheng_progress=(ProgressBar) findViewById(R.id.doctor_yanzheng_progress);
		
		doctor_yanzheng_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doctorYanzhengActivity.this.finish();
				doctorYanzhengActivity.this.overridePendingTransition(
						R.anim.backin, R.anim.backout);
			}
		});
		doctoryanzheng_lay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideKeyboard();
			}
		});
		
		doctor_yanzheng_delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doctor_detail_edit.setText("");
			}
		});
		
		//传递医生编号
		Intent intent = getIntent();
		// getString falls back to an empty string when the extras bundle has no doc_id entry.
		doc_id = intent.getExtras().getString("doc_id","");
		doctor_yanzheng_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Empty text shows an alert dialog through ScreenUtils instead of submitting.
				if (doctor_detail_edit.getText().toString().equals(null) | doctor_detail_edit.getText().toString().equals("")) {
					ScreenUtils utils = new ScreenUtils();
					utils.showAlert("真实姓名不能为空", true, doctorYanzhengActivity.this);
				}else {
					String realName = doctor_detail_edit.getText().toString();
					if (realName.length() == 0) {
						Toast.makeText(getBaseContext(), "真实姓名不能为空", Toast.LENGTH_SHORT).show();
						return;
					}
					// Names made only of digits, or containing the reserved word, are refused with
					// a toast and nothing is sent.
					if (!checkRealName(realName)) {
						Toast.makeText(getBaseContext(), "真实姓名不合法", Toast.LENGTH_SHORT).show();
						return;
					}
					addDoctor(realName);
				}
			}
		});
		
		initData();
	}
	
	private void initData() {
		// The stored name is shown only if it passes checkRealName, so a null or digits-only value
		// such as 13800 leaves the field blank; otherwise the cursor is placed after the last
		// character.
		String realName = ClientManager.getIntance().getRealName();
		if (checkRealName(realName)) {
			doctor_detail_edit.setText(realName);
			doctor_detail_edit.setSelection(realName.length());
		}else {
			doctor_detail_edit.setText("");
		}
	}
	
	/**
	 * Accepts any non-null string that is not purely digits and does not contain the reserved
	 * word: "Wang3" passes, "12345" fails, and an empty string passes because the pattern needs at
	 * least one digit.
	 */
	private boolean checkRealName(String realName) {
		return realName != null && !realName.matches("^\\d+$") && !realName.contains("优呼吸");
	}
	
	/**
	 * 提交医生验证申请
	 * @param realName
	 */
	private synchronized void addDoctor(String realName){

		// The visible progress bar doubles as the pending-request flag, so repeat taps while a
		// request is out are ignored; both callbacks hide it again so a new attempt is possible.
		if (doctor_yanzheng_progress.getVisibility()==View.VISIBLE) {
			return;
		}
		doctor_yanzheng_progress.setVisibility(View.VISIBLE);
		ClientManager.getIntance().addDoctor(doc_id, realName, "", new CommonCallback() {
			
			@Override
			public void onSuccess() {
				doctor_yanzheng_progress.setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(), "申请成功", Toast.LENGTH_SHORT).show();
				// The screen closes only after success, with the same reverse animation as the
				// back button.
				doctorYanzhengActivity.this.finish();
				doctorYanzhengActivity.this.overridePendingTransition(
						R.anim.backin, R.anim.backout);
			}
			
			@Override
			public void onError(String state) {
				doctor_yanzheng_progress.setVisibility(View.GONE);
				// The screen stays open after an error so the user can correct the name and retry.
				StateCode.alertError(state, getBaseContext());
			}
			
		});
		
	}
	
	private void hideKeyboard() {
		// Making the container focusable and giving it focus takes focus away from the text field
		// before the keyboard is dismissed.
		doctoryanzheng_lay.setFocusable(true);
		doctoryanzheng_lay.setFocusableInTouchMode(true);
		doctoryanzheng_lay.requestFocus();
		// These checks cover the cases where no view holds focus or the focused view has no window
		// token.
		if (getCurrentFocus() != null) {
			if (getCurrentFocus().getWindowToken() != null) {
				manager.hideSoftInputFromWindow(
						getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}
	
}
