/*
 * Shows one order's details using only string extras from the launching Intent, with no network
 * call of its own. onCreate binds the views and wires the back and question-panel handlers. It
 * then reads every extra, falling back to "", and fills the views: timestamps in seconds go
 * through the two date formats, the numeric state picks a status label, and the price fills both
 * amount fields. The copy button puts the order id on the clipboard and confirms with an alert.
 */
package com.sydenix.ubreath.patient.actme;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.actshouye.payMessageActivity;
import com.sydenix.ubreath.patient.util.ScreenUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

//订单详情页面
public class myOrderDetailActivity extends Activity{
	private ImageView my_order_detail_back;//返回键
	private RelativeLayout my_order_detail_question_message_lay;//提问已付费 点“查看”键的布局
	private TextView my_order_detail_time_text;//日期时间
	private TextView my_order_detail_state_text;//订单状态
	private TextView my_order_detail_name_text;//专家名字
	private TextView my_order_detail_keshi_text;//专家医院+科室
	private TextView my_order_detail_yingfu_zheng_text;//应付费用 整数
	private TextView my_order_detail_shifu_zheng_text;//实付费用 整数
	private RelativeLayout my_order_detail_kefu_lay;//联系客服 的布局
	private TextView myorder_detail_pay_text;//去支付
	private TextView myorder_detail_copy_text;//复制订单号
	private TextView my_order_detail_ordernumber_text;//订单编号：1122552541325360
	private TextView my_order_detail_paynumber_text;//支付单号：1122552541325360
	private TextView my_order_detail_ordercreatetime_text;//创建时间：2018-03-12 18:23:02
	private TextView my_order_detail_orderpaytime_text;//付款时间：2018-03-12 18:23:02
	/**
	 * Date only, used for the header line; sdf2 adds hours, minutes and seconds for the created
	 * and paid lines.
	 */
	private SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat sdf2=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * These order and doctor fields are each set once in onCreate from the Intent extra of the
	 * same name, or "" when that extra is absent.
	 */
	private String create_time ;
	private String state;
	private String doctor_id;
	private String pay_time;
	private String price;
	private String id;
	private String doc_name;
	private String doc_hospital;
	private String doc_department;
	private String doc_position;
	private String doc_sex;
	private String doc_goodat;
	private String doc_is_authenticate;
	private String doc_img;
	
	
	/**
	 * All the work happens here, in order: view lookups must follow setContentView, and the extras
	 * must be read before the texts that use them are set.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_order_detail);
		
		my_order_detail_back=(ImageView) findViewById(R.id.my_order_detail_back);
		my_order_detail_question_message_lay=(RelativeLayout) findViewById(R.id.my_order_detail_question_message_lay);
		my_order_detail_time_text=(TextView) findViewById(R.id.my_order_detail_time_text);
		my_order_detail_state_text=(TextView) findViewById(R.id.my_order_detail_state_text);
		my_order_detail_name_text=(TextView) findViewById(R.id.my_order_detail_name_text);
		my_order_detail_keshi_text=(TextView) findViewById(R.id.my_order_detail_keshi_text);
		my_order_detail_yingfu_zheng_text=(TextView) findViewById(R.id.my_order_detail_yingfu_zheng_text);
		my_order_detail_shifu_zheng_text=(TextView) findViewById(R.id.my_order_detail_shifu_zheng_text);
		my_order_detail_kefu_lay=(RelativeLayout) findViewById(R.id.my_order_detail_kefu_lay);
		myorder_detail_pay_text=(TextView) findViewById(R.id.myorder_detail_pay_text);
		myorder_detail_copy_text=(TextView) findViewById(R.id.myorder_detail_copy_text);
		my_order_detail_ordernumber_text=(TextView) findViewById(R.id.my_order_detail_ordernumber_text);
		my_order_detail_paynumber_text=(TextView) findViewById(R.id.my_order_detail_paynumber_text);
		my_order_detail_ordercreatetime_text=(TextView) findViewById(R.id.my_order_detail_ordercreatetime_text);
		my_order_detail_orderpaytime_text=(TextView) findViewById(R.id.my_order_detail_orderpaytime_text);
		
		my_order_detail_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//返回键监听，点了之后退回
				finish();
				// Runs right after finish() so that leaving this screen plays the back animations
				// instead of the default transition.
				overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});
		my_order_detail_question_message_lay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//提问 背景，点了跳转付款信息页面
				Intent i=new Intent(myOrderDetailActivity.this,payMessageActivity.class);
				// Opens the payment information screen without putting any order data in the
				// Intent.
				startActivity(i);
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			}
		});
		
		// The "" fallbacks let the checks below compare against "" instead of null; getExtras()
		// itself must return a bundle, so this screen has to be started with at least one extra.
		id=getIntent().getExtras().getString("id","");
		create_time=getIntent().getExtras().getString("create_time","");
		state=getIntent().getExtras().getString("state","");
		doctor_id=getIntent().getExtras().getString("doctor_id","");
		pay_time=getIntent().getExtras().getString("pay_time","");
		price=getIntent().getExtras().getString("price","");
		doc_name=getIntent().getExtras().getString("doc_name","");
		doc_hospital=getIntent().getExtras().getString("doc_hospital","");
		doc_department=getIntent().getExtras().getString("doc_department","");
		doc_position=getIntent().getExtras().getString("doc_position","");
		doc_sex=getIntent().getExtras().getString("doc_sex","");
		doc_goodat=getIntent().getExtras().getString("doc_goodat","");
		doc_is_authenticate=getIntent().getExtras().getString("doc_is_authenticate","");
		doc_img=getIntent().getExtras().getString("doc_img","");
		
		// create_time is in epoch seconds and is multiplied by 1000 to get milliseconds, e.g. 1000
		// gives 1000000 ms. An order without one passes "", which shows no time. The
		// long-by-int multiply is already done in long, so it matches the 1000L form below.
		my_order_detail_time_text.setText(create_time.equals("") ? "" : sdf.format(new Date(Long.parseLong(create_time)*1000)));
		
		// Maps the state string "0" to "6" to a label; any other value, "" included, leaves the
		// text view as the layout defined it.
		if (state.equals("0")) {
			my_order_detail_state_text.setText("待付款");
		}else if (state.equals("1")) {
			my_order_detail_state_text.setText("已付款未接受");
		}else if (state.equals("2")) {
			my_order_detail_state_text.setText("已接受未完成");
		}else if (state.equals("3")) {
			my_order_detail_state_text.setText("已拒绝或者取消");
		}else if (state.equals("4")) {
			my_order_detail_state_text.setText("已完成");
		}else if (state.equals("5")) {
			my_order_detail_state_text.setText("已入账");
		}else if (state.equals("6")) {
			my_order_detail_state_text.setText("正在退款");
		}
		my_order_detail_name_text.setText(doc_name);
		// Two spaces separate hospital and department, so with both empty only the spaces are
		// shown.
		my_order_detail_keshi_text.setText(doc_hospital+"  "+doc_department);
		// The same price string fills both the payable and the paid amount, behind a currency
		// sign; no arithmetic is done on it.
		my_order_detail_yingfu_zheng_text.setText("￥"+price);
		my_order_detail_shifu_zheng_text.setText("￥"+price);
		my_order_detail_ordernumber_text.setText("订单编号："+id);
		// Uses the same seconds-to-milliseconds conversion as the header, but with sdf2 so the
		// time of day shows; an empty create_time leaves only the label.
		my_order_detail_ordercreatetime_text.setText("创建时间："+(create_time.equals("") ? "" : sdf2.format(new Date(Long.parseLong(create_time) * 1000L))));
		//未付款的订单没有付款时间
		if (!pay_time.equals("")) {
			// pay_time is also in epoch seconds; a value that is not a decimal number makes
			// Long.parseLong throw NumberFormatException here.
			my_order_detail_orderpaytime_text.setText("付款时间："+sdf2.format(new Date(Long.parseLong(pay_time)*1000)));
		}
		
		myorder_detail_copy_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Copies the bare order id, without the label shown on screen.
				ClipboardManager cbm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				cbm.setText(id);
				new ScreenUtils().showAlert("复制订单编号成功", true, myOrderDetailActivity.this);
			}
		});
	}




	
	
}
