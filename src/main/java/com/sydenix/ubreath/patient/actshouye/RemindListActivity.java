/*
 * Main reminder screen: lists the uncompleted reminders soonest first, each with a days badge that
 * turns red when close, and leads to the add, detail and history screens. Loading follows the same
 * pattern as the history screen: cached reminders are shown at once, then loadRemindInfos reloads
 * them and the list is refilled on success. refreshReminds(List) chooses between the empty-state
 * layout and the list, then copies, sorts and notifies the adapter. Every child screen is started
 * with one request code, and onActivityResult tells the outcomes apart by the "create", "modify"
 * and "delete" extras.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.CommonCallback;
import com.sydenix.ubreath.patient.core.data.RemindInfo;
import com.sydenix.ubreath.patient.util.CommonUtils;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RemindListActivity extends BaseActivity {
    private ImageView backImageView, addImageView;
    private TextView historyRemindTextView;
    private ListView remindsListView;
    private ProgressBar waittingProgressBar;
    /**
     * Formats only the hour and minute; the day part comes from CommonUtils.getRemindDateString.
     */
    private SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm");

    /**
     * Shared by the detail, edit and history screens, so onActivityResult handles all of them in
     * one case and relies on the returned extras.
     */
    private static final int REQ_CODE_EDIT_REMIND = 1;

    //data
    private List<RemindInfo> mReminds = new ArrayList<>();
    private RemindsAdapter mAdapter;
    private View noDataLayout;
    private TextView addNewTextView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remind_list);

        // initData may run before initOnAction, because refreshReminds(List) only needs the views
        // and adapter made in initView.
        initView();
        initData();
        initOnAction();
    }

    private void initView() {
        backImageView = (ImageView) findViewById(R.id.iv_back);
        addImageView = (ImageView) findViewById(R.id.iv_add);
        remindsListView = (ListView) findViewById(R.id.lv_reminds);
        waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);

        // The "view history" link is a footer built in code; dp2Px converts 40 dp and 20 dp into
        // pixel padding.
        historyRemindTextView = new TextView(getBaseContext());
        int paddingTop = (int) CommonUtils.dp2Px(getBaseContext(), 40);
        int paddingBottom = (int) CommonUtils.dp2Px(getBaseContext(), 20);
        historyRemindTextView.setPadding(0, paddingTop, 0, paddingBottom);
        historyRemindTextView.setGravity(Gravity.CENTER);
        historyRemindTextView.setText("查看历史提醒 >>");
        historyRemindTextView.setTextColor(getResources().getColor(R.color.wordblue));
        // getDimension already returns pixels, so the unit is COMPLEX_UNIT_PX to avoid scaling the
        // size a second time.
        historyRemindTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.wordtips));

        // The footer is added before setAdapter, which older Android versions require for
        // addFooterView.
        remindsListView.addFooterView(historyRemindTextView);

        noDataLayout = findViewById(R.id.ll_no_data);
        addNewTextView = (TextView) findViewById(R.id.tv_add_new);

        mAdapter = new RemindsAdapter();
        remindsListView.setAdapter(mAdapter);
    }

    private void initOnAction() {
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });

        remindsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer occupies position mReminds.size() (position 3 with three reminders),
                // so the guard ignores footer clicks here; the footer has its own click listener.
                if (position < mReminds.size()) {
                    Intent intent = new Intent(getBaseContext(), RemindDetailActivity.class);
                    intent.putExtra("remind_id", mReminds.get(position).getId());
                    startActivityForResult(intent, REQ_CODE_EDIT_REMIND);
                    overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                }
            }
        });

        addImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), RemindEditActivity.class);
                startActivityForResult(intent, REQ_CODE_EDIT_REMIND);
                overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });

        historyRemindTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getBaseContext(), RemindHistoryActivity.class);
                // History uses the same request code; when it returns "modify" this list is
                // refilled from the cache.
                startActivityForResult(intent, REQ_CODE_EDIT_REMIND);
                overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });

        addNewTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the empty-state add button sends this analytics event; the toolbar add
                // button does not.
                MobclickAgent.onEvent(getBaseContext(), "reminder_click_add");

                Intent intent = new Intent(getBaseContext(), RemindEditActivity.class);
                startActivityForResult(intent, REQ_CODE_EDIT_REMIND);
                overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });
    }

    private void initData() {
        refreshReminds(ClientManager.getIntance().getUncompletedReminds());
        refreshReminds();
    }

    private synchronized void refreshReminds(List<RemindInfo> reminds) {
        // The empty state depends on ClientManager.getRemindsCount(), not on the size of the given
        // list, so with a non-zero count the list and its history footer stay visible even when no
        // uncompleted reminder is shown.
        if (ClientManager.getIntance().getRemindsCount() == 0) {
            noDataLayout.setVisibility(View.VISIBLE);
            remindsListView.setVisibility(View.GONE);
        } else {
            noDataLayout.setVisibility(View.GONE);
            remindsListView.setVisibility(View.VISIBLE);
        }

        // Skips the copy when mReminds itself is passed, since clearing it would also empty the
        // source.
        if (reminds != mReminds) {
            mReminds.clear();
            mReminds.addAll(reminds);
        }
        // Ascending by time, soonest first: 300, 100, 200 become 100, 200, 300.
        Collections.sort(mReminds, new Comparator<RemindInfo>() {
            @Override
            public int compare(RemindInfo lhs, RemindInfo rhs) {
                return lhs.getTime() < rhs.getTime() ? -1
                        : lhs.getTime() > rhs.getTime() ? 1 : 0;
            }
        });
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 刷新提醒数据
     */
    private void refreshReminds() {
        waittingProgressBar.setVisibility(View.VISIBLE);
        ClientManager.getIntance().loadRemindInfos(new CommonCallback() {
            @Override
            public void onSuccess() {
                waittingProgressBar.setVisibility(View.GONE);
                refreshReminds(ClientManager.getIntance().getUncompletedReminds());
            }

            @Override
            public void onError(String state) {
                // Unlike the history screen, a failed reload only hides the progress bar, with no
                // error alert; the cached list stays.
                waittingProgressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQ_CODE_EDIT_REMIND: {
                    // A new reminder is handled by a full reload, and the break skips the
                    // modify/delete refill.
                    if (data.getBooleanExtra("create", false)) {
                        refreshReminds();
                        break;
                    }
                    boolean modify = data.getBooleanExtra("modify", false);
                    boolean delete = data.getBooleanExtra("delete", false);
                    if (modify || delete) {
                        // Modify or delete only refills from ClientManager's current uncompleted
                        // reminders, without a reload.
                        refreshReminds(ClientManager.getIntance().getUncompletedReminds());
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    //adapter
    private class RemindsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mReminds.size();
        }

        @Override
        public Object getItem(int position) {
            return mReminds.get(position);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_remind, null);
                viewHolder = new ViewHolder();
                viewHolder.contentView = convertView.findViewById(R.id.rl_content);
                viewHolder.markView = convertView.findViewById(R.id.v_color_mark);
                viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.tv_title);
                viewHolder.timeTextView = (TextView) convertView.findViewById(R.id.tv_time);
                viewHolder.daysTextView = (TextView) convertView.findViewById(R.id.tv_days);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            RemindInfo remind = mReminds.get(position);
            viewHolder.titleTextView.setText(remind.getTitle());
            long time = remind.getTime() * 1000L;
            // daysBetween receives the reminder time and the current time, both in milliseconds;
            // the result drives both the badge text and the colours.
            int days = CommonUtils.daysBetween(remind.getTime() * 1000L, Calendar.getInstance().getTimeInMillis());
            viewHolder.timeTextView.setText(CommonUtils.getRemindDateString(time) + " " + mTimeFormat.format(time));

            // Badge text: 150 shows "99+", 7 shows "07", 0 shows "00".
            if (days > 99) {
                viewHolder.daysTextView.setText("99+");
            } else {
                viewHolder.daysTextView.setText(String.format("%02d", days));
            }

            // Three days or fewer, including any negative value, is shown in red, otherwise in
            // blue; both branches set all three styles, so recycled rows never keep the previous
            // row's colours.
            if (days <= 3) {
                viewHolder.markView.setBackgroundResource(R.drawable.shape_mark_red);
                viewHolder.contentView.setBackgroundResource(R.drawable.shape_rround_red_stroke4);
                viewHolder.daysTextView.setTextColor(getResources().getColor(R.color.wordred));
            } else {
                viewHolder.markView.setBackgroundResource(R.drawable.shape_mark_blue);
                viewHolder.contentView.setBackgroundResource(R.drawable.shape_rround_blue_stroke4);
                viewHolder.daysTextView.setTextColor(getResources().getColor(R.color.wordblue));
            }

            return convertView;
        }

        private class ViewHolder {
            public View markView, contentView;
            public TextView titleTextView, timeTextView;
            public TextView daysTextView;
        }
    }
}
