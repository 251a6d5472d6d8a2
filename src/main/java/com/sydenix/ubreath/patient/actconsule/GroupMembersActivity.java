/*
 * Shows every member of a consultation group in an ExpandableListView with three fixed groups: a
 * search entry at position 0, doctors at 1 and patients at 2. initData finds the group first among
 * the user's own groups and then among recommended groups. It shows cached members directly, and
 * fetches members only when none are cached, reporting fetch errors through StateCode.
 * refreshGroupMembers splits members by the "doctor_" id prefix, sorts both lists by first-letter
 * index, refreshes the adapter and puts the total count in the title. Tapping the search group
 * opens SearchMembersActivity for the same group. Child rows are not selectable and show a letter
 * header only where the first letter changes.
 */
package com.sydenix.ubreath.patient.actconsule;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.CommonCallback;
import com.sydenix.ubreath.patient.core.data.GroupInfo;
import com.sydenix.ubreath.patient.core.data.GroupInfo.GroupMemberInfo;
import com.sydenix.ubreath.patient.util.FirstLetterUtils;
import com.sydenix.ubreath.patient.util.StateCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 咨询群组成员界面
 */
public class GroupMembersActivity extends BaseActivity {

    private ImageView backImageView;
    private TextView titleTextView;
    private ExpandableListView membersListView;

    private GroupMembersAdapter mAdapter;

    private GroupInfo mGroup;
    /**
     * These lists are filled by refreshGroupMembers and read directly by GroupMembersAdapter for
     * groups 1 and 2.
     */
    private List<GroupMemberInfo> mDoctors = new ArrayList<GroupInfo.GroupMemberInfo>();
    private List<GroupMemberInfo> mPatients = new ArrayList<GroupInfo.GroupMemberInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_members);
        // initView creates and attaches the adapter before initData, because refreshGroupMembers
        // calls mAdapter.notifyDataSetChanged.
        initView();
        initOnAction();
        initData();
    }

    private void initView() {
        backImageView = (ImageView) findViewById(R.id.iv_back);
        titleTextView = (TextView) findViewById(R.id.tv_title);
        membersListView = (ExpandableListView) findViewById(R.id.lv_group_members);

        mAdapter = new GroupMembersAdapter();
        membersListView.setAdapter(mAdapter);
        // getGroupCount is always 3, so all three groups are expanded here, even before any
        // members are loaded.
        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
            membersListView.expandGroup(i);
        }
    }

    private void initOnAction() {
        backImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });

        membersListView.setOnGroupClickListener(new OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                    long id) {
                // Returning true for group 0 consumes the click, so the list does not toggle it.
                // Groups 1 and 2 return false and expand or collapse normally.
                boolean isHandle = false;
                // the first group is the search entry
                if (groupPosition == 0) {
                    Intent searchIntent = new Intent(getBaseContext(), SearchMembersActivity.class);
                    // The group's own id is passed under the same "group_id" key this screen reads
                    // in initData.
                    searchIntent.putExtra("group_id", mGroup.getGroupId());
                    startActivity(searchIntent);
                    isHandle = true;
                }

                return isHandle;
            }
        });
    }

    private void initData() {
        String groupId = getIntent().getStringExtra("group_id");
        mGroup = ClientManager.getIntance().getMyGroupById(groupId);
        if (mGroup == null) {
            // The fallback to recommended groups lets this screen show groups the user has not
            // joined.
            mGroup = ClientManager.getIntance().getRecommendGroupById(groupId);
        }
        // The fetch happens only when the group has no cached members. On success the list is
        // re-read from mGroup rather than taken from the callback.
        if (mGroup.getGroupMembers().size() != 0) {
            refreshGroupMembers(mGroup.getGroupMembers());
        } else {
            ClientManager.getIntance().getGroupMembers(mGroup.getHuanxin_id(),
                    new CommonCallback() {
                        @Override
                        public void onSuccess() {
                            refreshGroupMembers(mGroup.getGroupMembers());
                        }

                        @Override
                        public void onError(String state) {
                            StateCode.alertError(state, getBaseContext());
                        }
                    });
        }

    }

    /**
     * Synchronized on the activity so overlapping calls cannot interleave the clearing and
     * refilling of the shared lists. Unlike the choose screen, the current user is not filtered
     * out.
     */
    private synchronized void refreshGroupMembers(List<GroupMemberInfo> members) {
        mDoctors.clear();
        mPatients.clear();
        for (int i = 0; i < members.size(); i++) {
            if (members.get(i).getHuanxinId().startsWith("doctor_")) {
                mDoctors.add(members.get(i));
            } else {
                mPatients.add(members.get(i));
            }
        }

        // The comparator subtracts first-letter indexes, so lower indexes sort first. The stable
        // Collections.sort keeps the original order among names with equal indexes, which keeps
        // rows with the same letter together for the header logic in getChildView.
        Collections.sort(mPatients, new Comparator<GroupMemberInfo>() {
            @Override
            public int compare(GroupMemberInfo lhs, GroupMemberInfo rhs) {
                return FirstLetterUtils.getFirstLetterIndex(lhs.getName())
                        - FirstLetterUtils.getFirstLetterIndex(rhs.getName());
            }
        });
        Collections.sort(mDoctors, new Comparator<GroupMemberInfo>() {
            @Override
            public int compare(GroupMemberInfo lhs, GroupMemberInfo rhs) {
                return FirstLetterUtils.getFirstLetterIndex(lhs.getName())
                        - FirstLetterUtils.getFirstLetterIndex(rhs.getName());
            }
        });
        mAdapter.notifyDataSetChanged();
        // The title counts every member passed in. For example, 3 doctors and 5 patients give
        // "全部成员(8)".
        titleTextView.setText("全部成员(" + members.size() + ")");
    }

    private class GroupMembersAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            // The group count is fixed, whether or not the doctor or patient lists are empty.
            return 3;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            int count = 0;
            switch (groupPosition) {
                case 0:
                    // The search group never has children; it acts only as a clickable header.
                    count = 0;
                    break;
                case 1:
                    count = mDoctors.size();
                    break;
                case 2:
                    count = mPatients.size();
                    break;
                default:
                    break;
            }

            return count;
        }

        @Override
        public Object getGroup(int groupPosition) {
            // These strings exist only to give each group a distinct object for getGroupId's
            // hashCode.
            String item = null;
            switch (groupPosition) {
                case 0:
                    item = "search";
                    break;
                case 1:
                    item = "doctor";
                    break;
                case 2:
                    item = "patient";
                    break;
                default:
                    break;
            }

            return item;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            Object item = null;
            switch (groupPosition) {
                case 0:
                    // A boxed Integer placeholder; it is never requested, because getChildrenCount
                    // returns 0 for group 0.
                    item = 0;
                    break;
                case 1:
                    item = mDoctors.get(childPosition);
                    break;
                case 2:
                    item = mPatients.get(childPosition);
                    break;
                default:
                    break;
            }

            return item;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Group ids come from the hashCode of the group's string. hasStableIds returns false,
            // so the list does not rely on them across data changes.
            return getGroup(groupPosition).hashCode();
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child ids are the member object's hashCode.
            return getChild(groupPosition, childPosition).hashCode();
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public int getGroupTypeCount() {
            return 2;
        }

        @Override
        public int getGroupType(int groupPosition) {
            // getGroupView dispatches on this value: 0 selects the search header, and any other
            // value selects the doctor/patient header layout.
            return groupPosition;
        }

        @Override
        public int getChildTypeCount() {
            return 3;
        }

        @Override
        public int getChildType(int groupPosition, int childPosition) {
            // Every child reports the same type, so all child rows share one recycling pool and
            // one layout, listitem_group_member.
            return 2;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {

            View groupView = null;
            switch (getGroupType(groupPosition)) {
                case 0:
                    groupView = getSearchGroupView(groupPosition, isExpanded, convertView, parent);
                    break;

                default:
                    groupView = getDoctorOrPatientGroupView(groupPosition, isExpanded, convertView,
                            parent);
                    break;
            }

            return groupView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            ChildViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getBaseContext()).inflate(
                        R.layout.listitem_group_member, null);
                viewHolder = new ChildViewHolder();
                viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.avatarImageView = (ImageView) convertView.findViewById(R.id.iv_avatar);
                viewHolder.firstLetterTextView = (TextView) convertView
                        .findViewById(R.id.tv_first_letter);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ChildViewHolder) convertView.getTag();
            }

            String huanxinId = null;
            String preFirstCharter = null;
            String firstCharter = null;
            switch (getGroupType(groupPosition)) {
                case 1:
                    huanxinId = mDoctors.get(childPosition).getHuanxinId();
                    // Each row is compared with the previous row's first letter in the same list.
                    // For example, names with letters a, a, b show the letter header on rows 0 and
                    // 2. Row 0 has no previous letter, so its header shows.
                    if (childPosition > 0) {
                        preFirstCharter = FirstLetterUtils.getFirstLetter(mDoctors.get(
                                childPosition - 1).getName());
                    }
                    firstCharter = FirstLetterUtils.getFirstLetter(mDoctors
                            .get(childPosition).getName());
                    break;

                case 2:
                    huanxinId = mPatients.get(childPosition).getHuanxinId();
                    if (childPosition > 0) {
                        preFirstCharter = FirstLetterUtils.getFirstLetter(mPatients.get(
                                childPosition - 1).getName());
                    }
                    firstCharter = FirstLetterUtils.getFirstLetter(mPatients
                            .get(childPosition).getName());
                    break;

                default:
                    break;
            }

            // A null first letter, which occurs for any group other than 1 or 2, hides the header,
            // as does a letter equal to the previous one. Otherwise the letter is shown in upper
            // case.
            if (firstCharter == null || firstCharter.equals(preFirstCharter)) {
                viewHolder.firstLetterTextView.setVisibility(View.GONE);
            } else {
                viewHolder.firstLetterTextView.setVisibility(View.VISIBLE);
                viewHolder.firstLetterTextView.setText(firstCharter.toUpperCase());
            }
            // Both the avatar and the name view are bound through ClientManager, keyed by the
            // member's huanxin id.
            ClientManager.getIntance().with(getBaseContext()).avatar(viewHolder.avatarImageView)
                    .key(huanxinId).into(viewHolder.nameTextView);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {

            // Children cannot be selected, and no child click listener is set, so member rows here
            // are display only.
            return false;
        }

        private View getSearchGroupView(int groupPositon, boolean isExpanded, View convertView,
                ViewGroup parent) {
            // The search header has no per-position data, so a recycled view is returned
            // unchanged.
            if (convertView == null) {
                convertView = LayoutInflater.from(getBaseContext()).inflate(
                        R.layout.groupitem_search, null);
            }
            return convertView;
        }

        private View getDoctorOrPatientGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            GroupViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getBaseContext()).inflate(
                        R.layout.groupitem_group_member, null);
                viewHolder = new GroupViewHolder();
                viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.tv_title);
                viewHolder.expandIconImageView = (ImageView) convertView
                        .findViewById(R.id.iv_expand_icon);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (GroupViewHolder) convertView.getTag();
            }

            // The header text includes the live list size. For example, 3 doctors show "医生 | 3",
            // and the text updates after notifyDataSetChanged.
            switch (groupPosition) {
                case 1:
                    viewHolder.titleTextView.setText("医生 | " + mDoctors.size());
                    break;

                case 2:
                    viewHolder.titleTextView.setText("患者 | " + mPatients.size());
                    break;
                default:
                    break;
            }

            // The icon follows the isExpanded state the list passes in, so it switches when the
            // user toggles the group.
            if (isExpanded) {
                viewHolder.expandIconImageView.setImageResource(R.drawable.icon_expanded);
            } else {
                viewHolder.expandIconImageView.setImageResource(R.drawable.icon_unexpand);
            }

            return convertView;
        }

        private class ChildViewHolder {
            public TextView nameTextView;
            public ImageView avatarImageView;
            public TextView firstLetterTextView;
        }

        private class GroupViewHolder {
            public TextView titleTextView;
            public ImageView expandIconImageView;
        }
    }
}
