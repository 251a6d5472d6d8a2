/*
 * Shows a paged list of articles fetched from the server inside a pull-to-refresh scroll view,
 * where pulling up from the bottom loads the next page. onCreateView wires the views and requests
 * the first page through get_knowledge. Each response is parsed on the network thread into string
 * maps, then appended to the shared data list on the UI thread, and MyAdapter reads that list by
 * position. The page counter goes up before a pull-up load and back down when the load fails or
 * the server state is non-zero. Tapping a row opens WebViewActivity with that row's id and
 * collection flag.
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

public class ThreeFragment_4 extends Fragment {
    private MyAdapter adapter;
    private ListView fg_three_1_listview;
    private ImageView fg_three_1_banner_img;
    /**
     * Rows from every page loaded so far, in arrival order; each map has the keys id, title, num,
     * photo, source and is_collection, and it is only modified on the UI thread.
     */
    private List<Map<String, String>> data = new ArrayList<>();
    private PullToRefreshScrollView fg_three1_scrollview;

    /**
     * Zero-based page index sent with each request, so the first load asks for page 0; it is
     * decremented on failure so the next pull-up asks for the same page again.
     */
    private int page = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =inflater.inflate(R.layout.fg_three_1,null);
        fg_three_1_banner_img =(ImageView)view.findViewById(R.id.fg_three_1_banner_img);
        fg_three_1_listview  = (ListView)view.findViewById(R.id.fg_three_1_listview);
        fg_three1_scrollview = (PullToRefreshScrollView)view.findViewById(R.id.fg_three1_scrollview);
        // The banner opens WebViewActivity with no extras, using the same zoom transition as a row
        // tap.
        fg_three_1_banner_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(),WebViewActivity.class);
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });
        adapter = new MyAdapter(getActivity());
        // The (true, false) proxy targets the header labels and the (false, true) proxy targets
        // the footer labels.
        ILoadingLayout startLabe1s = fg_three1_scrollview.getLoadingLayoutProxy(true, false);
        startLabe1s.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
        startLabe1s.setRefreshingLabel("正在载入...");// 刷新时
        startLabe1s.setReleaseLabel("放开刷新...");// 下来达到一定距离时，显示的提示

        ILoadingLayout endLabels = fg_three1_scrollview.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉刷新...");// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel("正在载入...");// 刷新时
        endLabels.setReleaseLabel("放开刷新...");// 上拉达到一定距离时，显示的提示

        // The timestamp is taken once, when the view is created.
        String lasttime = DateUtils.formatDateTime(getActivity().getApplicationContext(), System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL);
        fg_three1_scrollview.getLoadingLayoutProxy().setLastUpdatedLabel("最后更新时间" + lasttime);

        // Only pulling up from the end is enabled, so onPullUpToRefresh is the paging trigger and
        // pull-down does nothing.
        fg_three1_scrollview.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        fg_three_1_listview.setAdapter(adapter);
        fg_three1_scrollview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Incremented before the request so get_knowledge sends the next page index; the
                // failure paths restore it.
                page++;
                get_knowledge();
            }
        });
        fg_three_1_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(getActivity(),WebViewActivity.class);
                // The position maps straight to the index in data, because the adapter binds data
                // in the same order.
                i.putExtra("id",data.get(position).get("id"));
                i.putExtra("has_collect",data.get(position).get("is_collection"));
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });
        get_knowledge();
        return view;
    }
    /**
     * Posts the form fields type=3 and the current page to /Home/User/get_knowledge using the
     * application's shared OkHttp client; the request is asynchronous, and its callbacks run off
     * the UI thread.
     */
    private void get_knowledge( ) {
        // Assumes the application context is an AirApplication; otherwise the cast throws.
        AirApplication airApplication = (AirApplication)getActivity().getApplication().getApplicationContext();
        OkHttpClient client =airApplication.getclient();

        String URL = AirApplication.URL;
        String url = URL + "/Home/User/get_knowledge";
        RequestBody body = new FormEncodingBuilder()
                .add("type","3")
                .add("page",String.valueOf(page))
                .build();
        Request request = new Request.Builder().url(url).post(body).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            // Per-row scratch values, overwritten on each loop iteration; codestate is also read
            // later by the UI runnable.
            String id,title,num,photo,source,is_collection;
            int codestate;
            @Override
            public void onFailure(Request request, IOException e) {
                // getActivity() is null once the fragment is detached, and then the failure is
                // dropped without touching the views.
                if(getActivity()!=null){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new ScreenUtils().showAlert("网络不给力",true,getActivity());
                            adapter.notifyDataSetChanged();
                            fg_three1_scrollview.onRefreshComplete();
                            // Undoes the pull-up increment; for example, if the first load of page
                            // 0 fails, page becomes -1 and the next pull-up requests page 0 again.
                            page--;
                        }
                    });

                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    JSONObject js = new JSONObject(response.body().string());
                    Log.e("js",js.toString());
                    // getInt and getJSONArray throw JSONException when "state" or "article" is
                    // missing, which sends control to the catch block below.
                    codestate = js.getInt("state");
                    JSONArray list = js.getJSONArray("article");
                    // Rows are gathered in a local list so that data is only changed on the UI
                    // thread.
                    final List<Map<String, String>> rows = new ArrayList<>();
                    for(int i=0;i<list.length();i++){
                        // id is required, so a missing or non-numeric id aborts parsing of the
                        // whole page.
                        id = String.valueOf(list.getJSONObject(i).getInt("id"));
                        // isNull is true both for an absent key and for JSON null, so either case
                        // becomes an empty string.
                        if(list.getJSONObject(i).isNull("title")){
                            title = "";
                        }else{
                            title = list.getJSONObject(i).getString("title");
                        }
                        if(list.getJSONObject(i).isNull("num")){
                            num = "";
                        }else{
                            // num is read as an int and then turned into text; a non-numeric value
                            // throws and aborts the page.
                            num = String.valueOf(list.getJSONObject(i).getInt("num"));
                        }
                        if(list.getJSONObject(i).isNull("photo")){
                            photo = "";
                        }else{
                            photo = String.valueOf(list.getJSONObject(i).getString("photo"));
                        }
                        if(list.getJSONObject(i).isNull("source")){
                            source = "";
                        }else{
                            source = String.valueOf(list.getJSONObject(i).getString("source"));
                        }
                        if(list.getJSONObject(i).isNull("is_collection")){
                            is_collection = "";
                        }else{
                            is_collection = String.valueOf(list.getJSONObject(i).getString("is_collection"));
                        }
                        HashMap<String,String> m = new HashMap<String, String>();
                        m.put("id",id);
                        m.put("title",title);
                        m.put("num",num);
                        m.put("photo",photo);
                        m.put("source",source);
                        m.put("is_collection",is_collection);
                        rows.add(m);
                    }
                    // If the fragment has been detached by the time the response arrives, the
                    // parsed rows are discarded.
                    if (getActivity()!=null){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A state of 0 means success; any other value shows the message
                                // StateCode maps it to and rolls page back, while the parsed rows
                                // are still appended below.
                                if(codestate == 0){

                                }else{
                                    new ScreenUtils().showAlert(new StateCode().codemean(codestate),
                                            true,getActivity());
                                    page--;
                                }
                                data.addAll(rows);
                                adapter.notifyDataSetChanged();
                                fg_three1_scrollview.onRefreshComplete();
                                // The ListView sits inside a ScrollView, so its height is
                                // recomputed from its children after every change to let the outer
                                // view scroll through all rows.
                                new ScreenUtils().setListViewHeightBasedOnChildren(fg_three_1_listview);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed body is handled the same way as a network failure: an alert, the
                    // refresh spinner stopped, and page decremented.
                    onFailure(response.request(), new IOException(e));
                }
            }
        });
    }
    /**
     * Binds each map in data to one row view; the row count always follows data.size().
     */
    private class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public MyAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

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
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            // A fresh row is inflated and its child views cached in a ViewHolder stored as the
            // tag; recycled rows reuse that holder.
            if (convertView == null) {

                holder = new ViewHolder();

                convertView = mInflater.inflate(
                        R.layout.adapter_fgthree_1, null);
                holder.title = (TextView) convertView.findViewById(R.id.adapter_fgthree_title_text);
                holder.source =(TextView)convertView.findViewById(R.id.adapter_fgthree_title_source);
                holder.reader = (TextView)convertView.findViewById(R.id.adapter_fgthree_1_scanners);
                holder.img = (ImageView)convertView.findViewById(R.id.adapter_fgthree_1_img);
                holder.hot = (ImageView)convertView.findViewById(R.id.adapter_fgthree_1_hot);
                convertView.setTag(holder);

            } else {

                holder = (ViewHolder) convertView.getTag();
            }
            holder.title.setText(data.get(position).get("title"));
            holder.source .setText("来源："+data.get(position).get("source")
                    );
            holder.reader .setText(data.get(position).get("num")+"人阅读");
            // The photo path is joined to the server base URL with a slash; for example, a photo
            // of "img/a.jpg" gives URL + "/img/a.jpg", and an empty photo gives URL + "/".
            String iimgUrl= AirApplication.URL+"/"+data.get(position).get("photo");
            // Loads through the application's shared client, with R.drawable.image_alt passed as
            // the default image.
            ImageCacheUtils.with(getContext())
                    .client(AirApplication.getInstance().getclient())
                    .holdDefault(R.drawable.image_alt)
                    .url(iimgUrl)
                    .into(holder.img);
            return convertView;
        }

        /**
         * Caches a row's child view lookups so that getView does not call findViewById again for
         * recycled rows.
         */
        private final class ViewHolder {
            public TextView title;
            public TextView source;
            public TextView reader;
            public ImageView img;
            public ImageView hot;
        }

    }
}
