/*
 * Shows a list of doctors, filtered by a hospital chosen from a drop-down panel, and opens a chat,
 * a doctor page or an add page when a row is tapped. The "from" intent extra decides whether the
 * list holds recommended doctors or all doctors, and what a tap does. initData shows the lists
 * ClientManager already holds and then starts loads whose callbacks call refreshDoctors and
 * refreshHospitals. Those methods copy data into the activity's lists, re-sort the doctors and
 * notify the two adapters. The listener registered in onCreate is removed in onDestroy, so the two
 * must stay paired.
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

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.actconsule.EaseConsuleActivity;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.CommonCallback;
import com.sydenix.ubreath.patient.core.DoctorInfoManager;
import com.sydenix.ubreath.patient.core.HttpClientManager;
import com.sydenix.ubreath.patient.core.data.DoctorInfo;
import com.sydenix.ubreath.patient.core.data.HospitalInfo;
import com.sydenix.ubreath.patient.util.ScreenUtils;
import com.sydenix.ubreath.patient.util.StateCode;
import com.sydenix.ubreath.patient.widget.Pull2LoadListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DoctorRecommendActivity extends BaseActivity{
	private ImageView backImageView;
	private LinearLayout hospitalLayout;
	private RelativeLayout pulldownLayout;
	private Pull2LoadListView doctorListView;
	private ListView hospitalListView;
	private RelativeLayout pullLayout;
	private ImageView triangleImageView;
	private ProgressBar waittingProgressBar;
	private LinearLayout hospitalAnimLayout;
	private TextView hospitalTextView;
	private View v_mask;
	
	private HospitalsAdapter mHospitalsAdapter;
	private DoctorsAdapter mDoctorsAdapter;
	private DoctorInfoManager.OnDoctorListRefreshedListener mMyDoctorListRefreshedListener;
	
	/**
	 * Holds the hospitals for the drop-down; the hospital adapter shows entry i at row i + 1
	 * because row 0 is "all hospitals".
	 */
	private List<HospitalInfo> mHospitals = new ArrayList<>();
	private List<DoctorInfo> mDoctors = new ArrayList<>();//所有的医生
	private List<DoctorInfo> mMyDoctors = new ArrayList<>();//自己的医生
	/**
	 * Hospital filter passed to getRecommendDoctors and getDoctors; null stands for the "all
	 * hospitals" row.
	 */
	private String mCurrentHospital = null;
	
	/**
	 * The four-argument ScaleAnimation keeps the X scale at 1 and scales Y from 0 to 1, pivoting
	 * at the top-left, so the panel unrolls downward; sashou runs the reverse, from 1 to 0.
	 */
	ScaleAnimation sa = new ScaleAnimation(1f, 1f, 0,1);
	ScaleAnimation sashou = new ScaleAnimation(1f, 1f, 1,0);
	
	/**
	 * Set in initData to "recommend", "phone" or the default "tuwen"; it chooses the data source
	 * and the row-click behaviour.
	 */
	private String from;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doctor_recommend);
		
		// Keeps mMyDoctors in step with ClientManager whenever its "my doctors" list is refreshed.
		mMyDoctorListRefreshedListener = new DoctorInfoManager.OnDoctorListRefreshedListener(){

			@Override
			public void onDoctorListRefreshed(List<DoctorInfo> doctors) {
				refreshMyDoctors(doctors);
			}
			
		};
		ClientManager.getIntance().addOnDoctorListRefreshedListener(mMyDoctorListRefreshedListener);
		
		// initView must run before initData, because initData's refresh calls notify the adapters
		// that initView creates and would hit null adapters otherwise.
		initView();
		initOnAction();
		initData();
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        ClientManager.getIntance().removeOnDoctorListRefreshedListener(mMyDoctorListRefreshedListener);
    }

	private void initView(){
		backImageView = (ImageView) findViewById(R.id.iv_back);
		hospitalLayout = (LinearLayout) findViewById(R.id.ll_hospital);
		pulldownLayout = (RelativeLayout) findViewById(R.id.rl_pull_down);
		doctorListView = (Pull2LoadListView) findViewById(R.id.lv_doctor);
		hospitalListView = (ListView) findViewById(R.id.lv_hospital);
		pullLayout = (RelativeLayout) findViewById(R.id.rl_pull);
		triangleImageView = (ImageView) findViewById(R.id.iv_triangle);
		waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);
		hospitalAnimLayout = (LinearLayout) findViewById(R.id.ll_hospital_anim);
		hospitalTextView= (TextView) findViewById(R.id.tv_hospital);
		v_mask= (View)findViewById(R.id.v_mask);
		
		mDoctorsAdapter = new DoctorsAdapter();
		doctorListView.setAdapter(mDoctorsAdapter);
		doctorListView.setPullMode(2);
		
		mHospitalsAdapter = new HospitalsAdapter();
		hospitalListView.setAdapter(mHospitalsAdapter);
	}
	
	private void initOnAction(){
		backImageView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.backin, R.anim.backout); 
			}
			
		});
		pulldownLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The pull-down bar toggles the panel, using the container's visibility as the
				// open or closed state.
				if(hospitalLayout.getVisibility() == View.VISIBLE){
					hideHospitalList();
				}
				else{
					showHospitalList();
				}
			}
			
		});
		pullLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				hideHospitalList();
				
			}
			
		});
		
		hospitalListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row 0 is the "all hospitals" entry added by HospitalsAdapter, so row n maps to
				// mHospitals.get(n - 1); for example, row 3 selects the third hospital, at index
				// 2.
				if(position == 0){
					mCurrentHospital = null;
					hospitalTextView.setText("所有医院");
				}
				else{
					mCurrentHospital = mHospitals.get(position - 1).getName();
					hospitalTextView.setText(mCurrentHospital);
				}
				
				hideHospitalList();
				
				//refresh doctors
				if("recommend".equals(from)) {
					refreshDoctors(ClientManager.getIntance().getRecommendDoctors(mCurrentHospital));	
				}else {
					refreshDoctors(ClientManager.getIntance().getDoctors(mCurrentHospital));
				}
			}
			
		});
		
		doctorListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row 0 is ignored and every other row is shifted down by one, because
				// DoctorsAdapter adds no row of its own; row 1 therefore maps to mDoctors.get(0).
				if(position != 0){
					position -= 1;
					if("tuwen".equals(from) || "recommend".equals(from)) {//当不是自己的医生时直接添加进来
						DoctorInfo doctor = mDoctors.get(position);
						//如果是自己的医生，去聊天
						if(ClientManager.getIntance().isMyDoctor(mDoctors.get(position).getId())){
							tryChatToDoctor(doctor);
						}//不是自己的医生，添加
						else{
							tryToAddDoctor(doctor);
						}
					}else if(from.equals("phone")) {//如果是电话咨询，直接跳到那个医生的主页
						Intent intent = new Intent(DoctorRecommendActivity.this ,NewDoctorDetailsActivity.class);
						intent.putExtra("doc_id", mDoctors.get(position).getId());
						startActivity(intent);
						overridePendingTransition(R.anim.zoomin, R.anim.zoomout); 
					}
				}
			}
			
		});
		doctorListView.setOnPull2RefreshListener(new Pull2LoadListView.OnPull2RefreshListener(){

			@Override
			public void onPullHeaderReleased() {
				// Releasing the pull header reloads both hospitals and doctors; the doctor
				// callback ends the header's loading state.
				loadHospitals();
				loadRecommendDoctors();
				
			}

			@Override
			public void onPullFooterReleased() {
				
			}
			
		});
		v_mask.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				hideHospitalList();
				
			}
			
		});
	}
	
	private void tryToAddDoctor(DoctorInfo doctor){
		Intent i = new Intent(this, NewDoctorDetailsActivity.class);
		i.putExtra("doc_id", doctor.getId());
		startActivity(i);
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }
	
	/**
	 * The chat target id is "doctor_" plus the doctor id, the same key the doctor adapter uses for
	 * avatars.
	 */
	private void tryChatToDoctor(DoctorInfo doctor){
		Intent intent = new Intent();
		intent.setClass(getBaseContext(), EaseConsuleActivity.class);
		intent.putExtra("userId", "doctor_"+doctor.getId());
		startActivity(intent);
        overridePendingTransition(R.anim.zoomin, R.anim.zoomout); 
	}

	private void initData(){
		from = getIntent().getStringExtra("from");//可以是推荐也可以 是所有医生
		if(from == null){
			from = "tuwen";
		}
		// mHospitals now refers to ClientManager's list itself, so the refreshHospitals call below
		// sees the same object, skips the copy and only notifies the adapter.
		mHospitals = ClientManager.getIntance().getHospitals();
		
		loadHospitals();
		loadRecommendDoctors();
		
		// Seeds mMyDoctors from the cached list; the listener registered in onCreate handles the
		// result of the load started on the next line.
		refreshMyDoctors(ClientManager.getIntance().getMyDoctors());
		ClientManager.getIntance().loadMyDoctors();
		
		refreshHospitals(mHospitals);
		// loadRecommendDoctors has just pointed mDoctors at ClientManager's cached list, so this
		// call only sorts that list in place and redraws the rows.
		refreshDoctors(mDoctors);
	}
	
	private synchronized void loadRecommendDoctors(){
		// The load starts only while the progress bar is not visible; this file only ever hides
		// the bar, on both success and failure.
		if(waittingProgressBar.getVisibility() != View.VISIBLE){
			DoctorInfoManager.DoctorInfoCallback callback = new DoctorInfoManager.DoctorInfoCallback(){

				@Override
				public void callback(List<DoctorInfo> doctors) {
					// The callback ignores its doctors argument and re-reads the list filtered by
					// mCurrentHospital, so the current hospital choice survives a reload.
					if("recommend".equals(from)) {
						refreshDoctors(ClientManager.getIntance().getRecommendDoctors(mCurrentHospital));
					}else {
						refreshDoctors(ClientManager.getIntance().getDoctors(mCurrentHospital));
					}
					// Both outcomes hide the progress bar and end the pull header's loading state,
					// which re-enables the guard above and lets the header reset.
					waittingProgressBar.setVisibility(View.GONE);
					doctorListView.finishLoadingHeader();
					
				}

				@Override
				public void onFailed(String state) {
					com.sydenix.ubreath.patient.util.ScreenUtils utils = new ScreenUtils();
					new StateCode();
					utils.showAlert(StateCode.codemean(state), true, getBaseContext());
					waittingProgressBar.setVisibility(View.GONE);
					doctorListView.finishLoadingHeader();
				}
				
			};
			
			if("recommend".equals(from)) {
				// mDoctors is pointed at the list that getRecommendDoctors(null) returns, which
				// has no hospital filter; later refreshDoctors calls with a different list clear
				// and refill that same object.
				mDoctors = ClientManager.getIntance().getRecommendDoctors(null);
				ClientManager.getIntance().loadRecommendDoctors(callback);
			}else {
				mDoctors = ClientManager.getIntance().getDoctors(null);
				ClientManager.getIntance().loadDoctors(callback);
			}
		}
	}
	
	private synchronized void loadHospitals(){
		ClientManager.getIntance().loadHospitals(new CommonCallback(){

			@Override
			public void onSuccess() {
				// On success the hospital list is re-read from ClientManager rather than passed in
				// by the callback.
				refreshHospitals(ClientManager.getIntance().getHospitals());
			}

			@Override
			public void onError(String errorCode) {
				// Error codes are turned into text with StateCode.codemean and shown as an alert;
				// the doctor list is left as it was.
				com.sydenix.ubreath.patient.util.ScreenUtils utils = new ScreenUtils();
				new StateCode();
				utils.showAlert(StateCode.codemean(errorCode), true, getBaseContext());
			}
			
		});
	}
	
	/**
	 * Makes the panel visible before starting the 200 ms unroll; setFillAfter keeps the final
	 * scale once the animation ends.
	 */
	private void showHospitalList(){
    	hospitalLayout.setVisibility(View.VISIBLE);
    	sa.setFillAfter(true);
    	sa.setDuration(200);
    	hospitalAnimLayout.startAnimation(sa);
		
    	// The doctor list is marked not clickable while the panel is open, and hideHospitalList
    	// marks it clickable again.
    	doctorListView.setClickable(false);
    	
		triangleImageView.setImageDrawable(getResources().getDrawable(R.drawable.trianglexia));
	}
	
	/**
	 * Starts the 200 ms shrink animation and then sets the container to GONE, restores the doctor
	 * list's clickability and puts back the closed-state triangle.
	 */
	private void hideHospitalList(){
    	sashou.setFillAfter(true);
    	sashou.setDuration(200);
    	hospitalAnimLayout.startAnimation(sashou);
		
		hospitalLayout.setVisibility(View.GONE);
		
		doctorListView.setClickable(true);
		
		triangleImageView.setImageDrawable(getResources().getDrawable(R.drawable.triangle));
	}
	
	private synchronized void refreshMyDoctors(List<DoctorInfo> doctors){
		// The identity check matters: if the caller passes mMyDoctors itself, clear() would empty
		// the source before addAll and leave the list empty.
		if(mMyDoctors != doctors){
			mMyDoctors.clear();
			mMyDoctors.addAll(doctors);
		}
	}
	
	private synchronized void refreshHospitals(List<HospitalInfo> hospitals){
		// Same guard as in refreshMyDoctors; when the lists are the same object, only the adapter
		// is notified.
		if(hospitals != mHospitals){
			mHospitals.clear();
			mHospitals.addAll(hospitals);
		}
		mHospitalsAdapter.notifyDataSetChanged();
	}
	
	private synchronized void refreshDoctors(List<DoctorInfo> doctors){
		if(doctors != mDoctors){
			mDoctors.clear();
			mDoctors.addAll(doctors);
		}
		
		// own doctors are placed after the others
		Collections.sort(mDoctors, new Comparator<DoctorInfo>(){

			@Override
			public int compare(DoctorInfo lhs, DoctorInfo rhs) {
				boolean lhsMine = ClientManager.getIntance().isMyDoctor(lhs.getId());
				boolean rhsMine = ClientManager.getIntance().isMyDoctor(rhs.getId());
				// Collections.sort is stable, so order within each group is kept; for example, [A
				// mine, B, C mine, D] becomes [B, D, A, C].
				return lhsMine == rhsMine ? 0 : lhsMine ? 1 : -1;
			}
			
		});
		
		mDoctorsAdapter.notifyDataSetChanged();
	}
	
	private class HospitalsAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// The extra row is the "all hospitals" entry at position 0.
			return mHospitals.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// Row 0 has no HospitalInfo, so the adapter itself stands in for it; getItemId then
			// uses that object's hash code.
			return position == 0 ? this : mHospitals.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Row views are reused: a view is inflated and its holder stored in the tag only when
			// convertView is null.
			if(convertView == null){
				convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.
						adapter_tuwen_hospital, null);
				
				viewHolder = new ViewHolder();
				
				viewHolder.tv_hospital = (TextView) convertView.findViewById(R.id.tv_hospital);

				convertView.setTag(viewHolder);
			}
			else{
				viewHolder = (ViewHolder)convertView.getTag();
			}
			
			if(position == 0){
				viewHolder.tv_hospital.setText("所有医院");
			}
			else{
				viewHolder.tv_hospital.setText(((HospitalInfo)getItem(position)).getName());
			}
			
			return convertView;
		}
		
		@SuppressWarnings("UnusedDeclaration")
		private class ViewHolder{
			public TextView tv_hospital;
		}
		
	}
	
	private class DoctorsAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return mDoctors.size();
		}

		@Override
		public Object getItem(int position) {
			return mDoctors.get(position);
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if(convertView == null){
				convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.
						listitem_recommend_doctor, null);
				
				viewHolder = new ViewHolder();
				
				viewHolder.avatarImageView = (ImageView) convertView.findViewById(R.id.iv_avatar);
				viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.tv_name);
				viewHolder.positionTextView = (TextView) convertView.findViewById(R.id.tv_position);
				viewHolder.departmentTextView = (TextView) convertView.findViewById(R.id.tv_department);
				viewHolder.goodAtTextView = (TextView) convertView.findViewById(R.id.tv_good_at);
				viewHolder.addMyDoctorTextView = (TextView) convertView.findViewById(R.id.tv_add_my_doctor);
				viewHolder.splitView = convertView.findViewById(R.id.v_split);
				
				viewHolder.addMyDoctorTextView.setOnClickListener(mAddDoctorListener);
				
				convertView.setTag(viewHolder);
			}
			else{
				viewHolder = (ViewHolder)convertView.getTag();
			}
			
			DoctorInfo doctor = mDoctors.get(position);
			
			viewHolder.nameTextView.setText(doctor.getName());
			viewHolder.positionTextView.setText(doctor.getPosition());
			
			//hospital department
			StringBuilder hospital_department = new StringBuilder();
			if(doctor.getHospital() != null){
				// Text of 20 characters or more is cut to its first 17 characters plus "...",
				// giving 20 characters; for example, a 25-character hospital name shows as 17
				// characters and "...".
				if(doctor.getHospital().length() < 20){
					hospital_department.append(doctor.getHospital());
				}else{
					hospital_department.append(doctor.getHospital().substring(0, 17)+"...");
				}
			}
			if(doctor.getDepartment() != null){
				// The space separator is added only when a department exists, so a doctor with a
				// department but no hospital gets a leading space.
				hospital_department.append(" ");
				if(doctor.getDepartment().length() < 20){
					hospital_department.append(doctor.getDepartment());
				}else{
					hospital_department.append(doctor.getDepartment().substring(0, 17)+"...");
				}
			}
			
			viewHolder.departmentTextView.setText(hospital_department.toString());
			
			// Uses the same 20-character truncation rule; a null value is passed to setText
			// unchanged.
			if(doctor.getGood_at() != null && doctor.getGood_at().length()>= 20){
				viewHolder.goodAtTextView.setText(doctor.getGood_at().substring(0,17)+"...");
			}else{
				viewHolder.goodAtTextView.setText(doctor.getGood_at());
			}
			String key = doctor.getAvatar();
            String s = AirApplication.URL + "/"+key;
            
            // Hands the avatar ImageView, the shared HTTP client, the key "doctor_" plus id and
            // the name TextView to ClientManager's loader chain.
            ClientManager.getIntance().with(getBaseContext()).avatar(viewHolder.avatarImageView)
            	.client(HttpClientManager.getInstance().getClient())
            	.key("doctor_"+doctor.getId())
            	.into(viewHolder.nameTextView);
            
            // Doctors already marked as mine hide the add button and its divider. Other doctors
            // show them, and the DoctorInfo is stored as the button's tag, which
            // OnAddMyDoctorClickListener reads. The tag is set on every bind because rows are
            // recycled.
            if(ClientManager.getIntance().isMyDoctor(doctor.getId())){
            	viewHolder.addMyDoctorTextView.setVisibility(View.GONE);
            	viewHolder.splitView.setVisibility(View.GONE);
            }
            else{
            	viewHolder.addMyDoctorTextView.setTag(doctor);
            	viewHolder.addMyDoctorTextView.setVisibility(View.VISIBLE);
            	viewHolder.splitView.setVisibility(View.VISIBLE);
            }
			
			return convertView;
		}
		
		/**
		 * A single listener instance serves all rows; it identifies the doctor only through the
		 * tag of the tapped view.
		 */
		private OnAddMyDoctorClickListener mAddDoctorListener = new OnAddMyDoctorClickListener();
		
		@SuppressWarnings("UnusedDeclaration")
		private class ViewHolder{
			public ImageView avatarImageView;
			public TextView nameTextView;
			public TextView positionTextView;
			public TextView departmentTextView;
			public TextView goodAtTextView;
			public TextView addMyDoctorTextView;
			public View splitView;
		}
		
		private class OnAddMyDoctorClickListener implements View.OnClickListener{

			@Override
			public void onClick(View v) {
				// Opens DoctorAddActivity for the doctor taken from the tag, passing its id as
				// "doc_id".
				DoctorInfo doctor = (DoctorInfo)v.getTag();
				Intent i = new Intent(getBaseContext(), DoctorAddActivity.class);
				i.putExtra("doc_id", doctor.getId());
				startActivity(i);
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			}
			
		}
	}
}
