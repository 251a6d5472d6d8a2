/*
 * Lists recommended chat groups with a dropdown that filters them by hospital, and lets the user
 * open, join or view the details of a group. onResume first shows the hospitals and groups cached
 * in ClientManager, then reloads both from the network; pulling the list header reloads them
 * again. Each reload or filter change goes through refreshGroups, which copies the chosen groups
 * into mGroups, sorts them and notifies GroupsAdapter. The hospital list puts an "all hospitals"
 * row at position 0, so its positions, like the group list's click positions, are offset by one
 * from the backing lists.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.actconsule.EaseConsuleActivity;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.CommonCallback;
import com.sydenix.ubreath.patient.core.data.GroupInfo;
import com.sydenix.ubreath.patient.core.data.HospitalInfo;
import com.sydenix.ubreath.patient.util.CommonUtils;
import com.sydenix.ubreath.patient.util.FirstLetterUtils;
import com.sydenix.ubreath.patient.util.StateCode;
import com.sydenix.ubreath.patient.widget.Pull2LoadListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GroupRecommendActivity extends BaseActivity {
	
	private Pull2LoadListView lv_group;
	
	private View backLayout;
	
	private ListView lv_hosptial;
	
	private TextView tv_hospital;
	
	private GroupsAdapter mGroupsAdapter;
	
	private HospitalsAdapter mHospitalsAdapter;
	
	private LinearLayout ll_hosptial;
	
	private LinearLayout ll_hosptal_anim;
	
	private RelativeLayout rl_pull_down;
	
	/**
	 * Scales height from 0 to full about the top-left pivot, so the dropdown appears to grow
	 * downward; the hide animation runs the reverse.
	 */
	private ScaleAnimation mShowHospitalAnim = new ScaleAnimation(1f, 1f, 0, 1f);
	
	private ScaleAnimation mHideHospitalAnim = new ScaleAnimation(1f, 1f, 1f, 0);
	
	private ImageView iv_triangle;
	
	private View v_mask;
	
	private ProgressBar pb_watting;
	
	/**
	 * Backing list for HospitalsAdapter; refreshHospitals replaces its contents in place so the
	 * adapter keeps the same list instance.
	 */
	private List<HospitalInfo> mHospitals = new ArrayList<HospitalInfo>();
	
	/**
	 * Backing list for GroupsAdapter, kept sorted by refreshGroups.
	 */
	private List<GroupInfo> mGroups = new ArrayList<GroupInfo>();
	
	/** Name of the hospital chosen in the dropdown, or null for all hospitals. */
	private String mSelectedHospital;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_group_recommend);
		
		initView();
		initOnAction();
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		// Running here instead of in onCreate reloads the lists whenever the screen returns, for
		// example after joining a group from the detail screen.
		initData();
	}
	
	private void initView() {
		
		tv_hospital = (TextView) findViewById(R.id.tv_hospital);
		
		ll_hosptial = (LinearLayout) findViewById(R.id.ll_hosptial);
		
		ll_hosptal_anim = (LinearLayout) findViewById(R.id.ll_hosptial_anim);
		
		rl_pull_down = (RelativeLayout) findViewById(R.id.rl_pull_down);
		
		lv_group = (Pull2LoadListView) findViewById(R.id.lv_group);
		
		lv_hosptial = (ListView) findViewById(R.id.lv_hosptial);
		
		iv_triangle = (ImageView) findViewById(R.id.iv_triangle);
		
		v_mask = (View) findViewById(R.id.v_mask);
		
		backLayout = findViewById(R.id.ll_back);
		
		pb_watting = (ProgressBar) findViewById(R.id.pb_watting);
		
		mHospitalsAdapter = new HospitalsAdapter();
		lv_hosptial.setAdapter(mHospitalsAdapter);
		
		mGroupsAdapter = new GroupsAdapter();
		lv_group.setAdapter(mGroupsAdapter);
		lv_group.setPullMode(2);
	}
	
	private void initOnAction() {
		
		backLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GroupRecommendActivity.this.finish();
				GroupRecommendActivity.this.overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});
		
		rl_pull_down.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// The outer layout's visibility is the dropdown's open state.
				if (ll_hosptial.getVisibility() == View.VISIBLE) {
					
					hideHosptialList();
				} else {
					
					showHopstialList();
				}
			}
		});
		
		v_mask.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				hideHosptialList();
			}
		});
		
		lv_hosptial.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				hideHosptialList();
				
				// Row 0 is the synthetic "all hospitals" row, so row n maps to mHospitals[n - 1];
				// the chosen name then filters the cached groups.
				if (position == 0) {
					mSelectedHospital = null;
					tv_hospital.setText("所有医院");
				} else {
					
					mSelectedHospital = mHospitals.get(position - 1).getName();
					tv_hospital.setText(mSelectedHospital);
				}
				refreshGroups(getSelectedGroups());
			}
		});
		
		lv_group.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				
				// Click positions are offset by one from mGroups: position 0 is ignored and
				// position n opens mGroups[n - 1].
				if (position == 0) {
					return;
				}
				
				GroupInfo group = mGroups.get(position - 1);
				
				// Joined groups open the chat directly; others open the detail screen with the
				// group id.
				if (group.isEnter()) {
					
					// 进入群
					chatToGroup(group);
				} else {
					Intent intent = new Intent();
					intent.setClass(getBaseContext(), GroupRecommendDetailActivity.class);
					intent.putExtra("group_id", mGroups.get(position - 1).getGroupId());
					startActivity(intent);
					overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				}
			}
		});
		
		lv_group.setOnPull2RefreshListener(new Pull2LoadListView.OnPull2RefreshListener() {
			
			@Override
			public void onPullHeaderReleased() {
				
				// A header pull reloads both lists; the header is closed by finishLoadingHeader in
				// the group load callbacks.
				loadHospitals();
				loadRecommendGroups();
				
			}
			
			@Override
			public void onPullFooterReleased() {
				
			}
		});
	}
	
	private void initData() {
		
		// Cached data is shown first so the lists are filled before the network calls return.
		refreshHospitals(ClientManager.getIntance().getHospitals());
		refreshGroups(getSelectedGroups());
		
		loadHospitals();
		loadRecommendGroups();
	}
	
	/**
	 * A null selection returns every cached recommended group; otherwise the cache is filtered by
	 * the selected hospital name.
	 */
	private List<GroupInfo> getSelectedGroups() {
		
		if (mSelectedHospital == null) {
			return ClientManager.getIntance().getRecommendGroups();
		}
		return ClientManager.getIntance().getRecommendGroups(mSelectedHospital);
	}
	
	private synchronized void loadRecommendGroups() {
		
		// The progress bar's visibility is the in-flight flag, so a call made while a load is
		// running is skipped.
		if (pb_watting.getVisibility() != View.VISIBLE) {
			
			pb_watting.setVisibility(View.VISIBLE);
			
			ClientManager.getIntance().loadRecommendGroups(new CommonCallback() {
				
				@Override
				public void onSuccess() {
					
					pb_watting.setVisibility(View.GONE);
					// Reapplies the current hospital filter to the freshly loaded groups.
					refreshGroups(getSelectedGroups());
					lv_group.finishLoadingHeader();
				}
				
				@Override
				public void onError(String state) {
					
					pb_watting.setVisibility(View.GONE);
					StateCode.alertError(state, getBaseContext());
					lv_group.finishLoadingHeader();
				}
			});
		}
	}
	
	private synchronized void loadHospitals() {
		
		ClientManager.getIntance().loadHospitals(new CommonCallback() {
			
			@Override
			public void onSuccess() {
				
				refreshHospitals(ClientManager.getIntance().getHospitals());
			}
			
			@Override
			public void onError(String state) {
				
			}
		});
	}
	
	private synchronized void loadGroupCapacities() {
		
		// 加载群容量
		ClientManager.getIntance().loadGroupCapacities(mGroups, new CommonCallback() {
			
			@Override
			public void onSuccess() {
				
				// 刷新数据
				refreshGroups(ClientManager.getIntance().getRecommendGroups());
			}
			
			@Override
			public void onError(String state) {
				StateCode.alertError(state, getBaseContext());
			}
		});
	}
	
	/**
	 * The identity check matters: if the argument were mHospitals itself, clear() would empty it
	 * before addAll ran. A null argument keeps the current contents and only notifies the adapter.
	 */
	private synchronized void refreshHospitals(List<HospitalInfo> hospitals) {
		
		if (hospitals != mHospitals && hospitals != null) {
			
			mHospitals.clear();
			mHospitals.addAll(hospitals);
		}
		
		mHospitalsAdapter.notifyDataSetChanged();
	}
	
	/**
	 * The same identity and null rules as refreshHospitals apply; the existing contents are
	 * re-sorted even when nothing is copied.
	 */
	private synchronized void refreshGroups(List<GroupInfo> groups) {
		
		if (groups != mGroups && groups != null) {
			
			mGroups.clear();
			mGroups.addAll(groups);
		}
		
		Collections.sort(mGroups, new Comparator<GroupInfo>() {
			
			@Override
			public int compare(GroupInfo lhs, GroupInfo rhs) {
				
				// 已加入的排后面
				if (lhs.isEnter() == rhs.isEnter()) {
					// 首字母排序
					return FirstLetterUtils.getFirstLetterIndex(lhs.getGroupName()) - FirstLetterUtils.getFirstLetterIndex(rhs.getGroupName());
				} else if (lhs.isEnter()) {
					return 1;
				} else if (rhs.isEnter()) {
					return -1;
				} else {
					return 0;
				}
			}
		});
		
		mGroupsAdapter.notifyDataSetChanged();
	}
	
	private void showHopstialList() {
		
		ll_hosptial.setVisibility(View.VISIBLE);
		// setFillAfter keeps the end scale after the 200 ms animation instead of snapping back.
		mShowHospitalAnim.setFillAfter(true);
		mShowHospitalAnim.setDuration(200);
		ll_hosptal_anim.startAnimation(mShowHospitalAnim);
		iv_triangle.setImageResource(R.drawable.trianglexia);
	}
	
	private void hideHosptialList() {
		
		mHideHospitalAnim.setFillAfter(true);
		mHideHospitalAnim.setDuration(200);
		ll_hosptal_anim.startAnimation(mHideHospitalAnim);
		// The outer layout is hidden right after the collapse animation starts, and the arrow icon
		// switches back to its closed form.
		ll_hosptial.setVisibility(View.GONE);
		iv_triangle.setImageResource(R.drawable.triangle);
	}
	
	private void enterGroup(final GroupInfo group) {
		
		// On success the local GroupInfo is marked as joined before the chat opens, so the next
		// sort places it after unjoined groups.
		ClientManager.getIntance().joinChatGroup(group.getGroupId(), new CommonCallback() {
			
			@Override
			public void onSuccess() {
				
				Toast.makeText(getApplicationContext(), "加群成功", Toast.LENGTH_SHORT).show();
				group.setEnter(true);
				
				// 进入群
				chatToGroup(group);
			}
			
			@Override
			public void onError(String state) {
				
				// A toast is shown only for a null state; any non-null state produces no message.
				if (state == null) {
					Toast.makeText(getApplicationContext(), "网络不给力", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	private void chatToGroup(GroupInfo group) {
		
		// 进入群
		Intent intent = new Intent();
		intent.setClass(getBaseContext(), EaseConsuleActivity.class);
		// The chat screen receives the group's id from getHuanxin_id() as "userId" and chat type
		// 2, along with the group name and the group id.
		intent.putExtra("userId", group.getHuanxin_id());
		intent.putExtra("chatType", 2);
		intent.putExtra("group_name", group.getGroupName());
		intent.putExtra("chat_group_id", group.getGroupId());
		startActivity(intent);
		
		this.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
	}
	
	private class HospitalsAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			// One extra row for the "all hospitals" entry at position 0.
			return mHospitals.size() + 1;
		}
		
		@Override
		public Object getItem(int position) {
			// Position 0 has no HospitalInfo, so the adapter itself is returned as a placeholder.
			return position == 0 ? this : mHospitals.get(position - 1);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder = null;
			if (convertView == null) {
				
				convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_hosptial, null);
				holder = new ViewHolder();
				holder.tv_hosptial_name = (TextView) convertView.findViewById(R.id.tv_hosptial_name);
				
				convertView.setTag(holder);
			} else {
				
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Recycled views are rebound every time, so row 0 always shows the "all hospitals"
			// label and row n shows mHospitals[n - 1].
			if (position == 0) {
				
				holder.tv_hosptial_name.setText("所有医院");
			} else {
				
				holder.tv_hosptial_name.setText(mHospitals.get(position - 1).getName());
			}
			
			return convertView;
		}
		
		private class ViewHolder {
			public TextView tv_hosptial_name;
		}
	}
	
	private class GroupsAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return mGroups.size();
		}
		
		@Override
		public Object getItem(int position) {
			return mGroups.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder = null;
			if (convertView == null) {
				
				convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_recommend_group, null);
				holder = new ViewHolder();
				holder.tv_group_avatar = (TextView) convertView.findViewById(R.id.tv_group_avatar);
				holder.tv_group_name = (TextView) convertView.findViewById(R.id.tv_group_name);
				holder.tv_doctors = (TextView) convertView.findViewById(R.id.tv_doctors);
				holder.tv_hospital = (TextView) convertView.findViewById(R.id.tv_hospital);
				holder.tv_enter = (TextView) convertView.findViewById(R.id.tv_enter);
				holder.tv_group_capacity = (TextView) convertView.findViewById(R.id.tv_group_capacity);
				convertView.setTag(holder);
			} else {
				
				holder = (ViewHolder) convertView.getTag();
			}
			
			GroupInfo group = mGroups.get(position);
			holder.groupId = group.getGroupId();
			holder.tv_group_name.setText(group.getGroupName());
			holder.tv_hospital.setText("医院：" + group.getHospital());
			
			if (group.isEnter()) {
				
				holder.tv_enter.setVisibility(View.GONE);
			} else {
				
				holder.tv_enter.setVisibility(View.VISIBLE);
			}
			// The group id is stored on the button so one shared listener can find the group that
			// was tapped.
			holder.tv_enter.setTag(holder.groupId);
			holder.tv_enter.setOnClickListener(OnEnterClickListener);
			
			// 设置群头像
			String key = group.getImage();
			String avatarUrl = AirApplication.URL + "/" + key;
			// The avatar is the first character of the group name over a color chosen from that
			// name's first-letter index; an empty name would make substring throw.
			holder.tv_group_avatar.setText(group.getGroupName().substring(0, 1));
			holder.tv_group_avatar.setBackgroundColor(CommonUtils.getCircleColor(FirstLetterUtils.getFirstLetterIndex(group.getGroupName()), getBaseContext()));
			
			// 设置群医生
			if (group.getDoctorCount() > 0) {
				
				StringBuilder doctorBuilder = new StringBuilder();
				doctorBuilder.append("医生：");
				// Up to three doctor names are joined by two spaces. Example: with 5 doctors,
				// names 0, 1 and 2 are shown with separators after 0 and 1; with 2 doctors, only
				// one separator follows name 0.
				for (int i = 0; i < group.getDoctorCount() && i < 3; i++) {
					doctorBuilder.append(group.getDoctor(i));
					
					if (i < 2 && i < group.getDoctorCount() - 1) {
						doctorBuilder.append("  ");
					}
				}
				holder.tv_doctors.setText(doctorBuilder.toString());
			} else {
				holder.tv_doctors.setText("医生：无");
			}
			return convertView;
		}
		
		private class ViewHolder {
			
			public String groupId;
			
			public TextView tv_group_avatar;
			
			public TextView tv_group_name;
			
			public TextView tv_doctors;
			
			public TextView tv_hospital;
			
			public TextView tv_enter;
			
			public TextView tv_group_capacity;
		}
		
		private View.OnClickListener OnEnterClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The group is looked up by id in ClientManager's recommended cache, not in
				// mGroups, so a group missing from that cache shows a toast instead of being
				// joined.
				String groupId = (String) v.getTag();
				GroupInfo group = ClientManager.getIntance().getRecommendGroupById(groupId);
				if (group == null) {
					Toast.makeText(getBaseContext(), "群信息不存在", Toast.LENGTH_SHORT).show();
				} else {
					enterGroup(group);
				}
			}
		};
	}
}
