/*
 * Option picker for a medication record. The "from" extra selects which preset list fills data:
 * medicine names, dose units, daily frequency or day interval. The adapter draws each entry with a
 * check mark when its select flag is "1", and a "text" extra preselects the matching entry.
 * Tapping a row returns its text as a RESULT_OK result keyed by the mode name. In medicine mode
 * only, a custom name typed into the edit box is returned under "med" through the cancel icon.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.util.ScreenUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用药记录时候选择药物，当药物没有时候的自定义项目，单位等
 *
 */
public class yongyaojikuAddmedListActivity extends Activity {

	private ListView xiaochuanyongyaojilu_addmed_list_list;//下拉列表
	/**
	 * Shared with the adapter. Each map holds "text", the shown label, and "select", which is "1"
	 * for the marked row and "0" otherwise; list position indexes it directly.
	 */
	private List<Map<String, String>> data = new ArrayList<Map<String,String>>();
	private Adapter adapter;
	private String from = "";//判断是哪个项目
	private TextView xiaochuanyongyaojilu_addmed_list_text;//判断文本
	private RelativeLayout xiaochuanyongyaojilu_addmed_list_zidingyi_lay;//自定义布局结构
	private EditText xiaochuanyongyaojilu_addmed_list_edit;//自定义编辑框
	private ImageView xiaochuanyongyaojilu_addmed_list_cancel;//取消按钮，点击代表自定义选项被选择
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xiaochuanyongyaojilu_addmed_list);
		xiaochuanyongyaojilu_addmed_list_text = (TextView) findViewById(R.id.xiaochuanyongyaojilu_addmed_list_text);
		xiaochuanyongyaojilu_addmed_list_zidingyi_lay = (RelativeLayout) findViewById(R.id.xiaochuanyongyaojilu_addmed_list_zidingyi_lay);
		xiaochuanyongyaojilu_addmed_list_cancel = (ImageView) findViewById(R.id.xiaochuanyongyaojilu_addmed_list_cancel);
		xiaochuanyongyaojilu_addmed_list_list = (ListView) findViewById(R.id.xiaochuanyongyaojilu_addmed_list_list);
		xiaochuanyongyaojilu_addmed_list_edit = (EditText) findViewById(R.id.xiaochuanyongyaojilu_addmed_list_edit);
		adapter = new Adapter(this);
		xiaochuanyongyaojilu_addmed_list_list.setAdapter(adapter);
		// Defaults to "med" when the key is missing, so the medicine list and the custom-entry box
		// show.
		from = getIntent().getExtras().getString("from", "med");
		//判断选项
		if(from.equals("med")){
			xiaochuanyongyaojilu_addmed_list_text.setText("药物名称");
			xiaochuanyongyaojilu_addmed_list_zidingyi_lay.setVisibility(View.VISIBLE);
			initmedData();
		}else if(from.equals("danwei")){
			xiaochuanyongyaojilu_addmed_list_text.setText("选择单位");
			xiaochuanyongyaojilu_addmed_list_zidingyi_lay.setVisibility(View.GONE);
			initunitData();
		}else if(from.equals("pindu")){
			xiaochuanyongyaojilu_addmed_list_text.setText("频度");
			xiaochuanyongyaojilu_addmed_list_zidingyi_lay.setVisibility(View.GONE);
			initrateDate();
		}else if(from.equals("tianshu")){
			xiaochuanyongyaojilu_addmed_list_text.setText("天数");
			xiaochuanyongyaojilu_addmed_list_zidingyi_lay.setVisibility(View.GONE);
			initdayDate();
		}
		
		// Marks only the first entry whose label equals the passed text; an empty or unmatched
		// text leaves every row unmarked.
		String textselect = getIntent().getExtras().getString("text", "");
		//选择结构
		if(!textselect.equals("")){
			for(int i = 0;i < data.size();i++){
				if(data.get(i).get("text").equals(textselect)){
					data.get(i).put("select", "1");
					break;
				}
			}
		}
		// The adapter was attached before data was filled, so it must be told that the rows
		// changed.
		adapter.notifyDataSetChanged();
		// Measures all rows to size the ListView, so it has to run after the list is filled and
		// preselected.
		new ScreenUtils().setListViewHeightBasedOnChildren(xiaochuanyongyaojilu_addmed_list_list);
		xiaochuanyongyaojilu_addmed_list_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only non-empty input is returned, and it is not trimmed. With an empty box the
				// screen just closes and the caller gets RESULT_CANCELED.
				if(!(xiaochuanyongyaojilu_addmed_list_edit.getText().toString().equals("") | xiaochuanyongyaojilu_addmed_list_edit.getText().toString().equals(null))){
					Intent i = new Intent();
					i.putExtra("med", xiaochuanyongyaojilu_addmed_list_edit.getText().toString());
					setResult(RESULT_OK,i);
				}
				finish();
				overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});
		xiaochuanyongyaojilu_addmed_list_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Clears every flag before setting the tapped row, which keeps at most one row
				// marked.
				for(int i = 0;i < data.size();i++){
					data.get(i).put("select", "0");
				}
				data.get(position).put("select", "1");
				adapter.notifyDataSetChanged();
				Intent i = new Intent();
				// Each mode returns the label under its own key; for example, tapping "片" in
				// "danwei" mode yields the extra danwei="片".
				if(from.equals("med")){
					i.putExtra("med", data.get(position).get("text"));
				}else if(from.equals("danwei")){
					i.putExtra("danwei", data.get(position).get("text"));
				}else if(from.equals("pindu")){
					i.putExtra("pindu", data.get(position).get("text"));
				}else if(from.equals("tianshu")){
					i.putExtra("tianshu", data.get(position).get("text"));
				}
				setResult(RESULT_OK,i);
				finish();
				overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});
	}
	/**
	 * Builds one entry; each new option starts unselected.
	 */
	private Map putData(String text){
		Map map = new HashMap();
		map.put("text",text);
		map.put("select","0");
		return map;
	} 
	
	/**
	 * Appends to data without clearing it. onCreate calls exactly one init method, and entry order
	 * is display order.
	 */
	private void initmedData(){
		data.add(putData("顺尔宁"));
		data.add(putData("舒利迭"));
		data.add(putData("信必可"));
		data.add(putData("辅舒酮"));
		data.add(putData("普米可都保"));
		data.add(putData("万托林"));
		data.add(putData("三联雾化"));
		data.add(putData("两联雾化"));
		data.add(putData("普米克令舒"));
		data.add(putData("爱全乐"));
		data.add(putData("博利康尼"));
		data.add(putData("内舒拿"));
		data.add(putData("辅舒良"));
		data.add(putData("开瑞坦"));
		data.add(putData("顺尔宁"));
		data.add(putData("酮替芬"));
		
	}
	/**
	 * Dose units shown for the "danwei" mode.
	 */
	private void initunitData(){
		data.add(putData("片"));
		data.add(putData("毫升（ml）"));
		data.add(putData("毫克（mg）"));
		data.add(putData("克（g）"));
		data.add(putData("颗"));
		data.add(putData("滴"));
		data.add(putData("杯"));
		data.add(putData("片"));
		data.add(putData("袋"));
		data.add(putData("挤压"));
		data.add(putData("包"));
		data.add(putData("次"));
		data.add(putData("贴"));
		data.add(putData("安培瓶"));
		data.add(putData("盎司"));
		data.add(putData("汤勺"));
		data.add(putData("副"));
		data.add(putData("个"));
		data.add(putData("国际单位"));
		data.add(putData("patch"));
		data.add(putData("毫当量"));
	}
	/**
	 * Day-interval options, from every day up to once a year.
	 */
	private void initdayDate(){
		data.add(putData("每天"));
		data.add(putData("隔一天"));
		data.add(putData("隔两天"));
		data.add(putData("隔三天"));
		data.add(putData("隔五天"));
		data.add(putData("隔六天"));
		data.add(putData("隔一周"));
		data.add(putData("隔两周"));
		data.add(putData("隔三周"));
		data.add(putData("隔一月"));
		data.add(putData("隔两月"));
		data.add(putData("隔三月"));
		data.add(putData("隔六月"));
		data.add(putData("隔一年"));
	}
	/**
	 * Daily frequency options, from once to nine times a day.
	 */
	private void initrateDate(){
		data.add(putData("一天一次"));
		data.add(putData("一天两次"));
		data.add(putData("一天三次"));
		data.add(putData("一天四次"));
		data.add(putData("一天五次"));
		data.add(putData("一天六次"));
		data.add(putData("一天七次"));
		data.add(putData("一天八次"));
		data.add(putData("一天九次"));
	}
	
	/**
	 * Reads the outer data list directly. getItem returns null and getItemId returns 0, so the
	 * click listener indexes data by position instead.
	 */
	private class Adapter extends BaseAdapter{

		private LayoutInflater mInflater;
		public Adapter(Context context){
			this.mInflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a row only when there is no recycled view, and caches its two subviews in a
			// ViewHolder stored as the view's tag.
			ViewHolder holder = null;
			if(convertView == null){
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.adapter_xiaochuanyongyaojilu_addmed_list, null);
				holder.text = (TextView) convertView.findViewById(R.id.adapter_xiaochuanyongyaojilu_addmed_med);
				holder.img = (ImageView) convertView.findViewById(R.id.adapter_xiaochuanyongyaojilu_addmed_list_img);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.text.setText(data.get(position).get("text"));
			// A marked row gets the check image and blue text. Otherwise the image and color are
			// reset, since a recycled view keeps the look of the row it last showed.
			if(data.get(position).get("select").equals("1")){
				holder.img.setImageDrawable(getResources().getDrawable(R.drawable.countemark));
				holder.text.setTextColor(getResources().getColor(R.color.wordblue));
			}else {
				holder.img.setImageDrawable(null);
				holder.text.setTextColor(Color.BLACK);
			}
			return convertView;
		}
		
		/**
		 * Holds the row's label and check image so that getView skips repeated findViewById calls.
		 */
		private final class ViewHolder{
			TextView text;
			ImageView img;
		}

		
		
	}
}
