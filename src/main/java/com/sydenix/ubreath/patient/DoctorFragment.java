/*
 * Shows the patient's own doctors, joined chat groups and recommended doctors as a three-section
 * expandable list, and opens a detail or chat screen when a row is tapped. onCreateView fills the
 * three lists from the cached data in ClientManager, then starts a network reload if the last one
 * was more than ten seconds ago. A pull on the list header, or any group change reported by the
 * chat SDK, posts a Handler message that leads to tryRefreshData. Each of the three loads re-sorts
 * its list by first-letter index and calls setUpView. DoctorsAdapter reads the three shared lists
 * directly, so any change to them must be followed by setUpView.
 */
package com.sydenix.ubreath.patient;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.easemob.EMGroupChangeListener;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMGroupManager;
import com.sydenix.ubreath.patient.actconsule.EaseConsuleActivity;
import com.sydenix.ubreath.patient.actshouye.NewDoctorDetailsActivity;
import com.sydenix.ubreath.patient.actshouye.NewGroupRecommendActivity;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.CommonCallback;
import com.sydenix.ubreath.patient.core.DoctorInfoManager;
import com.sydenix.ubreath.patient.core.HttpClientManager;
import com.sydenix.ubreath.patient.core.data.DoctorInfo;
import com.sydenix.ubreath.patient.core.data.GroupInfo;
import com.sydenix.ubreath.patient.util.FirstLetterUtils;
import com.sydenix.ubreath.patient.util.GroupImageViewLoader;
import com.sydenix.ubreath.patient.util.StateCode;
import com.sydenix.ubreath.patient.widget.Pull2LoadExpandableListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The three lists are owned by the fragment and handed to no one; the adapter reads them in place,
 * so sizes and section positions are recomputed on every adapter call.
 */
public class DoctorFragment extends Fragment {
    /**
     * Both message types lead to the same full refresh; they differ only in who sends them: the
     * pull-to-refresh header, or the delayed group-change notice.
     */
    private static final int MSG_TYPE_REFRESH_DATA = 1;
    private static final int MSG_TYPE_GROUP_REFRESHED = 2;
    /**
     * Request code for the group chat screen; onActivityResult only reacts to this code, and only
     * when the chat returns RESULT_OK.
     */
    private static final int REQ_CODE_GROUP_CHAT = 1;
    private View mView;

    private Pull2LoadExpandableListView doctorsListView;
    private DoctorsAdapter mAdapter;
    private ProgressBar waittingProgressBar;

    private List<DoctorInfo> mMyDoctors = new ArrayList<>();
    private List<GroupInfo> mMyGroups = new ArrayList<>();
    private List<DoctorInfo> mRecommendDoctors = new ArrayList<>();
    /**
     * Static, so it outlives this fragment instance and is shared by every instance in the
     * process; its starting value of 0 makes the first initData always refresh.
     */
    private static long mLastRefreshTime = 0;//上次刷新的时间（毫秒）

    private EMGroupChangeListener mEMGroupChangeListener;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment, so
     * tryRefreshData, which touches views, runs on that thread even when a message comes from an
     * SDK callback.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TYPE_REFRESH_DATA:
                case MSG_TYPE_GROUP_REFRESHED:
                    tryRefreshData();
                    break;
            }
        }
    };

    /**
     * The init calls must keep this order: initView creates the list and adapter that the later
     * calls use. initData may also reach setUpView, which expands groups on the list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_doctor, container, false);
        initView();
        initOnAction();
        initData();
        initListener();
        View v_status = mView.findViewById(R.id.v_status);//状态栏 view
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) v_status.getLayoutParams();
        // From API 19 the spacer view is sized to the system status_bar_height dimension so the
        // content starts below the status bar; on older versions the spacer is hidden instead.
        if (Build.VERSION.SDK_INT >= 19) {
            int identifier = getResources().getIdentifier("status_bar_height", "dimen", "android");
            layoutParams.height = getResources().getDimensionPixelSize(identifier);
            v_status.setLayoutParams(layoutParams);
        } else {
            v_status.setVisibility(View.GONE);
        }
        return mView;
    }

    /**
     * Unregisters the group listener that initListener added in onCreateView, so group events stop
     * posting refresh messages to this fragment's handler.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        deinitListener();
    }

    private void initView() {
        doctorsListView = (Pull2LoadExpandableListView) mView.findViewById(R.id.lv_doctor);
        waittingProgressBar = (ProgressBar) mView.findViewById(R.id.pb_waitting);
        mAdapter = new DoctorsAdapter();
        doctorsListView.setAdapter(mAdapter);
        // The list and the adapter are created together here; every later use of mAdapter or
        // doctorsListView depends on this running first.
        doctorsListView.setPullMode(2);
    }

    private void initOnAction() {
        // The click is routed by child type, not by section position, because the sections shift
        // when the patient has no own doctors.
        doctorsListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                Intent intent;
                switch (mAdapter.getChildType(groupPosition, childPosition)) {
                    case DoctorsAdapter.CHILD_TYPE_MY_DOCTORS:
                        intent = new Intent(getActivity(), NewDoctorDetailsActivity.class);
                        intent.putExtra("doc_id", ((DoctorInfo) mAdapter.getChild(groupPosition, childPosition)).getId());
                        startActivity(intent);
                        break;
                    case DoctorsAdapter.CHILD_TYPE_MY_GROUPS:
                        intent = new Intent(getActivity(), EaseConsuleActivity.class);
                        // The chat screen is opened for a result so that onActivityResult can
                        // reload the group list when the patient comes back.
                        intent.putExtra("chatType", 2);
                        intent.putExtra("userId",
                                ((GroupInfo)mAdapter.getChild(groupPosition, childPosition)).getHuanxin_id());
                        startActivityForResult(intent, REQ_CODE_GROUP_CHAT);
                        break;
                    case DoctorsAdapter.CHILD_TYPE_RECOMMEND_DOCTORS:
                        intent = new Intent(getActivity(), NewDoctorDetailsActivity.class);
                        intent.putExtra("doc_id", ((DoctorInfo) mAdapter.getChild(groupPosition, childPosition)).getId());
                        startActivity(intent);
                        break;
                    // The extra row at the end of "my groups" has no data object behind it;
                    // tapping it opens the group recommendation screen.
                    case DoctorsAdapter.CHILD_TYPE_RECOMMDN_GROUPS:
                        intent = new Intent(getActivity(), NewGroupRecommendActivity.class);
                        startActivity(intent);
                        break;
                }
                // Returning true tells the list the click has been handled.
                return true;
            }
        });
        // Consuming every group click stops the list from collapsing a section; together with
        // setUpView, which expands every group, the sections stay open.
        doctorsListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        // A released header posts a message instead of refreshing at once; unlike initData, this
        // path has no ten-second check, so each pull reloads all three lists.
        doctorsListView.setOnPull2RefreshListener(new Pull2LoadExpandableListView.OnPull2RefreshListener() {
            @Override
            public void onPullHeaderReleased() {
                Message msg = new Message();
                msg.what = MSG_TYPE_REFRESH_DATA;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onPullFooterReleased() {

            }
        });
    }

    /**
     * Cached data is shown first so the list is filled at once. The network reload only runs if
     * the last one started more than 10000 ms ago. Example: a new fragment 4000 ms after a refresh
     * gives 4000 > 10000, false, so it keeps the cached lists.
     */
    private void initData() {
        refreshMyDoctors(ClientManager.getIntance().getMyDoctors());
        refreshMyGroups(ClientManager.getIntance().getMyGroupList());
        // getRecommendDoctors is called with null here; what the argument selects is up to
        // ClientManager.
        refreshRecommandDoctors(ClientManager.getIntance().getRecommendDoctors(null));
        if (System.currentTimeMillis() - mLastRefreshTime > 10000 ) {
            tryRefreshData();
        }
    }

    /**
     * Each group event (invitation, application, acceptance, decline, removal, destroy) posts a
     * refresh 3000 ms later. A burst of events within that window posts one message per event, and
     * each one runs a full reload.
     */
    private void initListener() {
        mEMGroupChangeListener = new EMGroupChangeListener() {
            private void sendGroupChangedMessage() {
                Message msg = new Message();
                msg.what = MSG_TYPE_GROUP_REFRESHED;
                mHandler.sendMessageDelayed(msg, 3000);
            }
            @Override
            public void onInvitationReceived(String s, String s1, String s2, String s3) {
                sendGroupChangedMessage();
            }

            @Override
            public void onApplicationReceived(String s, String s1, String s2, String s3) {
                sendGroupChangedMessage();
            }

            @Override
            public void onApplicationAccept(String s, String s1, String s2) {
                sendGroupChangedMessage();
            }

            @Override
            public void onApplicationDeclined(String s, String s1, String s2, String s3) {
                sendGroupChangedMessage();
            }

            @Override
            public void onInvitationAccpted(String s, String s1, String s2) {
                sendGroupChangedMessage();
            }

            @Override
            public void onInvitationDeclined(String s, String s1, String s2) {
                sendGroupChangedMessage();
            }

            @Override
            public void onUserRemoved(String s, String s1) {
                sendGroupChangedMessage();
            }

            @Override
            public void onGroupDestroy(String s, String s1) {
                sendGroupChangedMessage();
            }
        };
        // The listener is registered here and removed only in onDestroy, so it stays active while
        // the fragment's view is torn down and rebuilt.
        EMGroupManager.getInstance().addGroupChangeListener(mEMGroupChangeListener);
        EMChat.getInstance().setAppInited();
    }

    private void deinitListener() {
        EMGroupManager.getInstance().removeGroupChangeListener(mEMGroupChangeListener);
    }

    /**
     * Stamps the time before the loads start, so initData calls within the next ten seconds skip
     * the reload. The three loads are started one after another and each finishes on its own.
     * Whichever callback returns first hides the progress bar and ends the header animation.
     */
    private void tryRefreshData() {
        mLastRefreshTime = System.currentTimeMillis();
        waittingProgressBar.setVisibility(View.VISIBLE);
        loadMyDoctors();
        loadMyGroups();
        loadRecommendDoctors();
    }

    /**
     * On success the list is read back from ClientManager's cache rather than from the callback,
     * since CommonCallback carries no data. On error the state code is passed to
     * StateCode.alertError with the hosting activity.
     */
    private void loadMyDoctors() {
        ClientManager.getIntance().loadMyDoctors(new CommonCallback() {
            @Override
            public void onSuccess() {
                waittingProgressBar.setVisibility(View.GONE);
                refreshMyDoctors(ClientManager.getIntance().getMyDoctors());
                doctorsListView.finishLoadingHeader();
            }

            @Override
            public void onError(String state) {
                waittingProgressBar.setVisibility(View.GONE);
                StateCode.alertError(state, getActivity());
                doctorsListView.finishLoadingHeader();
            }
        });
    }

    /**
     * Also used by onActivityResult after a group chat, so a return from the chat reloads only the
     * groups and leaves the other two lists and mLastRefreshTime as they were.
     */
    private void loadMyGroups() {
        ClientManager.getIntance().loadMyGroupList(new CommonCallback() {
            @Override
            public void onSuccess() {
                waittingProgressBar.setVisibility(View.GONE);
                refreshMyGroups(ClientManager.getIntance().getMyGroupList());
                doctorsListView.finishLoadingHeader();
            }

            @Override
            public void onError(String state) {
                waittingProgressBar.setVisibility(View.GONE);
                StateCode.alertError(state, getActivity());
                doctorsListView.finishLoadingHeader();
            }
        });
    }

    /**
     * This callback hands over the loaded list directly, unlike the other two loads, which re-read
     * the ClientManager cache.
     */
    private void loadRecommendDoctors() {
        ClientManager.getIntance().loadRecommendDoctors(new DoctorInfoManager.DoctorInfoCallback() {
            @Override
            public void callback(List<DoctorInfo> doctors) {
                waittingProgressBar.setVisibility(View.GONE);
                refreshRecommandDoctors(doctors);
                doctorsListView.finishLoadingHeader();
            }

            @Override
            public void onFailed(String state) {
                waittingProgressBar.setVisibility(View.GONE);
                StateCode.alertError(state, getActivity());
                doctorsListView.finishLoadingHeader();
            }
        });
    }

    /**
     * The identity check matters when the caller passes mMyDoctors itself: clearing it first would
     * empty the source, and addAll would then copy nothing. A null argument is not accepted,
     * because addAll would throw NullPointerException.
     */
    private synchronized void refreshMyDoctors(List<DoctorInfo> doctors) {
        if (mMyDoctors != doctors) {
            mMyDoctors.clear();
            mMyDoctors.addAll(doctors);
        }

        // Sorts ascending by FirstLetterUtils index of the name; for index 3 against index 1 the
        // comparator returns 1, so the first doctor goes after the second. Collections.sort is
        // stable, so doctors with equal indexes keep their loaded order.
        Collections.sort(mMyDoctors, new Comparator<DoctorInfo>() {
            @Override
            public int compare(DoctorInfo lhs, DoctorInfo rhs) {
                int lfirstLetter = FirstLetterUtils.getFirstLetterIndex(lhs.getName());
                int rfirstLetter = FirstLetterUtils.getFirstLetterIndex(rhs.getName());
                return lfirstLetter > rfirstLetter ? 1 : (lfirstLetter < rfirstLetter ? -1 : 0);
            }
        });
        setUpView();
    }

    /**
     * Same copy, sort and redraw as refreshMyDoctors, but keyed on the group name; the same
     * identity check keeps a self-passed list from being cleared.
     */
    private synchronized void refreshMyGroups(List<GroupInfo> groups) {
        if (mMyGroups != groups) {
            mMyGroups.clear();
            mMyGroups.addAll(groups);
        }

        Collections.sort(mMyGroups, new Comparator<GroupInfo>() {
            @Override
            public int compare(GroupInfo lhs, GroupInfo rhs) {
                int lfirstLetter = FirstLetterUtils.getFirstLetterIndex(lhs.getGroupName());
                int rfirstLetter = FirstLetterUtils.getFirstLetterIndex(rhs.getGroupName());
                return lfirstLetter > rfirstLetter ? 1 : (lfirstLetter < rfirstLetter ? -1 : 0);
            }
        });
        setUpView();
    }

    /**
     * Same as refreshMyDoctors, applied to the recommended list; a section with no doctors
     * disappears from the adapter on the next setUpView.
     */
    private synchronized void refreshRecommandDoctors(List<DoctorInfo> doctors) {
        if (mRecommendDoctors != doctors) {
            mRecommendDoctors.clear();
            mRecommendDoctors.addAll(doctors);
        }

        Collections.sort(mRecommendDoctors, new Comparator<DoctorInfo>() {
            @Override
            public int compare(DoctorInfo lhs, DoctorInfo rhs) {
                int lfirstLetter = FirstLetterUtils.getFirstLetterIndex(lhs.getName());
                int rfirstLetter = FirstLetterUtils.getFirstLetterIndex(rhs.getName());
                return lfirstLetter > rfirstLetter ? 1 : (lfirstLetter < rfirstLetter ? -1 : 0);
            }
        });
        setUpView();
    }

    /**
     * notifyDataSetChanged must come before the expand loop, so that getGroupCount reflects the
     * new list sizes. Expanding every group after each change keeps newly appearing sections open.
     */
    private synchronized void setUpView() {
        mAdapter.notifyDataSetChanged();
        for (int i=0 ; i<mAdapter.getGroupCount(); ++i) {
            doctorsListView.expandGroup(i);
        }
    }

    /**
     * Only a RESULT_OK return from the group chat triggers a reload; a cancelled or other result
     * leaves the list untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQ_CODE_GROUP_CHAT:
                loadMyGroups();
                break;
        }
    }

    /**
     * A one-row adapter whose single item, item id source and row view are all doctorsListView
     * itself; the id is the list view's hashCode.
     */
    private class PullReleaseAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return doctorsListView;
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return doctorsListView;
        }
    }

    /**
     * Sections are numbered 0 to 2 and child rows 3 to 6. The list requires each child type to lie
     * between 0 and getChildTypeCount() minus 1, which is why CHILD_TYPE_COUNT is 7 rather than 4.
     */
    private class DoctorsAdapter extends BaseExpandableListAdapter{
        private static final int GROUP_TYPE_MY_DOCTORS = 0;
        private static final int GROUP_TYPE_MY_GROUPS = 1;
        private static final int GROUP_TYPE_RECOMMEND_DOCTORS = 2;
        private static final int GROUP_TYPE_COUNT = 3;

        private static final int CHILD_TYPE_MY_DOCTORS = 3;
        private static final int CHILD_TYPE_MY_GROUPS = 4;
        private static final int CHILD_TYPE_RECOMMEND_DOCTORS = 5;
        private static final int CHILD_TYPE_RECOMMDN_GROUPS = 6;
        private static final int CHILD_TYPE_COUNT = 7;

        /**
         * Only the "my groups" section is always counted; the other two appear only when their
         * list has entries. Example: no own doctors and 5 recommended gives 0 + 1 + 1 = 2
         * sections.
         */
        @Override
        public int getGroupCount() {
            int count = 0;
            if (mMyDoctors.size() > 0) {
                ++count;
            }
            // "my groups" is always shown
            ++count;
            if (mRecommendDoctors.size() > 0) {
                ++count;
            }
            return count;
        }

        /**
         * "My groups" has one row more than the group list, for the trailing recommendation entry;
         * with 3 groups it reports 4 children, and child 3 is that entry.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            switch (getGroupType(groupPosition)) {
                case GROUP_TYPE_MY_DOCTORS:
                    return mMyDoctors.size();
                case GROUP_TYPE_MY_GROUPS:
                    return mMyGroups.size()+1;
                case GROUP_TYPE_RECOMMEND_DOCTORS:
                    return mRecommendDoctors.size();
            }
            return 0;
        }

        /**
         * The returned strings only feed getGroupId through hashCode; nothing shown displays them.
         */
        @Override
        public Object getGroup(int groupPosition) {
            switch (getGroupType(groupPosition)) {
                case GROUP_TYPE_MY_DOCTORS:
                    return "my_doctors";
                case GROUP_TYPE_MY_GROUPS:
                    return "my_groups";
                case GROUP_TYPE_RECOMMEND_DOCTORS:
                    return "recommend_doctors";
            }
            return "";
        }

        /**
         * Rows map straight onto list indexes within their section. The trailing row of "my
         * groups" returns a fixed string, because it has no GroupInfo. Callers must check
         * getChildType before casting, as the click listener does.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            switch (getGroupType(groupPosition)) {
                case GROUP_TYPE_MY_DOCTORS:
                    return mMyDoctors.get(childPosition);
                case GROUP_TYPE_MY_GROUPS:
                    if (childPosition < mMyGroups.size()) {
                        return mMyGroups.get(childPosition);
                    } else {
                        return "recommnd_groups";
                    }
                case GROUP_TYPE_RECOMMEND_DOCTORS:
                    return mRecommendDoctors.get(childPosition);
            }
            return "";
        }

        /**
         * Ids come from hashCodes of the labels or data objects. hasStableIds returns false, so
         * the list does not rely on them across data changes.
         */
        @Override
        public long getGroupId(int groupPosition) {
            return getGroup(groupPosition).hashCode();
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return getChild(groupPosition, childPosition).hashCode();
        }

        @Override
        public int getGroupTypeCount() {
            return GROUP_TYPE_COUNT;
        }

        @Override
        public int getChildTypeCount() {
            return CHILD_TYPE_COUNT;
        }

        /**
         * Converts a visible position into a section type, following the same hiding rule as
         * getGroupCount. With own doctors present, positions 0, 1 and 2 are doctors, groups and
         * recommendations. With none, 0 is groups and 1 is recommendations. Any other position
         * falls back to GROUP_TYPE_MY_DOCTORS.
         */
        @Override
        public int getGroupType(int groupPosition) {
            // without own doctors the "my doctors" group is hidden and the rest move up
            if (mMyDoctors.size() == 0) {
                switch (groupPosition) {
                    case 0:
                        return GROUP_TYPE_MY_GROUPS;
                    case 1:
                        return GROUP_TYPE_RECOMMEND_DOCTORS;
                }
            } else {
                switch (groupPosition) {
                    case 0:
                        return GROUP_TYPE_MY_DOCTORS;
                    case 1:
                        return GROUP_TYPE_MY_GROUPS;
                    case 2:
                        return GROUP_TYPE_RECOMMEND_DOCTORS;
                }
            }
            return GROUP_TYPE_MY_DOCTORS;
        }

        /**
         * Inside "my groups", an index equal to mMyGroups.size() is the trailing recommendation
         * row. Example: with 2 groups, children 0 and 1 are CHILD_TYPE_MY_GROUPS, and child 2 is
         * CHILD_TYPE_RECOMMDN_GROUPS.
         */
        @Override
        public int getChildType(int groupPosition, int childPosition) {
            switch (getGroupType(groupPosition)) {
                case GROUP_TYPE_MY_DOCTORS:
                    return CHILD_TYPE_MY_DOCTORS;
                case GROUP_TYPE_MY_GROUPS:
                    if (childPosition < mMyGroups.size()) {
                        return CHILD_TYPE_MY_GROUPS;
                    } else {
                        return CHILD_TYPE_RECOMMDN_GROUPS;
                    }
                case GROUP_TYPE_RECOMMEND_DOCTORS:
                default:
                    return CHILD_TYPE_RECOMMEND_DOCTORS;
            }
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * The inflated header and its holder are reused through the view tag; icon and title are
         * set on every call because a recycled header may belong to another section.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupItemViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.groupitem_doctor, null);
                viewHolder = new GroupItemViewHolder();
                viewHolder.iconImageView = (ImageView) convertView.findViewById(R.id.iv_icon);
                viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.tv_title);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (GroupItemViewHolder) convertView.getTag();
            }
            switch (getGroupType(groupPosition)) {
                case GROUP_TYPE_MY_DOCTORS:
                    viewHolder.iconImageView.setImageResource(R.drawable.icon_mydoctor);
                    viewHolder.titleTextView.setText("我的医生");
                    break;
                case GROUP_TYPE_MY_GROUPS:
                    viewHolder.iconImageView.setImageResource(R.drawable.icon_mygroup);
                    viewHolder.titleTextView.setText("我的群组");
                    break;
                case GROUP_TYPE_RECOMMEND_DOCTORS:
                    viewHolder.iconImageView.setImageResource(R.drawable.icon_recommddoctor);
                    viewHolder.titleTextView.setText("推荐医生");
                    break;
            }

            return convertView;
        }

        /**
         * Picks the row builder by child type. Since the list recycles rows per type, each builder
         * only receives convertViews it made itself, so the tag casts in the builders match.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            switch (getChildType(groupPosition, childPosition)) {
                case CHILD_TYPE_MY_DOCTORS:
                    convertView = getMyDoctorsView(groupPosition, childPosition, isLastChild, convertView, parent);
                    break;
                case CHILD_TYPE_MY_GROUPS:
                    convertView = getMyGroupView(groupPosition, childPosition, isLastChild, convertView, parent);
                    break;
                case CHILD_TYPE_RECOMMEND_DOCTORS:
                    convertView = getRecommandDoctorView(groupPosition, childPosition, isLastChild, convertView, parent);
                    break;
                case CHILD_TYPE_RECOMMDN_GROUPS:
                    convertView = getRecommandGroupView(groupPosition, childPosition, isLastChild, convertView, parent);
                    break;
            }
            return convertView;
        }

        /**
         * Every child is selectable; ExpandableListView treats non-selectable children as
         * disabled, and the click listener would not fire for them.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * The avatar view and the name view are both handed to the ClientManager loader under the
         * key "doctor_" plus the doctor id; this method never sets the name text itself. The
         * second line joins position and department with two spaces.
         */
        private View getMyDoctorsView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            MyDoctorViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_my_doctor, null);
                viewHolder = new MyDoctorViewHolder();
                viewHolder.avatarImageView = (ImageView) convertView.findViewById(R.id.iv_avatar);
                viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.tv_doctor_name);
                viewHolder.departmentPositonTextView = (TextView) convertView.findViewById(R.id.tv_department_position);
                viewHolder.hospitalTextView = (TextView) convertView.findViewById(R.id.tv_hospital);
                viewHolder.splitEndView = convertView.findViewById(R.id.v_split_end);
                viewHolder.splitMiddleView = convertView.findViewById(R.id.v_split_middle);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (MyDoctorViewHolder) convertView.getTag();
            }

            DoctorInfo doctor = mMyDoctors.get(childPosition);
            ClientManager.with(DoctorFragment.this.getActivity())
                    .client(HttpClientManager.getInstance().getClient())
                    .key("doctor_" + doctor.getId())
                    .avatar(viewHolder.avatarImageView)
                    .into(viewHolder.nameTextView);
            viewHolder.departmentPositonTextView.setText(doctor.getPosition() + "  " + doctor.getDepartment());
            viewHolder.hospitalTextView.setText(doctor.getHospital());
            // Both separators are set on every call, because a recycled row may have been the last
            // row before. The last row shows the end separator and the others show the middle one.
            if (isLastChild) {
                viewHolder.splitEndView.setVisibility(View.VISIBLE);
                viewHolder.splitMiddleView.setVisibility(View.GONE);
            } else {
                viewHolder.splitEndView.setVisibility(View.GONE);
                viewHolder.splitMiddleView.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        /**
         * Only reached for indexes below mMyGroups.size(), since getChildType sends the trailing
         * row elsewhere. The group avatar is built by GroupImageViewLoader from the group's photo
         * key, id and photos.
         */
        private View getMyGroupView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            MyGroupViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_my_group, null);
                viewHolder = new MyGroupViewHolder();
                viewHolder.avatarImageView = (ImageView) convertView.findViewById(R.id.iv_avatar);
                viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.peopleTextView = (TextView) convertView.findViewById(R.id.tv_people);
                viewHolder.doctorsTextView = (TextView) convertView.findViewById(R.id.tv_doctors);
                viewHolder.splitEndView = convertView.findViewById(R.id.v_split_end);
                viewHolder.splitMiddleView = convertView.findViewById(R.id.v_split_middle);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (MyGroupViewHolder) convertView.getTag();
            }

            GroupInfo group = mMyGroups.get(childPosition);
            GroupImageViewLoader.with(DoctorFragment.this.getActivity())
                    .client(HttpClientManager.getInstance().getClient())
                    .key(group.getPhotoKey())
                    .avatars(group.getGroupId(), group.getPhotos())
                    .into(viewHolder.avatarImageView);
            viewHolder.nameTextView.setText(group.getGroupName());
            // Shows member count over maximum, for example 12 members of 50 gives "12/50".
            viewHolder.peopleTextView.setText(group.getMemberCount() + "/" + group.getMaxCount());
            // Doctor names are joined with a space after each one, and trim drops the last space.
            // Example: two doctors give "A B " and then "A B"; a group with no doctors shows an
            // empty line.
            StringBuilder doctorStrBuilder = new StringBuilder();
            for (int i=0; i<group.getDoctorCount(); ++i) {
                doctorStrBuilder.append(group.getDoctor(i)).append(" ");
            }
            viewHolder.doctorsTextView.setText(doctorStrBuilder.toString().trim());
            if (isLastChild) {
                viewHolder.splitEndView.setVisibility(View.VISIBLE);
                viewHolder.splitMiddleView.setVisibility(View.GONE);
            } else {
                viewHolder.splitEndView.setVisibility(View.GONE);
                viewHolder.splitMiddleView.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        /**
         * Reuses the layout of the "my doctors" rows but tags it with RecommandDoctorViewHolder.
         * The separate holder class keeps the binding in line with the recommended list; the
         * content is filled exactly as in getMyDoctorsView.
         */
        private View getRecommandDoctorView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            RecommandDoctorViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_my_doctor, null);
                viewHolder = new RecommandDoctorViewHolder();
                viewHolder.avatarImageView = (ImageView) convertView.findViewById(R.id.iv_avatar);
                viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.tv_doctor_name);
                viewHolder.departmentPositonTextView = (TextView) convertView.findViewById(R.id.tv_department_position);
                viewHolder.hospitalTextView = (TextView) convertView.findViewById(R.id.tv_hospital);
                viewHolder.splitEndView = convertView.findViewById(R.id.v_split_end);
                viewHolder.splitMiddleView = convertView.findViewById(R.id.v_split_middle);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (RecommandDoctorViewHolder) convertView.getTag();
            }

            DoctorInfo doctor = mRecommendDoctors.get(childPosition);
            ClientManager.with(DoctorFragment.this.getActivity())
                    .client(HttpClientManager.getInstance().getClient())
                    .key("doctor_" + doctor.getId())
                    .avatar(viewHolder.avatarImageView)
                    .into(viewHolder.nameTextView);
            viewHolder.departmentPositonTextView.setText(doctor.getPosition() + "  " + doctor.getDepartment());
            viewHolder.hospitalTextView.setText(doctor.getHospital());
            if (isLastChild) {
                viewHolder.splitEndView.setVisibility(View.VISIBLE);
                viewHolder.splitMiddleView.setVisibility(View.GONE);
            } else {
                viewHolder.splitEndView.setVisibility(View.GONE);
                viewHolder.splitMiddleView.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        /**
         * The recommendation entry is a fixed layout with no data to bind, so a recycled row is
         * returned unchanged.
         */
        private View getRecommandGroupView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                return convertView == null ? LayoutInflater.from(getActivity()).inflate(R.layout.listitem_recommand_new, null) : convertView;
        }

        private class GroupItemViewHolder {
            public ImageView iconImageView;
            public TextView titleTextView;
        }

        private class MyDoctorViewHolder {
            public ImageView avatarImageView;
            public TextView nameTextView;
            public TextView departmentPositonTextView;
            public TextView hospitalTextView;
            public View splitEndView;
            public View splitMiddleView;
        }
        /**
         * Adds no fields; it exists only as a separate holder class for recommended doctor rows,
         * which share the "my doctors" layout.
         */
        private class RecommandDoctorViewHolder extends MyDoctorViewHolder {

        }

        private class MyGroupViewHolder {
            public ImageView avatarImageView;
            public TextView nameTextView;
            public TextView peopleTextView;
            public TextView doctorsTextView;
            public View splitMiddleView;
            public View splitEndView;
        }
    }
}
