/*
 * Registers a user by phone number, SMS code and password against the server in AirApplication.
 * The code button posts the phone number to reg_getverify. A state of 0 sends
 * MSG_TYPE_START_COUNT, which starts a one-second Timer whose ticks update the button text until
 * it reaches 0 and clears mCountTimer. The register button validates the fields, posts the phone
 * number, code and a generated password to reg, and on state 0 saves the login preferences and
 * finishes with RESULT_OK. OkHttp callbacks run off the main thread, so every view change inside
 * them goes through runOnUiThread or mHanlder.
 */
package com.sydenix.ubreath.patient.actuser;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.util.CommonUtils;
import com.sydenix.ubreath.patient.util.ScreenUtils;
import com.sydenix.ubreath.patient.util.StateCode;
import com.sydenix.ubreath.patient.widget.DeleteEditText;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册页面
 * @use
 * 本页面 用于 用户注册
 *
 */
public class registerActivity extends BaseActivity
{

	/**
	 * 返回按钮
	 */
	private ImageView register_back;
	/**
	 * 注册布局
	 */
	private RelativeLayout register_lay;
	/**
	 * 短信验证码editText
	 */
	private EditText register_phone_code;
	/**
	 * 获取验证码按钮
	 */
	private TextView register_getcode;
	/**
	 * 注册按钮
	 */
	private TextView register_button;
	/**
	 * 软键盘退让布局
	 */
	private LinearLayout register_sublay;
	/**
	 * 数据请求菊花图
	 */
	private ProgressBar register_progress;
	/**
	 * 服务协议布局
	 */
	private LinearLayout ll_service_agreement;

	/**
	 * 管理软键盘
	 */
	private InputMethodManager manager;
	/**
	 * 手机号码输入栏
	 */
	private DeleteEditText det_phone;
	/**
	 * 密码输入栏
	 */
	private DeleteEditText det_password;
	
	/**
	 * 手机号码存储栏
	 */
	private String phonestr = "";
	/**
	 * 短信验证码存储栏
	 */
	private String codestr = "";
	/**
	 * 密码存储栏
	 */
	private String passstr = "";
	/**
	 * 处理之后密码存储栏
	 */
	private String encodePassStr = "";
	/**
	 * 消息-开始计数 状态机
	 */
	private final static int MSG_TYPE_START_COUNT = 2;
	/**
	 * 消息-计数 状态机, 控制时间显示
	 */
	private final static int MSG_TYPE_COUNT_TIMER = 1;
	/**
	 * 消息-注册成功 状态机
	 */
	private final static int MSG_TYPE_REGISTER_SUCCESS = 3;
	/**
	 * 计数器
	 */
	private int count;
	/**
	 * 计时器
	 */
	private Timer mCountTimer = null;
	/**
	 * 消息队列 handler
	 */
	private Handler mHanlder = new Handler() {
		// Timer ticks arrive from the Timer thread, so the countdown text is changed here on the
		// main thread.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TYPE_COUNT_TIMER:
				// arg1 counts down from 60. %02d pads single digits, so 5 shows as "05秒后重新发送".
				if (msg.arg1 > 0) {
					register_getcode.setText(String.format("%02d秒后重新发送", msg.arg1));
					
				} else {
					register_getcode.setText("发送验证码");
					register_getcode.setBackgroundColor(getResources().getColor(
							R.color.colorMain));
					// Clearing the field is what re-enables the code button, whose click handler
					// acts only when mCountTimer is null.
					mCountTimer.cancel();
					mCountTimer = null;
				}
				break;
			case MSG_TYPE_START_COUNT:
				startCounter();
				break;
			case MSG_TYPE_REGISTER_SUCCESS:
				setResult(RESULT_OK);
				finish();
				break;

			default:
				break;
			}
		}

	};

	/**
	 * 创建
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		register_back = (ImageView) findViewById(R.id.register_back);
		register_lay = (RelativeLayout) findViewById(R.id.register_lay);
		register_phone_code = (EditText) findViewById(R.id.register_phone_code);
		register_getcode = (TextView) findViewById(R.id.register_getcode);
		register_button = (TextView) findViewById(R.id.register_button);
		register_sublay = (LinearLayout) findViewById(R.id.register_sublay);
		register_progress = (ProgressBar) findViewById(R.id.register_progress);

		ll_service_agreement = (LinearLayout) findViewById(R.id.ll_service_agreement);

		det_password = (DeleteEditText) findViewById(R.id.det_password);
		det_phone = (DeleteEditText) findViewById(R.id.det_phone);
		det_phone.setHint("手机号");
		det_phone.setInputType(InputType.TYPE_CLASS_PHONE);

		// 返回登录页面
		register_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});
		// 当点击的不是输入框时 隐藏键盘
		register_sublay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideKeyboard();
			}
		});

		// 服务协议 listener
		ll_service_agreement.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//启动服务协议界面
				Intent intent = new Intent(getBaseContext(),
						ServiceAgreementActivity.class);
				startActivity(intent);
			}
		});
		// 获取短信验证码
		register_getcode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicks are ignored while a countdown is running.
				if (mCountTimer == null) {
					/**
					 * 请求 /Home/User/reg_getverify
					 */
						if (det_phone.getText().toString().equals("")
								| det_phone.getText().toString().equals(null)) {
							new ScreenUtils().showAlert("手机号不能为空", true,
									registerActivity.this);
						} else {
					phonestr = det_phone.getText().toString();
							// The button is grayed while the request is pending. Failure or a
							// non-zero state restores colorMain at once; on success it stays gray
							// until the countdown reaches 0.
							register_getcode.setBackgroundColor(getResources()
									.getColor(R.color.wordgray));
					register_progress.setVisibility(View.VISIBLE);
					// The shared client from AirApplication is used, and the endpoint is its base
					// URL plus the path.
					OkHttpClient c = ((AirApplication)getApplication()
							.getApplicationContext()).getclient();
					String url = ((AirApplication) getApplication()
							.getApplicationContext()).URL
							+ "/Home/User/reg_getverify";
					RequestBody requestbody = new FormEncodingBuilder()
							.add("phone", phonestr).build();

					Request request = new Request.Builder().url(url)
							.post(requestbody).build();
					Callback callback = new Callback() {
						// state is kept as a field so the Runnable posted to the UI thread can
						// read the parsed value.
						int state;

						@Override
						public void onFailure(Request arg0, IOException arg1) {

							runOnUiThread(new Runnable() {
								@Override
								public void run()
								{
									register_progress.setVisibility(View.GONE);
									new ScreenUtils().showAlert("网络不给力", true,
											registerActivity.this);
									register_getcode.setText("发送验证码");
									register_getcode.setBackgroundColor(getResources()
											.getColor(R.color.colorMain));
								}
							});
						}

						@Override
						public void onResponse(Response arg0) throws IOException {
							try {

								JSONObject getfromjson = new JSONObject(arg0.body()
										.string());
								// getInt throws JSONException when "state" is absent or not
								// numeric, which sends control to the catch below.
								state = getfromjson.getInt("state");

								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										if (state == 0) {
											new ScreenUtils().showAlert("验证码已发送", true,
													registerActivity.this);
											Message msg = new Message();
											// 2 is MSG_TYPE_START_COUNT, so success starts the
											// 60-second countdown.
											msg.what = 2;
											mHanlder.sendMessage(msg);
										} else {
									
											// Any non-zero state is turned into alert text by
											// StateCode.codemean.
											new ScreenUtils().showAlert(
													new StateCode()
															.codemean(state), true,
													registerActivity.this);
									
											register_getcode.setText("发送验证码");
											register_getcode
													.setBackgroundColor(getResources()
															.getColor(
																	R.color.colorMain));
										}
										register_progress
												.setVisibility(View.GONE);
									}
								});

							} catch (JSONException e) {
								e.printStackTrace();
								// An unreadable response is treated like a network failure: the
								// same alert is shown and the button is reset.
								onFailure(arg0.request(), new IOException(e));
							}
						}

					};
					c.newCall(request).enqueue(callback);
				}
			}
		}
		});
		// 注册按钮
		register_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				/**
				 * 请求 /Home/User/reg
				 */

						if (det_phone.getText().toString().equals("")
								| det_phone.getText().toString().equals(null)) {
							new ScreenUtils().showAlert("手机号不能为空", true,
									registerActivity.this);
						} else if (det_password.getText().toString()
								.equals("")
								| det_password.getText().toString().equals(null)) {
							new ScreenUtils().showAlert("账号密码不能为空", true,
									registerActivity.this);
						} else if (!checkPassword(det_password.getText().toString())) {
							new ScreenUtils().showAlert("密码不少于六位数，且不能包含空格",
									true, registerActivity.this);
						} else if (register_phone_code.getText().toString()
								.equals("")
								| register_phone_code.getText().toString()
										.equals(null)) {
							new ScreenUtils().showAlert("手机验证码不能为空", true,
									registerActivity.this);
						} else {
					phonestr =  det_phone.getText().toString();
					passstr = det_password.getText().toString();
					codestr = register_phone_code.getText().toString();
					// 处理后的密码
							encodePassStr = CommonUtils
									.generatePassword(passstr);
					register_progress.setVisibility(View.VISIBLE);
					OkHttpClient c = ((AirApplication)getApplication()
							.getApplicationContext()).getclient();
					String url = ((AirApplication)getApplication()
							.getApplicationContext()).URL
							+ "/Home/User/reg";
					RequestBody requestbody = new FormEncodingBuilder()
							.add("phone", phonestr).add("code", codestr)
									.add("password", encodePassStr).build();

					Request request = new Request.Builder().url(url)
							.post(requestbody).build();
					Callback callback = new Callback() {
						int state;

						@Override
						public void onFailure(Request arg0, IOException arg1) {

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									new ScreenUtils().showAlert("网络不给力", true,
											registerActivity.this);
									register_progress.setVisibility(View.GONE);
								}
							});
						}

						@Override
						public void onResponse(Response arg0) throws IOException {
							try {

								JSONObject getfromjson = new JSONObject(arg0.body()
										.string());
								state = getfromjson.getInt("state");

								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										// On success the "login" preferences get islogin and
										// auto_login set to true, plus the phone number and the
										// generated password. MSG_TYPE_REGISTER_SUCCESS then sets
										// RESULT_OK and finishes, so the caller sees RESULT_OK
										// only after a successful registration.
										if (state == 0) {
											SharedPreferences sp = getSharedPreferences(
													"login",
													MODE_PRIVATE);
											SharedPreferences.Editor editor = sp
													.edit();
											editor.putBoolean("islogin", true);
											editor.putBoolean("auto_login", true);
											editor.putString("phone", phonestr);
											editor.putString("password",
													encodePassStr);
											editor.commit();

											// 启动注册成功
											Message msg = new Message();
											msg.what = MSG_TYPE_REGISTER_SUCCESS;
											mHanlder.sendMessage(msg);

										} else {
											new ScreenUtils().showAlert(
													new StateCode()
															.codemean(state),
													true, registerActivity.this);
										}

										register_progress
												.setVisibility(View.GONE);
									}
								});

							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}

					};
					c.newCall(request).enqueue(callback);
				}

			}
		});

	}
	
	
	/**
	 * 启动计时器
	 */
	private synchronized void startCounter() {
		// Together with synchronized, this check keeps a repeated start message from creating a
		// second Timer while one is running.
		if (mCountTimer == null) {
			count = 60;
			mCountTimer = new Timer();
			mCountTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = MSG_TYPE_COUNT_TIMER;
					// The first run happens at delay 0 and sends 60, then 59 each second after,
					// down to 0. That makes 61 messages, with the one carrying 0 stopping the
					// timer.
					msg.arg1 = count;
					count--;
					mHanlder.sendMessage(msg);
				}
			}, 0, 1000);
		}
	}
	/**
	 * 检查密码合法性
	 * @use
	 * 检查密码合法性
	 * @param password
	 * @return
	 */
	private boolean checkPassword(String password) {
		// The whole string must be 6 to 20 ASCII letters or digits: "abc123" passes, "abc 123"
		// fails on the space, and 21 characters or any other symbol also fail.
		return password.matches("[A-Za-z0-9]{6,20}");
	}

	/**
	 * 隐藏虚拟键盘
	 */
	private void hideKeyboard() {
		// Moving focus to the outer layout takes it away from the edit fields before the window
		// token of the now-focused view is used to hide the keyboard.
		register_lay.setFocusable(true);
		register_lay.setFocusableInTouchMode(true);
		register_lay.requestFocus();
		if ((getCurrentFocus() != null)
				&& (getCurrentFocus().getWindowToken() != null)) {
			manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
