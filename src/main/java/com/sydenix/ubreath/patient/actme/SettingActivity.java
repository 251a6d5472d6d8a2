/*
 * Settings screen whose rows open the change-password and about-us screens, clear ClientManager's
 * caches, or log out. Logout goes through ClientManager.logout; on success it also signs out of
 * the EMChat and analytics sessions, then opens LoginActivity and finishes both this screen and
 * MainActivity. The progress bar doubles as the busy flag that keeps a second logout from starting
 * while one is pending.
 */
package com.sydenix.ubreath.patient.actme;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.MainActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.actuser.LoginActivity;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.CommonCallback;
import com.sydenix.ubreath.patient.util.ScreenUtils;
import com.sydenix.ubreath.patient.util.StateCode;
import com.umeng.analytics.MobclickAgent;

/**
 * 设置
 */
public class SettingActivity extends BaseActivity {

	private ImageView seting_img;
	private RelativeLayout setting_revirsepass_lay;
	private RelativeLayout setting_logout_lay;
	private ProgressBar setting_progress;
	private RelativeLayout setting_cache_lay;
	private RelativeLayout setting_aboutus_lay;
	SharedPreferences sp;
	SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		seting_img = (ImageView) findViewById(R.id.seting_img);
		setting_revirsepass_lay = (RelativeLayout) findViewById(R.id.setting_revirsepass_lay);
		setting_progress = (ProgressBar) findViewById(R.id.setting_progress);
		setting_logout_lay = (RelativeLayout) findViewById(R.id.setting_logout);
		setting_cache_lay = (RelativeLayout) findViewById(R.id.setting_cache_lay);
		setting_aboutus_lay = (RelativeLayout) findViewById(R.id.setting_aboutus_lay);

		seting_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});

		setting_revirsepass_lay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(SettingActivity.this,
						SettingRevirsepassActivity.class);
				startActivity(i);
                overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			}
		});

		setting_aboutus_lay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), AboutUsActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			}
		});

		// Opens the "login" preferences file in mode 0, which is Context.MODE_PRIVATE, and keeps
		// an editor for it in a field.
		sp = this.getSharedPreferences("login", 0);
		editor = sp.edit();
		setting_logout_lay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A visible progress bar means a logout is in flight, so further taps are ignored
				// until onError hides it again.
				if (setting_progress.getVisibility() != View.VISIBLE) {
					setting_progress.setVisibility(View.VISIBLE);
					logout();
				}
			}
		});

		setting_cache_lay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The toast is shown as soon as clearCaches returns, with no result checked.
				ClientManager.getIntance().clearCaches();
				Toast.makeText(getBaseContext(), "清除成功", Toast.LENGTH_SHORT).show();
			}
		});
	}
	/**
	 * logout
	 */
	private void logout() {
		ClientManager.getIntance().logout(new CommonCallback() {
			@Override
			public void onSuccess() {
				EMChatManager.getInstance().logout();

				MobclickAgent.onProfileSignOff();
				startActivity(new Intent(SettingActivity.this,
						LoginActivity.class));
				// The progress bar is left visible because this screen finishes;
				// MainActivity.instance is finished too, so it is not left below LoginActivity.
				finish();
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				MainActivity.instance.finish();
			}

			@Override
			public void onError(String state) {
				ScreenUtils utils = new ScreenUtils();
				new StateCode();
				utils.showAlert(StateCode.codemean(state),
						true, getBaseContext());
				// Hiding the progress bar lets the logout row work again. With a null state the
				// user stays on this screen and may retry, while any non-null state still leads to
				// LoginActivity without the EMChat and analytics sign-out done on success.
				setting_progress.setVisibility(View.GONE);

				// 退出登录失败时，仍然退回登录界面
				if (state != null){
					startActivity(new Intent(SettingActivity.this, LoginActivity.class));
					finish();
					overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
					MainActivity.instance.finish();
				}
			}
		});
	}
}
