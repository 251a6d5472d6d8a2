/*
 * Shows the completed reminders newest first, lets the user open one in RemindDetailActivity or
 * clear the whole history, and tells the caller whether anything changed. On creation the list is
 * filled at once from the reminders ClientManager already holds, then loadRemindInfos reloads them
 * and the list is refilled on success. Every update goes through refreshReminds(List), which
 * copies into mReminds, sorts, notifies the adapter and shows or hides the clear-all button.
 * mModified is set after a clear, or when the detail screen reports a modify or delete, and onBack
 * turns it into a RESULT_OK intent carrying "modify" true.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.sydenix.ubreath.patient.core.data.RemindInfo;
import com.sydenix.ubreath.patient.util.CommonUtils;
import com.sydenix.ubreath.patient.util.StateCode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RemindHistoryActivity extends BaseActivity {
    private ImageView backImageView;
    private TextView clearAllTextView;

    private ListView remindsListView;
    private ProgressBar waittingProgressBar;

    /**
     * Backing list the adapter reads directly; refreshReminds(List) only refills it in place, so
     * the adapter always sees the same list object.
     */
    private List<RemindInfo> mReminds = new ArrayList<>();
    private RemindsAdapter mAdapter;
    /**
     * Formats only the hour and minute; the day part of each row comes from
     * CommonUtils.getRemindDateString in getView.
     */
    private SimpleDateFormat mFormat = new SimpleDateFormat("HH:mm");
    /**
     * Stays true for the rest of this screen's life once the history was cleared or a reminder was
     * changed or deleted; onBack reports it to the caller.
     */
    private boolean mModified = false;

    /**
     * Request code for the detail screen; onActivityResult acts only on this code.
     */
    private static final int REQ_CODE_EDIT_REMIND = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remind_history);

        initView();
        initOnAction();
        // initView must run first, because refreshReminds(List) in initData calls
        // notifyDataSetChanged on mAdapter and changes clearAllTextView.
        initData();
    }

    @Override
    public void onBackPressed() {
        // onBack runs before super.onBackPressed finishes the activity, so the result is already
        // set when it is delivered.
        onBack();
        super.onBackPressed();
    }

    private void initView() {
        backImageView = (ImageView) findViewById(R.id.iv_back);
        remindsListView = (ListView) findViewById(R.id.lv_reminds);
        waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);
        clearAllTextView = (TextView) findViewById(R.id.tv_clear_all);

        mAdapter = new RemindsAdapter();
        remindsListView.setAdapter(mAdapter);
    }

    private void initOnAction() {
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result is set before finish() so the caller's onActivityResult receives the
                // "modify" flag.
                onBack();
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });

        remindsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getBaseContext(), RemindDetailActivity.class);
                // The position indexes mReminds directly because this list has no header or footer
                // views.
                intent.putExtra("remind_id", mReminds.get(position).getId());
                startActivityForResult(intent, REQ_CODE_EDIT_REMIND);
                overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });

        clearAllTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearRemindHistory();
            }
        });
    }

    private void initData() {
        // Shows the cached completed reminders immediately; the no-argument refreshReminds then
        // shows the progress bar and refills the list once the reload succeeds.
        refreshReminds(ClientManager.getIntance().getCompletedReminds());
        refreshReminds();
    }

    private void onBack() {
        if (mModified) {
            Intent intent = new Intent();
            intent.putExtra("modify", true);
            // When nothing changed no result is set, so the caller gets Android's default
            // RESULT_CANCELED with no data.
            setResult(RESULT_OK, intent);
        }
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
                refreshReminds(ClientManager.getIntance().getCompletedReminds());
            }

            @Override
            public void onError(String state) {
                waittingProgressBar.setVisibility(View.GONE);
                // On failure the list keeps whatever was shown before, such as the cached data
                // from initData.
                StateCode.alertError(state, getBaseContext());
            }
        });
    }

    private void clearRemindHistory() {
        waittingProgressBar.setVisibility(View.VISIBLE);
        ClientManager.getIntance().clearRemindHistory(new CommonCallback() {
            @Override
            public void onSuccess() {
                waittingProgressBar.setVisibility(View.GONE);
                Toast.makeText(getBaseContext(), "清除成功", Toast.LENGTH_SHORT).show();
                // Rebuilds the list from whatever getCompletedReminds returns after the clear; an
                // empty result also hides the clear-all button.
                refreshReminds(ClientManager.getIntance().getCompletedReminds());
                mModified = true;
            }

            @Override
            public void onError(String state) {
                waittingProgressBar.setVisibility(View.GONE);
                StateCode.alertError(state, getBaseContext());
            }
        });
    }

    /**
     * The identity check matters when mReminds itself is passed in: clearing it first would also
     * empty the source, so the copy is skipped and only the re-sort happens.
     */
    private synchronized void refreshReminds(List<RemindInfo> reminds) {
        if (reminds != mReminds) {
            mReminds.clear();
            mReminds.addAll(reminds);
        }
        // Descending by time, newest first: times 100, 300, 200 become 300, 200, 100. Explicit
        // comparisons avoid narrowing a long difference to int.
        Collections.sort(mReminds, new Comparator<RemindInfo>() {
            @Override
            public int compare(RemindInfo lhs, RemindInfo rhs) {
                return lhs.getTime() > rhs.getTime() ? -1
                        : lhs.getTime() < rhs.getTime() ? 1 : 0;
            }
        });
        mAdapter.notifyDataSetChanged();

        // Clear-all is only offered when there is history to clear.
        if (mReminds.size() == 0) {
            clearAllTextView.setVisibility(View.GONE);
        } else {
            clearAllTextView.setVisibility(View.VISIBLE);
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
            // Ids come from each RemindInfo's hashCode instead of its position.
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A row is inflated only when no recycled view is offered; its child views are cached
            // in the tag so later binds skip findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_remind_history, null);
                viewHolder = new ViewHolder();
                viewHolder.markView = convertView.findViewById(R.id.v_mark);
                viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.tv_title);
                viewHolder.timeTextView = (TextView) convertView.findViewById(R.id.tv_time);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            RemindInfo remind = mReminds.get(position);
            viewHolder.titleTextView.setText(remind.getTitle());
            // getTime is in seconds, while the date formatters take milliseconds, so 90 becomes
            // 90000.
            long time = remind.getTime() * 1000L;
            // Row text is the date string from CommonUtils, a space, then HH:mm.
            viewHolder.timeTextView.setText(CommonUtils.getRemindDateString(time) + " " + mFormat.format(time));

            return convertView;
        }

        private class ViewHolder {
            public View markView;
            public TextView titleTextView, timeTextView;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result other than RESULT_OK leaves the list untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQ_CODE_EDIT_REMIND: {
                    boolean modify = data.getBooleanExtra("modify", false);
                    boolean delete = data.getBooleanExtra("delete", false);
                    if (modify || delete) {
                        // Refills from ClientManager's current completed reminders without a
                        // reload, and marks the screen modified so the caller refreshes too.
                        refreshReminds(ClientManager.getIntance().getCompletedReminds());
                        mModified = true;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }
}
