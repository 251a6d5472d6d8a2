/*
 * Lets the patient pick a body weight on a horizontal ruler and keeps it in the shared
 * HealthRecordInfoManager record before the birthday step. constructRuler sets up the RulerView
 * for the 0–200 range, and each resume schedules scroll() through mHandler to move the ruler to
 * the stored weight, or to 60 by default. Each ruler scroll turns the offset back into a whole
 * number, shows it and writes it into the record.
 */
package com.sydenix.ubreath.patient.actuser;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.core.HealthRecordInfoManager;
import com.sydenix.ubreath.patient.util.ScreenUtils;
import com.sydenix.ubreath.patient.widget.RulerHorizontalScrollView;
import com.sydenix.ubreath.patient.widget.RulerView;

import java.text.DecimalFormat;

public class huanzheWeightActivity extends BaseActivity
{
	private static final int MSG_TYPE_REFRESH_DATA = 1;
	
	private TextView tv_pre;
	private TextView tv_next;
	private LinearLayout all_layout;
	private  String birthyear = "1970";//年
	private ImageView  iv_sex;
    private TextView user_birth_value;
    private long time = 0 ;
	private RulerHorizontalScrollView ruler;//标尺
	private boolean isFirst = true;
	DecimalFormat df = new DecimalFormat("0.0");
	private RulerView rv_weight;
	private int screenWidth;
	private int beginYear;
	private LinearLayout rulerlayout;
	private int mUnitWidth = 15; // 单位宽度
	private int mRulerHead;
	
	private int minWeight = 0; // 体重最小值
	private int maxWeight = 200; // 体重最大值
	
	/**
	 * Runs on the main thread. Its only message calls scroll(), so the ruler is positioned 300 ms
	 * after initData posts instead of during onResume.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
				case MSG_TYPE_REFRESH_DATA:{
					scroll();
				}break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_huanzhexinxi_weight);
		initView();
		// The listeners are attached before constructRuler replaces the default unit width of 15.
		// onCreate ends before onResume schedules any scroll, so that scroll uses the converted
		// width.
		initOnAction();
		
		constructRuler();
	}
	
	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		initData();
	}

	private void initView()
	{
		tv_pre = (TextView) findViewById(R.id.tv_pre);
		tv_next = (TextView) findViewById(R.id.tv_next);
		iv_sex = (ImageView) findViewById(R.id.iv_sex);
        user_birth_value =(TextView) findViewById(R.id.huanzhexinxi_weight_weight_text);
        user_birth_value.setText("60");
        ruler = (RulerHorizontalScrollView) findViewById(R.id.sv_weight);
        rv_weight = (RulerView) findViewById(R.id.rv_weight);
	}

	private void initOnAction()
	{
		tv_pre.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				finish();
				overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});
		tv_next.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// A stored weight of 0 counts as no choice yet, so the step is blocked with a
				// prompt.
				if(HealthRecordInfoManager.mHealthRecordInfo.getWeight()==0){
					Toast.makeText(getBaseContext(), "请选择体重", Toast.LENGTH_SHORT).show();
				}else{
					Intent intent = new Intent(getBaseContext(), huanzheBirthdayActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				}
			}
		});
		
        ruler.setOnMyScrollChangeListener(new RulerHorizontalScrollView.OnMyScrollChangedListener()
		{
			
			@Override
			public void onScrollChanged(int l, int width)
			{
				// The stored weight follows every ruler movement, not only the final position.
				int weight = getWeightFromRuler();
				user_birth_value.setText(df.format(weight));
				HealthRecordInfoManager.mHealthRecordInfo.setWeight(weight);
			}
		});
				
	}
	private void initData(){
		Message msg = new Message();
		msg.what =  MSG_TYPE_REFRESH_DATA;
		mHandler.sendMessageDelayed(msg, 300);
		// Sex 0 shows the male icon; any other value shows the female one.
		if(HealthRecordInfoManager.mHealthRecordInfo.getSex() == 0 )
		{
			iv_sex.setImageResource(R.drawable.man);
		}else{
			iv_sex.setImageResource(R.drawable.women);
		}
	}
	private void scroll(){
		int weight = HealthRecordInfoManager.mHealthRecordInfo.getWeight();
		// A missing or non-positive stored weight falls back to 60, the same value as the initial
		// label text.
		if ( weight <= 0 ) weight = 60;
		setWeightToRuler(weight);	
		user_birth_value.setText(df.format(weight));;
	}
	private int getWeightFromRuler(){
		// Integer division truncates to whole units. With a unit width of 30 px, an offset of 1815
		// gives 1815 / 30 = 60, plus minWeight 0, so 60.
		int weight = ruler.getScrollX() / mUnitWidth + minWeight;
		return weight;
		}
	private void setWeightToRuler(int weight){
		// This is the inverse of getWeightFromRuler: weight 60 with 30 px units scrolls to x =
		// 1800, which reads back as exactly 60.
		ruler.scrollTo((weight - minWeight) * mUnitWidth, 0);
	}
	
	private void constructRuler() {
		 ScreenUtils screenUtils=new ScreenUtils();
		 mRulerHead = screenUtils.dip2px(this,120);
		 
		 // This field must match the unit width given to rv_weight, since both conversions above
		 // divide or multiply by it.
		 mUnitWidth = screenUtils.dip2px(this,10);
		 
		 rv_weight.setMinValue(minWeight);
		 rv_weight.setMaxValue(maxWeight);
		 rv_weight.setUnitWidth(mUnitWidth);
		 rv_weight.setHead(mRulerHead);
		 rv_weight.setTail(mRulerHead);
		 rv_weight.setRulerWidth(screenUtils.dip2px(this,60));
		 rv_weight.setTextSize(screenUtils.dip2px(this,14));
		 rv_weight.setUnitLineLength(screenUtils.dip2px(this,25));
		 rv_weight.setBigUnitLineLength(screenUtils.dip2px(this,35));
		 rv_weight.setOrientation(1);
		 rv_weight.setAlign(1);
		 rv_weight.requestLayout();
	}
}
