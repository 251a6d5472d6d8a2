/*
 * Shows a paged list of knowledge articles fetched directly with OkHttp and lets the user open one
 * in WebViewActivity. onCreateView wires a pull-up-only scroll view whose pull raises page and
 * calls get_knowledge, which first runs for page 0. get_knowledge posts type 0 and the page
 * number, turns each JSON article into a string map off the UI thread, then appends the maps to
 * data on the UI thread. MyAdapter draws straight from data, and after each load the list view is
 * resized to fit its rows inside the scroll view.
 */
package com.sydenix.ubreath.patient.actknowdage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.util.ImageCacheUtils;
import com.sydenix.ubreath.patient.util.ScreenUtils;
import com.sydenix.ubreath.patient.util.StateCode;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThreeFragment_1 extends Fragment {

	//全部的话题
	private ListView fg_three_1_listview;
	private ImageView fg_three_1_banner_img;
	/**
	 * Rows only ever accumulate here; each successful load appends its page.
	 */
	private List<Map<String, String>> data = new ArrayList<Map<String, String>>();
	private MyAdapter adapter;
	private PullToRefreshScrollView fg_three1_scrollview;
	/**
	 * Last page requested; a pull raises it before the request and a failure lowers it again, so
	 * the next pull retries the same page.
	 */
	private int page = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.e("three1 onCreateView","three1");

		View view = inflater.inflate(R.layout.fg_three_1, null);
		fg_three_1_banner_img = (ImageView) view.findViewById(R.id.fg_three_1_banner_img);
		fg_three_1_listview=(ListView)view.findViewById(R.id.fg_three_1_listview);
		fg_three1_scrollview=(PullToRefreshScrollView)view.findViewById(R.id.fg_three1_scrollview);

		//banner跳转
		fg_three_1_banner_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i=new Intent(ThreeFragment_1.this.getActivity(), WebViewActivity.class);
				startActivity(i);
				getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);

			}
		});

		adapter = new MyAdapter(getActivity());
		// Labels for the start and end loading layouts; with the PULL_FROM_END mode set below,
		// only the end labels show while pulling.
		ILoadingLayout startLabels1 = fg_three1_scrollview
				.getLoadingLayoutProxy(true, false);
		startLabels1.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
		startLabels1.setRefreshingLabel("正在载入...");// 刷新时
		startLabels1.setReleaseLabel("放开刷新...");// 下拉达到一定距离时，显示的提示
		ILoadingLayout endLabels1 = fg_three1_scrollview.getLoadingLayoutProxy(
				false, true);
		endLabels1.setPullLabel("上拉刷新...");// 刚上拉时，显示的提示
		endLabels1.setRefreshingLabel("正在载入...");// 刷新时
		endLabels1.setReleaseLabel("放开刷新...");// 上拉达到一定距离时，显示的提示
		// Formatted once when the view is created, so the label shows that time and not the time
		// of each load.
		String lasttime = DateUtils.formatDateTime(
				getActivity().getApplicationContext(),
				System.currentTimeMillis(), DateUtils.FORMAT_ABBREV_ALL
						| DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_SHOW_TIME);
		fg_three1_scrollview.getLoadingLayoutProxy().setLastUpdatedLabel(
				"最后更新时间" + lasttime);
		fg_three1_scrollview.setMode(PullToRefreshBase.Mode.PULL_FROM_END);//只能从底部拉
		fg_three_1_listview.setAdapter(adapter);
		fg_three1_scrollview
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {

					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						page++;
						get_knowledge();
					}
				});
		//点击跳转到Article
		fg_three_1_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				Intent i=new Intent(ThreeFragment_1.this.getActivity(), WebViewActivity.class);
				// The list view has no header here, so position indexes data directly;
				// "is_collection" is sent on as "has_collect".
				i.putExtra("id", data.get(position).get("id"));
				i.putExtra("has_collect",data.get(position).get("is_collection"));

				startActivity(i);
				getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			}
		});

		// Initial fetch uses page 0.
		get_knowledge();
		return view;
	}
	//知识
	private void get_knowledge(){
		// Built on every call; "type" is fixed at 0.
		OkHttpClient c = ((AirApplication)getActivity().getApplication().getApplicationContext()).getclient();
		String posturl = AirApplication.URL+"/Home/User/get_knowledge";
		RequestBody body = new FormEncodingBuilder()
				.add("type", "0")
				.add("page", String.valueOf(page))
				.build();
		Request postRequest = new Request.Builder().url(posturl).post(body).build();
		Call call = c.newCall(postRequest);
		call.enqueue(new Callback() {
			// Scratch fields of the callback, overwritten for every JSON row; each row gets its
			// own map, so earlier rows keep their values. codestate is kept here so the UI
			// Runnable can read it.
			String id,title,num,photo,source,is_collection;
			int codestate;
			@Override
			public void onFailure(Request arg0, IOException e) {
				// The callback runs off the UI thread and may arrive after the fragment is
				// detached, so nothing is posted when getActivity() is null.
				if(getActivity() != null){
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ScreenUtils screen = new ScreenUtils();
							screen.showAlert("网络不给力", true, ThreeFragment_1.this.getActivity());
							adapter.notifyDataSetChanged();
							fg_three1_scrollview.onRefreshComplete();
							// Undoes the page++ from the pull, e.g. page 1 failing drops back to 0
							// so the next pull asks for 1 again.
							page--;
						}
					});
				}
			}

			@Override
			public void onResponse(Response response) throws IOException {
				try {
					// A missing "state" or "article" key throws JSONException, which is handled
					// below as a network failure.
					JSONObject js = new JSONObject(response.body().string());
					Log.e("js",js.toString());
					codestate = js.getInt("state");
					JSONArray list = js.getJSONArray("article");
					// Rows are collected in a local list and handed to the UI thread, so data is
					// only changed on the UI thread.
					final List<Map<String,String>> rows = new ArrayList<Map<String,String>>();
						for(int i=0;i<list.length();i++){
							id = String.valueOf(list.getJSONObject(i).getInt("id"));
							// JSON null values become empty strings, so the adapter never shows
							// the text "null"; "id" and "num" are read as ints and turned into
							// strings.
							if(list.getJSONObject(i).isNull("title")){
								title = "";
							}else{title=list.getJSONObject(i).getString("title");}
							if(list.getJSONObject(i).isNull("num")){
								num = "";
							}else{
								num=String.valueOf(list.getJSONObject(i).getInt("num"));
							}
							if(list.getJSONObject(i).isNull("photo")){
								photo = "";
							}
							else{
								photo=String.valueOf(list.getJSONObject(i).getString("photo"));
							}
							if(list.getJSONObject(i).isNull("source")){
								source = "";
							}
							else{
								source=String.valueOf(list.getJSONObject(i).getString("source"));
							}
							if(list.getJSONObject(i).isNull("is_collection")){
								is_collection = "";
							}
							else{
								is_collection=String.valueOf(list.getJSONObject(i).getString("is_collection"));
							}
							Map<String,String> m = new HashMap<String,String>();
							m.put("id", id);
							m.put("title", title);
							m.put("num", num);
							m.put("photo", photo);
							m.put("source", source);
							m.put("is_collection", is_collection);
							rows.add(m);
						}
					if(getActivity() != null){
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Rows are appended even when state is not 0.
								data.addAll(rows);
								// A non-zero state shows its message and rolls the page back, just
								// as a failure does.
								if(codestate !=0){
									ScreenUtils screen = new ScreenUtils();
									StateCode codemessage = new StateCode();
									screen.showAlert(codemessage.codemean(codestate), true, ThreeFragment_1.this.getActivity());
									page--;
								}
								adapter.notifyDataSetChanged();
								fg_three1_scrollview.onRefreshComplete();
								ScreenUtils screen = new ScreenUtils();
								// The ListView sits inside a ScrollView, so its height is set from
								// its children after every change to data.
								screen.setListViewHeightBasedOnChildren(fg_three_1_listview);
							}
						});
					}

				} catch (JSONException e) {
					e.printStackTrace();
					// Parse errors take the failure path, which shows the network alert and lowers
					// page.
					onFailure(response.request(), new IOException(e));
				}
			}
		});

	}

	private class MyAdapter extends BaseAdapter{

		// 得到一个LayoutInfalter对象用来导入布局
		private LayoutInflater mInflater;
		public MyAdapter(Context context){
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// One row per map in data.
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {

				holder=new ViewHolder();
				convertView = mInflater.inflate(R.layout.adapter_fgthree_1, null);
				holder.title = (TextView)convertView.findViewById(R.id.adapter_fgthree_title_text);
				holder.source = (TextView)convertView.findViewById(R.id.adapter_fgthree_title_source);
				holder.reader = (TextView)convertView.findViewById(R.id.adapter_fgthree_1_scanners);
				holder.img = (ImageView)convertView.findViewById(R.id.adapter_fgthree_1_img);
				holder.hot = (ImageView) convertView.findViewById(R.id.adapter_fgthree_1_hot);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder)convertView.getTag();
			}

			holder.title.setText(data.get(position).get("title"));
			holder.source.setText("来源："+data.get(position).get("source"));
			holder.reader.setText(data.get(position).get("num")+"人阅读");
			// Photo paths are relative to the server URL; an empty photo gives a URL ending in
			// "/".
			String url = AirApplication.URL + "/" + data.get(position).get("photo");
			ImageCacheUtils.with(getContext())
							.client(AirApplication.getInstance().getclient())
							.holdDefault(R.drawable.image_alt)
							.url(url)
							.into(holder.img);

			return convertView;
		}
		private final class ViewHolder{
			// 它包含每天ListView的子节点需要显示的所有子view
			// 显示出来。一个ViewHolder定义了列表元素下的子元素View
			public TextView title;
			public TextView source;
			public TextView reader;
			public ImageView img;
			public ImageView hot;
		}
	}

}
