/*
 * Shows the user's notices as a paged, pull-to-load list. get_notice posts the current page number
 * to the get_notice endpoint. It turns each returned row whose state is not 2 into a map of
 * strings, and when the top-level state is 0 it appends those maps to data on the UI thread. The
 * inner Adapter renders data row by row. Pulling up from the end increments page and fetches
 * again; a network failure, a parse error or a non-zero state decrements page, so the next pull
 * asks for the same page. Tapping a row opens myMessageDetailActivity with that row's fields as
 * extras.
 */
package com.sydenix.ubreath.patient.actme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.R;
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

public class myMessageActivity extends Activity {
    private PullToRefreshListView my_message_listview;
    private ImageView my_message_back;
    private ProgressBar mymessage_progress;
    /**
     * Each map has the keys id, time, state, content and type, all strings, with "" where the JSON
     * value was null; rows are only ever appended, on the UI thread.
     */
    private List<Map<String, String>> data = new ArrayList<Map<String, String>>();
    /**
     * Two-digit year, month and day, used to turn the server's second-based timestamps into
     * display text.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yy/MM/dd");
    /**
     * Starts at 0, so the first request sends page "0"; it rises before each pull-up load and
     * falls back when a load fails.
     */
    private int page;
    private Adapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_message);
        my_message_back = (ImageView) findViewById(R.id.my_message_back);
        my_message_listview = (PullToRefreshListView)findViewById(R.id.my_message_listview);
        mymessage_progress = (ProgressBar) findViewById(R.id.mymessage_progress);

        my_message_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.backin,R.anim.backout);
            }
        });
        // The adapter reads the data field directly, so it has to be notified after each append.
        adapter = new Adapter(this);
        //set PullToRefreshListView
        ILoadingLayout startLabels1 = my_message_listview.getLoadingLayoutProxy(true, false);
        startLabels1.setPullLabel("下拉刷新...");
        startLabels1.setRefreshingLabel("正在载入...");
        startLabels1.setReleaseLabel("放开刷新...");
        ILoadingLayout endLabels1 = my_message_listview.getLoadingLayoutProxy(false, true);
        endLabels1.setPullLabel("上拉刷新...");
        endLabels1.setRefreshingLabel("正在载入...");
        endLabels1.setReleaseLabel("放开刷新...");
        // The last-updated text is computed once, when the activity is created.
        String lasttime = DateUtils.formatDateTime(this.getApplicationContext(), System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME
                        | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL);
        my_message_listview.getLoadingLayoutProxy().setLastUpdatedLabel("最后更新时间" + lasttime);
        // Only pulling up from the bottom triggers a refresh, which is why onPullDownToRefresh is
        // empty.
        my_message_listview.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        my_message_listview.setAdapter(adapter);

        my_message_listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Incremented before the request; the failure paths undo it.
                page++;
                get_notice();

            }
        });

        my_message_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The pull-to-refresh list puts its loading header in row 0, so rows start after it.
                position -= ((ListView) parent).getHeaderViewsCount();
                Intent i = new Intent(myMessageActivity.this,myMessageDetailActivity.class);
                // Uses the position after the header offset, so the row tapped maps to the same
                // index in data.
                i.putExtra("id", data.get(position).get("id"));
                i.putExtra("time", data.get(position).get("time"));
                i.putExtra("state", data.get(position).get("state"));
                i.putExtra("content", data.get(position).get("content"));
                i.putExtra("type", data.get(position).get("type"));
                startActivity(i);
                overridePendingTransition(R.anim.zoomin,R.anim.zoomout);
            }
        });

        // Initial load of page 0 when the screen opens.
        get_notice();
    }

    private void get_notice() {

        OkHttpClient c =((AirApplication) getApplication().getApplicationContext()).getclient();
        String url = AirApplication.URL + "/Home/User/get_notice";
        RequestBody body = new FormEncodingBuilder()
                .add("page",String.valueOf(page))
                .build();
        c.newCall(new Request.Builder().url(url).post(body).build()).enqueue(new Callback() {
            // These fields live on the callback and are reused for every row in the loop; each row
            // still gets its own HashMap, so the values do not bleed between rows.
            int codestate;
            String id,time,state,content,type;
            @Override
            public void onFailure(Request request, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new ScreenUtils().showAlert("网络不给力",true,myMessageActivity.this);
                        mymessage_progress.setVisibility(View.GONE);
                        my_message_listview.onRefreshComplete();
                        // Rolls back the increment from onPullUpToRefresh so the failed page is
                        // requested again.
                        page--;
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    JSONObject js = new JSONObject(response.body().string());
                    // Logs the whole response at error level under the tag "js".
                    Log.e("js",js.toString());
                    codestate = js.getInt("state");
                    // If "notice" is absent, the JSONException goes to the catch, which stops the
                    // indicators and rolls the page back.
                    JSONArray list = js.getJSONArray("notice");
                    // Rows are collected here and added to data on the UI thread only when
                    // codestate is 0.
                    final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
                    for (int i = 0;i<list.length();i++){
                        // Rows whose state is 2 are dropped and never reach the list.
                        if(list.getJSONObject(i).getInt("state") != 2) {
                            id = list.getJSONObject(i).getString("id");
                            if(list.getJSONObject(i).isNull("time")){
                                time = "";
                            }else {
                                // time is read as an integer number of seconds and kept as a
                                // string until it is formatted below.
                                time = String.valueOf(list.getJSONObject(i).getInt("time"));
                            }
                            if (list.getJSONObject(i).isNull("state")) {
                                state = "";
                            } else {
                                state = String.valueOf(list.getJSONObject(i).getInt("state"));
                            }
                            if (list.getJSONObject(i).isNull("content")) {
                                content = "";
                            } else {
                                content = String.valueOf(list.getJSONObject(i).getString("content"));
                            }
                            if (list.getJSONObject(i).isNull("type")) {
                                type = "";
                            } else {
                                type = String.valueOf(list.getJSONObject(i).getInt("type"));
                            }
                            // time is in seconds
                            if (!time.equals("")) {
                                // Long.parseLong yields a long, so the multiplication by 1000 is
                                // done in long arithmetic; for example, 86400 seconds becomes
                                // 86400000 milliseconds.
                                time = sdf.format(new Date(Long.parseLong(time) * 1000));
                            }
                            HashMap<String,String> m = new HashMap<String,String>();
                            m.put("id", id);
                            m.put("time", time);
                            m.put("state", state);
                            m.put("content", content);
                            m.put("type", type);
                            rows.add(m);

                        }
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Rows are appended only on a 0 code; otherwise the code's meaning is
                            // shown and the page increment is undone.
                            if(codestate == 0){
                                data.addAll(rows);
                                adapter.notifyDataSetChanged();
                            }else {
                                new ScreenUtils().showAlert(new StateCode().codemean(codestate),true,myMessageActivity.this);
                                page--;
                            }
                                // Both outcomes stop the progress bar and end the pull-to-refresh
                                // animation.
                                mymessage_progress.setVisibility(View.GONE);
                            my_message_listview.onRefreshComplete();
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Parse errors take the same path as network errors, including the page
                    // rollback.
                    onFailure(response.request(), new IOException(e));
                }
            }
        });
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById.
     */
    private final class ViewHolder {
        TextView title,content,time;
        ImageView type,state;
    }

    private class Adapter extends BaseAdapter{
        private LayoutInflater mInflater;
        public Adapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        /**
         * Rows are read from data by position, so getItem and getItemId are not used for lookups.
         */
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
            // A row is inflated only when no recycled view is offered; otherwise the holder is
            // taken back from the view's tag.
            if(convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.adapter_my_message, null);
                holder.title = (TextView) convertView.findViewById(R.id.adapter_my_message_type);
                holder.content = (TextView) convertView.findViewById(R.id.adapter_my_message_content);
                holder.time = (TextView) convertView.findViewById(R.id.adapter_my_message_time);
                holder.type = (ImageView) convertView.findViewById(R.id.adapter_my_message_img);
                holder.state = (ImageView) convertView.findViewById(R.id.adapter_my_message_li);

                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.content.setText(data.get(position).get("content"));
            // Type "0" and "2" use the price-tag icon with different titles, and "1" uses the cog
            // icon.
            if(data.get(position).get("type").equals("0")){
                holder.title.setText("交易消息");
                holder.type.setImageDrawable(getResources().getDrawable(R.drawable.pricetags));
            }else if(data.get(position).get("type").equals("1")){
                holder.type.setImageDrawable(getResources().getDrawable(R.drawable.cog));
                holder.title.setText("系统消息");
            }else if(data.get(position).get("type").equals("2")){
                holder.type.setImageDrawable(getResources().getDrawable(R.drawable.pricetags));
                holder.title.setText("今日新闻");
            }
            holder.time.setText(data.get(position).get("time"));
            // State "0" shows the indicator view; any other value hides it.
            if(data.get(position).get("state").equals("0")){
                holder.state.setVisibility(View.VISIBLE);
            }else {
                holder.state.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
}
