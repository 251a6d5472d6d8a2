/*
 * Lets the user pick one other member of a chat group and hands that member's huanxin id back to
 * the starting activity as the result. On create it looks up the group named by the "group_id"
 * extra among the user's own groups and closes at once if it is not found. Otherwise it fills the
 * list from the members already on the group, asks ClientManager to fetch members, and refills on
 * success. setUpView splits members into doctors and patients, leaving out the current user, and
 * sorts each list. MembersAdapter then shows doctors first and patients after them in one flat
 * list with a section header for each.
 */
package com.sydenix.ubreath.patient.actconsule;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.CommonCallback;
import com.sydenix.ubreath.patient.core.HttpClientManager;
import com.sydenix.ubreath.patient.core.data.GroupInfo;
import com.sydenix.ubreath.patient.core.data.GroupInfo.DoctorMemberInfo;
import com.sydenix.ubreath.patient.core.data.GroupInfo.GroupMemberInfo;
import com.sydenix.ubreath.patient.util.FirstLetterUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GroupMemberChooseActivity extends BaseActivity {
    private TextView cancelTextView;
    private ListView membersListView;
    private TextView titleTextView;

    private MembersAdapter mAdapter;
    private GroupInfo mGroup;

    /**
     * Both lists are rebuilt by setUpView and read directly by MembersAdapter: adapter positions
     * below mDoctors.size() map into mDoctors, the rest into mPatients.
     */
    private List<GroupMemberInfo> mDoctors = new ArrayList<GroupInfo.GroupMemberInfo>();
    private List<GroupMemberInfo> mPatients = new ArrayList<GroupInfo.GroupMemberInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_member_choose);
        // initView must run before initData, because initData calls setUpView, which calls
        // mAdapter.notifyDataSetChanged and would hit a null adapter otherwise.
        initView();
        initOnAction();
        initData();
    }

    private void initView() {
        cancelTextView = (TextView) findViewById(R.id.tv_cancel);
        membersListView = (ListView) findViewById(R.id.lv_group_members);
        titleTextView = (TextView) findViewById(R.id.tv_title);

        mAdapter = new MembersAdapter();
        membersListView.setAdapter(mAdapter);
    }

    private void initOnAction() {
        cancelTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling finishes without calling setResult, so the caller receives the
                // default cancelled result; the pending transition picks the exit animation.
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });

        membersListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem maps the flat position across both lists. For example, with 2 doctors,
                // position 3 resolves to mPatients.get(1), and that member's huanxin id goes into
                // the "huanxin_id" extra.
                Intent resultIntent = new Intent();
                resultIntent.putExtra("huanxin_id", ((GroupMemberInfo) mAdapter.getItem(position))
                        .getHuanxinId());
                // setResult is called before finish so the result is delivered to the activity
                // that started this one.
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
                overridePendingTransition(R.anim.backupin, R.anim.backupout);
            }
        });
    }

    private void initData() {
        String groupId = getIntent().getStringExtra("group_id");
        // Only the user's own groups are searched; a null result closes the screen with the back
        // animation, and no fetch is attempted.
        mGroup = ClientManager.getIntance().getMyGroupById(groupId);
        if (mGroup == null) {
            finish();
            overridePendingTransition(R.anim.backin, R.anim.backout);
        } else {
            // The first setUpView shows the members already on mGroup. The success callback calls
            // setUpView again, which re-reads mGroup.getGroupMembers(). onError leaves the list as
            // it was.
            setUpView();
            ClientManager.getIntance().getGroupMembers(mGroup.getHuanxin_id(),
                    new CommonCallback() {
                        @Override
                        public void onSuccess() {
                            setUpView();
                        }

                        @Override
                        public void onError(String state) {
                        }
                    });
        }
    }

    /**
     * Synchronized on the activity so two calls cannot interleave their clearing and refilling of
     * the shared lists. The method does nothing while mGroup is null.
     */
    private synchronized void setUpView() {
        if (mGroup != null) {
            mDoctors.clear();
            mPatients.clear();
            List<GroupMemberInfo> members = mGroup.getGroupMembers();
            for (int i = 0; i < members.size(); i++) {
                GroupMemberInfo member = members.get(i);
                // Members whose id equals the current user's huanxin id are skipped, so the user
                // never appears as a choice.
                if (member.getHuanxinId().equals(ClientManager.getIntance().getHuanxinId())) {
                    continue;
                }
                // Classification rests only on the id prefix: ids starting with "doctor_" are
                // doctors, and every other id counts as a patient.
                if (member.getHuanxinId().startsWith("doctor_")) {
                    mDoctors.add(member);
                } else {
                    mPatients.add(member);
                }
            }

            // Ascending by first-letter index: the comparator subtracts indexes, so indexes 2 and
            // 5 give -3 and the first name sorts earlier. Collections.sort is stable, so names
            // with equal indexes keep their original member order.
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

            // This makes the ListView query getCount, getItemViewType and getView again against
            // the refreshed lists.
            mAdapter.notifyDataSetChanged();
        }
    }

    private class MembersAdapter extends BaseAdapter {
        /**
         * TYPE_COUNT tells the ListView to keep two recycling pools, so a recycled doctor row is
         * only offered to doctor positions. The tag casts in getDoctorView and getPatientView rely
         * on that.
         */
        private static final int TYPE_DOCTOR = 0;
        private static final int TYPE_PATIENT = 1;
        private static final int TYPE_COUNT = 2;

        @Override
        public int getCount() {
            return mPatients.size() + mDoctors.size();
        }

        @Override
        public Object getItem(int position) {
            // Doctors come first. For example, with 3 doctors and 4 patients, positions 0–2 are
            // doctors and position 5 is mPatients.get(2).
            return (position < mDoctors.size()) ? mDoctors.get(position) : mPatients.get(position
                    - mDoctors.size());
        }

        @Override
        public long getItemId(int position) {

            // Every row reports id 0; no code here uses item ids.
            return 0;
        }

        @Override
        public int getViewTypeCount() {

            return TYPE_COUNT;
        }

        @Override
        public int getItemViewType(int position) {

            return (position < mDoctors.size()) ? TYPE_DOCTOR : TYPE_PATIENT;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The case for TYPE_PATIENT falls through into default, which only breaks, so the
            // result is the same as breaking.
            switch (getItemViewType(position)) {
                case TYPE_DOCTOR:
                    convertView = getDoctorView(position, convertView, parent);
                    break;

                case TYPE_PATIENT:
                    convertView = getPatientView(position, convertView, parent);
                default:
                    break;
            }
            return convertView;
        }

        private View getDoctorView(int position, View convertView, ViewGroup parent) {
            DoctorViewHolder viewHolder;
            if (convertView == null) {
                // Inflating with a null parent means the row's own root layout parameters are not
                // applied from a parent.
                convertView = LayoutInflater.from(getBaseContext()).inflate(
                        R.layout.listitem_group_doctor, null);
                viewHolder = new DoctorViewHolder();
                viewHolder.avatarImageView = (ImageView) convertView.findViewById(R.id.iv_avatar);
                viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.positionTextView = (TextView) convertView.findViewById(R.id.tv_position);
                viewHolder.titleLayout = convertView.findViewById(R.id.ll_title);
                viewHolder.splitMiddleView = convertView.findViewById(R.id.v_split_middle);
                viewHolder.splitEndView = convertView.findViewById(R.id.v_split_end);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (DoctorViewHolder) convertView.getTag();
            }

            // This cast requires that every member whose id starts with "doctor_" is a
            // DoctorMemberInfo; any other type throws ClassCastException here.
            final DoctorMemberInfo doctor = (DoctorMemberInfo) getItem(position);
            // ClientManager's chained call is keyed by the member's huanxin id and is handed both
            // the avatar view and the name view to fill.
            ClientManager.with(getBaseContext()).client(HttpClientManager.getInstance().getClient())
                    .key(doctor.getHuanxinId()).avatar(viewHolder.avatarImageView)
                    .into(viewHolder.nameTextView);
            viewHolder.positionTextView.setText(doctor.getDepartment() + "  "
                    + doctor.getPosition());

            // The section title shows on the first doctor row only. Because doctors occupy the
            // leading positions, that row is always position 0, and it hides the middle divider.
            if (position == 0 || getItemViewType(position - 1) != TYPE_DOCTOR) {
                viewHolder.titleLayout.setVisibility(View.VISIBLE);
                viewHolder.splitMiddleView.setVisibility(View.GONE);
            } else {
                viewHolder.titleLayout.setVisibility(View.GONE);
                viewHolder.splitMiddleView.setVisibility(View.VISIBLE);
            }

            // The end divider appears only on the last row of the whole list, so it appears on a
            // doctor row only when there are no patients.
            if (position == getCount() - 1) {
                viewHolder.splitEndView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.splitEndView.setVisibility(View.GONE);
            }
            return convertView;

        }

        private View getPatientView(int position, View convertView, ViewGroup parent) {
            PatientViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getBaseContext()).inflate(
                        R.layout.listitem_group_patient, null);
                viewHolder = new PatientViewHolder();
                viewHolder.avatarImageView = (ImageView) convertView.findViewById(R.id.iv_avatar);
                viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.titleLayout = convertView.findViewById(R.id.ll_title);
                viewHolder.splitMiddleView = convertView.findViewById(R.id.v_split_middle);
                viewHolder.splitEndView = convertView.findViewById(R.id.v_split_end);
                viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.tv_title);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (PatientViewHolder) convertView.getTag();
            }

            final GroupMemberInfo patient = (GroupMemberInfo) getItem(position);
            ClientManager.with(getBaseContext()).client(HttpClientManager.getInstance().getClient())
                    .key(patient.getHuanxinId()).avatar(viewHolder.avatarImageView)
                    .into(viewHolder.nameTextView);

            // The patient header appears on the first patient row, which is position 0 when there
            // are no doctors or else the row right after the last doctor. Its title text is set
            // here, while the doctor header keeps its layout text.
            if (position == 0 || getItemViewType(position - 1) != TYPE_PATIENT) {
                viewHolder.titleLayout.setVisibility(View.VISIBLE);
                viewHolder.titleTextView.setText("群组成员");
                viewHolder.splitMiddleView.setVisibility(View.GONE);
            } else {
                viewHolder.titleLayout.setVisibility(View.GONE);
                viewHolder.splitMiddleView.setVisibility(View.VISIBLE);
            }

            if (position == getCount() - 1) {
                viewHolder.splitEndView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.splitEndView.setVisibility(View.GONE);
            }

            return convertView;
        }

        private class DoctorViewHolder {
            public ImageView avatarImageView;
            public TextView nameTextView;
            public TextView positionTextView;
            public View titleLayout;
            public View splitMiddleView;
            public View splitEndView;
        }

        private class PatientViewHolder {
            public ImageView avatarImageView;
            public TextView nameTextView;
            public TextView titleTextView;
            public View titleLayout;
            public View splitMiddleView;
            public View splitEndView;
        }
    }
}
