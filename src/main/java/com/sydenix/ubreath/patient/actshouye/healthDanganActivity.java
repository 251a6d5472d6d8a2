/*
 * Shows a patient's health record with its diagnosis entries and lets the user edit the record.
 * onCreate binds the views, builds five reusable bottom popups in initpop and then calls
 * get_healthrecord. On success that call fills the fields, stores the record id and chains
 * get_diagnosisrecord, which fills data_dia for the list Adapter. Name, illness, allergy and
 * remark edits go to child activities under request codes 1 to 4; onActivityResult writes the
 * results into both the text views and the mirror string fields. Adding or modifying a diagnosis
 * entry uses request code 111 and reloads the list. OkHttp callbacks run off the UI thread, so
 * they parse JSON there and touch views only inside runOnUiThread.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.DiagnosedRecordInfoManager;
import com.sydenix.ubreath.patient.core.HealthRecordInfoManager;
import com.sydenix.ubreath.patient.core.data.HealthRecordInfo;
import com.sydenix.ubreath.patient.core.data.HealthRecordInfo.DiagnosisRecordInfo;
import com.sydenix.ubreath.patient.util.ImageCacheUtils;
import com.sydenix.ubreath.patient.util.ScreenUtils;
import com.sydenix.ubreath.patient.util.StateCode;
import com.sydenix.ubreath.patient.widget.PickerView;
import com.sydenix.ubreath.patient.widget.PickerView.onSelectListener;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改健康档案的activity
 */
public class healthDanganActivity extends Activity {
	/**
	 * Shown while a request runs; every success and failure path below sets it back to GONE.
	 */
	private ProgressBar healthda_progress;
	
	private ImageView healthdangan_back;	
	/**
	 * Rows that open a picker popup or a child editor. Each one gets the shared clickListener in
	 * onCreate except healthda_lay, which takes no clicks and only serves as the anchor the popups
	 * are shown against.
	 */
	private RelativeLayout healthdangan_name_lay,healthdangan_sex_lay,healthdangan_birthday_lay
	,healthdangan_height_lay,healthdangan_weight_lay,healthdangan_illnesshis_lay
	,healthdangan_guomin_lay,healthdangan_remark,healthda_lay,healthdangan_illnessname_lay;
	private ListView healthdangan_record_list;	
	/**
	 * Value displays. The save handler reads the sex, birthday, height and weight texts back and
	 * parses them, so their formats are a contract: "女" or "男", yyyy-MM-dd, a number followed by
	 * "cm", and a number followed by "kg".
	 */
	private TextView healthdangan_name,healthdangan_save,healthdangan_illnessname_text
	,healthdangan_illnesshis_text,healthdangan_guomin_text,healthdangan_sex_text,healthdangan_weight_text
	,healthdangan_height_text,healthdangan_birthday_text,healthdangan_button;
	
	/**
	 * Option lists for the pickers, filled in initpop. The year and month listeners rebuild the
	 * month and day lists in place so that the date picker offers nothing later than today.
	 */
	List<String> sexdata = new ArrayList<String>();
	List<String> heightdata = new ArrayList<String>();
	List<String> weightdata = new ArrayList<String>();
	List<String> yeardata=new ArrayList<String>(); 
	List<String> monthdata=new ArrayList<String>(); 
	List<String> daydata=new ArrayList<String>(); 
	
	/**
	 * Confirm and cancel buttons inside the popups, plus the two illness-name choices and that
	 * popup's cancel button.
	 */
	TextView pop_seletesex_sure,pop_seletesex_cancel,pop_seleteheight_sure,pop_seleteheight_cancel,pop_seleteweight_sure
	,pop_seleteweight_cancel,pop_seletebirthday_sure,pop_seletebirthday_cancel,pop_illnessname_xiaochuan_text
	,pop_illnessname_cancle_text,pop_illnessname_qita_text;
	/**
	 * Each popup is created once in initpop and shown again on every click, so a picker keeps its
	 * last position between openings.
	 */
	PopupWindow pop_sex,pop_height,pop_weight,pop_birthday,pop_illnessname;	
    PickerView pop_selectsex_pickerview,pop_selectheight_pickerview,pop_selectweight_pickerview
    ,pop_selectbirthday_year,pop_selectbirthday_month,pop_selectbirthday_day;
    /**
     * The picker strings (sex, height, weight, year, month, day) track the current scroll position
     * and reach a text view only when confirm is tapped. namestr, illnessstr, allergystr and
     * birthdaystr mirror values from the server or from child activities and are the form values
     * sent by create_healthrecord and edit_healthrecord.
     */
    private String sexstr,heightstr,weightstr,yearstr,monstr,daystr,namestr = "",birthdaystr = "",illnessstr = ""
    ,allergystr = "";
    /**
     * calendarnow holds the moment onCreate ran and sets the upper bounds of the date pickers.
     * calendar is a scratch instance that the month listener reuses to work out how many days a
     * month has.
     */
    Calendar calendarnow,calendar;
    
	/**
	 * Starts as an empty record so that refreshHealthRecord has something to read before any load
	 * has finished.
	 */
	private HealthRecordInfo mHealthRecord = new HealthRecordInfo(null);
	/**
	 * Backing list for mDiagnosisRecordsAdapter, replaced wholesale by refreshDiagnosisRecords.
	 */
	private List<DiagnosisRecordInfo> mDiagnosisRecords = new ArrayList<DiagnosisRecordInfo>();
	/**
	 * The remark has no text view on this screen, so it lives only here. It is sent as the note on
	 * save and passed to the remark editor.
	 */
	private String remarkstr = "";
	
	/**
	 * List adapter that reads data_dia. Each data_dia row is a map with the keys id, health_id,
	 * time, text, hospital, illness and imglist, all holding string values.
	 */
	Adapter adapter;
	List<Map<String,String>> data_dia=new ArrayList<Map<String, String>>();
	/**
	 * One pattern is shared for formatting the server's second-based times and for parsing the
	 * birthday text back on save, so what is displayed can be parsed again.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * Server id of the health record. It stays empty until get_healthrecord succeeds. The
	 * add-entry button refuses to open while it is empty, and get_diagnosisrecord posts it as the
	 * record id.
	 */
	private String id="";
	/**
	 * Last state code returned by get_healthrecord, with -1 meaning no answer yet.
	 * onActivityResult reloads the diagnosis list after request 111 only when this is 0.
	 */
	private int    codestate = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_healthdangan);
		healthdangan_back=(ImageView) findViewById(R.id.healthdangan_back);
		healthdangan_name_lay=(RelativeLayout) findViewById(R.id.healthdangan_name_lay);//姓名
		healthdangan_sex_lay=(RelativeLayout) findViewById(R.id.healthdangan_sex_lay);//性别
		healthdangan_birthday_lay=(RelativeLayout) findViewById(R.id.healthdangan_birthday_lay);//生日
		healthdangan_height_lay=(RelativeLayout) findViewById(R.id.healthdangan_height_lay);//身高
		healthdangan_weight_lay=(RelativeLayout) findViewById(R.id.healthdangan_weight_lay);//体重
		healthdangan_illnesshis_lay=(RelativeLayout) findViewById(R.id.healthdangan_illnesshis_lay);//疾病史
		healthdangan_guomin_lay=(RelativeLayout) findViewById(R.id.healthdangan_guomin_lay);//过敏史
		healthdangan_remark=(RelativeLayout) findViewById(R.id.healthdangan_remark);//点击备注栏
		healthda_lay=(RelativeLayout) findViewById(R.id.healthda_lay);
		healthdangan_name=(TextView) findViewById(R.id.healthdangan_name);//名字显示
		healthdangan_illnesshis_text=(TextView) findViewById(R.id.healthdangan_illnesshis_text);
		healthdangan_guomin_text=(TextView) findViewById(R.id.healthdangan_guomin_text);
		healthdangan_sex_text=(TextView) findViewById(R.id.healthdangan_sex_text);
		healthdangan_height_text=(TextView) findViewById(R.id.healthdangan_height_text);
		healthdangan_weight_text=(TextView) findViewById(R.id.healthdangan_weight_text);
		healthdangan_birthday_text=(TextView) findViewById(R.id.healthdangan_birthday_text);
		healthdangan_illnessname_lay=(RelativeLayout) findViewById(R.id.healthdangan_illnessname_lay);
		healthdangan_illnessname_text=(TextView) findViewById(R.id.healthdangan_illnessname_text);
		healthda_progress=(ProgressBar) findViewById(R.id.healthda_progress);		
		healthdangan_save=(TextView) findViewById(R.id.healthdangan_save);
		
		// Save validates four fields in a fixed order (sex, birthday, height, weight) and alerts
		// on the first empty one without submitting anything.
		healthdangan_save.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(healthdangan_sex_text.getText().toString().equals("")|healthdangan_sex_text.getText().toString().equals(null)){
					new ScreenUtils().showAlert("未选择性别", true, healthDanganActivity.this);
				}else if (healthdangan_birthday_text.getText().toString().equals("")|healthdangan_birthday_text.getText().toString().equals(null)){
					new ScreenUtils().showAlert("未选择生日", true, healthDanganActivity.this);
				}else if(healthdangan_height_text.getText().toString().equals("")|healthdangan_height_text.getText().toString().equals(null)){
					new ScreenUtils().showAlert("未选择身高", true, healthDanganActivity.this);
				}else if(healthdangan_weight_text.getText().toString().equals("")|healthdangan_weight_text.getText().toString().equals(null)){
					new ScreenUtils().showAlert("未选择体重", true, healthDanganActivity.this);
				}else{
					// Both the success and the failure callback below hide this progress bar
					// again.
					healthda_progress.setVisibility(View.VISIBLE);
					HealthRecordInfo recordInfo = new HealthRecordInfo(null);
					recordInfo.setName(healthdangan_name.getText().toString());
					// Only the exact text "女" maps to 0. Any other text, including "男", maps to 1,
					// which mirrors the reverse mapping in refreshHealthRecord.
					recordInfo.setSex("女".equals(healthdangan_sex_text.getText().toString()) ? 0 : 1);
					try {
						// The birthday text is parsed as local midnight and divided by 1000 to get
						// seconds, the unit that refreshHealthRecord and get_healthrecord multiply
						// back by 1000. On a ParseException the birthday is left unset and the
						// save carries on.
						recordInfo.setBirthday(
								sdf.parse(healthdangan_birthday_text.getText().toString()).getTime() / 1000L);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					String heightstr = healthdangan_height_text.getText().toString();
					// Strips the two-character unit suffix before parsing, so "160cm" becomes 160
					// and "50kg" becomes 50. The text must be digits followed by exactly two unit
					// characters, otherwise Integer.valueOf throws.
					recordInfo.setHeight(Integer.valueOf(heightstr.substring(0, heightstr.length() - 2)));
					String weightstr = healthdangan_weight_text.getText().toString();
					recordInfo.setWeight(Integer.valueOf(weightstr.substring(0, weightstr.length() - 2)));
					
					recordInfo.setIllness(healthdangan_illnesshis_text.getText().toString());
					recordInfo.setAllergy(healthdangan_guomin_text.getText().toString());
					recordInfo.setNote(remarkstr);
					// The record is submitted through ClientManager rather than through this
					// class's own OkHttp helpers. The alert reports the outcome, and the displayed
					// fields are left untouched.
					ClientManager.getIntance().submitHealthRecord(recordInfo, new HealthRecordInfoManager.HealthRecordCallback() {
						@Override
						public void callback(HealthRecordInfo info) {
							new ScreenUtils().showAlert("保存成功", true, healthDanganActivity.this);
							healthda_progress.setVisibility(View.GONE);
						}

						@Override
						public void onFailed(String state) {
							new ScreenUtils().showAlert("网络不给力", true, healthDanganActivity.this);
							healthda_progress.setVisibility(View.GONE);
						}
					});
				}
			}
		});
		// One listener instance serves every row and picks its action from the clicked view's id.
		clickListener clickListener=new clickListener();
		healthdangan_back.setOnClickListener(clickListener);
		healthdangan_name_lay.setOnClickListener(clickListener);
		healthdangan_sex_lay.setOnClickListener(clickListener);
		healthdangan_birthday_lay.setOnClickListener(clickListener);
		healthdangan_height_lay.setOnClickListener(clickListener);
		healthdangan_weight_lay.setOnClickListener(clickListener);
		healthdangan_illnesshis_lay.setOnClickListener(clickListener);
		healthdangan_guomin_lay.setOnClickListener(clickListener);
		healthdangan_remark.setOnClickListener(clickListener);
		healthdangan_illnessname_lay.setOnClickListener(clickListener);
		
		healthdangan_button=(TextView) findViewById(R.id.healthdangan_button);
		healthdangan_button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// id is filled only by a successful get_healthrecord, so entries cannot be added
				// to a record the server has not yet returned.
				if(id.equals("")){
					new ScreenUtils().showAlert("未创建健康档案", true, healthDanganActivity.this);
				}else{
					Intent i=new Intent(healthDanganActivity.this,healthDanganAddjiluActivity.class);
					// "from" tells the shared entry editor to add rather than modify. Request code
					// 111 makes onActivityResult reload the list when the editor returns
					// RESULT_OK.
					i.putExtra("from", "add");
					i.putExtra("hid", id);
					startActivityForResult(i,111);
					overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				}
			}
		});
				
		//获取今日日期的年月日
		calendarnow = Calendar.getInstance(); 
        calendarnow.setTime(new Date());
        // The initial picker strings carry the same one-character unit suffix as the picker items,
        // because the birthday confirm handler strips exactly one trailing character from each.
        yearstr=calendarnow.get(Calendar.YEAR)+"年";
        monstr=(calendarnow.get(Calendar.MONTH))+"月";
        daystr=calendarnow.get(Calendar.DAY_OF_MONTH)+"日";
        
        // Cleared so that only the year and month set later by the month listener affect
        // getActualMaximum.
        calendar = Calendar.getInstance();
        calendar.clear();
        
		// initpop reads calendarnow to bound the year, month and day lists, so it has to run after
		// calendarnow is set.
		initpop();
		adapter=new Adapter(this);
		healthdangan_record_list=(ListView) findViewById(R.id.healthdangan_record_list);
		healthdangan_record_list.setAdapter(adapter);
		// Starts the load chain: the health record first, then the diagnosis entries.
		get_healthrecord();
	}
	
	private class clickListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			switch (v.getId()){
				case R.id.healthdangan_back://=====点击返回按钮	
					finish();
					// The back animation pair is the reverse of the zoomin/zoomout pair that the
					// forward navigations use.
					overridePendingTransition(R.anim.backin, R.anim.backout);
					break;
				case R.id.healthdangan_name_lay://=====点击改姓名			
					// Request code 1 is matched in onActivityResult. The current namestr is passed
					// so the editor opens pre-filled.
					Intent iih = new Intent(healthDanganActivity.this,healthDanganSingleaeditActivity.class);
					iih.putExtra("from", "name");
					iih.putExtra("name", namestr);
					startActivityForResult(iih, 1);
					overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
					break;
				case R.id.healthdangan_sex_lay://=====选择性别			
					// Picker popups rise from the bottom of healthda_lay and dim the window to
					// 0.7. The shared dismiss listener restores full opacity however the popup
					// closes.
					pop_sex.showAtLocation(healthda_lay, Gravity.BOTTOM, 0, 0);
					pop_sex.update();
					backgroundAlpha(0.7f); 
					break;
				case R.id.healthdangan_birthday_lay://=====点击生日			
					pop_birthday.showAtLocation(healthda_lay, Gravity.BOTTOM, 0, 0);
					pop_birthday.update();
					backgroundAlpha(0.7f); 
					break;
				case R.id.healthdangan_height_lay://=====点击身高			
					pop_height.showAtLocation(healthda_lay, Gravity.BOTTOM, 0, 0);
					pop_height.update();
					backgroundAlpha(0.7f); 
					break;
				case R.id.healthdangan_weight_lay://=====点击体重			
					pop_weight.showAtLocation(healthda_lay, Gravity.BOTTOM, 0, 0);
					pop_weight.update();
					backgroundAlpha(0.7f); 
					break;
				case R.id.healthdangan_illnesshis_lay://=====点击病史		
					// Request code 2 brings back "illness". Code 3 below brings back "guomin" and
					// code 4 brings back "remark", and each code must match its branch in
					// onActivityResult.
					Intent ii = new Intent(healthDanganActivity.this,healthDanganSingleaeditActivity.class);
					ii.putExtra("from", "illness");
					ii.putExtra("illness", illnessstr);
					startActivityForResult(ii, 2);
					overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
					break;
				case R.id.healthdangan_guomin_lay://=====点击过敏史
					Intent i_guomin = new Intent(healthDanganActivity.this,healthDanganGuominActivity.class);
					i_guomin.putExtra("guomin", allergystr);
					startActivityForResult(i_guomin, 3);
					overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
					break;
				case R.id.healthdangan_remark://=====点击备注栏
					Intent ir = new Intent(healthDanganActivity.this,healthDanganRemarkActivity.class);
					ir.putExtra("from", "remark");
					ir.putExtra("remark", remarkstr);
					startActivityForResult(ir, 4);
					overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
					break;
				case R.id.healthdangan_illnessname_lay://=====点击疾病名称
					pop_illnessname.showAtLocation(healthda_lay, Gravity.BOTTOM, 0, 0);
					pop_illnessname.update();
					backgroundAlpha(0.7f); 
					break;
			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	/**
	 * 加载健康档案
	 */
	private void loadHealthRecord() {
		// The value returned by getHealthRecord, when not null, is shown at once. The callback
		// later replaces mHealthRecord (keeping the old one when info is null), redraws and only
		// then loads the diagnosis records.
		HealthRecordInfo record = ClientManager.getIntance().getHealthRecord(new HealthRecordInfoManager.HealthRecordCallback() {
			@Override
			public void callback(HealthRecordInfo info) {
				if (info != null) {
					mHealthRecord = info;
				}
				refreshHealthRecord();
				loadDiagnosisRecords();
			}

			@Override
			public void onFailed(String state) {
				new ScreenUtils().showAlert("网络不给力", true, healthDanganActivity.this);
				healthda_progress.setVisibility(View.GONE);
			}
		});
		
		if (record != null) {
			mHealthRecord = record;
			refreshHealthRecord();
		}
	}
	
	/**
	 * 加载就诊记录
	 */
	private void loadDiagnosisRecords() {
		// Reads the user id from mHealthRecord, so it is meaningful only after a record has been
		// loaded. Both outcomes hide the progress bar.
		ClientManager.getIntance().loadDiagnosisRecords(mHealthRecord.getUser_id(), new DiagnosedRecordInfoManager.DiagnosisRecordCallback() {
			@Override
			public void callback(List<DiagnosisRecordInfo> records) {
				healthda_progress.setVisibility(View.GONE);
			}

			@Override
			public void onFailed(String state) {
				new ScreenUtils().showAlert("网络不给力", true, healthDanganActivity.this);
				healthda_progress.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * 更新视图
	 */
	private void refreshHealthRecord() {
		healthdangan_name.setText(mHealthRecord.getName());
		// Sex 0 displays as "女" and anything else as "男". Seconds are multiplied by 1000 for Date,
		// and the unit suffixes added here are the ones the save handler strips again.
		healthdangan_sex_text.setText(mHealthRecord.getSex() == 0 ? "女" : "男");
		healthdangan_birthday_text.setText(sdf.format(new Date(mHealthRecord.getBirthday() * 1000L)));
		healthdangan_weight_text.setText(String.format("%dkg", mHealthRecord.getWeight()));
		healthdangan_height_text.setText(String.format("%dcm", mHealthRecord.getHeight()));
		healthdangan_illnesshis_text.setText(mHealthRecord.getIllness());
		healthdangan_guomin_text.setText(mHealthRecord.getAllergy());
	}
	
	/**
	 * 更新就诊记录列表
	 * @param records
	 */
	private synchronized void refreshDiagnosisRecords(List<DiagnosisRecordInfo> records) {
		// Synchronized, and clears before adding, so the list is replaced as a whole rather than
		// merged. records must not be null.
		mDiagnosisRecords.clear();
		mDiagnosisRecords.addAll(records);
	}
	
	/**
	 * 初始化弹窗
	 */
	private void initpop(){
		/**
		* 选择性别的弹出框
		* */
        	View vvvs = View.inflate(this, R.layout.pop_selectsex, null);
        	// Each popup spans the full width and wraps its content height. Being focusable lets
        	// it take key input, including the back key, while it is open.
        	pop_sex=new PopupWindow(vvvs);
        	pop_sex.setWidth(LayoutParams.MATCH_PARENT);
        	pop_sex.setHeight(LayoutParams.WRAP_CONTENT);
         pop_sex.setFocusable(true);
         
         /**
         * 选择身高的弹出框
         * */
     	View vvvh = View.inflate(this, R.layout.pop_selectheight, null);
     	pop_height=new PopupWindow(vvvh);
     	pop_height.setWidth(LayoutParams.MATCH_PARENT);
     	pop_height.setHeight(LayoutParams.WRAP_CONTENT);
      pop_height.setFocusable(true);
      
      /**
	   * 选择体重的弹出框
	   * */
	 	View vvvw = View.inflate(this, R.layout.pop_selectweight, null);
	 	pop_weight=new PopupWindow(vvvw);
	 	pop_weight.setWidth(LayoutParams.MATCH_PARENT);
	 	pop_weight.setHeight(LayoutParams.WRAP_CONTENT);
	  pop_weight.setFocusable(true);
	  
	  /**
	   * 选择生日的弹出框
	   * */
		 	View vvvb = View.inflate(this, R.layout.pop_selectbirthday, null);
		 	pop_birthday=new PopupWindow(vvvb);
		 	pop_birthday.setWidth(LayoutParams.MATCH_PARENT);
		 	pop_birthday.setHeight(LayoutParams.WRAP_CONTENT);
		  pop_birthday.setFocusable(true);
		  
		  /**
		   * 选择病症名称的弹出框
		   * */
			 	View vvill = View.inflate(this, R.layout.pop_illnessname, null);
			 	pop_illnessname=new PopupWindow(vvill);
			 	pop_illnessname.setWidth(LayoutParams.MATCH_PARENT);
			 	pop_illnessname.setHeight(LayoutParams.WRAP_CONTENT);
			  pop_illnessname.setFocusable(true);
		// A popup closed by the back key or an outside touch undims the page too.
		PopupWindow.OnDismissListener undim = new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				backgroundAlpha(1f);
			}
		};
		// One dismiss listener is shared by all five popups.
		for (PopupWindow pop : new PopupWindow[] {pop_sex, pop_height, pop_weight, pop_birthday, pop_illnessname}) {
			pop.setOnDismissListener(undim);
		}
        
		//==========选择性别
			pop_seletesex_sure=(TextView) vvvs.findViewById(R.id.pop_seletesex_sure);
			pop_seletesex_cancel=(TextView) vvvs.findViewById(R.id.pop_seletesex_cancel);
			pop_selectsex_pickerview=(PickerView) vvvs.findViewById(R.id.pop_selectsex_pickerview);
		pop_seletesex_sure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// sexstr already holds the last scrolled value from onSelect, so confirm only
				// copies it into the text. Cancel leaves the text alone, but sexstr keeps whatever
				// the picker was last scrolled to.
				pop_sex.dismiss();
				// The dismiss listener also sets alpha to 1, so this call repeats that step.
				backgroundAlpha(1f);
				healthdangan_sex_text.setText(sexstr);
			}
		});
		
		pop_seletesex_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop_sex.dismiss();
				backgroundAlpha(1f);
			}
		});
		
		//==========选择身高
		pop_seleteheight_sure=(TextView) vvvh.findViewById(R.id.pop_seleteheight_sure);
		pop_seleteheight_cancel=(TextView) vvvh.findViewById(R.id.pop_seleteheight_cancel);
		pop_selectheight_pickerview=(PickerView) vvvh.findViewById(R.id.pop_selectheight_pickerview);
		pop_seleteheight_sure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop_height.dismiss();
				backgroundAlpha(1f);
				healthdangan_height_text.setText(heightstr);
			}
		});
		
		pop_seleteheight_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop_height.dismiss();
				backgroundAlpha(1f);
			}
		});
		
		//==========选择体重
		pop_seleteweight_sure=(TextView) vvvw.findViewById(R.id.pop_seleteweight_sure);
		pop_seleteweight_cancel=(TextView) vvvw.findViewById(R.id.pop_seleteweight_cancel);
		pop_selectweight_pickerview=(PickerView) vvvw.findViewById(R.id.pop_selectweight_pickerview);
		pop_seleteweight_sure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop_weight.dismiss();
				backgroundAlpha(1f);
				healthdangan_weight_text.setText(weightstr);
			}
		});
		
		pop_seleteweight_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop_weight.dismiss();
				backgroundAlpha(1f);
			}
		});
	    
		//==========选择生日
		pop_seletebirthday_sure=(TextView) vvvb.findViewById(R.id.pop_seletebirthday_sure);
		pop_seletebirthday_cancel=(TextView) vvvb.findViewById(R.id.pop_seletebirthday_cancel);
		pop_selectbirthday_year=(PickerView) vvvb.findViewById(R.id.pop_selectbirthday_year);
		pop_selectbirthday_month=(PickerView) vvvb.findViewById(R.id.pop_selectbirthday_month);
		pop_selectbirthday_day=(PickerView) vvvb.findViewById(R.id.pop_selectbirthday_day);
		pop_seletebirthday_sure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop_birthday.dismiss();
				backgroundAlpha(1f);
				// Drops the one-character suffix from each part and zero-pads month and day below
				// 10, so "3月" becomes "03" and "12日" stays "12", which gives the yyyy-MM-dd text
				// that the save handler parses.
				healthdangan_birthday_text.setText(
						yearstr.substring(0, yearstr.length()-1)+"-"+
				(Integer.parseInt(monstr.substring(0,monstr.length()-1))<10 ? "0"+monstr.substring(0, monstr.length()-1):monstr.substring(0, monstr.length()-1))+"-"
				+(Integer.parseInt(daystr.substring(0,daystr.length()-1))<10?"0"+daystr.substring(0, daystr.length()-1):daystr.substring(0, daystr.length()-1)));
				// Kept in step with the text so that create_healthrecord and edit_healthrecord
				// send the confirmed birthday.
				birthdaystr = healthdangan_birthday_text.getText().toString();
			}
		});
		
		pop_seletebirthday_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop_birthday.dismiss();
				backgroundAlpha(1f);
			}
		});
	    
		//==========选择病症名称	
		pop_illnessname_xiaochuan_text=(TextView) vvill.findViewById(R.id.pop_illnessname_xiaochuan_text);
		pop_illnessname_qita_text=(TextView) vvill.findViewById(R.id.pop_illnessname_qita_text);
		pop_illnessname_cancle_text=(TextView) vvill.findViewById(R.id.pop_illnessname_cancle_text);
		// The "哮喘" choice writes the illness name directly without any round trip.
		pop_illnessname_xiaochuan_text.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				healthdangan_illnessname_text.setText("哮喘");
				pop_illnessname.dismiss();
				backgroundAlpha(1f);
			}
		});
		
		pop_illnessname_qita_text.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opened with startActivity rather than startActivityForResult, so nothing the
				// user enters there comes back through onActivityResult.
				Intent i=new Intent(healthDanganActivity.this,healthDanganIllnessnameActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				pop_illnessname.dismiss();
				backgroundAlpha(1f);
			}
		});
		
		pop_illnessname_cancle_text.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop_illnessname.dismiss();
				backgroundAlpha(1f);
			}
		});
		
		sexdata.add("男");
		sexdata.add("女");
		
		// Heights run from 50 to 249 cm and weights from 1 to 299 kg, and every item carries the
		// unit suffix the save handler strips.
		for(int i=50;i<250;i++){
			heightdata.add(""+i+"cm");
		}
		
		for(int i = 1; i < 300; i++){
			weightdata.add(""+i+"kg");
		}
		
		// Years run from 1900 through the current year. The initial month and day lists stop at
		// the current month and day because the picker starts on the current year.
		for(int i=1900;i<=calendarnow.get(Calendar.YEAR);i++){
			yeardata.add(i+"年");
		}
		
		for(int i=1;i<=calendarnow.get(Calendar.MONTH)+1;i++){
			monthdata.add(i+"月");
		}
		
		for(int i=1;i<=calendarnow.get(Calendar.DATE);i++){
			daydata.add(i+"日");
		}
		
		// Each picker's initial selection and its matching string are set together, because
		// onSelect fires only on scrolling, and a confirm without any scroll must still use the
		// default shown.
		pop_selectsex_pickerview.setData(sexdata);
		pop_selectsex_pickerview.setSelected("男");
		sexstr = "男";
		pop_selectsex_pickerview.setOnSelectListener(new onSelectListener() {
			@Override
			public void onSelect(String text, int position) {
				sexstr = text;
			}
		});

		pop_selectheight_pickerview.setData(heightdata);
		pop_selectheight_pickerview.setSelected("160cm");
		heightstr = "160cm";
		pop_selectheight_pickerview.setOnSelectListener(new onSelectListener() {
			@Override
			public void onSelect(String text, int position) {
				heightstr = text;
			}
		});

		pop_selectweight_pickerview.setData(weightdata);
		pop_selectweight_pickerview.setSelected("50kg");
		weightstr = "50kg";
		pop_selectweight_pickerview.setOnSelectListener(new onSelectListener() {
			@Override
			public void onSelect(String text, int position) {
				weightstr = text;
			}
		});

		pop_selectbirthday_year.setData(yeardata);
		// Starts on the last index, the current year, which matches yearstr as set in onCreate.
		pop_selectbirthday_year.setSelected(yeardata.size()-1);
		pop_selectbirthday_year.setOnSelectListener(new onSelectListener() {
			@Override
			public void onSelect(String text, int position) {
				yearstr = text;
				// Picking the current year trims the months back to the current month and resets
				// month and day to their first rows. Any earlier year restores all 12 months and
				// reselects the month text held in monstr.
				if(position==yeardata.size()-1){
					monthdata.clear();
					for(int i=1;i<=calendarnow.get(Calendar.MONTH)+1;i++){
						monthdata.add(i+"月");
					}
					pop_selectbirthday_month.setData(monthdata);
					pop_selectbirthday_month.setSelected(0);
					pop_selectbirthday_day.setSelected(0);
				}else{
					monthdata.clear();
					if(monthdata.size()<12){
						for(int i=1;i<=12;i++){
							monthdata.add(i+"月");
						}
						pop_selectbirthday_month.setData(monthdata);
						pop_selectbirthday_month.setSelected(monstr);
					}
				}
			}
		});
		
		pop_selectbirthday_month.setData(monthdata);
		pop_selectbirthday_month.setSelected(calendarnow.get(Calendar.MONTH)+1);
		pop_selectbirthday_month.setOnSelectListener(new onSelectListener() {
			@Override
			public void onSelect(String text, int position) {
				monstr = text;

				// The last month of the current year limits the days to today. Any other
				// combination fills in the month's real length, so year 2000 with month "2月"
				// (Calendar.MONTH index 1) gives 29 days. Either way the day resets to the first
				// row and daystr to "1日".
				if (position == monthdata.size() - 1
						&& yearstr.equals(calendarnow.get(Calendar.YEAR)+"年")) {
					daydata.clear();
					for (int i = 1; i <= calendarnow
							.get(Calendar.DATE); i++) {
						daydata.add(i + "日");
					}
					pop_selectbirthday_day.setData(daydata);
					pop_selectbirthday_day.setSelected(0);
					daystr = 1+"日";
				}else{
					daydata.clear();
					calendar.clear();   
					// yearstr and monstr must still end in their one-character suffix for these
					// substrings to parse.
					calendar.set(Calendar.YEAR, Integer.parseInt(yearstr.substring(0, yearstr.length()-1))); 
					calendar.set(Calendar.MONTH, Integer.parseInt(monstr.substring(0, monstr.length()-1))-1);
					for (int i = 1; i <= calendar.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {
						daydata.add(i + "日");
					}
					pop_selectbirthday_day.setData(daydata);
					pop_selectbirthday_day.setSelected(0);
					daystr = 1+"日";
				}
			}
		});
		
		pop_selectbirthday_day.setData(daydata);
		// DATE is 1-based and the picker index is 0-based, hence the -1.
		pop_selectbirthday_day.setSelected(calendarnow.get(Calendar.DATE)-1);
		pop_selectbirthday_day.setOnSelectListener(new onSelectListener() {
			@Override
			public void onSelect(String text, int position) {
				
				// Only daystr changes, because the day has no dependent picker.
				daystr = text;
				
			}
		});
	}

	/**
	 * 用于接收信息
	 */
	@Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		// Anything other than RESULT_OK is ignored. Each request code writes both the visible text
		// and the mirror field that the form uploads use, except remark, which has no text view
		// here.
		if(resultCode==RESULT_OK){
			if(requestCode==1){
				healthdangan_name.setText(data.getStringExtra("name"));
				namestr = data.getStringExtra("name");
			}else if(requestCode==2){
				healthdangan_illnesshis_text.setText(data.getStringExtra("illness"));
				illnessstr = data.getStringExtra("illness");
			}else if(requestCode==3){
				healthdangan_guomin_text.setText(data.getStringExtra("guomin"));
				allergystr = data.getStringExtra("guomin");
			}else if(requestCode==4){
				remarkstr = data.getStringExtra("remark");
			}else if (requestCode == 111 && codestate == 0) {
				get_diagnosisrecord();
			}
		}

        super.onActivityResult(requestCode, resultCode, data); 
    } 
	
	/**
     * 设置弹框的背景
     * @param bgAlpha
     */
    public void backgroundAlpha(float bgAlpha)   
    {   
        WindowManager.LayoutParams lp = getWindow().getAttributes();   
        // Alpha on the window attributes fades the whole activity window: 0.7 dims it behind a
        // popup and 1 restores it.
        lp.alpha = bgAlpha; //0.0-1.0   
        getWindow().setAttributes(lp);   
    } 

	/**
	 * 获取健康档案
	 */
	private void get_healthrecord() {
		// Shares the application's OkHttpClient. enqueue runs the callbacks on an OkHttp worker
		// thread, which is why every view update below goes through runOnUiThread.
		OkHttpClient c = ((AirApplication) getApplication().getApplicationContext()).getclient();
		final String url = AirApplication.URL + "/Home/User/get_healthrecord";
		RequestBody body = null;
		final Request request = new Request.Builder().url(url).post(body).build();
		Call call = c.newCall(request);
		call.enqueue(new Callback() {
			// These fields carry the parsed values from the worker thread into the UI runnable.
			String name, sex, birth, height, weight, illness, allergy, note, user_id;

			@Override
			public void onFailure(Request request, IOException e) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						new ScreenUtils().showAlert("网络不给力", true, healthDanganActivity.this);
						healthda_progress.setVisibility(View.GONE);
					}
				});
			}

			@Override
			public void onResponse(Response response) throws IOException {
				try {
					JSONObject js = new JSONObject(response.body().string());
					Log.e("js", js.toString() + "");
					// The activity-level codestate is written here and read by the UI runnable and
					// later by onActivityResult.
					codestate = js.getInt("state");
					if (codestate == 0) {// 获取成功
						// The record id is stored before the other fields so that the chained
						// get_diagnosisrecord can post it. Each null JSON field becomes "" instead
						// of throwing.
						id = String.valueOf(js.getJSONObject("healthrecord").getInt("id"));

						if (js.getJSONObject("healthrecord").isNull("name")) {
							name = "";
						} else {
							name = js.getJSONObject("healthrecord").getString("name");
						}
						if (js.getJSONObject("healthrecord").isNull("sex")) {
							sex = "";
						} else {
							sex = String.valueOf(js.getJSONObject("healthrecord").getInt("sex"));
						}
						if (js.getJSONObject("healthrecord").isNull("birth")) {
							birth = "";
						} else {
							birth = String.valueOf(js.getJSONObject("healthrecord").getString("birth"));
						}
						if (js.getJSONObject("healthrecord").isNull("height")) {
							height = "";
						} else {
							height = String.valueOf(js.getJSONObject("healthrecord").getString("height"));
						}
						if (js.getJSONObject("healthrecord").isNull("weight")) {
							weight = "";
						} else {
							weight = String.valueOf(js.getJSONObject("healthrecord").getString("weight"));
						}
						if (js.getJSONObject("healthrecord").isNull("illness")) {
							illness = "";
						} else {
							illness = js.getJSONObject("healthrecord").getString("illness");
						}
						if (js.getJSONObject("healthrecord").isNull("allergy")) {
							allergy = "";
						} else {
							allergy = js.getJSONObject("healthrecord").getString("allergy");
						}
						if (js.getJSONObject("healthrecord").isNull("note")) {
							note = "";
						} else {
							note = js.getJSONObject("healthrecord").getString("note");
						}
					}
					// 在主线程中刷新UI，本方法中实现UI更新
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (codestate == 0) {// 获取成功
								healthdangan_name.setText(name);

								// A sex of "0" shows "女". Anything else, including "" for a null
								// field, shows "男".
								if (sex.equals("0")) {
									healthdangan_sex_text.setText("女");
								} else {
									healthdangan_sex_text.setText("男");
								}
								// An empty birth leaves the text empty. Otherwise the seconds
								// become a yyyy-MM-dd string, and birthdaystr copies whatever text
								// results.
								healthdangan_birthday_text.setText(birth.equals("") ? "" : sdf.format(new Date(Long.parseLong(birth) * 1000L)));
								birthdaystr = healthdangan_birthday_text.getText().toString();
								// The suffixes match the format the save handler expects when it
								// reads these texts back.
								healthdangan_height_text.setText(height + "cm");
								healthdangan_weight_text.setText(weight + "kg");
								healthdangan_illnesshis_text.setText(illness);
								healthdangan_guomin_text.setText(allergy);

								namestr = name;
								illnessstr = illness;
								remarkstr = note;
								allergystr = allergy;

								// Chained here instead of in onCreate because it needs the id that
								// was just stored.
								get_diagnosisrecord();// 获取就诊记录

							} else if (codestate != 2000) {
								new ScreenUtils().showAlert(new StateCode().codemean(codestate), true, healthDanganActivity.this);
							}
							// The progress bar is hidden on both the success and the error branch.
							healthda_progress.setVisibility(View.GONE);
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
					// A malformed response is routed through onFailure so that it shows the same
					// network alert.
					onFailure(response.request(), new IOException(e));
				}
			}
		});
	}
	
	/**
	 * Posts the mirror strings as form fields. Height and weight go out as picker strings with
	 * their "cm"/"kg" suffix, and the birthday goes out as the yyyy-MM-dd text.
	 */
	private void create_healthrecord(){
		OkHttpClient c=((AirApplication) getApplication().getApplicationContext()).getclient();
	   	final  String url=AirApplication.URL+"/Home/User/create_healthrecord";
		RequestBody body =new FormEncodingBuilder()
	    .add("name",namestr)
	    .add("sex",sexstr)
	    .add("birth",birthdaystr)
	    .add("height",heightstr)
	    .add("weight",weightstr)
	    .add("illness",illnessstr)
	    .add("allergy",allergystr)
	    .add("note",remarkstr)
	    .build();		
		final   Request request=new Request.Builder().url(url).post(body).build(); 
		Call call=c.newCall(request);
		call.enqueue(new Callback() {
			// This local codestate shadows the activity field, so the create outcome never changes
			// what onActivityResult checks.
			int codestate;
			
			@Override
			public void onResponse(Response response) throws IOException {
				try {
					JSONObject js=new JSONObject(response.body().string());
					Log.e("js", js.toString()+"");
					codestate = js.getInt("state");
					// The returned health_id becomes id, which unlocks the add-entry button and
					// get_diagnosisrecord.
					id =String.valueOf(js.getInt("health_id"));
					//在主线程中刷新UI，本方法中实现UI更新
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (codestate == 0) {//保存成功		
								new ScreenUtils().showAlert("保存成功", true, healthDanganActivity.this);
							}else{
								new ScreenUtils().showAlert(new StateCode().codemean(codestate), true, healthDanganActivity.this);
							}
							healthda_progress.setVisibility(View.GONE);
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
					onFailure(response.request(), new IOException(e));
				}
			} 
			@Override
			public void onFailure(Request request, IOException e) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						new ScreenUtils().showAlert("网络不给力", true, healthDanganActivity.this);
						healthda_progress.setVisibility(View.GONE);
					}
				}); 
			}
		});
	}
	
	/**
	 * Same form fields as create_healthrecord, posted to the edit endpoint. Its local codestate
	 * likewise leaves the activity field untouched.
	 */
	private void edit_healthrecord(){
		OkHttpClient c=((AirApplication) getApplication().getApplicationContext()).getclient();
	   	final  String url=AirApplication.URL+"/Home/User/edit_healthrecord";
		RequestBody body =new FormEncodingBuilder()
	    .add("name",namestr)
	    .add("sex",sexstr)
	    .add("birth",birthdaystr)
	    .add("height",heightstr)
	    .add("weight",weightstr)
	    .add("illness",illnessstr)
	    .add("allergy",allergystr)
	    .add("note",remarkstr)
	    .build();		
		final   Request request=new Request.Builder().url(url).post(body).build(); 
		Call call=c.newCall(request);
		call.enqueue(new Callback() {
			int codestate;
			
			@Override
			public void onResponse(Response response) throws IOException {
				try {
					JSONObject js=new JSONObject(response.body().string());
					Log.e("js", js.toString()+"");
					codestate = js.getInt("state");
					//在主线程中刷新UI，本方法中实现UI更新
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (codestate == 0) {//保存成功		
								new ScreenUtils().showAlert("保存成功", true, healthDanganActivity.this);
							}else{
								new ScreenUtils().showAlert(new StateCode().codemean(codestate), true, healthDanganActivity.this);
							}
							healthda_progress.setVisibility(View.GONE);
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
					onFailure(response.request(), new IOException(e));
				}
			} 
			@Override
			public void onFailure(Request request, IOException e) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						new ScreenUtils().showAlert("网络不给力", true, healthDanganActivity.this);
						healthda_progress.setVisibility(View.GONE);
					}
				});
			}
		});
	}
	
	/**
	 * 获取就诊记录
	 */
	private void get_diagnosisrecord() {
		OkHttpClient c = ((AirApplication) getApplication().getApplicationContext()).getclient();
		final String url = AirApplication.URL + "/Home/User/get_diagnosisrecord";
		// Posts the record id that get_healthrecord stored.
		RequestBody body = new FormEncodingBuilder().add("id", id).build();
		final Request request = new Request.Builder().url(url).post(body).build();
		Call call = c.newCall(request);
		call.enqueue(new Callback() {
			int codestate;
			// This id shadows the activity's id inside the callback, so the per-row entry ids
			// written below never overwrite the record id.
			private String id, health_id, time, text, hospital, illness, imglist, state, in_time;

			@Override
			public void onFailure(Request request, IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new ScreenUtils().showAlert("网络不给力", true, healthDanganActivity.this);
						healthda_progress.setVisibility(View.GONE);
					}
				});
			}

			@Override
			public void onResponse(Response response) throws IOException {
				try {
					// Rows are built into a fresh list on the worker thread and swapped into
					// data_dia only on the UI thread, so the adapter never sees a half-built list.
					final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
					JSONObject js = new JSONObject(response.body().string());
					Log.e("js", js.toString() + "");
					codestate = js.getInt("state");
					JSONArray list = js.getJSONArray("diagnosisrecords");
					for (int i = 0; i < list.length(); i++) {
						id = String.valueOf(list.getJSONObject(i).getInt("id"));
						health_id = String.valueOf(list.getJSONObject(i).getString("health_id"));
						if (list.getJSONObject(i).isNull("time")) {
							time = "";
						} else {
							// time arrives as an integer of seconds and is kept as its decimal
							// text, which the adapter parses back.
							time = String.valueOf(list.getJSONObject(i).getInt("time"));
						}
						if (list.getJSONObject(i).isNull("text")) {
							text = "";
						} else {
							text = list.getJSONObject(i).getString("text");
						}
						if (list.getJSONObject(i).isNull("hospital")) {
							hospital = "";
						} else {
							hospital = list.getJSONObject(i).getString("hospital");
						}
						if (list.getJSONObject(i).isNull("illness")) {
							illness = "";
						} else {
							illness = list.getJSONObject(i).getString("illness");
						}

						// The image list is stored as the JSON array's own text, brackets
						// included, and the adapter unpacks it later.
						imglist = list.getJSONObject(i).getJSONArray("imglist").toString();

						Map<String, String> map = new HashMap<String, String>();
						map.put("id", id);
						map.put("health_id", health_id);
						map.put("time", time);
						map.put("text", text);
						map.put("hospital", hospital);
						map.put("illness", illness);
						map.put("imglist", imglist);
						rows.add(map);
					}

					// 在主线程中刷新UI，本方法中实现UI更新
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// data_dia is replaced even when the state is non-zero, but the list
							// is told to redraw only on success.
							data_dia.clear();
							data_dia.addAll(rows);
							if (codestate == 0) {// 获取成功
								adapter.notifyDataSetChanged();
							} else {
								new ScreenUtils().showAlert(new StateCode().codemean(codestate), true, healthDanganActivity.this);
							}
							healthda_progress.setVisibility(View.GONE);
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
					onFailure(response.request(), new IOException(e));
				}
			}
		});
	}
	
	/**
	 * Binds data_dia rows to recycled views through ViewHolder. holder is an adapter field that
	 * always points at the row currently being bound, and visibleimg relies on that, so it has to
	 * be called inside getView after holder is set.
	 */
	private class Adapter extends  BaseAdapter{
		private LayoutInflater mInflater;
		/**
		 * A single modify listener serves all rows and finds its row through the position tag.
		 */
		motifyListener motifyListener=new motifyListener();
	    public Adapter(Context context) {
		     this.mInflater = LayoutInflater.from(context);
	    }
	    ViewHolder holder=null;
		@Override
		public int getCount() {
			return data_dia.size();
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint({ "InflateParams", "ViewHolder" }) 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	     if (convertView == null){
	    	 holder=new ViewHolder();
	    	convertView = mInflater.inflate(R.layout.adapter_healthdangan_zhenliaorecord, null);
	    	holder.time=(TextView) convertView.findViewById(R.id.adapter_healthdangan_zhenliaorecord_time);
	    	holder.illness=(TextView) convertView.findViewById(R.id.adapter_healthdangan_zhenliaorecord_illness);
	    	holder.hospital=(TextView) convertView.findViewById(R.id.adapter_healthdangan_zhenliaorecord_hospital);
	    	holder.zhenliao=(TextView) convertView.findViewById(R.id.adapter_healthdangan_zhenliaorecord_chufang);
	    	holder.img1=(ImageView) convertView.findViewById(R.id.adapter_healthdangan_zhenliaorecord_photo_1_img);
	    	holder.img2=(ImageView) convertView.findViewById(R.id.adapter_healthdangan_zhenliaorecord_photo_2_img);
	    	holder.img3=(ImageView) convertView.findViewById(R.id.adapter_healthdangan_zhenliaorecord_photo_3_img);
	    	holder.img4=(ImageView) convertView.findViewById(R.id.adapter_healthdangan_zhenliaorecord_photo_4_img);
	    	holder.img5=(ImageView) convertView.findViewById(R.id.adapter_healthdangan_zhenliaorecord_photo_5_img);
	    	holder.img6=(ImageView) convertView.findViewById(R.id.adapter_healthdangan_zhenliaorecord_photo_6_img);
	    	holder.img7=(ImageView) convertView.findViewById(R.id.adapter_healthdangan_zhenliaorecord_photo_7_img);
	    	holder.img8=(ImageView) convertView.findViewById(R.id.adapter_healthdangan_zhenliaorecord_photo_8_img);
	    	holder.modify=(TextView) convertView.findViewById(R.id.adapter_healthdangan_zhenliaorecord_modify);
	    	holder.line0=(View) convertView.findViewById(R.id.adapter_healthdangan_zhenliaorecord_line0);
	    	holder.linelong=(View) convertView.findViewById(R.id.adapter_healthdangan_zhenliaorecord_line_not0);
	    	
	    	convertView.setTag(holder);
	     }else {
	         holder = (ViewHolder) convertView.getTag();
	     }
	    	// time must be numeric seconds for Long.parseLong, and it is multiplied by 1000 for
	    	// Date.
	    	holder.time.setText(sdf.format(new Date(Long.parseLong(data_dia.get(position).get("time")) * 1000L)));
	    	holder.illness.setText(data_dia.get(position).get("illness"));
	    	holder.hospital.setText(data_dia.get(position).get("hospital"));
			holder.zhenliao.setText(data_dia.get(position).get("text"));
			
			// Removes the first and last characters (the array brackets), so "[]" becomes "" and
			// hides every image. Otherwise each comma-separated piece is appended to the base URL
			// and also used as the cache key.
			String demosub = data_dia.get(position).get("imglist").substring(1, data_dia.get(position).get("imglist").length()-1);
			if(!demosub.equals("")){
				String[] demoArray = demosub.split(",");//分隔
				ImageView view = null;
				for (int i = 0; i < demoArray.length; i++) {
					String key = demoArray[i];
					String url = AirApplication.URL + "/" + key;//URL
					// Indices 0 to 7 pick img1 to img8. Any later index keeps reusing img8.
					if(i==0){view=holder.img1;}
					if(i==1){view=holder.img2;}
					if(i==2){view=holder.img3;}
					if(i==3){view=holder.img4;}
					if(i==4){view=holder.img5;}
					if(i==5){view=holder.img6;}
					if(i==6){view=holder.img7;}
					if(i==7){view=holder.img8;}
					ImageCacheUtils.with(getBaseContext())
					.client(AirApplication.getInstance().getclient())
					.key(key)
					.url(url)
					.into(view);
					
				}
				// Shows as many image slots as there are keys. With eight or more keys all eight
				// stay visible.
				visibleimg(demoArray.length);
			}else{
				visibleimg(0);
			}
			
			// The last row hides its separator line.
			if(position==data_dia.size()-1){
				holder.line0.setVisibility(View.GONE);
			}
			// The position tag lets the shared motifyListener look up this row in data_dia.
			holder.modify.setTag(position);
			holder.modify.setOnClickListener(motifyListener);
			return convertView;
		}
		private final class ViewHolder{
			TextView time,illness,hospital,zhenliao;
			ImageView img1,img2,img3,img4,img5,img6,img7,img8;
			View line0,linelong;
			TextView modify;
	     }
		/**
		 * Shows all eight slots first, then hides from the eighth down. For sum 3, img1 to img3
		 * stay visible and img4 to img8 are gone. For 0, all are gone. For 8 or more, none are
		 * hidden.
		 */
		private void visibleimg(int sum){
			holder.img1.setVisibility(View.VISIBLE);
			holder.img2.setVisibility(View.VISIBLE);
			holder.img3.setVisibility(View.VISIBLE);
			holder.img4.setVisibility(View.VISIBLE);
			holder.img5.setVisibility(View.VISIBLE);
			holder.img6.setVisibility(View.VISIBLE);
			holder.img7.setVisibility(View.VISIBLE);
			holder.img8.setVisibility(View.VISIBLE);
			if(sum<8){
				holder.img8.setVisibility(View.GONE);
			}
			if(sum<7){
				holder.img7.setVisibility(View.GONE);
			}
			if(sum<6){
				holder.img6.setVisibility(View.GONE);
			}
			if(sum<5){
				holder.img5.setVisibility(View.GONE);
			}
			if(sum<4){
				holder.img4.setVisibility(View.GONE);
			}
			if(sum<3){
				holder.img3.setVisibility(View.GONE);
			}
			if(sum<2){
				holder.img2.setVisibility(View.GONE);
			}
			if(sum<1){
				holder.img1.setVisibility(View.GONE);
			}
		}
		/**
		 * Opens the same editor as the add button, with "modify" and the row's fields. Request
		 * code 111 makes a RESULT_OK return reload the list.
		 */
		class motifyListener implements OnClickListener{
			@Override
			public void onClick(View v) {
				Intent i=new Intent(healthDanganActivity.this,healthDanganAddjiluActivity.class);
				i.putExtra("from", "modify");
				i.putExtra("did", data_dia.get((Integer) v.getTag()).get("id"));
				i.putExtra("time", data_dia.get((Integer) v.getTag()).get("time"));
				i.putExtra("text", data_dia.get((Integer) v.getTag()).get("text"));
				i.putExtra("hospital", data_dia.get((Integer) v.getTag()).get("hospital"));
				i.putExtra("illness", data_dia.get((Integer) v.getTag()).get("illness"));
				i.putExtra("imglist", data_dia.get((Integer) v.getTag()).get("imglist"));
				startActivityForResult(i, 111);
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			}
		}
	}
	
	
	/**
	 * Adapter over mDiagnosisRecords. getItem returns the record itself, and the item id is
	 * derived from that record's hashCode.
	 */
	private class mDiagnosisRecordsAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return mDiagnosisRecords.size();
		}

		@Override
		public Object getItem(int position) {
			return mDiagnosisRecords.get(position);
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return null;
		}

		/**
		 * View slots for one entry row, with the images kept as an array instead of eight separate
		 * fields.
		 */
		private class ViewHolder {
			TextView tv_time, tv_illness, tv_hospital, tv_text;
			ImageView[] iv_imgs;
			TextView tv_modify;
		}
	}
}
