/*
 * Shows the notices of one group, whose id arrives in the "group_id" intent extra, as a list with
 * unread notices first. On creation it fills the list from the notices ClientManager already
 * holds, then asks ClientManager to load them again and redraws from its store when that succeeds.
 * Both paths go through the list-taking refreshGroupNotices, which refills the one shared
 * mGroupNotices list that NoticesAdapter reads. When the screen is destroyed, the group's notices
 * are marked with unread false.
 */
package com.sydenix.ubreath.patient.actconsule;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.CommonCallback;
import com.sydenix.ubreath.patient.core.data.GroupNoticeInfo;
import com.sydenix.ubreath.patient.util.StateCode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Class : 群组通知 <br>
 * Description : 看到当前群组的通知
 */
public class GroupNoticesActivity extends BaseActivity {

    private ImageView backImageView;
    private ListView noticesListView;
    private ProgressBar waittingProgressBar;

    private NoticesAdapter mAdapter;
    private View emptyLayout;
    /**
     * The single list instance read by NoticesAdapter; it is refilled in place, never replaced, so
     * the adapter keeps seeing current data.
     */
    private List<GroupNoticeInfo> mGroupNotices = new ArrayList<GroupNoticeInfo>();
    private String mGroupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_notices);

        // initView must run first because the refresh in initData uses mAdapter and emptyLayout.
        initView();
        initOnAction();
        initData();
    }

    @Override
    protected void onDestroy() {
        // Runs only when the screen is torn down, so unread markers stay visible for the whole
        // visit and are cleared afterwards.
        ClientManager.getIntance().setAllGroupNoticeUnread(mGroupId, false);

        super.onDestroy();
    }

    private void initView() {
        backImageView = (ImageView) findViewById(R.id.iv_back);
        noticesListView = (ListView) findViewById(R.id.lv_notices);
        waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);
        emptyLayout = findViewById(R.id.fl_empty);
        mAdapter = new NoticesAdapter();
        noticesListView.setAdapter(mAdapter);
    }

    /**
     * 初始化事件
     */
    private void initOnAction() {
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // mGroupId must be read before both refresh calls, which look up and load notices by it.
        mGroupId = getIntent().getStringExtra("group_id");

        // Cached notices are shown at once; the network refresh that follows replaces them on
        // success, and on error the cached list stays.
        refreshGroupNotices(ClientManager.getIntance().getGroupNotices(mGroupId));
        refreshGroupNotices();
    }

    /**
     * Adapter over mGroupNotices; it holds no copy, so every read reflects the latest refresh.
     */
    private class NoticesAdapter extends BaseAdapter {

        private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm");

        @Override
        public int getCount() {
            return mGroupNotices.size();
        }

        @Override
        public Object getItem(int position) {
            return mGroupNotices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are recycled: a view is inflated and its child lookups stored in a ViewHolder
            // only once, then reused through the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_group_notice, null);
                viewHolder = new ViewHolder();
                viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.tv_title);
                viewHolder.contentTextView = (TextView) convertView.findViewById(R.id.tv_content);
                viewHolder.doctorNameTextView = (TextView) convertView.findViewById(R.id.tv_doctor_name);
                viewHolder.timeTextView = (TextView) convertView.findViewById(R.id.tv_time);
                viewHolder.unreadImageView = (ImageView) convertView.findViewById(R.id.iv_unread);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            GroupNoticeInfo notice = mGroupNotices.get(position);
            viewHolder.titleTextView.setText(notice.getTitle());
            viewHolder.contentTextView.setText(notice.getContent());
            Log.e("GroupNoticesActivity", "notice content = " + notice.getContent());
            viewHolder.doctorNameTextView.setText(notice.getDoctorName());
            // Notice time is in seconds and is multiplied by 1000 because SimpleDateFormat expects
            // milliseconds; the long literal keeps the product in long range.
            viewHolder.timeTextView.setText(mFormat.format(notice.getTime() * 1000L));

            // Both branches set visibility, because a recycled row may still carry the marker of
            // the notice it showed before.
            if (notice.isUnread()) {
                viewHolder.unreadImageView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.unreadImageView.setVisibility(View.GONE);
            }
            return convertView;
        }

        private class ViewHolder {
            public TextView titleTextView;
            public TextView contentTextView;
            public TextView doctorNameTextView;
            public TextView timeTextView;
            public ImageView unreadImageView;
        }
    }

    /**
     * 刷新群组的通知
     *
     * @param notices 群组的通知列表
     */
    private synchronized void refreshGroupNotices(List<GroupNoticeInfo> notices) {
        mGroupNotices.clear();
        mGroupNotices.addAll(notices);
        // Orders unread notices before read ones, and within each group newest first; for example
        // unread at 100, read at 500 and unread at 300 end up as unread 300, unread 100, read 500.
        Collections.sort(mGroupNotices, new Comparator<GroupNoticeInfo>() {
            @Override
            public int compare(GroupNoticeInfo lhs, GroupNoticeInfo rhs) {
                if (lhs.isUnread() != rhs.isUnread()) {
                    if (lhs.isUnread()) {
                        return -1;
                    } else if (rhs.isUnread()) {
                        return 1;
                    }
                }
                return lhs.getTime() > rhs.getTime() ? -1 : (lhs.getTime() < rhs.getTime() ? 1 : 0);
            }
        });
        mAdapter.notifyDataSetChanged();
        // With an empty list, the empty layout is shown in place of rows; any notice hides it
        // again.
        if (mGroupNotices.size() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 刷新群组的通知
     */
    private void refreshGroupNotices() {
        waittingProgressBar.setVisibility(View.VISIBLE);
        // The progress bar is hidden in both callbacks; on success the list is rebuilt from
        // ClientManager's store rather than from a callback argument.
        ClientManager.getIntance().loadGroupNotices(mGroupId, new CommonCallback() {
            @Override
            public void onSuccess() {
                waittingProgressBar.setVisibility(View.GONE);
                refreshGroupNotices(ClientManager.getIntance().getGroupNotices(mGroupId));
            }

            @Override
            public void onError(String stateCode) {
                waittingProgressBar.setVisibility(View.GONE);
                // The state code from the error is turned into a message by StateCode before it is
                // shown.
                Toast.makeText(getBaseContext(), new StateCode().codemean(stateCode), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
