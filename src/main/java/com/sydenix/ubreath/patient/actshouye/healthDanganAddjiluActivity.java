/*
 * A form for adding a diagnosis record. It collects a date from a bottom popup with year, month
 * and day pickers, plus hospital and illness text and up to eight photo thumbnails. Tapping the
 * next empty thumbnail slot opens ImgFileListActivity, and the returned file paths fill slots in
 * order. The combined size of listfile and imagelist decides which slot comes next.
 * add_diagnosisrecord posts the collected strings through the shared OkHttp client and reports the
 * server's state code. The picker selections live in yearstr, monstr and daystr with their unit
 * suffix still attached, and are trimmed only when the date is confirmed.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.album.ImgFileListActivity;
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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class healthDanganAddjiluActivity extends Activity {
	private ImageView healthda_addliju_back,healthda_addjilu_img1,healthda_addjilu_img2,healthda_addjilu_img3,
	healthda_addjilu_img4,healthda_addjilu_img5,healthda_addjilu_img6,healthda_addjilu_img7,healthda_addjilu_img8;
	private ProgressBar healthda_addjilu_progress;
	private RelativeLayout healthda_addjilu_time_lay,healthda_addjilu_lay;
	private TextView healthda_addjilu_time_text,healthda_ddjilu_save;
	private EditText healthda_addjilu_hospital_text,healthda_addjilu_ill_text,healthda_addjilu_zhenliao_edit;
	/**
	 * Paths picked in this screen go in listfile; imagelist is also counted in every slot
	 * calculation, so the two sizes together give how many of the eight slots are used.
	 */
	List<String> listfile=new ArrayList<String>(),imagelist=new ArrayList<String>();
	/**
	 * Values sent as form fields by add_diagnosisrecord; textstr starts empty so the text field is
	 * never built from null.
	 */
	String textstr="",hosstr,illstr,timestr,hid,did,from;
	/**
	 * Its toString() form, e.g. "[a, b]", is what gets sent as the photo field.
	 */
	List<String> bmstr=new ArrayList<String>();
	//时间选择
	PopupWindow pop_birthday;
	/**
	 * Current picker selections as shown in the lists, e.g. "5月", so the last character must be
	 * cut off before parsing.
	 */
	private String yearstr,monstr,daystr;	
	/**
	 * calendarnow holds today and bounds the year and day lists; calendar is scratch space used
	 * only to work out month lengths.
	 */
	Calendar calendarnow,calendar;
	ScreenUtils su=new ScreenUtils();
	List<String> sexdata = new ArrayList<String>();
	List<String> heightdata = new ArrayList<String>();
	List<String> weightdata = new ArrayList<String>();
	List<String> yeardata = new ArrayList<String>();
	List<String> monthdata = new ArrayList<String>();
	List<String> daydata = new ArrayList<String>();
	PickerView pop_selectbirthday_year;
	PickerView pop_selectbirthday_month;
	PickerView pop_selectbirthday_day;
	TextView pop_seletebirthday_sure,pop_seletebirthday_cancel;
	PickerView pop_selectsex_pickerview;
	PickerView pop_selectheight_pickerview;
	PickerView pop_selectweight_pickerview;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Views are bound first, because the listeners and initpop below dereference them.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_healthda_addjilu);
		healthda_addliju_back=(ImageView)findViewById(R.id.healthda_addliju_back);
		healthda_addjilu_img1=(ImageView)findViewById(R.id.healthda_addjilu_img1);
		healthda_addjilu_img2=(ImageView)findViewById(R.id.healthda_addjilu_img2);
		healthda_addjilu_img3=(ImageView)findViewById(R.id.healthda_addjilu_img3);
		healthda_addjilu_img4=(ImageView)findViewById(R.id.healthda_addjilu_img4);
		healthda_addjilu_img5=(ImageView)findViewById(R.id.healthda_addjilu_img5);
		healthda_addjilu_img6=(ImageView)findViewById(R.id.healthda_addjilu_img6);
		healthda_addjilu_img7=(ImageView)findViewById(R.id.healthda_addjilu_img7);
		healthda_addjilu_img8=(ImageView)findViewById(R.id.healthda_addjilu_img8);
		healthda_addjilu_progress=(ProgressBar)findViewById(R.id.healthda_addjilu_progress);
		healthda_addjilu_time_lay=(RelativeLayout)findViewById(R.id.healthda_addjilu_time_lay);
		healthda_addjilu_time_text=(TextView)findViewById(R.id.healthda_addjilu_time_text);
		healthda_ddjilu_save=(TextView)findViewById(R.id.healthda_ddjilu_save);
		healthda_addjilu_lay = (RelativeLayout) findViewById(R.id.healthda_addjilu_lay);
		healthda_addjilu_hospital_text=(EditText)findViewById(R.id.healthda_addjilu_hospital_text);
		healthda_addjilu_ill_text=(EditText)findViewById(R.id.healthda_addjilu_ill_text);
		healthda_addjilu_zhenliao_edit=(EditText)findViewById(R.id.healthda_addjilu_zhenliao_edit);
		healthda_addliju_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// overridePendingTransition must come right after finish to replace the exit
				// animation.
				healthDanganAddjiluActivity.this.finish();
				healthDanganAddjiluActivity.this.overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});
		healthda_addjilu_time_lay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is anchored to the root layout at the bottom, and the window is dimmed
				// while it shows; its dismiss listener restores full opacity.
				pop_birthday.showAtLocation(healthda_addjilu_lay, Gravity.BOTTOM, 0, 0); // 设置layout在PopupWindow中显示的位置  
                pop_birthday.update();
                backgroundAlpha(0.7f);
			}
		});
		healthda_ddjilu_save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in the order time, hospital, illness, and only the first empty field
				// gets an alert.
				if(healthda_addjilu_time_text.getText().toString().equals(null)  |  healthda_addjilu_time_text.getText().toString().equals("")){
					su.showAlert("请选择时间", true, healthDanganAddjiluActivity.this);
				}
				else if(healthda_addjilu_hospital_text.getText().toString().equals("") | healthda_addjilu_hospital_text.getText().toString().equals(null)){
					su.showAlert("请填写医院名称", true, healthDanganAddjiluActivity.this);
				}
				else if(healthda_addjilu_ill_text.getText().toString().equals("")  |   healthda_addjilu_ill_text.getText().toString().equals(null)){
					su.showAlert("请填写疾病名称", true, healthDanganAddjiluActivity.this);
				}
			}
		});
		// One listener instance serves all eight slots; it decides by identity which slot was
		// tapped.
		photoListener photoListener=new photoListener();
		healthda_addjilu_img1.setOnClickListener(photoListener);
		healthda_addjilu_img2.setOnClickListener(photoListener);
		healthda_addjilu_img3.setOnClickListener(photoListener);
		healthda_addjilu_img4.setOnClickListener(photoListener);
		healthda_addjilu_img5.setOnClickListener(photoListener);
		healthda_addjilu_img6.setOnClickListener(photoListener);
		healthda_addjilu_img7.setOnClickListener(photoListener);
		healthda_addjilu_img8.setOnClickListener(photoListener);
		
		calendarnow=Calendar.getInstance();
		calendarnow.setTime(new Date());
		// The defaults mirror today's picker entries with their suffixes, so confirming without
		// scrolling yields today's date.
		yearstr=calendarnow.get(Calendar.YEAR)+"年";
		monstr=(calendarnow.get(Calendar.MONTH)+1)+"月";
		daystr=calendarnow.get(Calendar.DAY_OF_MONTH)+"日";
		calendar=Calendar.getInstance();
		// Cleared once here so later set calls for year and month start from empty fields.
		calendar.clear();
		initpop();
		
		// "add" hides the progress bar and reads hid; "modify" shows it and reads did; any other
		// value leaves both ids null.
		from=getIntent().getExtras().getString("from", "");
		if(from.equals("add")){
			healthda_addjilu_progress.setVisibility(View.GONE);
			hid=getIntent().getExtras().getString("hid", "");
		}
		else if(from.equals("modify")){
			healthda_addjilu_progress.setVisibility(View.VISIBLE);
			did=getIntent().getExtras().getString("did", "");
		}
	}
	
	/**
	 * 通过绝对路径，旋转相机图片
	 * 
	 * @param filepath
	 * @return
	 */
	private Bitmap getbitmap(String filepath) {
		Bitmap bitmap = null;
			try {
				bitmap = su.getPathBitmap(Uri.fromFile(new File(filepath)), 200, 200, healthDanganAddjiluActivity.this);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			int degress = ScreenUtils.readPictureDegree(filepath);
			Log.e("degress", degress+".");
			return ScreenUtils.rotateBitmap(su.reduce(bitmap, ScreenUtils.dip2px(
					healthDanganAddjiluActivity.this, 70),ScreenUtils.dip2px(healthDanganAddjiluActivity.this, 70), true), degress);
	}
	/**
	 * Handles the image picker started with request code 100; -1 is Activity.RESULT_OK.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==100&&resultCode==-1){
			if(data.getExtras().getStringArrayList("files")!=null){
				List<String> listfiletemp=data.getExtras().getStringArrayList("files");
				int i;
				// Thumbnails are placed before the paths are appended, because getwhichiv offsets
				// by listfile.size(). With an empty listfile and two files returned, i=0 and i=1
				// go to img1 and img2, and only then does listfile reach size 2.
				for(i=0;i<listfiletemp.size();i++)
					getwhichiv(i).setImageBitmap(setbitmap(listfiletemp.get(i)));
				for(i=0;i<listfiletemp.size();i++)
					listfile.add(listfiletemp.get(i));
				// After the append, getwhichiv(0) is the next free slot, e.g. img3 in the case
				// above, and gets the photo11 drawable. Once all eight are used it returns null
				// and no slot is shown.
				if(getwhichiv(0)!=null)
					getwhichiv(0).setImageDrawable(getResources().getDrawable(R.drawable.photo11));
			}
		}
	}



	/**
	 * @param i
	 * @return 获取哪个ImageView来显示图片
	 */
	private ImageView getwhichiv(int i){
		ImageView img=null;
		if(listfile.size()+imagelist.size()+i==0){
			img=healthda_addjilu_img1;
			healthda_addjilu_img1.setVisibility(View.VISIBLE);
		}
		else if(listfile.size()+imagelist.size()+i==1){
			img=healthda_addjilu_img2;
			healthda_addjilu_img2.setVisibility(View.VISIBLE);
		}
		else if(listfile.size()+imagelist.size()+i==2){
			img=healthda_addjilu_img3;
			healthda_addjilu_img3.setVisibility(View.VISIBLE);
		}
		else if(listfile.size()+imagelist.size()+i==3){
			img=healthda_addjilu_img4;
			healthda_addjilu_img4.setVisibility(View.VISIBLE);
		}
		else if(listfile.size()+imagelist.size()+i==4){
			img=healthda_addjilu_img5;
			healthda_addjilu_img5.setVisibility(View.VISIBLE);
		}
		else if(listfile.size()+imagelist.size()+i==5){
			img=healthda_addjilu_img6;
			healthda_addjilu_img6.setVisibility(View.VISIBLE);
		}
		else if(listfile.size()+imagelist.size()+i==6){
			img=healthda_addjilu_img7;
			healthda_addjilu_img7.setVisibility(View.VISIBLE);
		}
		else if(listfile.size()+imagelist.size()+i==7){
			img=healthda_addjilu_img8;
			healthda_addjilu_img8.setVisibility(View.VISIBLE);
		}
		return img;
	}
	/**
	 * 通过文件路径，加载用于显示的缩略图
	 * @param filepath
	 * @return
	 */
	private Bitmap setbitmap(String filepath){
		Bitmap bitmap=null;
		try {
			bitmap = su.getPathBitmap(Uri.fromFile(new File(filepath)), 200, 200, healthDanganAddjiluActivity.this);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		int degress = ScreenUtils.readPictureDegree(filepath);
		Log.e("degress", degress+".");
		return ScreenUtils.rotateBitmap(su.reduce(bitmap, ScreenUtils.dip2px(
				healthDanganAddjiluActivity.this, 70),ScreenUtils.dip2px(healthDanganAddjiluActivity.this, 70), true), degress);
	}

	class photoListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			// Only the current next-empty slot reacts; taps on filled thumbnails do nothing.
			if(v==getwhichiv(0)){//多选照片
				Intent intent=new Intent();
				intent.setClass(healthDanganAddjiluActivity.this, ImgFileListActivity.class);
				// Tells the picker how many slots remain, e.g. 8-3=5 when three are used.
				intent.putExtra("leftnum", 8-(listfile.size()+imagelist.size()));
				startActivityForResult(intent, 100);
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			}
		}
	}
	/**
	 * 初始化弹窗
	 */
	private void initpop() {
		
		View vvvb = View.inflate(this, R.layout.pop_selectbirthday, null);
		// The popup is built once and reused on every open, so picker state carries over between
		// openings.
		pop_birthday=new PopupWindow(vvvb);
		pop_birthday.setWidth(LayoutParams.MATCH_PARENT);
        pop_birthday.setHeight(LayoutParams.WRAP_CONTENT);
        // Focusable so the popup takes input; its dismiss listener resets the dimming however it
        // closes.
        pop_birthday.setFocusable(true);
        pop_birthday.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
        
		pop_seletebirthday_sure = (TextView) vvvb
				.findViewById(R.id.pop_seletebirthday_sure);
		pop_seletebirthday_cancel = (TextView) vvvb
				.findViewById(R.id.pop_seletebirthday_cancel);

		
		pop_selectbirthday_year=(PickerView)vvvb.findViewById(R.id.pop_selectbirthday_year);
		pop_selectbirthday_month=(PickerView)vvvb.findViewById(R.id.pop_selectbirthday_month);
		pop_selectbirthday_day=(PickerView)vvvb.findViewById(R.id.pop_selectbirthday_day);
		
		pop_seletebirthday_sure.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				pop_birthday.dismiss();
				backgroundAlpha(1f);
				// Cuts the suffix from each part and zero-pads month and day below 10, so "5月"
				// becomes "05" and "12月" stays "12", joined with hyphens as year-month-day.
				healthda_addjilu_time_text.setText(
						yearstr.substring(0,yearstr.length()-1)+"-"+
				(Integer.parseInt(monstr.substring(0,monstr.length()-1))<10? "0"+monstr.substring(0,monstr.length()-1):monstr.substring(0,monstr.length()-1))+"-"
				+(Integer.parseInt(daystr.substring(0,daystr.length()-1))<10? "0"+daystr.substring(0,daystr.length()-1):daystr.substring(0,daystr.length()-1)));
			}	
		});
		pop_seletebirthday_cancel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				pop_birthday.dismiss();
				backgroundAlpha(1f);
			}	
		});
		
		
		
		// Years run from 1900 to the current year; setSelected(size-1) below starts on the current
		// year.
		for (int i = 1900; i <= calendarnow.get(Calendar.YEAR); i++) {
			yeardata.add(i + "年");
		}
		for (int i = 1; i <= 12; i++) {
			monthdata.add(i + "月");
		}
		// At first the day list stops at today's day of month; the full month length appears only
		// after the month picker fires.
		for (int i = 1; i <= calendarnow.get(Calendar.DAY_OF_MONTH); i++) {
			daydata.add(i + "日");
		}
		
		pop_selectbirthday_year.setData(yeardata);
		pop_selectbirthday_year.setSelected(yeardata.size()-1);
		pop_selectbirthday_year.setOnSelectListener(new onSelectListener() {
			@Override
			public void onSelect(String text,int index) {
				yearstr = text;
			}
		});
		
		pop_selectbirthday_month.setData(monthdata);
		// Calendar.MONTH is zero-based, which matches the index in monthdata.
		pop_selectbirthday_month.setSelected(calendarnow.get(Calendar.MONTH));
		pop_selectbirthday_month.setOnSelectListener(new onSelectListener() {
			@Override
			public void onSelect(String text,int index) {
				
				// Each month change rebuilds the day list, using the year selected at that moment.
				monstr = text;
				
				daydata.clear();
				
				calendar.clear();
				
				// calendar was cleared just above, so getActualMaximum sees only this year and
				// month: February gives 28 entries, or 29 in a leap year.
				calendar.set(Calendar.YEAR, Integer.parseInt(yearstr.substring(0,yearstr.length()-1)));
				calendar.set(Calendar.MONTH,Integer.parseInt(monstr.substring(0,monstr.length()-1))-1);
				
				for (int i = 1; i <= calendar.getActualMaximum(Calendar.DAY_OF_MONTH); i++ )
				{
					daydata.add(i + "日");
				}
				pop_selectbirthday_day.setData(daydata);
				// Selection is reset to the first day, and daystr is set to match so the confirm
				// button reads the same value the picker shows.
				pop_selectbirthday_day.setSelected(0);
				
				daystr="1日";
			}
		});
		
		pop_selectbirthday_day.setData(daydata);
		// Starts on today, the last entry of the initial day list.
		pop_selectbirthday_day.setSelected(calendarnow.get(Calendar.DAY_OF_MONTH)-1);
		pop_selectbirthday_day.setOnSelectListener(new onSelectListener() {
			@Override
			public void onSelect(String text,int index) {
				daystr = text;
			}
		});
	}
	
	
	/**
	 *设置添加屏幕的背景透明度
	 * @param bgAlpha
	 */
	public void backgroundAlpha(float bgAlpha)
    {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // 0.7 dims the activity behind the popup; 1 restores it.
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);
    }
	
	/**
	 * 上传诊断记录
	 */
	private void add_diagnosisrecord(){
		Log.e("bmstr.tostring", bmstr.toString());
		OkHttpClient client = ((AirApplication)this.getApplication().getApplicationContext()).getclient();
		String url = ((AirApplication)healthDanganAddjiluActivity.this.getApplication().getApplicationContext()).URL+
				"/Home/User/add_diagnosisrecord";
		// The field is named hid, but in "modify" mode hid is never assigned.
		RequestBody body=new FormEncodingBuilder().add("hid", hid)
				.add("time", timestr).add("text",textstr).add("hospital", hosstr)
				.add("illness", illstr).add("photo", bmstr.toString()).build();
		Request request = new Request.Builder().url(url).post(body).build();
		Call call = client.newCall(request);
		// Callbacks arrive off the UI thread, so every view change goes through runOnUiThread.
		call.enqueue(new Callback() {
			int id,codestate,dyspnea,pef1,cough,activitylimited,breathing,time;
			@Override
			public void onFailure(Request request, IOException e) {
				healthDanganAddjiluActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						su.showAlert("网络不给力", true, healthDanganAddjiluActivity.this);
						healthda_addjilu_progress.setVisibility(View.GONE);
					}
				});

			}
			@Override
			public void onResponse(Response response) throws IOException {
				try {
					JSONObject js=new JSONObject(response.body().string());
					Log.e("js", js.toString());
					// Stored in a field of the callback so the Runnable below can read it.
					codestate=js.getInt("state");
					healthDanganAddjiluActivity.this.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							// State 0 means success: the caller gets RESULT_OK and the screen
							// closes. Other codes are turned into a message by StateCode.codemean.
							if(codestate==0){
								su.showAlert("添加成功", true, healthDanganAddjiluActivity.this);
								healthDanganAddjiluActivity.this.setResult(RESULT_OK);
								healthDanganAddjiluActivity.this.finish();
								healthDanganAddjiluActivity.this.overridePendingTransition(R.anim.backin, R.anim.backout);
							}
							else
								su.showAlert(new StateCode().codemean(codestate), true, healthDanganAddjiluActivity.this);
							healthda_addjilu_progress.setVisibility(View.GONE);
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
					// A body that is not valid JSON is treated as a network failure, showing the
					// same alert and hiding the progress bar.
					onFailure(response.request(), new IOException(e));
				}	
			}
		});
	}
}
