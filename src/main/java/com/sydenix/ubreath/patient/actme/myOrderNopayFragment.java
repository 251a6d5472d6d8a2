/*
 * Lists the user's unpaid orders, loaded page by page from the server, and lets each one be
 * deleted. onCreateView sets up a list that refreshes only on pull-up, then loads page 0. Each
 * pull-up raises page and calls get_myorder. Its callback parses the orders on the network thread
 * and appends them to the shared data list on the UI thread. del_order posts one order id and
 * removes that row on success. MyAdapter draws data and tags each row's buttons with its position,
 * so one listener of each kind can find the row that was tapped.
 */
package com.sydenix.ubreath.patient.actme;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.actshouye.payActivity;
import com.sydenix.ubreath.patient.util.ImageCacheUtils;
import com.sydenix.ubreath.patient.util.ScreenUtils;
import com.sydenix.ubreath.patient.util.StateCode;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class myOrderNopayFragment extends Fragment{
	private View view ;
	private PullToRefreshListView fg_myoeder_listview;
	/**
	 * Shown by the delete handler and hidden by both outcomes of del_order; list loading does not
	 * use it.
	 */
	private ProgressBar fg_myorder_progress;//全局加载框
	/**
	 * Shared by the adapter and both network callbacks. Rows are only ever appended, or removed
	 * one at a time after a delete.
	 */
	private List<Map<String, String>> data=new ArrayList<Map<String, String>>();
	/**
	 * Turns create_time seconds into a date string before the row is stored, so the adapter can
	 * show the value as it is.
	 */
	SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");//时间格式
	/**
	 * Page index sent to the server. It starts at 0, goes up before each pull-up load and comes
	 * back down if that load fails, so the next pull asks for the same page again. Example: a
	 * failed load of page 2 sets it back to 1, and the next pull-up requests 2 again.
	 */
	private int page=0;//刷新的页码值
	private MyAdapter adapter;//含图片
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		//inflater是填充器，将xml的内容填充成视图
		view = inflater.inflate(R.layout.fg_myorder, null);
		fg_myoeder_listview=(PullToRefreshListView) view.findViewById(R.id.fg_myoeder_listview);
		fg_myorder_progress=(ProgressBar) view.findViewById(R.id.fg_myorder_progress);
		adapter=new MyAdapter(getActivity());//含图片
		
		// These labels belong to the start indicator, although the mode set below enables pulling
		// only from the end.
		ILoadingLayout startLabels1 = fg_myoeder_listview.getLoadingLayoutProxy(true, false);
        startLabels1.setPullLabel("下拉刷新...");
        startLabels1.setRefreshingLabel("正在载入...");
        startLabels1.setReleaseLabel("放开刷新...");
			
        ILoadingLayout endLabels1 = fg_myoeder_listview.getLoadingLayoutProxy(false, true);
        endLabels1.setPullLabel("上拉刷新...");
        endLabels1.setRefreshingLabel("正在载入...");
        endLabels1.setReleaseLabel("放开刷新...");
			
		// The time is taken once, when the view is created; no later load in this class updates
		// the label.
		String lasttime = DateUtils.formatDateTime(getActivity().getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        // 显示最后更新的时间
        fg_myoeder_listview.getLoadingLayoutProxy().setLastUpdatedLabel("最后更新时间"+lasttime);
        //设置可以刷新的方式
        fg_myoeder_listview.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		fg_myoeder_listview.setAdapter(adapter);//含图片
		// Only onPullUpToRefresh does any work, which matches the PULL_FROM_END mode.
		fg_myoeder_listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				//上拉刷新 添加数据
				page++;
				get_myorder();
			}
		});
		// First load, page 0 on a new fragment; later pages come only from pull-ups.
		get_myorder();
		return view;
	}
	/**
	 * Posts state=0 (unpaid) and the current page as a form, asynchronously. The reply must carry
	 * an integer state and an orders array. Null fields in each order become "", numbers become
	 * decimal strings, and create_time becomes a yyyy-MM-dd date. Rows are built off the UI thread
	 * and touch data only on it.
	 */
	private void get_myorder() {
		// The shared client comes from the application object, so getActivity() must be non-null
		// when this runs.
		OkHttpClient c=((AirApplication)getActivity().getApplication().getApplicationContext()).getclient();
		String url = AirApplication.URL + "/Home/User/get_myorder";
		RequestBody body=new FormEncodingBuilder()
				.add("state", "0")//0为待付款
				.add("page",String.valueOf(page))//刷新的页码值
				.build();
		final Request request =new  Request.Builder().url(url).post(body).build();
		c.newCall(request).enqueue(new Callback() {
			// Scratch values for the row being parsed, overwritten on each pass of the loop; each
			// request gets its own Callback, so two loads never share them.
			int codestate;
			String id;
			String create_time ;
			String state;
			String doctor_id;
			String pay_time;
			String price;
			String doc_name;
			String doc_hospital;
			String doc_department;
			String doc_position;
			String doc_sex;
			String doc_goodat;
			String doc_is_authenticate;
			String doc_img;
			@Override
			public void onFailure(Request request, IOException e) {
				// If the fragment has been detached when the reply arrives, nothing is shown and
				// page stays raised.
				if (getActivity()!=null) {
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							new ScreenUtils().showAlert("网络不给力", true, getActivity());
							
							fg_myoeder_listview.onRefreshComplete();//取消刷新
							// Undoes the page++ of the pull-up that started this load.
							page--;
						}
					});
				}
			}

			@Override
			public void onResponse(Response response) throws IOException {
				try {
					JSONObject js = new JSONObject(response.body().string());
					Log.e("js", js.toString());
					codestate=js.getInt("state");
					// This is read before codestate is checked, so a reply without an orders array
					// goes to the catch block and is handled as a network failure.
					JSONArray list = js.getJSONArray("orders");
					// Built on the network thread and handed to the UI thread in a single addAll,
					// so the adapter never sees half a page.
					final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
					
					for (int i = 0; i < list.length(); i++) {
						// id has no isNull check: getInt throws if it is missing or null, which
						// sends the whole page to the failure path. The other fields treat a
						// missing or null value as "".
						id=String.valueOf(list.getJSONObject(i).getInt("id"));
						if(list.getJSONObject(i).isNull("create_time")) create_time="";
						else create_time=String.valueOf(list.getJSONObject(i).getInt("create_time"));
						if(list.getJSONObject(i).isNull("state")) state="";
						else state=String.valueOf(list.getJSONObject(i).getInt("state"));
						if(list.getJSONObject(i).isNull("doctor_id")) doctor_id="";
						else doctor_id=String.valueOf(list.getJSONObject(i).getInt("doctor_id"));
						if(list.getJSONObject(i).isNull("pay_time")) pay_time="";
						else pay_time=String.valueOf(list.getJSONObject(i).getInt("pay_time"));
						if(list.getJSONObject(i).isNull("price")) price="";
						else price=String.valueOf(list.getJSONObject(i).getInt("price"));
						if(list.getJSONObject(i).isNull("doc_name")) doc_name="";
						else doc_name=String.valueOf(list.getJSONObject(i).getString("doc_name"));
						if(list.getJSONObject(i).isNull("doc_hospital")) doc_hospital="";
						else doc_hospital=String.valueOf(list.getJSONObject(i).getString("doc_hospital"));
						if(list.getJSONObject(i).isNull("doc_department")) doc_department="";
						else doc_department=String.valueOf(list.getJSONObject(i).getString("doc_department"));
						if(list.getJSONObject(i).isNull("doc_position")) doc_position="";
						else doc_position=String.valueOf(list.getJSONObject(i).getString("doc_position"));
						if(list.getJSONObject(i).isNull("doc_sex")) doc_sex="";
						else doc_sex=String.valueOf(list.getJSONObject(i).getInt("doc_sex"));
						if(list.getJSONObject(i).isNull("doc_goodat")) doc_goodat="";
						else doc_goodat=String.valueOf(list.getJSONObject(i).getString("doc_goodat"));
						if(list.getJSONObject(i).isNull("doc_is_authenticate")) doc_is_authenticate="";
						else doc_is_authenticate=String.valueOf(list.getJSONObject(i).getInt("doc_is_authenticate"));
						if(list.getJSONObject(i).isNull("doc_img")) doc_img="";
						else doc_img=String.valueOf(list.getJSONObject(i).getString("doc_img"));
						
						// Seconds times 1000 give milliseconds; the date is formatted in the
						// device's time zone.
						if(!create_time.equals("")) create_time=sdf.format(new Date(Long.parseLong(create_time)*1000));
						
						Map<String, String>m=new HashMap<String, String>();
						m.put("id", id);//ID
						m.put("create_time", create_time);//日期
						m.put("state", state);//类型   0待付款，1已付款未接受，2已接受未完成，3已拒绝或者已取消，4已完成，5已入账，6正在退款的订单
						m.put("doctor_id", doctor_id);//专家ID
						m.put("pay_time", pay_time);//支付时间
						m.put("price", price);//价格
						m.put("doc_name", doc_name);//专家名字
						m.put("doc_hospital", doc_hospital);//专家所属医院
						m.put("doc_department", doc_department);//专家科室
						m.put("doc_position", doc_position);//专家职位
						m.put("doc_sex", doc_sex);//专家性别
						m.put("doc_goodat", doc_goodat);//专家擅长
						m.put("doc_is_authenticate", doc_is_authenticate);//是否认证
						m.put("doc_img", doc_img);//专家 头像
						// Rows are appended, on the UI thread, only when "state" is 0, and the
						// list is then redrawn.
						rows.add(m);
					}
					if(getActivity()!=null){
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A non-zero state shows the message StateCode gives for it and
								// adds no rows; in both cases the refresh indicator is released.
								if(codestate==0){
									data.addAll(rows);
									adapter.notifyDataSetChanged();//已经成功返回订单了
								}else{
									ScreenUtils sc=new ScreenUtils();
									StateCode st=new StateCode();
									sc.showAlert(st.codemean(codestate), true, getActivity());//webServe后台的一些状态码提示
								}
								fg_myoeder_listview.onRefreshComplete();//取消刷新
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Sends parse errors to the same handler, so the user sees the network alert
					// and page is decremented.
					onFailure(response.request(), new IOException(e));
				}
			}
		});
	}
	/**
	 * position is turned into its row now, before the request. On success, List.remove(Object)
	 * drops the first row whose map equals this one, so a position shifted by another change in
	 * the meantime does not remove the wrong row.
	 */
	private void del_order(String id,final int position) {
		final Map<String, String> row=data.get(position);
		OkHttpClient c=((AirApplication)getActivity().getApplication().getApplicationContext()).getclient();
		String url = AirApplication.URL + "/Home/User/del_order";
		RequestBody body=new FormEncodingBuilder()
				.add("id", id)//订单ID
				.build();
		final Request request =new  Request.Builder().url(url).post(body).build();
		c.newCall(request).enqueue(new Callback() {
			int codestate;
			String id;
			String create_time ;
			String state;
			String doctor_id;
			String pay_time;
			String price;
			@Override
			public void onFailure(Request request, IOException e) {
				if (getActivity()!=null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new ScreenUtils().showAlert("网络不给力", true, getActivity());
							// Hides the progress bar shown by deleteclick; the row stays in the
							// list.
							fg_myorder_progress.setVisibility(View.GONE);//网络环境不佳
						}
					});
				}
			}
			@Override
			public void onResponse(Response response) throws IOException {
				try {
					JSONObject js = new JSONObject(response.body().string());
					Log.e("js", js.toString());
					codestate=js.getInt("state");
					if(getActivity()!=null){
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Only a zero state removes the row; any other code shows its
								// message and leaves the list as it was.
								if(codestate==0){
									data.remove(row);
									adapter.notifyDataSetChanged();
								}else{
									ScreenUtils sc=new ScreenUtils();
									StateCode st=new StateCode();
									sc.showAlert(st.codemean(codestate), true, getActivity());
								}
								fg_myorder_progress.setVisibility(View.GONE);
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
					onFailure(response.request(), new IOException(e));
				}
			}
		});
	}
	////////////////////以下的都是ListView的适配器///////////////////////////////////
	private class MyAdapter extends BaseAdapter{
		/**
		 * One listener of each kind serves every row; each reads the clicked view's tag to learn
		 * the row's position.
		 */
		payclick payclick=new payclick();
		deleteclick deleteclick=new deleteclick();
		kefuclick kefuclick=new kefuclick();
		private LayoutInflater mInflater;
		public MyAdapter(Context context)
		{
			this.mInflater = LayoutInflater.from(context);
		}
		/**
		 * Size of the shared data list; every change to data is made on the UI thread and followed
		 * by notifyDataSetChanged.
		 */
		@Override
		public int getCount() {
			return data.size();
		}
		@Override
		public Object getItem(int arg0) {
			return null;
		}
		@Override
		public long getItemId(int arg0) {
			return 0;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.adapter_fg_myorder, null);
				holder.time=(TextView) convertView.findViewById(R.id.adapter_fg_myorder_time);
				holder.state=(TextView) convertView.findViewById(R.id.adapter_fg_myorder_state);
				holder.name=(TextView) convertView.findViewById(R.id.adapter_fg_myorder_name_text);
				holder.keshi=(TextView) convertView.findViewById(R.id.adapter_fg_myorder_keshi_text);
				holder.price=(TextView) convertView.findViewById(R.id.adapter_fg_myorder_price_text);
				holder.pay=(TextView) convertView.findViewById(R.id.adapter_fg_myorder_pay_text);
				holder.delete=(TextView) convertView.findViewById(R.id.adapter_fg_myorder_delete_text);
				holder.kefu=(RelativeLayout) convertView.findViewById(R.id.adapter_fg_myorder_kefu_lay);
				holder.img= (ImageView) convertView.findViewById(R.id.adapter_fg_myorder_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			//内容设置区域
			//create_time 已经格式化为日期
			holder.time.setText(data.get(position).get("create_time"));
			holder.name.setText(data.get(position).get("doc_name"));
			holder.keshi.setText(data.get(position).get("doc_hospital")+"  "+data.get(position).get("doc_department"));
			holder.price.setText("合计：￥"+data.get(position).get("price"));
			// doc_img is both the cache key and, after URL and a slash, the image path.
			final String key=data.get(position).get("doc_img");
			final String url =AirApplication.URL + "/" +key;
			ImageCacheUtils.with(getContext())
				.client(AirApplication.getInstance().getclient())
				.holdDefault(R.drawable.usename)
				.key(key)
				.url(url)
				.into(holder.img);
			
			//点击事件设置模块
			holder.pay.setTag(position);
			holder.pay.setOnClickListener(payclick);
			holder.delete.setTag(position);
			holder.delete.setOnClickListener(deleteclick);
			holder.kefu.setTag(position);
			holder.kefu.setOnClickListener(kefuclick);
			//返回一个视图控件
			return convertView;
		}
		private final class ViewHolder {
			public TextView time;//时间
			public TextView state;//状态
			public TextView pay;//去支付
			public TextView delete;//删除订单
			public RelativeLayout kefu;//联系客服
			public ImageView img;//头像
			public TextView name;//名字
			public TextView keshi;//科室名称
			public TextView price;//合计价钱
		}
		class payclick implements View.OnClickListener{

			@Override
			public void onClick(View v) {
				//去支付界面
				Intent i=new Intent(getActivity(),payActivity.class);
				// Opens the payment screen with no extras in the Intent.
				myOrderNopayFragment.this.startActivity(i);
				getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			}
		}
		class kefuclick implements View.OnClickListener{
			@Override
			public void onClick(View v) {
			}
		}
		class deleteclick implements View.OnClickListener{
			@Override
			public void onClick(View v) {
				//删除订单
				del_order(data.get((Integer)v.getTag()).get("id"),(Integer)v.getTag());
				// Shown after the request is queued; either callback of del_order hides it again.
				fg_myorder_progress.setVisibility(View.VISIBLE);
			}
		}
			
	}

}
