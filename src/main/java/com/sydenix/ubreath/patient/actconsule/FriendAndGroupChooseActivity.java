/*
 * Shows the user's doctors and groups as one list for picking a chat target, and returns the
 * choice to the caller. refreshFriends builds the full list from ClientManager, drops the entry
 * named by the "remove" extra and sorts by latest chat activity. refreshSearchResult filters that
 * list by the search text into mSearchList, which the adapter and the click handler both index. A
 * tap returns "huanxin_id", plus "is_group" for groups, as RESULT_OK.
 */
package com.sydenix.ubreath.patient.actconsule;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.HttpClientManager;
import com.sydenix.ubreath.patient.core.data.DoctorInfo;
import com.sydenix.ubreath.patient.core.data.GroupInfo;
import com.sydenix.ubreath.patient.util.GroupImageViewLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FriendAndGroupChooseActivity extends BaseActivity {
    private TextView cancelTextView;
    private EditText searchEdit;
    private ListView friendsListView;
    
    /**
     * Rows currently shown; adapter positions and click positions both index this list, so it must
     * only change together with notifyDataSetChanged.
     */
    private ArrayList<Object> mSearchList = new ArrayList<Object>();
    /**
     * Full candidate list mixing DoctorInfo and GroupInfo; every entry that is not a DoctorInfo is
     * cast to GroupInfo throughout.
     */
    private List<Object> mFriendList = new ArrayList<Object>();
    private FriendsAdapter mAdapter;
    private String mRemoveHuanxinId = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_and_group_choose);
        // Views and the adapter must exist before listeners attach and before initData, because
        // refreshSearchResult calls notifyDataSetChanged on mAdapter.
        initView();
        initOnAction();
        initData();
    }
    
    private void initView() {
        cancelTextView = (TextView) findViewById(R.id.tv_cancel);
        searchEdit = (EditText) findViewById(R.id.et_search);
        friendsListView = (ListView) findViewById(R.id.lv_friends);
        mAdapter = new FriendsAdapter();
        friendsListView.setAdapter(mAdapter);
    }
    
    private void initOnAction() {
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
                // Called after finish so the closing uses the back animation.
                overridePendingTransition(R.anim.backupin, R.anim.backupout);
            }
        });
        
        searchEdit.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // Each edit refilters the cached mFriendList; nothing is fetched again.
                refreshSearchResult();
            }
        });
        
        friendsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object o = mSearchList.get(position);
                Intent data = new Intent();
                if (o instanceof DoctorInfo) {
                    // A doctor's chat id is "doctor_" followed by the id, e.g. id 42 gives
                    // "doctor_42"; the same key is used for sorting and for the avatar lookup.
                    data.putExtra("huanxin_id", "doctor_" + ((DoctorInfo) o).getId());
                } else {
                    data.putExtra("huanxin_id", ((GroupInfo) o).getHuanxin_id());
                    // Only group picks carry "is_group"; for a doctor the extra is absent.
                    data.putExtra("is_group", true);
                }
                setResult(RESULT_OK, data);
                
                finish();
                overridePendingTransition(R.anim.backupin, R.anim.backupout);
            }
        });
    }
    
    private void initData() {
        refreshFriends();
        refreshSearchResult();
    }
    
    /**
     * Rebuilds mFriendList from scratch: doctors, then groups, minus one excluded entry, then
     * ordered by recent activity.
     */
    private synchronized void refreshFriends() {
        mFriendList.clear();
        mFriendList.addAll(ClientManager.getIntance().getMyDoctors());
        mFriendList.addAll(ClientManager.getIntance().getMyGroupList());
        // Chat id to leave out of the list; when absent, nothing is removed.
        mRemoveHuanxinId = getIntent().getStringExtra("remove");
        if (mRemoveHuanxinId != null) {
            for (int i = 0; i < mFriendList.size(); i++) {
                Object o = mFriendList.get(i);
                if (o instanceof DoctorInfo) {
                    if (mRemoveHuanxinId.equals("doctor_" + ((DoctorInfo) o).getId())) {
                        // Only the first match is removed, and the loop stops at once, so the
                        // index shift caused by remove never skips an element.
                        mFriendList.remove(o);
                        break;
                    }
                } else {
                    if (mRemoveHuanxinId.equals(((GroupInfo) o).getHuanxin_id())) {
                        mFriendList.remove(o);
                        break;
                    }
                }
            }
        }
        
        // Sorts newest conversation first; entries with no conversation or no last message count
        // as time 0 and sink to the end. Collections.sort is stable, so ties keep doctors ahead of
        // groups as they were added.
        Collections.sort(mFriendList, new Comparator<Object>() {
            @Override
            public int compare(Object lhs, Object rhs) {
                long lTime = 0;
                long rTime = 0;
                EMConversation con;
                if (lhs instanceof DoctorInfo) {
                    con = EMChatManager.getInstance().getConversation("doctor_" + ((DoctorInfo) lhs).getId());
                } else {
                    con = EMChatManager.getInstance().getConversation(((GroupInfo) lhs).getHuanxin_id());
                }
                if (con != null) {
                    EMMessage lastMessage = con.getLastMessage();
                    if (lastMessage != null) {
                        lTime = lastMessage.getMsgTime();
                    }
                }
                if (rhs instanceof DoctorInfo) {
                    con = EMChatManager.getInstance().getConversation("doctor_" + ((DoctorInfo) rhs).getId());
                } else {
                    con = EMChatManager.getInstance().getConversation(((GroupInfo) rhs).getHuanxin_id());
                }
                if (con != null) {
                    EMMessage lastMessage = con.getLastMessage();
                    if (lastMessage != null) {
                        rTime = lastMessage.getMsgTime();
                    }
                }
                
                // E.g. lTime 2000 and rTime 1000 give -1, putting lhs first; equal times give 0.
                return (lTime > rTime) ? -1 : ((lTime < rTime) ? 1 : 0);
            }
        });
    }
    
    private synchronized void refreshSearchResult() {
        // The condition is trimmed and lower-cased, so "  Lung " matches "lung"
        // case-insensitively.
        String searchConditon = searchEdit.getText().toString().trim().toLowerCase();
        mSearchList.clear();
        // An empty condition shows every candidate in its time order.
        if (searchConditon.length() == 0) {
            mSearchList.addAll(mFriendList);
        } else {
            for (int i = 0; i < mFriendList.size(); i++) {
                Object o = mFriendList.get(i);
                if (o instanceof DoctorInfo) {
                    DoctorInfo doctor = (DoctorInfo) o;
                    // A doctor matches on a substring of name, position or department; a group
                    // matches only on its name.
                    if (searchConditon.length() == 0 || doctor.getName().toLowerCase().contains(searchConditon)
                            || doctor.getPosition().toLowerCase().contains(searchConditon)
                            || doctor.getDepartment().toLowerCase().contains(searchConditon)) {
                        mSearchList.add(doctor);
                    }
                } else {
                    GroupInfo group = (GroupInfo) o;
                    if (searchConditon.length() == 0 || group.getGroupName().toLowerCase().contains(searchConditon)) {
                        mSearchList.add(group);
                    }
                }
            }
        }
        // This stable sort splits rows into a doctor block then a group block while keeping time
        // order inside each block; the header logic in getDoctorView and getGroupView relies on
        // that grouping.
        Collections.sort(mSearchList, new Comparator<Object>() {
            @Override
            public int compare(Object lhs, Object rhs) {
                if (lhs instanceof DoctorInfo) {
                    return (rhs instanceof DoctorInfo) ? 0 : -1;
                } else if (lhs instanceof GroupInfo) {
                    return (rhs instanceof DoctorInfo) ? 1 : 0;
                }
                return 0;
            }
        });
        // Must follow every change to mSearchList so the list view does not read stale positions.
        mAdapter.notifyDataSetChanged();
    }
    
    /**
     * Renders mSearchList with two row types that share one layout, each type with its own holder.
     */
    private class FriendsAdapter extends BaseAdapter {
        private static final int TYPE_DOCTOR = 0;
        private static final int TYPE_GROUP = 1;
        private static final int TYPE_COUNT = 2;
        
        @Override
        public int getCount() {
            return mSearchList.size();
        }
        
        @Override
        public Object getItem(int position) {
            return mSearchList.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            // Uses the item's hashCode as the row id.
            return getItem(position).hashCode();
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            switch (getItemViewType(position)) {
                case TYPE_DOCTOR:
                    convertView = getDoctorView(position, convertView, parent);
                    break;
                case TYPE_GROUP:
                    convertView = getGroupView(position, convertView, parent);
                    break;
                default:
                    break;
            }
            return convertView;
        }
        
        private View getDoctorView(int position, View convertView, ViewGroup parent) {
            DoctorViewHolder viewHolder = null;
            if (convertView == null) {
                // Both row types inflate the same layout; getViewTypeCount and getItemViewType
                // make sure a recycled view always carries the holder of its own type, so the cast
                // at the else branch holds.
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_group_doctor, null);
                viewHolder = new DoctorViewHolder();
                viewHolder.avatarImageView = (ImageView) convertView.findViewById(R.id.iv_avatar);
                viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.departmentPositionTextView = (TextView) convertView.findViewById(R.id.tv_position);
                viewHolder.titleLayout = convertView.findViewById(R.id.ll_title);
                viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.tv_title);
                // Set only at inflation, since a recycled doctor row always shows the doctor
                // header text.
                viewHolder.titleTextView.setText("医生");
                viewHolder.splitMiddleView = convertView.findViewById(R.id.v_split_middle);
                viewHolder.splitEndView = convertView.findViewById(R.id.v_split_end);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (DoctorViewHolder) convertView.getTag();
            }
            DoctorInfo doctor = (DoctorInfo) mSearchList.get(position);
            // The avatar image and the name text are both filled from the loader using the
            // "doctor_" key.
            ClientManager.with(getBaseContext()).client(HttpClientManager.getInstance().getClient())
                    .key("doctor_" + doctor.getId()).avatar(viewHolder.avatarImageView).into(viewHolder.nameTextView);
            // Department, position and hospital are joined with two spaces each.
            viewHolder.departmentPositionTextView.setText(doctor.getDepartment() + "  " + doctor.getPosition() + "  " + doctor.getHospital());
            
            // The header shows on the first doctor row and the middle divider on the rest; for
            // rows [doctor, doctor, group], row 0 gets the header and row 1 the divider.
            if (position == 0 || getItemViewType(position - 1) != TYPE_DOCTOR) {
                viewHolder.titleLayout.setVisibility(View.VISIBLE);
                viewHolder.splitMiddleView.setVisibility(View.GONE);
            } else {
                viewHolder.titleLayout.setVisibility(View.GONE);
                viewHolder.splitMiddleView.setVisibility(View.VISIBLE);
            }
            
            // Only the very last row of the whole list shows the end divider.
            if (position + 1 == getCount()) {
                viewHolder.splitEndView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.splitEndView.setVisibility(View.GONE);
            }
            
            return convertView;
        }
        
        private View getGroupView(int position, View convertView, ViewGroup parent) {
            GroupViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_group_doctor, null);
                viewHolder = new GroupViewHolder();
                viewHolder.avatarImageView = (ImageView) convertView.findViewById(R.id.iv_avatar);
                viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.doctorsTextView = (TextView) convertView.findViewById(R.id.tv_position);
                viewHolder.titleLayout = convertView.findViewById(R.id.ll_title);
                viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.tv_title);
                viewHolder.titleTextView.setText("群组");
                // Group rows never show the verification icon; hiding it once at inflation holds
                // because group views are recycled only as group views.
                convertView.findViewById(R.id.iv_verify).setVisibility(View.GONE);
                viewHolder.splitMiddleView = convertView.findViewById(R.id.v_split_middle);
                viewHolder.splitEndView = convertView.findViewById(R.id.v_split_end);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (GroupViewHolder) convertView.getTag();
            }
            GroupInfo group = (GroupInfo) mSearchList.get(position);
            // The group avatar is composed from the group's photos, keyed by its photo key and
            // group id.
            GroupImageViewLoader.with(getBaseContext()).client(HttpClientManager.getInstance().getClient())
                    .key(group.getPhotoKey()).avatars(group.getGroupId(), group.getPhotos()).into(viewHolder.avatarImageView);
            viewHolder.nameTextView.setText(group.getGroupName());
            StringBuilder doctorsBuilder = new StringBuilder("医生: ");
            // At most three doctor names are listed; a group with five doctors shows the first
            // three, each followed by a space.
            for (int i = 0; i < group.getDoctorCount() && i < 3; i++) {
                doctorsBuilder.append(group.getDoctor(i)).append(" ");
            }
            viewHolder.doctorsTextView.setText(doctorsBuilder.toString());
            
            // The header marks the first group row, which after the sort is the first row after
            // the doctor block.
            if (position == 0 || getItemViewType(position - 1) != TYPE_GROUP) {
                viewHolder.titleLayout.setVisibility(View.VISIBLE);
                viewHolder.splitMiddleView.setVisibility(View.GONE);
            } else {
                viewHolder.titleLayout.setVisibility(View.GONE);
                viewHolder.splitMiddleView.setVisibility(View.VISIBLE);
            }
            
            if (position + 1 == getCount()) {
                viewHolder.splitEndView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.splitEndView.setVisibility(View.GONE);
            }
            
            return convertView;
        }
        
        @Override
        public int getViewTypeCount() {
            // Must match the number of values getItemViewType can return, here two.
            return TYPE_COUNT;
        }
        
        @Override
        public int getItemViewType(int position) {
            // Any entry that is not a DoctorInfo is treated as a group row.
            Object o = mSearchList.get(position);
            if (o instanceof DoctorInfo) {
                return TYPE_DOCTOR;
            }
            return TYPE_GROUP;
        }
        
        /**
         * Cached child views of a doctor row, stored as the row view's tag.
         */
        private class DoctorViewHolder {
            public ImageView avatarImageView;
            public TextView nameTextView;
            public TextView departmentPositionTextView;
            public View titleLayout;
            public View splitMiddleView;
            public View splitEndView;
            public TextView titleTextView;
        }
        
        /**
         * Cached child views of a group row; doctorsTextView reuses the layout's position field to
         * list doctor names.
         */
        private class GroupViewHolder {
            public ImageView avatarImageView;
            public TextView nameTextView;
            public TextView doctorsTextView;
            public View titleLayout;
            public View splitMiddleView;
            public View splitEndView;
            public TextView titleTextView;
        }
    }
}
