/*
 * Collects a cough, wheeze and accompanying-symptom questionnaire on one screen and returns it to
 * the caller as one formatted text. Three yes/no toggle pairs show or hide each section's
 * sub-layout. Rows inside a section open one of five shared picker popups, and the field
 * selectItem records which row opened the popup so the popup's callback writes the choice into the
 * matching text view. The "other illnesses" row instead starts a separate remark screen and keeps
 * its reply in mSimultanesousOthers. On submit, submitView reads the visible sections, builds
 * labelled lines and returns them under the extra "diagnosed_detail" with RESULT_OK; cancel
 * returns RESULT_CANCELED with no data.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.core.SupportJSONObject;
import com.sydenix.ubreath.patient.widget.PopupWindowHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * View references live in fields that are filled in onCreate and then read by the listeners and
 * the submit methods, so every lookup must be done before the first click can arrive.
 */
public class healthDanganXiaochuanActivity extends BaseActivity{

	
	private LinearLayout healthda_xiaochuan_lay;//根布局
	private TextView healthda_xiaochuan_cancel_text,healthda_xiaochuan_submit_text;//取消、提交按钮
	
	/**
	 * Request code for the remark screen started from the "other" row; onActivityResult acts only
	 * on a reply that carries this code together with RESULT_OK.
	 */
	private static final int REQ_CODE_SIMULTANEOUS_OTHERS = 1;
	
	/**
	 * Each yes/no pair is two text views styled as buttons by kaiguanListener, which marks exactly
	 * one of the pair as active on every click.
	 */
	private TextView healthda_xiaochuan_kesou_yes,healthda_xiaochuan_kesou_no;//咳嗽------有、无
	private TextView healthda_xiaochuan_qichuan_yes,healthda_xiaochuan_qichuan_no;//气喘------有、无
	private TextView healthda_xiaochuan_bansui_no,healthda_xiaochuan_bansui_yes;//伴随征症------无、有


	/**
	 * These sub-layouts are the only record of each section's yes/no answer: the submit methods
	 * output just "无" when the matching one is not VISIBLE, whatever its text views still hold.
	 */
	private LinearLayout healthda_xiaochuan_kesou_sublay,healthda_xiaochuan_qichuan_sublay,healthda_xiaochuan_bansui_sublay;
	
	private RelativeLayout healthda_xiaochuan_kesou_time_lay,healthda_xiaochuan_kesou_ganke_lay,healthda_xiaochuan_kesou_youtan_lay,
	
	healthda_xiaochuan_kesou_yejian_lay,healthda_xiaochuan_kesou_yundong_lay;//咳嗽------时长，干咳，有痰，夜间加重、{运动加重}
	private TextView healthda_xiaochuan_kesou_time_text,healthda_xiaochuan_kesou_ganke_text,healthda_xiaochuan_kesou_youtan_text,
	healthda_xiaochuan_kesou_yejian_text,healthda_xiaochuan_kesou_yundong_text;
	
	private RelativeLayout healthda_xiaochuan_qichuan_time_lay,healthda_xiaochuan_qichuan_jinyinian_lay,healthda_xiaochuan_qichuan_xiongmen_lay,
	
	healthda_xiaochuan_qichuan_jiazhong_lay,healthda_xiaochuan_qichuan_linian_lay;//气喘------时长，近一年次数，是否胸闷，加重次数、{历年发作次数}
	private TextView healthda_xiaochuan_qichuan_time_text,healthda_xiaochuan_qichuan_jinyinian_text,
	healthda_xiaochuan_qichuan_xiongmen_text,healthda_xiaochuan_qichuan_jiazhong_text,healthda_xiaochuan_qichuan_linian_text;
	
	//伴随征症------发热、湿疹、过敏性鼻炎、结膜炎、父母及兄弟姐妹病史、祖父母及亲戚病史、胃肠道症状、{合并其他疾病}
	private RelativeLayout healthda_xiaochuan_bansui_fare_lay,healthda_xiaochuan_bansui_shizhen_lay,healthda_xiaochuan_bansui_biyan_lay,healthda_xiaochuan_bansui_jiemoyan_lay,
	healthda_xiaochuan_bansui_2yan_lay,healthda_xiaochuan_bansui_3yan_lay,healthda_xiaochuan_bansui_weichangdan_lay,healthda_xiaochuan_bansui_qita_lay;
	
	private TextView healthda_xiaochuan_bansui_fare_text,healthda_xiaochuan_bansui_shizhen_text,healthda_xiaochuan_bansui_biyan_text,healthda_xiaochuan_bansui_jiemoyan_text,
	healthda_xiaochuan_bansui_2yan_text,healthda_xiaochuan_bansui_3yan_text,healthda_xiaochuan_bansui_weichangda_text,healthda_xiaochuan_bansui_qita_text;
	
	/**
	 * Created once in initpop and reused. ph_time_of_illness serves both duration rows and
	 * ph_yes_or_no serves eleven different keys, so every callback needs selectItem to know which
	 * text view to fill.
	 */
	private PopupWindowHolder ph_time_of_illness,ph_times,ph_yes_or_no,ph_biyan,ph_weichangda;//时间长短，次数，是否选，鼻炎症状，胃肠道症状
	
	
	private String kesoustr = "";
	private String qichuanstr = "";
	/**
	 * Key of the row that last opened a popup, such as "kesou_time". The row listeners set it just
	 * before calling update(), and the onSelect callbacks compare against it, so both sets of
	 * string literals must match exactly.
	 */
	private String selectItem = "";
	/**
	 * Full text of the "other illnesses" remark. The row shows a shortened copy, but submitBansui
	 * appends this full value.
	 */
	private String mSimultanesousOthers = "";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The content view must be set before the findViewById calls below, or every lookup
		// returns null.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_healthda_xiaochuan);
		
		
		healthda_xiaochuan_lay = (LinearLayout) findViewById(R.id.healthda_xiaochuan_lay);
		
		healthda_xiaochuan_cancel_text = (TextView) findViewById(R.id.healthda_xiaochuan_cancel_text);
		healthda_xiaochuan_submit_text = (TextView) findViewById(R.id.healthda_xiaochuan_submit_text);
		healthda_xiaochuan_kesou_yes = (TextView) findViewById(R.id.healthda_xiaochuan_kesou_yes);
		healthda_xiaochuan_kesou_no = (TextView) findViewById(R.id.healthda_xiaochuan_kesou_no);
		healthda_xiaochuan_qichuan_yes = (TextView) findViewById(R.id.healthda_xiaochuan_qichuan_yes);
		healthda_xiaochuan_qichuan_no = (TextView) findViewById(R.id.healthda_xiaochuan_qichuan_no);
		healthda_xiaochuan_bansui_no = (TextView) findViewById(R.id.healthda_xiaochuan_bansui_no);
		healthda_xiaochuan_bansui_yes = (TextView) findViewById(R.id.healthda_xiaochuan_bansui_yes);
		
		healthda_xiaochuan_kesou_sublay = (LinearLayout) findViewById(R.id.healthda_xiaochuan_kesou_sublay);
		healthda_xiaochuan_qichuan_sublay = (LinearLayout) findViewById(R.id.healthda_xiaochuan_qichuan_sublay);
		healthda_xiaochuan_bansui_sublay = (LinearLayout) findViewById(R.id.healthda_xiaochuan_bansui_sublay);
		
		
		healthda_xiaochuan_kesou_time_lay = (RelativeLayout) findViewById(R.id.healthda_xiaochuan_kesou_time_lay);
		healthda_xiaochuan_kesou_ganke_lay = (RelativeLayout) findViewById(R.id.healthda_xiaochuan_kesou_ganke_lay);
		healthda_xiaochuan_kesou_youtan_lay = (RelativeLayout) findViewById(R.id.healthda_xiaochuan_kesou_youtan_lay);
		healthda_xiaochuan_kesou_yejian_lay = (RelativeLayout) findViewById(R.id.healthda_xiaochuan_kesou_yejian_lay);
		healthda_xiaochuan_kesou_yundong_lay = (RelativeLayout) findViewById(R.id.healthda_xiaochuan_kesou_yundong_lay);
		
		healthda_xiaochuan_qichuan_time_lay = (RelativeLayout) findViewById(R.id.healthda_xiaochuan_qichuan_time_lay);
		healthda_xiaochuan_qichuan_jinyinian_lay = (RelativeLayout) findViewById(R.id.healthda_xiaochuan_qichuan_jinyinian_lay);
		healthda_xiaochuan_qichuan_xiongmen_lay = (RelativeLayout) findViewById(R.id.healthda_xiaochuan_qichuan_xiongmen_lay);
		healthda_xiaochuan_qichuan_jiazhong_lay = (RelativeLayout) findViewById(R.id.healthda_xiaochuan_qichuan_jiazhong_lay);
		healthda_xiaochuan_qichuan_linian_lay = (RelativeLayout) findViewById(R.id.healthda_xiaochuan_qichuan_linian_lay);
		
		healthda_xiaochuan_bansui_fare_lay = (RelativeLayout) findViewById(R.id.healthda_xiaochuan_bansui_fare_lay);
		healthda_xiaochuan_bansui_shizhen_lay = (RelativeLayout) findViewById(R.id.healthda_xiaochuan_bansui_shizhen_lay);
		healthda_xiaochuan_bansui_biyan_lay = (RelativeLayout) findViewById(R.id.healthda_xiaochuan_bansui_biyan_lay);
		healthda_xiaochuan_bansui_jiemoyan_lay = (RelativeLayout) findViewById(R.id.healthda_xiaochuan_bansui_jiemoyan_lay);
		healthda_xiaochuan_bansui_2yan_lay = (RelativeLayout) findViewById(R.id.healthda_xiaochuan_bansui_2yan_lay);
		healthda_xiaochuan_bansui_3yan_lay = (RelativeLayout) findViewById(R.id.healthda_xiaochuan_bansui_3yan_lay);
		healthda_xiaochuan_bansui_weichangdan_lay = (RelativeLayout) findViewById(R.id.healthda_xiaochuan_bansui_weichangdan_lay);
		healthda_xiaochuan_bansui_qita_lay = (RelativeLayout) findViewById(R.id.healthda_xiaochuan_bansui_qita_lay);

		
		healthda_xiaochuan_kesou_time_text = (TextView) findViewById(R.id.healthda_xiaochuan_kesou_time_text);
		healthda_xiaochuan_kesou_ganke_text = (TextView) findViewById(R.id.healthda_xiaochuan_kesou_ganke_text);
		healthda_xiaochuan_kesou_youtan_text = (TextView) findViewById(R.id.healthda_xiaochuan_kesou_youtan_text);
		healthda_xiaochuan_kesou_yejian_text = (TextView) findViewById(R.id.healthda_xiaochuan_kesou_yejian_text);
		healthda_xiaochuan_kesou_yundong_text = (TextView) findViewById(R.id.healthda_xiaochuan_kesou_yundong_text);
		
		healthda_xiaochuan_qichuan_time_text = (TextView) findViewById(R.id.healthda_xiaochuan_qichuan_time_text);
		healthda_xiaochuan_qichuan_jinyinian_text = (TextView) findViewById(R.id.healthda_xiaochuan_qichuan_jinyinian_text);
		healthda_xiaochuan_qichuan_xiongmen_text = (TextView) findViewById(R.id.healthda_xiaochuan_qichuan_xiongmen_text);
		healthda_xiaochuan_qichuan_jiazhong_text = (TextView) findViewById(R.id.healthda_xiaochuan_qichuan_jiazhong_text);
		healthda_xiaochuan_qichuan_linian_text = (TextView) findViewById(R.id.healthda_xiaochuan_qichuan_linian_text);
		
		healthda_xiaochuan_bansui_fare_text = (TextView) findViewById(R.id.healthda_xiaochuan_bansui_fare_text);
		healthda_xiaochuan_bansui_shizhen_text = (TextView) findViewById(R.id.healthda_xiaochuan_bansui_shizhen_text);
		healthda_xiaochuan_bansui_biyan_text = (TextView) findViewById(R.id.healthda_xiaochuan_bansui_biyan_text);
		healthda_xiaochuan_bansui_jiemoyan_text = (TextView) findViewById(R.id.healthda_xiaochuan_bansui_jiemoyan_text);
		healthda_xiaochuan_bansui_2yan_text = (TextView) findViewById(R.id.healthda_xiaochuan_bansui_2yan_text);
		healthda_xiaochuan_bansui_3yan_text = (TextView) findViewById(R.id.healthda_xiaochuan_bansui_3yan_text);
		
		// The field is spelled weichangda, while the layout id and the row key
		// "bansui_weichangdan" use weichangdan; both spellings must be kept as they are.
		healthda_xiaochuan_bansui_weichangda_text = (TextView) findViewById(R.id.healthda_xiaochuan_bansui_weichangdan_text);
		healthda_xiaochuan_bansui_qita_text = (TextView) findViewById(R.id.healthda_xiaochuan_bansui_qita_text);
		
		//取消、提交按钮的监听
		healthda_xiaochuan_cancel_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Cancel attaches no Intent, so the caller receives no diagnosed_detail. The
				// transition override comes after finish so that the back animation is used.
				setResult(RESULT_CANCELED);
				finish();
				overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});
		healthda_xiaochuan_submit_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The whole form is read from the current text views at the moment of submit;
				// nothing is saved while the user edits.
				Intent i = new Intent();
				i.putExtra("diagnosed_detail", submitView());
				setResult(RESULT_OK,i);
				finish();
				overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});
		
		
		//有、无开关的监听
		healthda_xiaochuan_kesou_yes.setOnClickListener(new kaiguanListener());
		// A separate listener instance for each button is harmless, because kaiguanListener holds
		// no state and dispatches only on the clicked view's id.
		healthda_xiaochuan_kesou_no.setOnClickListener(new kaiguanListener());
		healthda_xiaochuan_qichuan_yes.setOnClickListener(new kaiguanListener());
		healthda_xiaochuan_qichuan_no.setOnClickListener(new kaiguanListener());
		healthda_xiaochuan_bansui_no.setOnClickListener(new kaiguanListener());
		healthda_xiaochuan_bansui_yes.setOnClickListener(new kaiguanListener());
		
		// These row listeners only set selectItem and open a popup; the value itself arrives later
		// through that popup's onSelect.
		healthda_xiaochuan_kesou_time_lay.setOnClickListener(new kesouListener());
		healthda_xiaochuan_kesou_ganke_lay.setOnClickListener(new kesouListener());
		healthda_xiaochuan_kesou_youtan_lay.setOnClickListener(new kesouListener());
		healthda_xiaochuan_kesou_yejian_lay.setOnClickListener(new kesouListener());
		healthda_xiaochuan_kesou_yundong_lay.setOnClickListener(new kesouListener());
		
		healthda_xiaochuan_qichuan_time_lay.setOnClickListener(new qichuanListener());
		healthda_xiaochuan_qichuan_jinyinian_lay.setOnClickListener(new qichuanListener());
		healthda_xiaochuan_qichuan_xiongmen_lay.setOnClickListener(new qichuanListener());
		healthda_xiaochuan_qichuan_jiazhong_lay.setOnClickListener(new qichuanListener());
		healthda_xiaochuan_qichuan_linian_lay.setOnClickListener(new qichuanListener());
		
		healthda_xiaochuan_bansui_fare_lay.setOnClickListener(new bansuiListener());
		healthda_xiaochuan_bansui_shizhen_lay.setOnClickListener(new bansuiListener());
		healthda_xiaochuan_bansui_biyan_lay.setOnClickListener(new bansuiListener());
		healthda_xiaochuan_bansui_jiemoyan_lay.setOnClickListener(new bansuiListener());
		healthda_xiaochuan_bansui_2yan_lay.setOnClickListener(new bansuiListener());
		healthda_xiaochuan_bansui_3yan_lay.setOnClickListener(new bansuiListener());
		healthda_xiaochuan_bansui_weichangdan_lay.setOnClickListener(new bansuiListener());
		healthda_xiaochuan_bansui_qita_lay.setOnClickListener(new bansuiListener());
		
		// The popups must exist before any row can be tapped, because the row listeners call
		// update() on them with no null check.
		initpop();
		// These programmatic clicks put all three sections in the "no" state: the no button is
		// solid, the yes button is outlined and each sub-layout is GONE. An untouched form
		// therefore submits three "无" sections.
		healthda_xiaochuan_kesou_no.callOnClick();
		healthda_xiaochuan_qichuan_no.callOnClick();
		healthda_xiaochuan_bansui_no.callOnClick();
	}
	
	private void initpop(){
		initPopTimeOfIllness();
		initPopTimes();
		initPopYesOrNo();
		initPopBiyan();
		initPopWeichangda();
	}
	
	
	/**
	 * Builds the duration list in this order: six day entries (1天 to 6天, because the bound 7 is
	 * exclusive), three week entries, five month entries, then six fixed entries from half a year
	 * to three years. That gives 20 choices, with "1天" preselected.
	 */
	private void initPopTimeOfIllness(){
		ph_time_of_illness = new PopupWindowHolder(getBaseContext());
		ph_time_of_illness.setTitle("");
		List<String> data = new ArrayList<String>();
		for(int i = 1; i < 7 ; i++){
			data.add(String.format("%d天", i));
		}
		for(int i = 1; i < 4 ; i++){
			data.add(String.format("%d星期", i));
		}
		for(int i = 1; i < 6 ; i++){
			data.add(String.format("%d个月", i));
		}
		data.add("半年");
		data.add("1年");
		data.add("1年半");
		data.add("两年");
		data.add("两年半");
		data.add("三年");
		ph_time_of_illness.setData(data);
		ph_time_of_illness.setSelected("1天");
		ph_time_of_illness.setOnPopupSelectedListener(new PopupWindowHolder.OnPopupSelectedListener() {
			
			@Override
			public void onSelect(String select) {
				if("kesou_time".equals(selectItem)){
					healthda_xiaochuan_kesou_time_text.setText(select);
				}
				else if("qichuan_time".equals(selectItem)){
					healthda_xiaochuan_qichuan_time_text.setText(select);
				}
			}
			
			@Override
			public void onCancel() {
				
			}
		});
	}
	
	/**
	 * Count picker with 21 entries, "0" through "20", shared by the three wheeze count rows.
	 */
	private void initPopTimes(){
		ph_times = new PopupWindowHolder(getBaseContext());
		ph_times.setTitle("");
		List<String> data = new ArrayList<String>();
		for(int i = 0; i < 21 ; i++){
			data.add(String.format("%d", i));
		}
		ph_times.setData(data);
		ph_times.setSelected("0");
		ph_times.setOnPopupSelectedListener(new PopupWindowHolder.OnPopupSelectedListener() {
			
			@Override
			public void onSelect(String select) {
				if("qichuan_jinyinian".equals(selectItem)){
					healthda_xiaochuan_qichuan_jinyinian_text.setText(select);
				}
				else if("qichuan_jiazhong".equals(selectItem)){
					healthda_xiaochuan_qichuan_jiazhong_text.setText(select);
				}
				else if("qichuan_linian".equals(selectItem)){
					healthda_xiaochuan_qichuan_linian_text.setText(select);
				}
			}
			
			@Override
			public void onCancel() {
				
			}
		});
	}
	
	/**
	 * Two-entry 是/否 picker; unlike the other four, it has no setSelected call.
	 */
	private void initPopYesOrNo(){
		ph_yes_or_no = new PopupWindowHolder(getBaseContext());
		ph_yes_or_no.setTitle("");
		List<String> data = new ArrayList<String>();
		data.add("是");
		data.add("否");
		ph_yes_or_no.setData(data);
		ph_yes_or_no.setOnPopupSelectedListener(new PopupWindowHolder.OnPopupSelectedListener() {
			
			@Override
			public void onSelect(String select) {
				if("kesou_ganke".equals(selectItem)){
					healthda_xiaochuan_kesou_ganke_text.setText(select);
				}
				else if("kesou_youtan".equals(selectItem)){
					healthda_xiaochuan_kesou_youtan_text.setText(select);
				}
				else if("kesou_yejian".equals(selectItem)){
					healthda_xiaochuan_kesou_yejian_text.setText(select);
				}
				else if("kesou_yundong".equals(selectItem)){
					healthda_xiaochuan_kesou_yundong_text.setText(select);
				}
				else if("qichuan_xiongmen".equals(selectItem)){
					healthda_xiaochuan_qichuan_xiongmen_text.setText(select);
				}
				else if("bansui_fare".equals(selectItem)){
					healthda_xiaochuan_bansui_fare_text.setText(select);
				}
				else if("bansui_shizhen".equals(selectItem)){
					healthda_xiaochuan_bansui_shizhen_text.setText(select);
				}
				else if("bansui_biyan".equals(selectItem)){
					healthda_xiaochuan_bansui_biyan_text.setText(select);
				}
				else if("bansui_jiemoyan".equals(selectItem)){
					healthda_xiaochuan_bansui_jiemoyan_text.setText(select);
				}
				else if("bansui_2yan".equals(selectItem)){
					healthda_xiaochuan_bansui_2yan_text.setText(select);
				}
				else if("bansui_3yan".equals(selectItem)){
					healthda_xiaochuan_bansui_3yan_text.setText(select);
				}
			}
			
			@Override
			public void onCancel() {
				
			}
		});
		
	}
	
	/**
	 * Rhinitis picker with "无" first and preselected, followed by five symptoms; its callback
	 * writes only to the bansui_biyan row.
	 */
	private void initPopBiyan(){
		ph_biyan = new PopupWindowHolder(getBaseContext());
		ph_biyan.setTitle("");
		List<String> data = new ArrayList<String>();
		data.add("无");
		data.add("鼻塞");
		data.add("鼻痒");
		data.add("流涕");
		data.add("打喷嚏");
		data.add("头痛");
		ph_biyan.setData(data);
		ph_biyan.setSelected("无");
		ph_biyan.setOnPopupSelectedListener(new PopupWindowHolder.OnPopupSelectedListener() {
			
			@Override
			public void onSelect(String select) {
				if("bansui_biyan".equals(selectItem)){
					healthda_xiaochuan_bansui_biyan_text.setText(select);
				}
			}
			
			@Override
			public void onCancel() {
				
			}
		});
	}
	
	/**
	 * Gastrointestinal picker with three symptoms and "呕吐" preselected; its callback writes only
	 * when selectItem is "bansui_weichangdan".
	 */
	private void initPopWeichangda(){
		ph_weichangda = new PopupWindowHolder(getBaseContext());
		ph_weichangda.setTitle("");
		List<String> data = new ArrayList<String>();
		data.add("呕吐");
		data.add("腹泻");
		data.add("厌食");
		ph_weichangda.setData(data);
		ph_weichangda.setSelected("呕吐");
		ph_weichangda.setOnPopupSelectedListener(new PopupWindowHolder.OnPopupSelectedListener() {
			
			@Override
			public void onSelect(String select) {
				if("bansui_weichangdan".equals(selectItem)){
					healthda_xiaochuan_bansui_weichangda_text.setText(select);
				}
			}
			@Override
			public void onCancel() {
				
			}
		});
	}
	
	
	
	
	/**
	 * Copies cough answers from a JSON object into the cough text views using the keys time,
	 * dry_cough, phlegm, worse_at_night and worse_caused_by_sport. If a lookup throws, the
	 * exception passes to the caller and the fields set before it keep their new text.
	 */
	private void setUpViewKesou(SupportJSONObject js_kesou) throws JSONException{
		healthda_xiaochuan_kesou_time_text.setText(js_kesou.getString("time"));
		healthda_xiaochuan_kesou_ganke_text.setText(js_kesou.getString("dry_cough"));
		healthda_xiaochuan_kesou_youtan_text.setText(js_kesou.getString("phlegm"));
		healthda_xiaochuan_kesou_yejian_text.setText(js_kesou.getString("worse_at_night"));
		healthda_xiaochuan_kesou_yundong_text.setText(js_kesou.getString("worse_caused_by_sport"));
	}
	
	/**
	 * Same pattern for the wheeze rows, using the keys time, count_in_nearest_year,
	 * chest_tightness, count_of_worse and max_count_in_years.
	 */
	private void setUpViewQichuan(SupportJSONObject js_qichuan) throws JSONException{
		healthda_xiaochuan_qichuan_time_text.setText(js_qichuan.getString("time"));
		healthda_xiaochuan_qichuan_jinyinian_text.setText(js_qichuan.getString("count_in_nearest_year"));
		healthda_xiaochuan_qichuan_xiongmen_text.setText(js_qichuan.getString("chest_tightness"));
		healthda_xiaochuan_qichuan_jiazhong_text.setText(js_qichuan.getString("count_of_worse"));
		healthda_xiaochuan_qichuan_linian_text.setText(js_qichuan.getString("max_count_in_years"));
	}
	
	/**
	 * Fills the accompanying-symptom text views and also stores the "others" text in
	 * mSimultanesousOthers, so that submitBansui later sends it in full.
	 */
	private void setUpViewBansui(SupportJSONObject js_bansui) throws JSONException{
		healthda_xiaochuan_bansui_fare_text.setText(js_bansui.getString("fever"));
		healthda_xiaochuan_bansui_shizhen_text.setText(js_bansui.getString("tetter"));
		healthda_xiaochuan_bansui_biyan_text.setText(js_bansui.getString("anaphylatic_rhinitis"));
		healthda_xiaochuan_bansui_2yan_text.setText(js_bansui.getString("illness_families"));
		healthda_xiaochuan_bansui_3yan_text.setText(js_bansui.getString("illness_relatives"));
		healthda_xiaochuan_bansui_weichangda_text.setText(js_bansui.getString("gastrointestinal"));
		mSimultanesousOthers = js_bansui.getString("others");
		// A remark under 10 characters is shown whole. A longer one shows its first 7 characters
		// plus "...", so a 12-character remark displays as 7 characters and the dots.
		// onActivityResult repeats the same rule.
		if(mSimultanesousOthers == null || mSimultanesousOthers.length() < 10){
			healthda_xiaochuan_bansui_qita_text.setText(js_bansui.getString("others"));
		}
		else{
			healthda_xiaochuan_bansui_qita_text.setText(mSimultanesousOthers.subSequence(0, 7)+"...");
		}
		
	}
	
	
	/**
	 *提交完整的表格 
	 */
	private String submitView(){
		
		// Joins the three section blocks with newlines, and each block starts with its numbered
		// heading. For a form left in its starting state the result is
		// "一、咳嗽\n无\n二、气喘\n无\n三、伴随症状\n无".
		return submitKesou() + "\n" + submitQichuan() + "\n" +submitBansui(); 
	}
	
	private String submitKesou(){
		StringBuilder sb = new StringBuilder();
		String ret = "";
		sb.append("一、咳嗽");
		// A hidden sub-layout means the "no" toggle is active, so the heading is followed by a
		// single "无" line and the row texts are not read.
		if(healthda_xiaochuan_kesou_sublay.getVisibility() != View.VISIBLE){
			sb.append("\n无");
			ret = sb.toString();
		}
		else{
			//咳嗽时间
			String ksmc = healthda_xiaochuan_kesou_time_text.getText().toString().trim();
			// Blank rows are skipped, so only answered questions produce a "label：value" line. A
			// duration of "3天" with the other rows blank gives "一、咳嗽\n咳嗽时间：3天".
			if(ksmc.length() > 0){
				sb.append("\n咳嗽时间：").append(ksmc);
			}
			//干咳
			String hasgankeke = healthda_xiaochuan_kesou_ganke_text.getText().toString().trim();
			if(hasgankeke.length() > 0){
				sb.append("\n干咳：").append(hasgankeke);
			}
			//有痰
			String hasyoutan = healthda_xiaochuan_kesou_youtan_text.getText().toString().trim();
			if(hasyoutan.length() > 0){
				sb.append("\n有痰：").append(hasyoutan);
			}
			//是否夜间加重
			String gzxzbh = healthda_xiaochuan_kesou_yejian_text.getText().toString().trim();
			if(gzxzbh.length() > 0){
				sb.append("\n夜间加重：").append(gzxzbh);
			}
			//是否运动加重
			String lsfsss = healthda_xiaochuan_kesou_yundong_text.getText().toString().trim();
			if(lsfsss.length() > 0){
				sb.append("\n运动加重：").append(lsfsss);
			}
			ret = sb.toString();
		}
		return ret;
	}
	
	private String submitQichuan(){
		StringBuilder sb = new StringBuilder();
		String ret = "";
		sb.append("二、气喘");
		// Same shape as submitKesou: the heading, then either "无" or one line for each non-empty
		// row.
		if(healthda_xiaochuan_qichuan_sublay.getVisibility() != View.VISIBLE){
			sb.append("\n无");
			ret = sb.toString();
		}
		else{
			//气喘时间
			String xcsj = healthda_xiaochuan_qichuan_time_text.getText().toString().trim();
			if(xcsj.length() > 0){
				sb.append("\n气喘时间：").append(xcsj);
			}
			//近一年气喘次数
			String hasgankeke = healthda_xiaochuan_qichuan_jinyinian_text.getText().toString().trim();
			if(hasgankeke.length() > 0){
				sb.append("\n近一年气喘次数：").append(hasgankeke);
			}
			//是否胸闷
			String hasyoutan = healthda_xiaochuan_qichuan_xiongmen_text.getText().toString().trim();
			if(hasyoutan.length() > 0){
				sb.append("\n是否胸闷：").append(hasyoutan);
			}
			//加重发作次数
			String gzxzbh = healthda_xiaochuan_qichuan_jiazhong_text.getText().toString().trim();
			if(gzxzbh.length() > 0){
				sb.append("\n加重发做次数：").append(gzxzbh);
			}
			//历年最多发作次数
			String lsfsss = healthda_xiaochuan_qichuan_linian_text.getText().toString().trim();
			if(lsfsss.length() > 0){
				sb.append("\n历年最多发作次数：").append(lsfsss);
			}
			ret = sb.toString();
		}
		return ret;
	}
	
	private String submitBansui(){
		StringBuilder sb = new StringBuilder();
		String ret = "";
		sb.append("三、伴随症状");
		// Same shape again, over eight rows; the last row's value comes from the stored remark,
		// not from its text view.
		if(healthda_xiaochuan_bansui_sublay.getVisibility() != View.VISIBLE){
			sb.append("\n无");
			ret = sb.toString();
		}
		else{
			//发热
			String mc = healthda_xiaochuan_bansui_fare_text.getText().toString().trim();
			if(mc.length() > 0){
				sb.append("\n发热：").append(mc);
			}
			//湿疹
			String hasgankeke = healthda_xiaochuan_bansui_shizhen_text.getText().toString().trim();
			if(hasgankeke.length() > 0){
				sb.append("\n湿疹：").append(hasgankeke);
			}
			//鼻炎
			String hasyoutan = healthda_xiaochuan_bansui_biyan_text.getText().toString().trim();
			if(hasyoutan.length() > 0){
				sb.append("\n过敏性鼻炎：").append(hasyoutan);
			}
			//结膜炎
			String jmy = healthda_xiaochuan_bansui_jiemoyan_text.getText().toString().trim();
			if(jmy.length() > 0){
				sb.append("\n结膜炎：").append(jmy);
			}
			//父母及兄弟姐妹病史
			String gzxzbh = healthda_xiaochuan_bansui_2yan_text.getText().toString().trim();
			if(gzxzbh.length() > 0){
				sb.append("\n父母及兄弟姐妹有哮喘或鼻炎或皮炎或结膜炎：").append(gzxzbh);
			}
			//祖父母及亲戚病史
			String lsfsss = healthda_xiaochuan_bansui_3yan_text.getText().toString().trim();
			if(lsfsss.length() > 0){
				sb.append("\n祖父母及亲戚有哮喘或者鼻炎或皮炎或结膜炎：").append(lsfsss);
			}
			//胃肠道症状
			String pflmss = healthda_xiaochuan_bansui_weichangda_text.getText().toString().trim();
			if(pflmss.length() > 0){
				sb.append("\n胃肠道症状：").append(pflmss);
			}
			//合并其他疾病
			if(mSimultanesousOthers != null && mSimultanesousOthers.length() > 0){
				sb.append("\n合并其他疾病：").append(mSimultanesousOthers);
			}
			
			ret = sb.toString();
		}
		return ret;
	}
	
	
	/**
	 * 打开关闭监听
	 * 咳嗽------有、无
	 * 气喘------有、无
	 * 伴随征症------有、无
	 */
	class kaiguanListener implements View.OnClickListener{

		@Override
		public void onClick(View view) {
			// Each case marks the tapped button active (white text on the solid blue shape), marks
			// its partner inactive (wordblue text on the outlined shape) and shows or hides that
			// section's sub-layout. Tapping the button that is already active just applies the
			// same state again.
			switch (view.getId()) {
			case R.id.healthda_xiaochuan_kesou_no:
				healthda_xiaochuan_kesou_no.setTextColor(0xffffffff);
				healthda_xiaochuan_kesou_no.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_rround_blue_solid7));
				
				healthda_xiaochuan_kesou_yes.setTextColor(getResources().getColor(R.color.wordblue));
				healthda_xiaochuan_kesou_yes.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_rround_blue_stroke7));
				// GONE also removes the section's rows from the layout; the submit methods treat
				// any value other than VISIBLE as "no".
				healthda_xiaochuan_kesou_sublay.setVisibility(View.GONE);
				break;
			case R.id.healthda_xiaochuan_kesou_yes:
				healthda_xiaochuan_kesou_yes.setTextColor(0xffffffff);
				healthda_xiaochuan_kesou_yes.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_rround_blue_solid7));
				
				healthda_xiaochuan_kesou_no.setTextColor(getResources().getColor(R.color.wordblue));
				healthda_xiaochuan_kesou_no.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_rround_blue_stroke7));
				healthda_xiaochuan_kesou_sublay.setVisibility(View.VISIBLE);
				break;
			case R.id.healthda_xiaochuan_qichuan_no:
				healthda_xiaochuan_qichuan_no.setTextColor(0xffffffff);
				healthda_xiaochuan_qichuan_no.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_rround_blue_solid7));
				
				healthda_xiaochuan_qichuan_yes.setTextColor(getResources().getColor(R.color.wordblue));
				healthda_xiaochuan_qichuan_yes.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_rround_blue_stroke7));
				healthda_xiaochuan_qichuan_sublay.setVisibility(View.GONE);
				break;
			case R.id.healthda_xiaochuan_qichuan_yes:
				healthda_xiaochuan_qichuan_yes.setTextColor(0xffffffff);
				healthda_xiaochuan_qichuan_yes.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_rround_blue_solid7));
				
				healthda_xiaochuan_qichuan_no.setTextColor(getResources().getColor(R.color.wordblue));
				healthda_xiaochuan_qichuan_no.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_rround_blue_stroke7));
				healthda_xiaochuan_qichuan_sublay.setVisibility(View.VISIBLE);
				break;
			case R.id.healthda_xiaochuan_bansui_no:
				healthda_xiaochuan_bansui_no.setTextColor(0xffffffff);
				healthda_xiaochuan_bansui_no.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_rround_blue_solid7));
				
				healthda_xiaochuan_bansui_yes.setTextColor(getResources().getColor(R.color.wordblue));
				healthda_xiaochuan_bansui_yes.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_rround_blue_stroke7));
				healthda_xiaochuan_bansui_sublay.setVisibility(View.GONE);
				break;
			case R.id.healthda_xiaochuan_bansui_yes:
				healthda_xiaochuan_bansui_yes.setTextColor(0xffffffff);
				healthda_xiaochuan_bansui_yes.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_rround_blue_solid7));
				
				healthda_xiaochuan_bansui_no.setTextColor(getResources().getColor(R.color.wordblue));
				healthda_xiaochuan_bansui_no.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_rround_blue_stroke7));
				healthda_xiaochuan_bansui_sublay.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}
			
		}
		
	}
	
	/**
	 * 咳嗽------时长，干咳，有痰，夜间加重、{运动加重}
	 *
	 */
	class kesouListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// The duration row uses the time popup. The four yes/no rows share ph_yes_or_no and
			// differ only in the key written to selectItem before update() is called with the
			// window's decor view.
			switch (v.getId()) {
			case R.id.healthda_xiaochuan_kesou_time_lay:
				selectItem = "kesou_time";
				ph_time_of_illness.update(getWindow().getDecorView());
				break;
			case R.id.healthda_xiaochuan_kesou_ganke_lay:
				selectItem = "kesou_ganke";
				ph_yes_or_no.update(getWindow().getDecorView());
				break;
			case R.id.healthda_xiaochuan_kesou_youtan_lay:
				selectItem = "kesou_youtan";
				ph_yes_or_no.update(getWindow().getDecorView());
				break;
			case R.id.healthda_xiaochuan_kesou_yejian_lay:
				selectItem = "kesou_yejian";
				ph_yes_or_no.update(getWindow().getDecorView());
				break;
			case R.id.healthda_xiaochuan_kesou_yundong_lay:
				selectItem = "kesou_yundong";
				ph_yes_or_no.update(getWindow().getDecorView());
				break;
	
			default:
				break;
			}
		}
		
	}
	
	/**
	 * 气喘------时长，近一年次数，是否胸闷，加重次数、{历年发作次数}
	 *
	 */
	class qichuanListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// The three count rows share ph_times, and the chest-tightness row uses ph_yes_or_no.
			switch (v.getId()) {
			case R.id.healthda_xiaochuan_qichuan_time_lay:
				selectItem = "qichuan_time";
				ph_time_of_illness.update(getWindow().getDecorView());
				break;
			case R.id.healthda_xiaochuan_qichuan_jinyinian_lay:
				selectItem = "qichuan_jinyinian";
				ph_times.update(getWindow().getDecorView());
				break;
			case R.id.healthda_xiaochuan_qichuan_xiongmen_lay:
				selectItem = "qichuan_xiongmen";
				ph_yes_or_no.update(getWindow().getDecorView());
				break;
			case R.id.healthda_xiaochuan_qichuan_jiazhong_lay:
				selectItem = "qichuan_jiazhong";
				ph_times.update(getWindow().getDecorView());
				break;
			case R.id.healthda_xiaochuan_qichuan_linian_lay:
				selectItem = "qichuan_linian";
				ph_times.update(getWindow().getDecorView());
				break;
	
			default:
				break;
			}
		}
		
	}
	
	/**
	 *伴随征症------发热、湿疹、过敏性鼻炎、结膜炎、父母及兄弟姐妹病史、祖父母及亲戚病史、胃肠道症状、{合并其他疾病}
	 */
	
	class bansuiListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// The rhinitis and gastrointestinal rows use their own symptom popups. The "other" row
			// leaves selectItem unchanged and opens the remark screen instead of a popup.
			switch (v.getId()) {
			case R.id.healthda_xiaochuan_bansui_fare_lay:
				selectItem = "bansui_fare";
				ph_yes_or_no.update(getWindow().getDecorView());
				break;
			case R.id.healthda_xiaochuan_bansui_shizhen_lay:
				selectItem = "bansui_shizhen";
				ph_yes_or_no.update(getWindow().getDecorView());
				break;
			case R.id.healthda_xiaochuan_bansui_biyan_lay:
				selectItem = "bansui_biyan";
				ph_biyan.update(getWindow().getDecorView());
				break;
			case R.id.healthda_xiaochuan_bansui_jiemoyan_lay:
				selectItem = "bansui_jiemoyan";
				ph_yes_or_no.update(getWindow().getDecorView());
				break;
			case R.id.healthda_xiaochuan_bansui_2yan_lay:
				selectItem = "bansui_2yan";
				ph_yes_or_no.update(getWindow().getDecorView());
				break;
			case R.id.healthda_xiaochuan_bansui_3yan_lay:
				selectItem = "bansui_3yan";
				ph_yes_or_no.update(getWindow().getDecorView());
				break;
			case R.id.healthda_xiaochuan_bansui_weichangdan_lay:
				selectItem = "bansui_weichangdan";
				ph_weichangda.update(getWindow().getDecorView());
				break;
			case R.id.healthda_xiaochuan_bansui_qita_lay:
				// Passes "from" = "xiaochuan" to the remark screen. Its reply comes back through
				// onActivityResult under REQ_CODE_SIMULTANEOUS_OTHERS.
				Intent i = new Intent(healthDanganXiaochuanActivity.this, healthDanganRemarkActivity.class);
				i.putExtra("from", "xiaochuan");
				startActivityForResult(i, REQ_CODE_SIMULTANEOUS_OTHERS);
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				break;
			default:
				break;
			}
		}
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only a RESULT_OK reply updates the remark, so backing out of the remark screen keeps
		// both the previous text and mSimultanesousOthers.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQ_CODE_SIMULTANEOUS_OTHERS:
				// getStringExtra returns null when the "remark" extra is absent. The check below
				// sends null to the short branch, and submitBansui then leaves the line out.
				mSimultanesousOthers = data.getStringExtra("remark");
				if(mSimultanesousOthers == null || mSimultanesousOthers.length() < 10){
					healthda_xiaochuan_bansui_qita_text.setText(mSimultanesousOthers);
				}
				else{
					// Same 10/7 rule as setUpViewBansui: a remark of 10 or more characters is
					// shown as its first 7 characters followed by "...".
					healthda_xiaochuan_bansui_qita_text.setText(mSimultanesousOthers.substring(0, 7)+"...");
				}
				break;

			default:
				break;
			}
		}
	}
}
