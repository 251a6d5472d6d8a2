/*
 * Shows one doctor's phone-consultation details and lets the patient pick a time before going on
 * to an order screen. onCreate binds the views, builds the time-picker popup through initpop,
 * wires the click handlers, reads doc_id from the launching intent and then calls getdoctor.
 * getdoctor posts that id to the server and, once the reply arrives, fills in the name, title,
 * department, specialty, fee and photo. Network work runs on OkHttp's background thread, and each
 * view update is posted back with runOnUiThread. backgroundAlpha dims the window while the popup
 * is open and restores it when the popup closes.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.util.ImageCacheUtils;
import com.sydenix.ubreath.patient.util.ScreenUtils;
import com.sydenix.ubreath.patient.util.StateCode;
import com.sydenix.ubreath.patient.widget.PickerView;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DoctorDetailPhoneActivity extends Activity {

	private TextView doctor_detail_button;
	/**
	 * Doctor id taken from the intent extras in onCreate and sent by getdoctor as the doctor_id
	 * form field; it is an empty string when the extra is absent.
	 */
	private String doc_id;
	private RelativeLayout doctor_detail_phone_seletetime_lay;
	private InputMethodManager manager;
	private LinearLayout doctor_detail_phone_hide_lay;
	private RelativeLayout doctor_detail_phone_lay;
	private ImageView doctor_detail_phonezixun_back,doctor_detail_phonezixun_img;
	private TextView doctor_detail_phonezixun_name,doctor_detail_phonezixun_touxian_text,doctor_detail_phone_zixun_keshi_text,doctor_detail_shanchang_phonezixun_text,doctor_detail_shanchang_phonezixun_fee,doctor_detail_shanchang_phonezixun_time;
	private EditText doctor_detail_shanchang_phonezixun_phone;
	private ProgressBar doctor_detail_phonezxun_progress;
	/**
	 * Bottom-anchored popup holding the two pickers; it is created once in initpop and reused on
	 * every tap of the time row.
	 */
	PopupWindow               				  pop_time;
	TextView pop_seletetime_sure,pop_seletetime_cancel;
	PickerView pop_seletetime_date,pop_seletetime_time;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_detail_phonezicun);
        
        // Kept for hideKeyboard, which needs it to close the soft keyboard.
        manager = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
        doctor_detail_phone_hide_lay=(LinearLayout)findViewById(R.id.doctor_detail_phone_hide_lay);
        doctor_detail_phone_seletetime_lay=(RelativeLayout)findViewById(R.id.doctor_detail_phone_seletetime_lay);
        doctor_detail_phone_lay=(RelativeLayout)findViewById(R.id.doctor_detail_phone_lay);
        doctor_detail_phonezixun_back =(ImageView)findViewById(R.id.doctor_detail_phonezixun_back);
        doctor_detail_phonezixun_name=(TextView)findViewById(R.id.doctor_detail_phonezixun_name);
        doctor_detail_phonezixun_touxian_text=(TextView)findViewById(R.id.doctor_detail_phonezixun_touxian_text);
        doctor_detail_phone_zixun_keshi_text=(TextView)findViewById(R.id.doctor_detail_phone_zixun_keshi_text);
        doctor_detail_shanchang_phonezixun_text=(TextView)findViewById(R.id.doctor_detail_shanchang_phonezixun_text);
        doctor_detail_shanchang_phonezixun_fee=(TextView)findViewById(R.id.doctor_detail_shanchang_phonezixun_fee);
        doctor_detail_shanchang_phonezixun_time=(TextView)findViewById(R.id.doctor_detail_shanchang_phonezixun_time);
        doctor_detail_shanchang_phonezixun_phone=(EditText)findViewById(R.id.doctor_detail_shanchang_phonezixun_phone);
        doctor_detail_button=(TextView)findViewById(R.id.doctor_detail_button);  
        doctor_detail_phonezxun_progress=(ProgressBar)findViewById(R.id.doctor_detail_phonezxun_progress);
        doctor_detail_phonezixun_img=(ImageView)findViewById(R.id.doctor_detail_phonezixun_img);

        // Must run before the time-row listener below can fire, because that listener calls
        // showAtLocation on pop_time.
        initpop();
        // Tapping the outer layout moves focus away from the phone field and closes the keyboard.
        doctor_detail_phone_hide_lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	hideKeyboard();
            }
        });
        doctor_detail_phonezixun_back.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
        	  finish();
              overridePendingTransition(R.anim.backin, R.anim.backout);
          }
        });
        // Opens the picker popup at the bottom of the root layout and dims the rest of the window
        // to 70% opacity; the popup's dismiss listener brings it back to full opacity.
        doctor_detail_phone_seletetime_lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	pop_time.showAtLocation(doctor_detail_phone_lay, Gravity.BOTTOM, 0, 0);
      			backgroundAlpha(0.7f);
            }
        });
        // Opens the order edit screen with a zoom transition, passing no extras in the intent.
        doctor_detail_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent i=new Intent(DoctorDetailPhoneActivity.this,orderEditActivity.class);
            	startActivity(i);
            	overridePendingTransition(R.anim.zoomin,R.anim.zoomout);
            }
        });
        
        Bundle b=getIntent().getExtras();
        // getString with a default gives "" when the key is missing; doc_id has to be set before
        // getdoctor builds the request body from it.
        doc_id=b.getString("doc_id","");
        getdoctor();
       }

    private void initpop(){
		// Inflated without a parent, so the popup takes its size from the content through the
		// WRAP_CONTENT width and height set below.
		View vvv=View.inflate(this, R.layout.pop_seletetime, null);
		pop_time = new PopupWindow(vvv);
		pop_time.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		pop_time.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable lets the popup take input focus while it is shown.
		pop_time.setFocusable(true);
		pop_time.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				backgroundAlpha(1f);
			}
		});
		pop_seletetime_sure=(TextView)vvv.findViewById(R.id.pop_seletetime_sure);
		pop_seletetime_cancel=(TextView)vvv.findViewById(R.id.pop_seletetime_cancel);
		pop_seletetime_date=(PickerView) vvv.findViewById(R.id.pop_seletetime_date);
		pop_seletetime_time=(PickerView) vvv.findViewById(R.id.pop_seletetime_time);
		
       List<String> date=new ArrayList<String>();
       // Fills the date picker with ten labels, each ending in its index 0 to 9.
       for(int i=0;i<10;i++){
     	  date.add("红红火火"+i);
       }
       List<String> time=new ArrayList<String>();
       // Minutes 0 to 59 as two-digit strings: 5 becomes "05" and 42 stays "42".
       for(int i=0;i<60;i++){
     	    if(i<10){
     	    	time.add("0"+i);
     	    }else{
     	    	time.add(""+i);
     	    }
        }
       pop_seletetime_date.setData(date);
       pop_seletetime_date.setOnSelectListener(new PickerView.onSelectListener() {
          @Override
          public void onSelect(String text, int index) {
              // Shows a short toast containing the selected entry's text.
              Toast.makeText(DoctorDetailPhoneActivity.this, "选择了" + " " + text + " 分", Toast.LENGTH_SHORT).show();
          }
      });
       pop_seletetime_time.setData(time);
       pop_seletetime_time.setOnSelectListener(new PickerView.onSelectListener() {
          @Override
          public void onSelect(String text, int index) {
              Toast.makeText(DoctorDetailPhoneActivity.this, "选择了" + " " + text + " 分", Toast.LENGTH_SHORT).show();
          }
      });
       // Both buttons close the popup and restore full window opacity; the dismiss listener set
       // above restores it as well.
       pop_seletetime_sure.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
       		pop_time.dismiss();
       		backgroundAlpha(1f);
        	}
       });
       pop_seletetime_cancel.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
      		pop_time.dismiss();
      		backgroundAlpha(1f);
        	}
       });
	};
	private void getdoctor(){
        // Uses the shared client held by AirApplication instead of creating one per request.
        OkHttpClient c= ((AirApplication)getApplication().getApplicationContext()).getclient();
        String url=AirApplication.URL+"/Home/User/get_doctor";
        RequestBody body=new FormEncodingBuilder().add("doctor_id",doc_id).build();
        Request request = new Request.Builder().url(url).post(body).build();
        // enqueue returns at once, and onFailure and onResponse run on an OkHttp worker thread, so
        // they must not touch views directly.
        c.newCall(request).enqueue(new Callback() {
			// Parse results are kept in fields of the anonymous callback so the UI Runnable posted
			// from onResponse can read them; codestate stays 0 until the state key is parsed.
			int codestate;
			String phone_advisory_open,phone_advisory_repeat,phone_advisory_price,phone_advisory_time,phone_advisory_time_start,phone_advisory_time_end;
			String id,name,position,department,hospital,clinichours,good_at,img;
	          @Override
	          public void onFailure(Request request, IOException e) {
	              // On a connection failure, shows the network alert and hides the progress bar.
	              runOnUiThread(new Runnable() {
	                  public void run() {
	                      new ScreenUtils().showAlert("网络不给力", true, DoctorDetailPhoneActivity.this);
	                      doctor_detail_phonezxun_progress.setVisibility(View.GONE);
	                  }
	              });
	          }
	          @Override
	          public void onResponse(Response response) throws IOException {
	              // The "doctor" object and its "id" are required. If either is missing, a
	              // JSONException hides the progress bar and shows an alert instead.
	              try {
	            	  JSONObject js1=new JSONObject(response.body().string());
	            	  Log.e("js", js1.toString());
	            	  // A state of 0 means success; the UI Runnable maps any other value to a
	            	  // message through StateCode.
	            	  codestate=js1.getInt("state");
	            	  id=js1.getJSONObject("doctor").getString("id");
	            	  // isNull is true both for a missing key and for a JSON null, so each
	            	  // optional field falls back to "" where getString would otherwise throw on a
	            	  // missing key.
	            	  if(js1.getJSONObject("doctor").isNull("name")){name="";}else{name=js1.getJSONObject("doctor").getString("name");}
	            	  if(js1.getJSONObject("doctor").isNull("good_at")){good_at="";}else{good_at=js1.getJSONObject("doctor").getString("good_at");}
	            	  if(js1.getJSONObject("doctor").isNull("position")){position="";}else{position=js1.getJSONObject("doctor").getString("position");}
	            	  if(js1.getJSONObject("doctor").isNull("department")){department="";}else{department=js1.getJSONObject("doctor").getString("department");}
	            	  if(js1.getJSONObject("doctor").isNull("hospital")){hospital="";}else{hospital=js1.getJSONObject("doctor").getString("hospital");}
	            	  if(js1.getJSONObject("doctor").isNull("clinichours")){clinichours="";}else{clinichours=js1.getJSONObject("doctor").getString("clinichours");}
	            	  if(js1.getJSONObject("doctor").isNull("phone_advisory_open")){phone_advisory_open="";}else{phone_advisory_open=js1.getJSONObject("doctor").getString("phone_advisory_open");}
	            	  if(js1.getJSONObject("doctor").isNull("phone_advisory_repeat")){phone_advisory_repeat="";}else{phone_advisory_repeat=js1.getJSONObject("doctor").getString("phone_advisory_repeat");}
	            	  if(js1.getJSONObject("doctor").isNull("phone_advisory_price")){phone_advisory_price="";}else{phone_advisory_price=js1.getJSONObject("doctor").getString("phone_advisory_price");}
	            	  if(js1.getJSONObject("doctor").isNull("phone_advisory_time")){phone_advisory_time="";}else{phone_advisory_time=js1.getJSONObject("doctor").getString("phone_advisory_time");}
	            	  if(js1.getJSONObject("doctor").isNull("phone_advisory_time_start")){phone_advisory_time_start="";}else{phone_advisory_time_start=js1.getJSONObject("doctor").getString("phone_advisory_time_start");}
	            	  if(js1.getJSONObject("doctor").isNull("phone_advisory_time_end")){phone_advisory_time_end="";}else{phone_advisory_time_end=js1.getJSONObject("doctor").getString("phone_advisory_time_end");}
	            	  if(js1.getJSONObject("doctor").isNull("img")){img="";}else{img=js1.getJSONObject("doctor").getString("img");}
	            	  
	            	  runOnUiThread(new Runnable(){
						@Override
						public void run() {
							// Only state 0 fills the views; any other state shows the StateCode
							// message instead.
							if(codestate==0){
								doctor_detail_phonezixun_name.setText(name);
								doctor_detail_phonezixun_touxian_text.setText(position);
								doctor_detail_phone_zixun_keshi_text.setText(department);
								doctor_detail_shanchang_phonezixun_text.setText(good_at);
								// Builds the fee line from the price and the maximum minutes:
								// price "30" and time "15" give "￥30（最多通话15分钟）".
								doctor_detail_shanchang_phonezixun_fee.setText("￥"+phone_advisory_price+"（最多通话"+phone_advisory_time+"分钟）");
								// The photo URL is the server base plus "/" plus the img path; img
								// also serves as the cache key, and the usename drawable is shown
								// until the image loads.
								String url=((AirApplication)getApplication().getApplicationContext()).URL+"/"+img;
								ImageCacheUtils.with(getBaseContext()).client(AirApplication.getInstance().client).
									 holdDefault(R.drawable.usename).key(img).url(url).into(doctor_detail_phonezixun_img);
							}else{
					              new ScreenUtils().showAlert( new StateCode().codemean(codestate), true, DoctorDetailPhoneActivity.this);
							}
					         // Runs in both branches, so the spinner stops once a reply has been
					         // handled.
					         doctor_detail_phonezxun_progress.setVisibility(View.GONE);
						}
		            	  
		              });
	              } catch (JSONException e) {
	                  e.printStackTrace();
	                  runOnUiThread(new Runnable() {
	                      public void run() {
	                          // codestate still holds whatever was parsed before the exception. A
	                          // reply with state 3 but no doctor object shows StateCode's message
	                          // for 3. A reply that fails before state is read leaves codestate at
	                          // 0 and shows the network alert.
	                          new ScreenUtils().showAlert(codestate!=0 ? new StateCode().codemean(codestate) : "网络不给力", true, DoctorDetailPhoneActivity.this);
	                          doctor_detail_phonezxun_progress.setVisibility(View.GONE);
	                      }
	                  });
	              }
	          }
	      });
	}
    /**
     * Sets the alpha of this activity's whole window: 0.7 while the picker is open and 1 to
     * restore it.
     */
    public void backgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha;
		getWindow().setAttributes(lp);
	}
	private void hideKeyboard() {
		// Making the root layout focusable and giving it focus takes focus off the phone EditText
		// before the keyboard is hidden.
		doctor_detail_phone_lay.setFocusable(true);
		doctor_detail_phone_lay.setFocusableInTouchMode(true);
		doctor_detail_phone_lay.requestFocus();
		// getCurrentFocus can be null, or its view may not be attached to a window, so the token
		// is checked before calling hideSoftInputFromWindow.
		if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
			manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
