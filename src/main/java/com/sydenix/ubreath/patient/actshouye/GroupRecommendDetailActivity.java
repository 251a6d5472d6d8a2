/*
 * Shows a recommended group's name, its member count and two grids of members, one for doctors and
 * one for everyone else, and lets the user open the group chat or go to the join screen. onCreate
 * runs initView, initOnAction and initData in that order. initData draws whatever ClientManager
 * already holds for the group_id extra. It then calls loadRecommendGroupById, which on success
 * calls loadGroupMembers, and each success runs setupView again. setupView rebuilds the shared
 * mDoctors and mPatients lists that both adapters read by index, then notifies the adapters.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.actconsule.EaseConsuleActivity;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.CommonCallback;
import com.sydenix.ubreath.patient.core.HttpClientManager;
import com.sydenix.ubreath.patient.core.data.GroupInfo;
import com.sydenix.ubreath.patient.util.FirstLetterUtils;
import com.sydenix.ubreath.patient.util.StateCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 群组推荐的详细界面
 */
public class GroupRecommendDetailActivity extends BaseActivity {
	
	private ImageView backImageView;
	private TextView titleTextView;
	private TextView nameTextView;
	
	private GridView doctorsGridView;
	private GridView patientsGridView;
	
	private TextView addTextView;
	
	private DoctorsAdapter mDoctorsAdapter;
	private PatientsAdapter mPatientsAdapter;
	
	/**
	 * Null until ClientManager supplies the group; the add button ignores clicks while it is null.
	 */
	private GroupInfo mGroup;
	private String mGroupId;
	
	/**
	 * Refilled from mGroup on every setupView call and read directly by DoctorsAdapter and the
	 * doctor grid's click handler, so positions in the grid match indexes here.
	 */
	private List<GroupInfo.GroupMemberInfo> mDoctors = new ArrayList<GroupInfo.GroupMemberInfo>();
	private List<GroupInfo.GroupMemberInfo> mPatients = new ArrayList<GroupInfo.GroupMemberInfo>();
	
	private View doctorsLayout;
	private View patientsLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_recommend_detail);
		
		// initView must run first because setupView calls notifyDataSetChanged on the adapters it
		// creates.
		initView();
		
		initOnAction();
		
		initData();
	}
	
	private void initView() {
		backImageView = (ImageView) findViewById(R.id.iv_back);
		
		titleTextView = (TextView) findViewById(R.id.tv_title);
		
		nameTextView = (TextView) findViewById(R.id.tv_name);
	
		doctorsGridView = (GridView) findViewById(R.id.gv_doctors);
		
		patientsGridView = (GridView) findViewById(R.id.gv_patients);
		
		addTextView = (TextView) findViewById(R.id.bt_add);
		
		doctorsLayout = findViewById(R.id.ll_doctors);
		patientsLayout = findViewById(R.id.ll_patients);
		
		mDoctorsAdapter = new DoctorsAdapter();
		
		doctorsGridView.setAdapter(mDoctorsAdapter);
		
		mPatientsAdapter = new PatientsAdapter();
		
		patientsGridView.setAdapter(mPatientsAdapter);
	}
	
	/**
	 * 初始化动作
	 */
	private void initOnAction() {
		backImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});
		
		addTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clicks that arrive before any group data exists do nothing.
				if (mGroup == null) {
					return;
				}
				// A member who has already entered goes straight to the group chat with chatType
				// 2, and this screen closes; anyone else goes to GroupAddActivity with the group
				// id, and this screen stays underneath.
				if (mGroup.isEnter()) {
					Intent skip = new Intent(getBaseContext(), EaseConsuleActivity.class);
					skip.putExtra("userId", mGroup.getHuanxin_id());
					skip.putExtra("chatType", 2);
					startActivity(skip);
					finish();
				} else {
					Intent skip = new Intent(getBaseContext(), GroupAddActivity.class);
					skip.putExtra("group_id", mGroup.getGroupId());
					startActivity(skip);
				}
			}
		});
		
		doctorsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				GroupInfo.GroupMemberInfo memberInfo = mDoctors.get(position);
				
				Intent skip = new Intent(getBaseContext(), NewDoctorDetailsActivity.class);
				// The doctor id is the chat id with its "doctor_" prefix removed, e.g. "doctor_42"
				// becomes "42".
				skip.putExtra("doc_id", memberInfo.getHuanxinId().substring("doctor_".length()));
				startActivity(skip);
			}
			
		});
	}
	
	/**
	 * 加载初始数据
	 */
	private void initData() {
		mGroupId = getIntent().getStringExtra("group_id");
		
		// Without a group_id extra nothing is looked up or loaded, and the screen keeps its layout
		// defaults.
		if (mGroupId != null) {
			// The cached copy is drawn at once so the screen is filled before the network load
			// below returns.
			mGroup = ClientManager.getIntance().getRecommendGroupById(mGroupId);
			
			setupView();
			
			loadRecommendGroupById();
		}
	}
	
	/**
	 * Can run up to three times: from initData, after the group reloads, and after its members
	 * load.
	 */
	private synchronized void setupView() {
		if (mGroup != null) {
			nameTextView.setText(mGroup.getGroupName());
			
			// Clearing first keeps repeated calls from listing the same member twice.
			mDoctors.clear();
			mPatients.clear();
			
			List<GroupInfo.GroupMemberInfo> members = mGroup.getGroupMembers();
			
			for (int i=0; i<members.size(); i++) {
				GroupInfo.GroupMemberInfo memberInfo = members.get(i);
				
				// Only DoctorMemberInfo instances count as doctors; every other member type goes
				// to the patient grid.
				if (memberInfo instanceof GroupInfo.DoctorMemberInfo) {
					mDoctors.add(memberInfo);
				} else {
					mPatients.add(memberInfo);
				}
			}
			
			// Orders members by the index of their name's first letter; Collections.sort is
			// stable, so names sharing an index keep their server order.
			Collections.sort(mDoctors, new Comparator<GroupInfo.GroupMemberInfo>() {

							@Override
							public int compare(GroupInfo.GroupMemberInfo lhs,
									GroupInfo.GroupMemberInfo rhs) {
								int lfirstLetter = FirstLetterUtils.getFirstLetterIndex(lhs.getName());
								int rfirstLetter = FirstLetterUtils.getFirstLetterIndex(rhs.getName());
								
								return (lfirstLetter < rfirstLetter ? -1 : (lfirstLetter > rfirstLetter ? 1 : 0));
							}
						});
			
			Collections.sort(mPatients, new Comparator<GroupInfo.GroupMemberInfo>() {

							@Override
							public int compare(GroupInfo.GroupMemberInfo lhs,
									GroupInfo.GroupMemberInfo rhs) {
								int lfirstLetter = FirstLetterUtils.getFirstLetterIndex(lhs.getName());
								int rfirstLetter = FirstLetterUtils.getFirstLetterIndex(rhs.getName());
								
								return (lfirstLetter < rfirstLetter ? -1 : (lfirstLetter > rfirstLetter ? 1 : 0));
							}});		
		
			mDoctorsAdapter.notifyDataSetChanged();
			mPatientsAdapter.notifyDataSetChanged();
			
			// A section with no members is hidden completely rather than shown as an empty grid.
			patientsLayout.setVisibility(mPatients.size()>0 ? View.VISIBLE : View.GONE);
			doctorsLayout.setVisibility(mDoctors.size()>0 ? View.VISIBLE : View.GONE);
			
			// Only entered members get the consult label; otherwise the button keeps its text from
			// the layout.
			if (mGroup.isEnter()) {
				addTextView.setText("发起问诊");
			}
			
			// A count of 0 shows the bare title; a count of 12 shows "群组信息(12)".
			if (mGroup.getMemberCount() == 0) {
				titleTextView.setText("群组信息");
			} else {
				titleTextView.setText("群组信息("+mGroup.getMemberCount()+")");
			}
		}
	}
	
	/**
	 * 加载群组信息
	 */
	private void loadRecommendGroupById() {
		ClientManager.getIntance().loadRecommendGroupById(mGroupId, new CommonCallback() {
			
			@Override
			public void onSuccess() {
				// The callback carries no data, so the fresh group is read back from
				// ClientManager's cache.
				mGroup = ClientManager.getIntance().getRecommendGroupById(mGroupId);
				
				// If the group is still unknown after a successful load, the screen cannot show
				// anything, so it closes with a toast.
				if (mGroup == null) {
					Toast.makeText(AirApplication.getInstance(), "无法获取群信息", Toast.LENGTH_SHORT).show();
					finish();
					overridePendingTransition(R.anim.backin, R.anim.backout);
				} else {
					// The member request is started before the group fields are drawn; its own
					// callback redraws once the members arrive.
					loadGroupMembers();
					
					setupView();
				}
			}
			
			@Override
			public void onError(String state) {
				StateCode.alertError(state, getBaseContext());
			}
		});
	}
	
	private void loadGroupMembers() {
		ClientManager.getIntance().getGroupMembers(mGroup.getHuanxin_id(), new CommonCallback() {
			
			@Override
			public void onSuccess() {
				setupView();
			}
			
			@Override
			public void onError(String state) {
				StateCode.alertError(state, getBaseContext());
			}
		});
	}
	
	/**
	 * 适配网格中显示的医生，最多8个
	 */
	private class DoctorsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Caps the grid at 8 cells; with 11 doctors only the first 8 in sorted order appear.
			return (mDoctors.size() <= 8 ? mDoctors.size() : 8);
		}

		@Override
		public Object getItem(int position) {
			return mDoctors.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids come from the member object's hashCode.
			return getItem(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DoctorViewHolder viewHolder = null;
			
			if (convertView == null) {
				convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.griditem_doctor, null);
				
				viewHolder = new DoctorViewHolder();
				
				viewHolder.avatarImageView = (ImageView) convertView.findViewById(R.id.iv_avatar);
				viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.tv_user_name);
				viewHolder.positionTextView = (TextView) convertView.findViewById(R.id.tv_position);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (DoctorViewHolder) convertView.getTag();
			}
			
			// The cast holds because setupView puts only DoctorMemberInfo instances into mDoctors.
			GroupInfo.DoctorMemberInfo memberInfo = (GroupInfo.DoctorMemberInfo) mDoctors.get(position);
			
			// ClientManager fills the avatar and the name view from the member's chat id, so the
			// name text is not set here.
			ClientManager.with(getBaseContext()).client(HttpClientManager.getInstance().getClient())
				.key(memberInfo.getHuanxinId()).avatar(viewHolder.avatarImageView).into(viewHolder.nameTextView);
			
			viewHolder.positionTextView.setText(memberInfo.getPosition());
			
			return convertView;
		}
		
		private class DoctorViewHolder {
			public ImageView avatarImageView;
			
			public TextView nameTextView;
			
			public TextView positionTextView;
		}
	}
	
	/**
	 * 适配网格中显示的患者，最多8个，第8格显示为"更多"
	 */
	private class PatientsAdapter extends BaseAdapter {
		
		/**
		 * Two view types keep recycled patient cells and the "more" cell from being handed to each
		 * other's getView branch.
		 */
		public static final int TYPE_COUNT = 2;
		
		public static final int TYPE_PATIENT = 0;
		
		public static final int TYPE_MORE = 1;

		@Override
		public int getCount() {
			// Same 8-cell cap as the doctor grid.
			return (mPatients.size() <= 8 ? mPatients.size() : 8);
		}

		@Override
		public Object getItem(int position) {
			return mPatients.get(position);
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).hashCode();
		}
		
		@Override
		public int getViewTypeCount() {
			return TYPE_COUNT;
		}
		
		@Override
		public int getItemViewType(int positon) {
			// Position 7 is the eighth cell, so whenever there are 8 or more patients that cell
			// shows the "more" tile instead of the eighth patient.
			return (positon == 7 ? TYPE_MORE : TYPE_PATIENT);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			switch (getItemViewType(position)) {
			case TYPE_PATIENT:
				convertView = getPatientView(position, convertView, parent);
				break;
			case TYPE_MORE:
				convertView = getMoreView(position, convertView, parent);
			}
			
			return convertView;
		}
		
		private View getPatientView(int position, View convertView, ViewGroup parent) {
			PatientViewHolder viewHolder = null;
			
			if (convertView == null) {
				// Patient cells carry only an avatar and a name, with no position line.
				convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.griditem_group_member, null);
				
				viewHolder = new PatientViewHolder();
				
				viewHolder.avatarImageView = (ImageView) convertView.findViewById(R.id.iv_avatar);
				viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.tv_user_name);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (PatientViewHolder) convertView.getTag();
			}
			
			GroupInfo.GroupMemberInfo patientMember = mPatients.get(position);
			
			ClientManager.with(getBaseContext()).client(HttpClientManager.getInstance().getClient())
				.key(patientMember.getHuanxinId()).avatar(viewHolder.avatarImageView).into(viewHolder.nameTextView);
			
			return convertView;
		}
		
		private class PatientViewHolder {
			public ImageView avatarImageView;
			
			public TextView nameTextView;
		}
		
		private View getMoreView(int position, View convertView, ViewGroup parent) {
			// The dots image and blank name are set only at inflation, since a recycled view of
			// this type already holds them.
			if (convertView == null) {
				convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.griditem_group_member, null);
				
				((ImageView) convertView.findViewById(R.id.iv_avatar)).setImageResource(R.drawable.threedots);
				((TextView) convertView.findViewById(R.id.tv_user_name)).setText("");
			}
			
			return convertView;
		}
	}
}
