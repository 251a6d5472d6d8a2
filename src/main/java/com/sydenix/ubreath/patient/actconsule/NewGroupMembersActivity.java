/*
 * Shows every member of one of the user's groups as a single list, with doctors first and patients
 * after. Each section is sorted by the first-letter index of the member's name and starts with a
 * section title. onCreate calls initView, initOnAction and initData in that order, because the
 * click listener and setUpView use mAdapter and the views that initView creates. initData draws
 * the cached member list at once and draws it again when the server fetch of members succeeds.
 * mDoctors and mPatients are refilled by setUpView and read by MembersAdapter, which maps list
 * positions across both in doctors-then-patients order; tapping a doctor row opens that doctor's
 * details.
 */
package com.sydenix.ubreath.patient.actconsule;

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
import com.sydenix.ubreath.patient.actshouye.NewDoctorDetailsActivity;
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

public class NewGroupMembersActivity extends BaseActivity {

    private ImageView backImageView;
    private ListView membersListView;
    private TextView titleTextView;

    private GroupInfo mGroup;
    private MembersAdapter mAdapter;
    /**
     * Members whose huanxin id starts with "doctor_"; setUpView rebuilds this list each time, and
     * the adapter and the item click handler read it for list positions 0 through size minus one.
     */
    private List<GroupMemberInfo> mDoctors = new ArrayList<GroupMemberInfo>();
    /**
     * Every other member; the adapter maps a list position p at or after mDoctors.size() to index
     * p minus mDoctors.size() here.
     */
    private List<GroupMemberInfo> mPatients = new ArrayList<GroupMemberInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_group_members);
        initView();
        initOnAction();
        initData();
    }

    private void initView() {
        backImageView = (ImageView) findViewById(R.id.iv_back);
        membersListView = (ListView) findViewById(R.id.lv_group_members);
        titleTextView = (TextView) findViewById(R.id.tv_title);

        mAdapter = new MembersAdapter();
        membersListView.setAdapter(mAdapter);
    }

    private void initOnAction() {
        backImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.backupin, R.anim.backupout);
            }
        });
        membersListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only doctor rows react to taps. Doctors fill the first mDoctors.size() positions
                // and no header views are added to this ListView, so position is also an index
                // into mDoctors; patient rows start nothing.
                if (position < mDoctors.size()) {
                    // The 7 passed to substring below is the length of "doctor_", the same prefix
                    // setUpView uses to put a member in mDoctors; for "doctor_123" the doc_id
                    // extra is "123".
                    Intent intent = new Intent(getBaseContext(), NewDoctorDetailsActivity.class);
                    // strip the "doctor_" prefix to get the doctor id
                    intent.putExtra("doc_id", mDoctors.get(position).getHuanxinId().substring(7));
                    startActivity(intent);
                }
            }
        });
    }

    private void initData() {
        String groupId = getIntent().getStringExtra("group_id");
        // getMyGroupById looks only at the user's own groups; when the id is not among them the
        // screen closes at once instead of showing an empty list.
        mGroup = ClientManager.getIntance().getMyGroupById(groupId);
        if (mGroup == null) {
            finish();
            overridePendingTransition(R.anim.backin, R.anim.backout);
        } else {
            // The first pass draws whatever members the cached GroupInfo already holds, so the
            // list is not blank while the server request runs.
            setUpView();

            // On success the same mGroup is read again, so the refreshed members are expected in
            // that GroupInfo; on error the first pass stays on screen unchanged.
            ClientManager.getIntance().getGroupMembers(mGroup.getHuanxin_id(), new CommonCallback() {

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
     * Synchronized on the activity so the two passes started by initData cannot interleave while
     * they clear and refill the lists the adapter reads.
     */
    private synchronized void setUpView() {
        if (mGroup != null) {

            // Both lists are cleared first because each pass rebuilds them from the full member
            // list; without this a second pass would list every member twice.
            mDoctors.clear();
            mPatients.clear();

            List<GroupMemberInfo> members = mGroup.getGroupMembers();
            for (int i = 0; i < members.size(); i++) {
                GroupMemberInfo member = members.get(i);

                // The "doctor_" prefix on the huanxin id is the only test for a doctor.
                // getDoctorView later casts these entries to DoctorMemberInfo, so every member
                // with that prefix must be of that subtype.
                if (member.getHuanxinId().startsWith("doctor_")) {
                    mDoctors.add(member);
                } else {
                    mPatients.add(member);
                }

            }

            // Sorts ascending by the difference of first-letter indexes; for indexes 3 and 1 the
            // result is 2, so the second name goes first. Collections.sort is stable, so names
            // with the same first letter keep their order from the group's member list.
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

            // The title shows the group's own member count, not the sum of the two list sizes.
            mAdapter.notifyDataSetChanged();
            titleTextView.setText("全部成员(" + mGroup.getMemberCount() + ")");
        }
    }

    /**
     * Presents doctors and then patients as one list. With 2 doctors and 3 patients, getCount is
     * 5, positions 0 and 1 are doctors, and position 3 maps to mPatients.get(1).
     */
    private class MembersAdapter extends BaseAdapter {

        private static final int TYPE_COUNT = 2;
        private static final int TYPE_DOCTOR = 0;
        private static final int TYPE_PATIENT = 1;

        @Override
        public int getCount() {
            return mPatients.size() + mDoctors.size();
        }

        @Override
        public Object getItem(int position) {
            return (position < mDoctors.size()) ? mDoctors.get(position) : mPatients.get(position
                    - mDoctors.size());
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * With two view types declared, the ListView reuses a row only for a row of the same type,
         * so getDoctorView and getPatientView can cast a reused row's tag to their own holder
         * class without checking.
         */
        @Override
        public int getViewTypeCount() {
            return TYPE_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            return position < mDoctors.size() ? TYPE_DOCTOR : TYPE_PATIENT;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            switch (getItemViewType(position)) {
                case TYPE_DOCTOR:
                    convertView = getDoctorView(position, convertView, parent);
                    break;
                case TYPE_PATIENT:
                    convertView = getPatientView(position, convertView, parent);
                    break;
                default:
                    break;
            }
            return convertView;
        }

        /**
         * Inflates a doctor row or reuses one, keeping its child views in a DoctorViewHolder tag
         * so findViewById runs only once per row.
         */
        private View getDoctorView(int position, View convertView, ViewGroup parent) {

            DoctorViewHolder viewHolder = null;
            if (convertView == null) {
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

            DoctorMemberInfo doctor = (DoctorMemberInfo) getItem(position);
            // Name and avatar are not set from the member's fields here; both views go to the
            // ClientManager builder along with the member's huanxin id and the shared HTTP client.
            ClientManager.with(getBaseContext())
                    .client(HttpClientManager.getInstance().getClient())
                    .key(doctor.getHuanxinId()).avatar(viewHolder.avatarImageView)
                    .into(viewHolder.nameTextView);
            // Department and position are joined by two spaces.
            viewHolder.positionTextView.setText(doctor.getDepartment() + "  " + doctor.getPosition());

            // show the section title only for the first doctor
            if (position == 0 || getItemViewType(position - 1) != TYPE_DOCTOR) {
                viewHolder.titleLayout.setVisibility(View.VISIBLE);
                viewHolder.splitMiddleView.setVisibility(View.GONE);
            } else {
                viewHolder.titleLayout.setVisibility(View.GONE);
                viewHolder.splitMiddleView.setVisibility(View.VISIBLE);
            }

            // The end divider shows only on the last row of the whole list, so a doctor row gets
            // it only when there are no patients.
            if (position == getCount() - 1) {
                viewHolder.splitEndView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.splitEndView.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Works like getDoctorView with the patient row layout and no position line.
         */
        private View getPatientView(int position, View convertView, ViewGroup parent) {

            PatientViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(getBaseContext()).inflate(
                        R.layout.listitem_group_patient, null);

                viewHolder = new PatientViewHolder();

                viewHolder.avatarImageView = (ImageView) convertView.findViewById(R.id.iv_avatar);
                viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.tv_name);

                viewHolder.titleLayout = convertView.findViewById(R.id.ll_title);
                viewHolder.splitMiddleView = convertView.findViewById(R.id.v_split_middle);
                viewHolder.splitEndView = convertView.findViewById(R.id.v_split_end);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (PatientViewHolder) convertView.getTag();
            }

            GroupMemberInfo patient = (GroupMemberInfo) getItem(position);
            ClientManager.with(getBaseContext())
                    .client(HttpClientManager.getInstance().getClient())
                    .key(patient.getHuanxinId()).avatar(viewHolder.avatarImageView)
                    .into(viewHolder.nameTextView);

            // show the section title only for the first patient
            if (position == 0 || getItemViewType(position - 1) != TYPE_PATIENT) {
                // Because doctors come before patients, this branch runs for the first patient, at
                // position mDoctors.size() where the row above is a doctor, or at position 0 when
                // there are no doctors.
                viewHolder.titleLayout.setVisibility(View.VISIBLE);
                viewHolder.splitMiddleView.setVisibility(View.GONE);
            } else {
                viewHolder.titleLayout.setVisibility(View.GONE);
                viewHolder.splitMiddleView.setVisibility(View.VISIBLE);
            }

            // The last row of the list is a patient whenever mPatients is not empty, so this end
            // divider normally appears on a patient row.
            if (position == getCount() - 1) {
                viewHolder.splitEndView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.splitEndView.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Holds a doctor row's child views. titleLayout is the section heading, splitMiddleView
         * shows on every doctor row except the first, and splitEndView shows only on the list's
         * last row.
         */
        private class DoctorViewHolder {
            public ImageView avatarImageView;
            public TextView nameTextView;
            public TextView positionTextView;

            public View titleLayout;
            public View splitMiddleView;
            public View splitEndView;
        }

        /**
         * Plays the same part as DoctorViewHolder for patient rows, without the position text.
         */
        private class PatientViewHolder {
            public ImageView avatarImageView;
            public TextView nameTextView;

            public View titleLayout;
            public View splitMiddleView;
            public View splitEndView;
        }
    }

}
