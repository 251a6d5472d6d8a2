/*
 * Lists recommended groups in two sections, groups created by the patient's own doctors first and
 * all others after, and opens a group's detail screen on tap. loadRecommendGroups asks
 * ClientManager to fetch the groups. On success, setUpView reads the stored result back from
 * ClientManager, splits it into the two lists and refreshes the adapter. GroupsAdapter treats both
 * lists as one sequence: positions below the first list's size map into it and the rest are offset
 * into the second, with section titles and dividers drawn at the boundaries. Pulling the header
 * reloads the list, and the progress bar's visibility serves as the in-flight flag.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.CommonCallback;
import com.sydenix.ubreath.patient.core.HttpClientManager;
import com.sydenix.ubreath.patient.core.data.GroupInfo;
import com.sydenix.ubreath.patient.util.GroupImageViewLoader;
import com.sydenix.ubreath.patient.util.StateCode;
import com.sydenix.ubreath.patient.widget.Pull2LoadListView;

import java.util.ArrayList;
import java.util.List;

public class NewGroupRecommendActivity extends BaseActivity {

    private View backLayout;
    private Pull2LoadListView groupsListView;
    private ProgressBar waittingProgressBar;

    /**
     * Both lists are rebuilt on each load and keep the order in which ClientManager returned the
     * groups.
     */
    private List<GroupInfo> mMyDoctorsGroups = new ArrayList<GroupInfo>();
    private List<GroupInfo> mOtherGroups = new ArrayList<GroupInfo>();
    private GroupsAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_group_recommend);
        initView();
        initOnAction();
        initData();
    }

    private void initView() {
        backLayout = findViewById(R.id.ll_back);
        groupsListView = (Pull2LoadListView) findViewById(R.id.lv_groups);
        groupsListView.setPullMode(2);
        waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);
        mAdapter = new GroupsAdapter();
        // The adapter reads the two lists directly, so it shows nothing until setUpView fills them
        // and calls notifyDataSetChanged.
        groupsListView.setAdapter(mAdapter);
    }

    private void initOnAction() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });
        groupsListView.setOnPull2RefreshListener(new Pull2LoadListView.OnPull2RefreshListener() {
            @Override
            public void onPullFooterReleased() {

            }

            @Override
            public void onPullHeaderReleased() {
                loadRecommendGroups();
            }
        });
        groupsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has a header row before the adapter items
                int index = position - 1;
                // For example, the first group arrives as position 1 and becomes index 0; the
                // header (index -1) and any position past the last group are ignored.
                if (index >= 0 && index < mAdapter.getCount()) {
                    GroupInfo group = (GroupInfo) mAdapter.getItem(index);
                    Intent intent = new Intent(NewGroupRecommendActivity.this.getBaseContext(),
                            GroupRecommendDetailActivity.class);
                    intent.putExtra("group_id", group.getGroupId());
                    NewGroupRecommendActivity.this.startActivity(intent);
                }
            }
        });
    }

    private void initData() {
        loadRecommendGroups();
    }

    private synchronized void loadRecommendGroups() {
        // A visible progress bar means a request is already in flight, so a pull during loading
        // starts no second request. The header then stays in its loading state until the running
        // request finishes.
        if (waittingProgressBar.getVisibility() != View.VISIBLE) {
            waittingProgressBar.setVisibility(View.VISIBLE);
            ClientManager.getIntance().loadRecommendGroups(new CommonCallback() {
                @Override
                public void onSuccess() {
                    // Success and error both hide the bar and end the header's loading state, so
                    // the next pull can start a request.
                    waittingProgressBar.setVisibility(View.GONE);
                    groupsListView.finishLoadingHeader();
                    setUpView();
                }

                @Override
                public void onError(String state) {
                    waittingProgressBar.setVisibility(View.GONE);
                    groupsListView.finishLoadingHeader();
                    StateCode.alertError(state, NewGroupRecommendActivity.this.getBaseContext());
                }
            });
        }
    }

    private synchronized void setUpView() {
        // Reads ClientManager's stored list, since the callback carries no data.
        List<GroupInfo> groups = ClientManager.getIntance()
                .getRecommendGroups();
        // Clearing first makes a refresh replace the sections instead of appending duplicates to
        // them.
        mMyDoctorsGroups.clear();
        mOtherGroups.clear();
        for (int i = 0; i < groups.size(); i++) {
            GroupInfo group = groups.get(i);
            if (group.isMyDoctorsGroup()) {
                mMyDoctorsGroups.add(group);
            } else {
                mOtherGroups.add(group);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Presents the two lists as one list with two view types; all index mapping depends on
     * getItemViewType.
     */
    private class GroupsAdapter extends BaseAdapter {

        private static final int TYPE_MY_DOCTORS_GROUP = 0;
        private static final int TYPE_OTHER_RCMD_GROUP = 1;
        private static final int TYPE_COUNT = 2;

        @Override
        public int getCount() {
            return mMyDoctorsGroups.size() + mOtherGroups.size();
        }

        @Override
        public Object getItem(int position) {
            Object item = null;
            // With 2 doctor groups and 3 others, position 1 returns mMyDoctorsGroups.get(1), and
            // position 3 returns mOtherGroups.get(3 - 2), which is the second of the others.
            switch (getItemViewType(position)) {
                case TYPE_MY_DOCTORS_GROUP:
                    item = mMyDoctorsGroups.get(position);
                    break;
                default:
                    item = mOtherGroups.get(position - mMyDoctorsGroups.size());
                    break;
            }
            return item;
        }

        @Override
        public long getItemId(int position) {
            // Each item's id is the hashCode of its GroupInfo.
            return getItem(position).hashCode();
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            // Any position below the size of the doctor list belongs to that section; every later
            // position belongs to the other section.
            return position < mMyDoctorsGroups.size() ?
                    TYPE_MY_DOCTORS_GROUP : TYPE_OTHER_RCMD_GROUP;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // Both view types inflate the same layout, and the ViewHolder is cached in the view's
            // tag. A recycled row may come from either section, so the title and divider
            // visibility are reset on every call below.
            if (convertView == null) {
                convertView = LayoutInflater.from(
                        NewGroupRecommendActivity.this.getBaseContext())
                        .inflate(R.layout.listitem_recommend_group_new, null);
                viewHolder = new ViewHolder();
                viewHolder.titleLayout = convertView
                        .findViewById(R.id.ll_title);
                viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.tv_title);
                viewHolder.avatarImageView = (ImageView) convertView.findViewById(R.id.iv_avatar);
                viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.peopleTextView = (TextView) convertView.findViewById(R.id.tv_people);
                viewHolder.doctorsTextView = (TextView) convertView.findViewById(R.id.tv_doctors);
                viewHolder.splitEndView = convertView.findViewById(R.id.v_split_end);
                viewHolder.splitMiddleView = convertView.findViewById(R.id.v_split_middle);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            GroupInfo group = (GroupInfo) getItem(position);
            GroupImageViewLoader
                    .with(NewGroupRecommendActivity.this.getBaseContext())
                    .client(HttpClientManager.getInstance().getClient())
                    .key(group.getPhotoKey())
                    .avatars(group.getGroupId(), group.getPhotos())
                    .into(viewHolder.avatarImageView);

            viewHolder.nameTextView.setText(group.getGroupName());
            viewHolder.peopleTextView.setText(group.getMemberCount() + "/"
                    + group.getMaxCount());
            StringBuilder doctorsStrBuilder = new StringBuilder();
            for (int i = 0; i < group.getDoctorCount(); i++) {
                // Each doctor entry is appended with a trailing space.
                doctorsStrBuilder.append(group.getDoctor(i)).append(" ");
            }
            viewHolder.doctorsTextView.setText(doctorsStrBuilder.toString());

            // Show the section title only on the first item of each type
            final int itemType = getItemViewType(position);
            // With 2 doctor groups and 3 others, titles appear at position 0 (the doctor section)
            // and position 2 (where the type changes to other), and are hidden on the remaining
            // rows.
            if (position == 0 || itemType != getItemViewType(position - 1)) {
                switch (itemType) {
                    case TYPE_MY_DOCTORS_GROUP:
                        viewHolder.titleTextView.setText("您的医生创建的群组");
                        break;
                    case TYPE_OTHER_RCMD_GROUP:
                        viewHolder.titleTextView.setText("群组");
                        break;
                }
                viewHolder.titleLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.titleLayout.setVisibility(View.GONE);
            }

            // The end divider goes under the last row overall and under the last row of the doctor
            // section; with 2 doctor groups and 3 others, those are positions 1 and 4. An empty
            // doctor list never matches the second test, because position + 1 is at least 1.
            if (position + 1 == getCount()
                    || position + 1 == mMyDoctorsGroups.size()) {
                viewHolder.splitEndView.setVisibility(View.VISIBLE);
                viewHolder.splitMiddleView.setVisibility(View.GONE);
            } else {
                viewHolder.splitEndView.setVisibility(View.GONE);
                viewHolder.splitMiddleView.setVisibility(View.VISIBLE);
            }
            return convertView;
        }


        private class ViewHolder {
            public View titleLayout;
            public TextView titleTextView;
            public ImageView avatarImageView;
            public TextView nameTextView;
            public TextView peopleTextView;
            public TextView doctorsTextView;
            public View splitEndView;
            public View splitMiddleView;
        }
    }
}
