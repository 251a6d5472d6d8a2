/*
 * Shows the patient's orders in a list that pages by pulling up, fetching each page from the
 * server's get_myorder endpoint and deleting single orders through del_order. onCreateView wires
 * up the list and loads page 0. Each pull-up raises page and fetches again, and the parsed rows
 * are appended to the shared data list on the UI thread before the adapter is told to redraw.
 * MyAdapter draws rows from data, and its delete button reads the row index from its view tag,
 * posts that order's id, and drops the row when the server answers with state 0. Tapping a row
 * hands every field of that row to myOrderDetailActivity as string extras.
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
import android.widget.AdapterView;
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

public class myOrderAllFragment extends Fragment {
    private View view;

    private PullToRefreshListView fg_myoeder_listview;
    /**
     * Spinner shown while a delete request is pending; deleteclick shows it and both of
     * del_order's callbacks hide it.
     */
    private ProgressBar fg_myorder_progress;

    private MyAdapter adapter;
    /**
     * Rows of the list, one map per order, with every value stored as a string and an empty string
     * where the server sent null. MyAdapter reads it by index. Both changes made to it here, the
     * append in get_myorder and the removal in del_order, run on the UI thread.
     */
    private List<Map<String, String>> data = new ArrayList<Map<String, String>>();

    /**
     * Formats order creation times as year-month-day; only getView uses it, on the UI thread.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Page number sent to the server. It starts at 0 for the first load, and each pull-up adds one
     * before fetching. A failed fetch takes the one back off, so the next pull asks for the same
     * page number again.
     */
    private int page = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fg_myorder, null);

        fg_myoeder_listview = (PullToRefreshListView) view.findViewById(R.id.fg_myoeder_listview);
        fg_myorder_progress = (ProgressBar) view.findViewById(R.id.fg_myorder_progress);

        // The adapter reads the shared data list directly, so rows appended later appear once
        // notifyDataSetChanged is called.
        adapter = new MyAdapter(getActivity());

        // The first proxy covers only the loading layout at the start (top) and the second only
        // the one at the end (bottom), so each set of labels goes to its own edge.
        ILoadingLayout startLabels = fg_myoeder_listview.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel("正在载入...");// 刷新时
        startLabels.setReleaseLabel("放开刷新...");// 下来达到一定距离时，显示的提示

        ILoadingLayout endLabels = fg_myoeder_listview.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉刷新...");// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel("正在载入...");// 刷新时
        endLabels.setReleaseLabel("放开刷新...");// 上拉达到一定距离时，显示的提示

        // 最近更新:显示最近刷新的时间
        String lasttime = DateUtils.formatDateTime(getActivity().getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        // The last-updated label is filled in once, with the time the view was created; nothing
        // else in this class updates it.
        fg_myoeder_listview.getLoadingLayoutProxy().setLastUpdatedLabel("最后更新时间" + lasttime);
        // Only pulling up from the end of the list is enabled, so onPullUpToRefresh below is the
        // refresh path in use; it loads the next page instead of reloading the first.
        fg_myoeder_listview.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        fg_myoeder_listview.setAdapter(adapter);

        fg_myoeder_listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // page is raised before the request is built, so the request asks for the next
                // page; get_myorder's failure path lowers it again.
                page++;
                get_myorder();
            }
        });

        fg_myoeder_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The pull-to-refresh list puts its loading header in row 0, so rows start after it.
                position -= ((ListView) parent).getHeaderViewsCount();
                // Every field of the tapped row is passed as a string extra under the same key it
                // has in the row map, so the detail screen gets empty strings where the server
                // sent null.
                Intent i = new Intent(getActivity(), myOrderDetailActivity.class);
                i.putExtra("id", data.get(position).get("id"));
                i.putExtra("create_time", data.get(position).get("create_time"));
                i.putExtra("state", data.get(position).get("state"));
                i.putExtra("doctor_id", data.get(position).get("doctor_id"));
                i.putExtra("pay_time", data.get(position).get("pay_time"));
                i.putExtra("price", data.get(position).get("price"));
                i.putExtra("doc_name", data.get(position).get("doc_name"));
                i.putExtra("doc_hospital", data.get(position).get("doc_hospital"));
                i.putExtra("doc_department", data.get(position).get("doc_department"));
                i.putExtra("doc_position", data.get(position).get("doc_position"));
                i.putExtra("doc_sex", data.get(position).get("doc_sex"));
                i.putExtra("doc_goodat", data.get(position).get("doc_goodat"));
                i.putExtra("doc_is_authenticate", data.get(position).get("doc_is_authenticate"));
                i.putExtra("doc_img", data.get(position).get("doc_img"));
                startActivity(i);
                // Replaces the default activity transition with the zoom animations; it has to
                // follow startActivity to apply to that transition.
                getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });

        // First load, with page still 0; the list stays empty until the response arrives.
        get_myorder();
        return view;
    }

    /**
     * Posts the current page as form field page to /Home/User/get_myorder on the application's
     * shared OkHttpClient. The reply is handled on OkHttp's background thread, and its JSON body
     * must hold an int state and an orders array. Every order becomes a row map, but rows reach
     * data only when state is 0; otherwise the text StateCode gives for that code is shown.
     */
    private void get_myorder() {
        OkHttpClient c = ((AirApplication) getActivity().getApplication().getApplicationContext()).getclient();
        String url = AirApplication.URL
                + "/Home/User/get_myorder";
        RequestBody requestBody = new FormEncodingBuilder()
                .add("page", String.valueOf(page)).build();
        Request request = new Request.Builder().url(url)
                .post(requestBody).build();
        // enqueue returns at once and both callbacks run off the UI thread, which is why each of
        // them touches views and data only inside runOnUiThread.
        c.newCall(request).enqueue(new Callback() {

            // Fields of the callback object, shared by the parse loop and the posted Runnable. The
            // per-order strings are overwritten on each pass, and codestate is written on the
            // network thread and read in the Runnable.
            int codestate;
            String id;
            String create_time;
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
                // A null activity means the fragment is no longer attached; the failure is then
                // dropped without an alert.
                if (getActivity()!=null){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ScreenUtils screenUtils = new ScreenUtils();
                            screenUtils.showAlert("网络不给力", true, getActivity());
                            // Ending the refresh state here lets the user pull again after a
                            // failed request.
                            fg_myoeder_listview.onRefreshComplete();
                            page--;
                        }
                    });
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                JSONObject js;
                try {
                    // The body is read once as a string. getInt and getJSONArray throw
                    // JSONException if state or orders is missing or has the wrong type, which
                    // sends the reply down the failure path at the bottom.
                    js = new JSONObject(response.body().string());
                    Log.e("js", js.toString());
                    codestate = js.getInt("state");
                    JSONArray list = js.getJSONArray("orders");
                    final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
                    for (int i = 0; i < list.length(); i++) {
                        // id is read with getInt and has no null check, so an order without an int
                        // id throws and the whole page goes to the failure path. The other fields
                        // use isNull, which is true for a missing key as well as a JSON null, and
                        // store an empty string in that case.
                        id = String.valueOf(list.getJSONObject(i).getInt("id"));
                        if (list.getJSONObject(i).isNull("create_time")) {
                            create_time = "";
                        } else {
                            // create_time is kept as an int count of seconds in string form;
                            // getView multiplies it by 1000 before formatting, so a value of 60
                            // becomes 60000 milliseconds.
                            create_time = String.valueOf(list.getJSONObject(i).getInt("create_time"));
                        }
                        if (list.getJSONObject(i).isNull("state")) {
                            state = "";
                        } else {
                            state = String.valueOf(list.getJSONObject(i).getInt("state"));
                        }
                        if (list.getJSONObject(i).isNull("doctor_id")) {
                            doctor_id = "";
                        } else {
                            doctor_id = String.valueOf(list.getJSONObject(i).getInt("doctor_id"));
                        }
                        if (list.getJSONObject(i).isNull("pay_time")) {
                            pay_time = "";
                        } else {
                            pay_time = String.valueOf(list.getJSONObject(i).getInt("pay_time"));
                        }
                        if (list.getJSONObject(i).isNull("price")) {
                            price = "";
                        } else {
                            // price is read with getInt and stored through String.valueOf(int), so
                            // the stored text is always a whole number.
                            price = String.valueOf(list.getJSONObject(i).getInt("price"));
                        }
                        if (list.getJSONObject(i).isNull("doc_name")) {
                            doc_name = "";
                        } else {
                            doc_name = String.valueOf(list.getJSONObject(i).getString("doc_name"));
                        }
                        if (list.getJSONObject(i).isNull("doc_hospital")) {
                            doc_hospital = "";
                        } else {
                            doc_hospital = String.valueOf(list.getJSONObject(i).getString("doc_hospital"));
                        }
                        if (list.getJSONObject(i).isNull("doc_department")) {
                            doc_department = "";
                        } else {
                            doc_department = String.valueOf(list.getJSONObject(i).getString("doc_department"));
                        }
                        if (list.getJSONObject(i).isNull("doc_position")) {
                            doc_position = "";
                        } else {
                            doc_position = String.valueOf(list.getJSONObject(i).getString("doc_position"));
                        }
                        if (list.getJSONObject(i).isNull("doc_sex")) {
                            doc_sex = "";
                        } else {
                            doc_sex = String.valueOf(list.getJSONObject(i).getInt("doc_sex"));
                        }
                        if (list.getJSONObject(i).isNull("doc_goodat")) {
                            doc_goodat = "";
                        } else {
                            doc_goodat = String.valueOf(list.getJSONObject(i).getString("doc_goodat"));
                        }
                        if (list.getJSONObject(i).isNull("doc_is_authenticate")) {
                            doc_is_authenticate = "";
                        } else {
                            doc_is_authenticate = String.valueOf(list.getJSONObject(i).getInt("doc_is_authenticate"));
                        }
                        if (list.getJSONObject(i).isNull("doc_img")) {
                            doc_img = "";
                        } else {
                            doc_img = String.valueOf(list.getJSONObject(i).getString("doc_img"));
                        }
                        // A fresh map is built for each order; the callback fields are overwritten
                        // on the next pass, but their values have already been copied into this
                        // map.
                        HashMap<String, String> m = new HashMap<String, String>();
                        m.put("id", id);
                        m.put("create_time", create_time);
                        m.put("state", state);
                        m.put("doctor_id", doctor_id);
                        m.put("pay_time", pay_time);
                        m.put("price", price);
                        m.put("doc_name", doc_name);
                        m.put("doc_hospital", doc_hospital);
                        m.put("doc_department", doc_department);
                        m.put("doc_position", doc_position);
                        m.put("doc_sex", doc_sex);
                        m.put("doc_goodat", doc_goodat);
                        m.put("doc_is_authenticate", doc_is_authenticate);
                        m.put("doc_img", doc_img);
                        // Rows are collected here and added to data on the UI thread, only when the
                        // state is 0, and the list is then told to redraw.
                        rows.add(m);
                    }
                    if (getActivity()!=null){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The rows were built before the state was checked, so a non-zero
                                // state discards them and shows the StateCode text for that number
                                // instead.
                                if (codestate == 0) {
                                    data.addAll(rows);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    ScreenUtils screenUtils = new ScreenUtils();
                                    StateCode stateCode = new StateCode();
                                    screenUtils.showAlert(stateCode.codemean(codestate), true, getActivity());
                                }
                                // Ends the pull-up animation whatever the state, so the list can
                                // be pulled again.
                                fg_myoeder_listview.onRefreshComplete();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed body is reported like a network failure: the same alert, the
                    // refresh ended, and page lowered again.
                    onFailure(response.request(), new IOException(e));
                }
            }
        });
    }

    /**
     * position is the index in data of the row that is removed when the server confirms the
     * delete. The progress bar shown by deleteclick is hidden on both success and failure.
     */
    private void del_order(String id, final int position) {
        // The row object is captured now, on the UI thread, and later removed by map equality
        // instead of by index, so the removal does not depend on the position staying valid while
        // the request is pending.
        final Map<String, String> row = data.get(position);
        OkHttpClient c = ((AirApplication) getActivity().getApplication().getApplicationContext()).getclient();
        String url = AirApplication.URL
                + "/Home/User/del_order";
        // Only the order id is sent; the reply is read just for its int state.
        RequestBody requestBody = new FormEncodingBuilder()
                .add("id", id).build();
        Request request = new Request.Builder().url(url)
                .post(requestBody).build();
        c.newCall(request).enqueue(new Callback() {

            int codestate;
            String id;
            String create_time;
            String state;
            String doctor_id;
            String pay_time;
            String price;

            @Override
            public void onFailure(Request request, IOException e) {
                if (getActivity()!=null){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ScreenUtils screenUtils = new ScreenUtils();
                            screenUtils.showAlert("网络不给力", true, getActivity());
                            // Hides the spinner that deleteclick showed; the row stays in the list
                            // after a failed delete.
                            fg_myorder_progress.setVisibility(View.GONE);
                        }
                    });
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                JSONObject js;
                try {
                    js = new JSONObject(response.body().string());
                    Log.e("js", js.toString());
                    codestate = js.getInt("state");
                    if (getActivity()!=null){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (codestate == 0) {
                                    // Removing shifts every later row down by one. Rows redrawn
                                    // after notifyDataSetChanged get new position tags.
                                    data.remove(row);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    ScreenUtils screenUtils = new ScreenUtils();
                                    StateCode stateCode = new StateCode();
                                    // Any non-zero state keeps the row and shows the StateCode
                                    // text for that code.
                                    screenUtils.showAlert(stateCode.codemean(codestate), true, getActivity());
                                }
                                fg_myorder_progress.setVisibility(View.GONE);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not JSON or lacks an int state is handled like a network
                    // failure.
                    onFailure(response.request(), new IOException(e));
                }
            }
        });
    }

    /**
     * Draws each row of data into an adapter_fg_myorder view, reusing recycled views through
     * ViewHolder. The three click listeners are single instances shared by every row; each one
     * finds its row through the position stored in the clicked view's tag.
     */
    private class MyAdapter extends BaseAdapter {

        payclick payclick = new payclick();
        deleteclick deleteclick = new deleteclick();
        kefuclick kefuclick = new kefuclick();

        private LayoutInflater mInflater;

        public MyAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The size is read from data each time, so the count follows data after every
            // notifyDataSetChanged.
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

            final ViewHolder holder;
            // A new view has its children looked up once and cached in a ViewHolder tag. A
            // recycled view reuses that holder, so every field below has to be set again for the
            // new row.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = mInflater.inflate(R.layout.adapter_fg_myorder,
                        null);
                holder.time = (TextView) convertView
                        .findViewById(R.id.adapter_fg_myorder_time);
                holder.state = (TextView) convertView
                        .findViewById(R.id.adapter_fg_myorder_state);
                holder.name = (TextView) convertView
                        .findViewById(R.id.adapter_fg_myorder_name_text);
                holder.keshi = (TextView) convertView
                        .findViewById(R.id.adapter_fg_myorder_keshi_text);
                holder.price = (TextView) convertView
                        .findViewById(R.id.adapter_fg_myorder_price_text);
                holder.pay = (TextView) convertView
                        .findViewById(R.id.adapter_fg_myorder_pay_text);
                holder.delete = (TextView) convertView
                        .findViewById(R.id.adapter_fg_myorder_delete_text);
                holder.kefu = (RelativeLayout) convertView
                        .findViewById(R.id.adapter_fg_myorder_kefu_lay);
                holder.img = (ImageView) convertView.findViewById(R.id.adapter_fg_myorder_img);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String ct = data.get(position).get("create_time");
            // Creation time is stored in seconds and is scaled to milliseconds for Date. An empty
            // value from a null create_time leaves the label blank and never reaches parseLong.
            holder.time.setText(ct.isEmpty() ? "" : sdf.format(new Date(Long.parseLong(ct) * 1000)));
            holder.name.setText(data.get(position).get(
                    "doc_name"));
            holder.keshi.setText(data.get(position).get(
                    "doc_hospital")
                    + "  "
                    + data.get(position).get(
                    "doc_department"));
            holder.price.setText("合计：￥"
                    + data.get(position).get("price"));
            String key = data.get(position).get("doc_img");
            // The row's image path is appended to the server base URL, and the same path is used
            // as the cache key, so rows with the same doc_img share one cached image.
            String url = AirApplication.URL + "/" + key;
            ImageCacheUtils.with(
                    getContext()).client(AirApplication.getInstance().getclient())
                    .url(url).key(key).into(holder.img);
            // State "0" shows pay and hides delete. States "1" to "6" hide pay and show delete. A
            // state outside 0–6 changes neither the label nor the buttons, so a recycled row keeps
            // what it showed before.
            if (data.get(position).get("state").equals("0")) {
                holder.state.setText("待付款");
                holder.pay.setVisibility(View.VISIBLE);
                holder.delete.setVisibility(View.GONE);
            } else if (data.get(position).get("state").equals("1")) {
                holder.state.setText("已付款未接受");
                holder.pay.setVisibility(View.GONE);
                holder.delete.setVisibility(View.VISIBLE);
            } else if (data.get(position).get("state").equals("2")) {
                holder.state.setText("已接受未完成");
                holder.pay.setVisibility(View.GONE);
                holder.delete.setVisibility(View.VISIBLE);
            } else if (data.get(position).get("state").equals("3")) {
                holder.state.setText("已拒绝或者取消");
                holder.pay.setVisibility(View.GONE);
                holder.delete.setVisibility(View.VISIBLE);
            } else if (data.get(position).get("state").equals("4")) {
                holder.state.setText("已完成");
                holder.pay.setVisibility(View.GONE);
                holder.delete.setVisibility(View.VISIBLE);
            } else if (data.get(position).get("state").equals("5")) {
                holder.state.setText("已入账");
                holder.pay.setVisibility(View.GONE);
                holder.delete.setVisibility(View.VISIBLE);
            } else if (data.get(position).get("state").equals("6")) {
                holder.state.setText("正在退款");
                holder.pay.setVisibility(View.GONE);
                holder.delete.setVisibility(View.VISIBLE);
            }

            // Tags are rewritten on every bind, so a recycled view's buttons always carry the
            // position of the row they now show.
            holder.pay.setTag(position);
            holder.pay.setOnClickListener(payclick);
            holder.delete.setTag(position);
            holder.delete.setOnClickListener(deleteclick);
            holder.kefu.setTag(position);
            holder.kefu.setOnClickListener(kefuclick);
            return convertView;
        }

        private final class ViewHolder {
            public TextView time;
            public TextView state;
            public TextView name;
            public TextView keshi;
            public TextView price;
            public TextView pay;
            public TextView delete;
            public ImageView img;
            public RelativeLayout kefu;
        }

        class payclick implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                // Starts payActivity with the same zoom transition used for the detail screen.
                Intent i = new Intent(getActivity(), payActivity.class);
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        }

        class deleteclick implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                // The tag is the row's index in data, as set by getView. The id goes to the
                // server, and the index lets del_order pick the row to remove. The spinner is
                // shown after the request is queued, but the callback hides it through
                // runOnUiThread, which posts from the network thread and so runs only after this
                // handler returns.
                del_order(data.get((Integer) v.getTag()).get("id"), (Integer) v.getTag());
                fg_myorder_progress.setVisibility(View.VISIBLE);
            }
        }

        class kefuclick implements View.OnClickListener {
            @Override
            public void onClick(View v) {
            }
        }
    }
}
