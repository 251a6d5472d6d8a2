/*
 * Lists system messages with unread ones on top and newest first within each group, and loads more
 * pages from the server. initData shows the messages ClientManager already holds, then requests
 * page 1; a header pull requests page 1 again and a footer pull requests page mPage. Each load
 * rebuilds mSystemMessages from ClientManager's full message list instead of adding one page's
 * results. Leaving the screen clears the unread state of all messages.
 */
package com.sydenix.ubreath.patient.actconsule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.easemob.util.DateUtils;
import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.CommonCallback;
import com.sydenix.ubreath.patient.core.data.SystemMessageInfo;
import com.sydenix.ubreath.patient.widget.Pull2LoadListView;
import com.sydenix.ubreath.patient.widget.Pull2LoadListView.OnPull2RefreshListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class SystemMessageActivity extends BaseActivity {

    private ImageView backImageView;
    private Pull2LoadListView systemMessagesListView;
    private ProgressBar waittingProgressBar;

    private List<SystemMessageInfo> mSystemMessages = new ArrayList<SystemMessageInfo>();
    private SystemMessagesAdapter mAdapter;

    /**
     * The page a footer pull requests. It starts at 2 because the first load and header pulls
     * request page 1, and header pulls never reset it.
     */
    private int mPage = 2;
    /**
     * The list size just before a footer load; after a successful load it is compared with the new
     * size to decide whether to move to the next page.
     */
    private int mOldMessageCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_system_message);
        initView();
        initOnAction();
        initData();
    }

    @Override
    protected void onDestroy() {
        // Passes false to setAllSystemMessageUnread as the activity is torn down, so unread
        // markers stay visible for the whole visit and are cleared only on leaving.
        ClientManager.getIntance().setAllSystemMessageUnread(false);

        super.onDestroy();
    }

    private void initView() {
        backImageView = (ImageView) findViewById(R.id.iv_back);
        systemMessagesListView = (Pull2LoadListView) findViewById(R.id.lv_system_messages);
        waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);

        mAdapter = new SystemMessagesAdapter();
        systemMessagesListView.setAdapter(mAdapter);
    }

    private void initOnAction() {
        backImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });

        systemMessagesListView.setOnPull2RefreshListener(new OnPull2RefreshListener() {

            @Override
            public void onPullHeaderReleased() {
                loadSystemMessages();
            }

            @Override
            public void onPullFooterReleased() {
                loadMoreSystemMessages();
            }
        });
    }

    private void initData() {
        // Cached messages are shown first so the list is already filled when the page 1 request is
        // still running.
        refreshSystemMessages(ClientManager.getIntance().getSystemMessages());
        loadSystemMessages();
    }

    private void loadSystemMessages() {
        ClientManager.getIntance().loadSystemMessage(1, new CommonCallback() {

            @Override
            public void onSuccess() {
                refreshSystemMessages(ClientManager.getIntance().getSystemMessages());
                // The header indicator is stopped on success and on error alike; otherwise the
                // pull-to-refresh header would stay in its loading state.
                systemMessagesListView.finishLoadingHeader();
            }

            @Override
            public void onError(String state) {
                systemMessagesListView.finishLoadingHeader();
            }
        });
    }

    private void loadMoreSystemMessages() {
        mOldMessageCount = mSystemMessages.size();
        ClientManager.getIntance().loadSystemMessage(mPage, new CommonCallback() {

            @Override
            public void onSuccess() {
                refreshSystemMessages(ClientManager.getIntance().getSystemMessages());

                // advance the page only when new messages arrived
                if (mSystemMessages.size() > mOldMessageCount) {
                    mPage++;
                }
                systemMessagesListView.finishLoadingFooter();
            }

            @Override
            public void onError(String state) {
                systemMessagesListView.finishLoadingFooter();
            }
        });
    }

    /**
     * Synchronized on the activity because header and footer loads both call it, and it clears and
     * refills the list the adapter reads.
     */
    private synchronized void refreshSystemMessages(List<SystemMessageInfo> messages) {
        mSystemMessages.clear();
        mSystemMessages.addAll(messages);
        // unread first, then newest first
        Collections.sort(mSystemMessages, new Comparator<SystemMessageInfo>() {

            @Override
            public int compare(SystemMessageInfo lhs, SystemMessageInfo rhs) {

                // Unread messages sort before read ones whatever their time: an unread message at
                // time 100 comes before a read one at time 500.
                if (lhs.isUnread() != rhs.isUnread()) {
                    return lhs.isUnread() ? -1 : rhs.isUnread() ? 1 : 0;
                }

                // The larger time sorts first, so of two read messages at 500 and 100, the one at
                // 500 comes first. Returning -1, 1 or 0 directly, rather than subtracting, gives
                // the right sign for any gap between times.
                return lhs.getTime() > rhs.getTime() ? -1 : rhs.getTime() > lhs.getTime() ? 1 : 0;
            }
        });

        mAdapter.notifyDataSetChanged();
    }

    private class SystemMessagesAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mSystemMessages.size();
        }

        @Override
        public Object getItem(int position) {
            return mSystemMessages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // A row's id is the message object's hashCode.
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(getBaseContext()).inflate(
                        R.layout.listitem_system_message, null);
                viewHolder = new ViewHolder();

                viewHolder.contentTextView = (TextView) convertView.findViewById(R.id.tv_content);
                viewHolder.timeTextView = (TextView) convertView.findViewById(R.id.tv_time);
                viewHolder.unreadMsgView = convertView.findViewById(R.id.v_unread_msg);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            SystemMessageInfo message = mSystemMessages.get(position);
            viewHolder.contentTextView.setText(message.getContent());
            // getTime is multiplied by 1000L to turn seconds into the milliseconds Date expects;
            // the long literal makes the product a long, so it cannot overflow an int.
            viewHolder.timeTextView.setText(DateUtils.getTimestampString(new Date(message.getTime() * 1000L)));
            // The unread marker is set in both branches because a reused row keeps the visibility
            // left by the message it showed before.
            if (message.isUnread()) {
                viewHolder.unreadMsgView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.unreadMsgView.setVisibility(View.GONE);
            }
            
            return convertView;
        }

        private class ViewHolder {
            public TextView contentTextView;
            public TextView timeTextView;
            public View unreadMsgView;
        }
    }

}
