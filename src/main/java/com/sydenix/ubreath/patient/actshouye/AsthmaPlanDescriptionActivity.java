/*
 * Shows an expandable list of description sections, each a title over text items, filled first
 * from the list ClientManager already holds and then refreshed from the network. onCreate builds
 * the views, the share popup, the listeners and the data in that order. The adapter, the share
 * listener and the expand listener all read the shared mDescs list, which setupDescriptions
 * refills in place. Only one group stays open at a time, and the first group opens after each
 * load. Two footers lead to a doctor list and to fengliusuActivity.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.CommonCallback;
import com.sydenix.ubreath.patient.core.ShareManager;
import com.sydenix.ubreath.patient.core.data.DescriptionInfo;
import com.sydenix.ubreath.patient.util.StateCode;
import com.sydenix.ubreath.patient.widget.PopupWindowHolder;
import com.sydenix.ubreath.patient.widget.SharePopupWindowHolder;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 哮喘论述
 *
 */

public class AsthmaPlanDescriptionActivity extends BaseActivity{
	
	private ImageView backImageView;
	
	private ExpandableListView contentListView;
	
	private ImageView shareImageView;
	
	private SharePopupWindowHolder sharePop;
	
	private ProgressBar waittingProgressBar;
	
	private DescriptionsAdapter mAdapter;
	
	private Button startAsthmaButton;
	
	/**
	 * The activity owns this list and never reassigns it; setupDescriptions copies into it, so the
	 * adapter always reads the current sections. It starts empty, which gives zero groups until
	 * data arrives.
	 */
	private List<DescriptionInfo> mDescs=new ArrayList<DescriptionInfo>();
	
	private TextView askDoctorTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_asthma_plan_description);
		
		// The order matters: initOnAction sets listeners on views that initView finds, and
		// initData calls the adapter that initView creates.
		initView();
		initPop();
		initOnAction();
		initData();
	}
	
	private void initView(){		
		backImageView=(ImageView)findViewById(R.id.iv_back);
		contentListView=(ExpandableListView)findViewById(R.id.lv_content);
		shareImageView=(ImageView)findViewById(R.id.iv_share);
		waittingProgressBar=(ProgressBar)findViewById(R.id.pb_waitting);
		
		LayoutInflater inflater=LayoutInflater.from(getBaseContext());
		View askDoctorView=inflater.inflate(R.layout.listitem_ask_doctor, null);
		askDoctorTextView=(TextView)askDoctorView.findViewById(R.id.tv_ask_doctor);
		// Footers are added before setAdapter, which older ListView versions require; they sit
		// below every group.
		contentListView.addFooterView(askDoctorView);

		View startAsthmaView=inflater.inflate(R.layout.listitem_button_only, null);
		startAsthmaButton=(Button)startAsthmaView.findViewById(R.id.bt_function);
		startAsthmaButton.setText("开启哮喘计划");
		contentListView.addFooterView(startAsthmaView);
		
		mAdapter=new DescriptionsAdapter();
		contentListView.setAdapter(mAdapter);
	}
	
	private void initPop(){
		sharePop=new SharePopupWindowHolder(getBaseContext());
		sharePop.setOnPopupSelectedListener(new PopupWindowHolder.OnPopupSelectedListener() {
			
			@Override
			public void onSelect(String select) {
				String title="了解哮喘计划";
				String content="";
				// The shared text is the first item of the first section, or empty when nothing
				// has loaded or that section has no items.
				if (mDescs.size()>0 && mDescs.get(0).getItemCount()>0) {
					content=mDescs.get(0).getItem(0);
				}
				String photo=null;
				
				// share targets: 1 message, 2 qq, 3 qzone, 4 weixin, 5 moments
				int shareType=0;
				if ("qq".equals(select)) {
					shareType=2;
				}
				else if ("zone".equals(select)) {
					shareType=3;
				}
				else if ("weixin".equals(select)) {
					shareType=4;
				}
				else if ("moments".equals(select)) {
					shareType=5;
				}
				else if ("message".equals(select)) {
					shareType=1;
				}
				// Any selection not matched above keeps shareType at 0, which is none of the
				// listed targets.
				String url=AirApplication.URL+"/Home/Index/asthmaplan?share=1";
				ShareManager.getInstance().share(url, title, content, photo, shareType, AsthmaPlanDescriptionActivity.this);
			}
			
			@Override
			public void onCancel() {
				
			}
		});
	}
	
	private void initOnAction(){
		backImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});
		contentListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			
			@Override
			public void onGroupExpand(int groupPosition) {
				// Opening a group collapses every other open group. For example, expanding group 2
				// while group 0 is open collapses group 0.
				if (contentListView.isGroupExpanded(groupPosition)) {
					for (int i = 0; i < mDescs.size(); i++) {
						if (i!=groupPosition && contentListView.isGroupExpanded(i)) {
							contentListView.collapseGroup(i);
						}
					}
				}
			}
		});
		
		shareImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getBaseContext(), "asthma_infor_click_share");
				sharePop.update(getWindow().getDecorView());
			}
		});
		
		startAsthmaButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getBaseContext(),fengliusuActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.zoomin,R.anim.zoomout);
				// The result is set before finish so the calling screen receives RESULT_OK as this
				// screen closes.
				setResult(RESULT_OK);
				finish();
			}
		});
		
		askDoctorTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getBaseContext(),DoctorRecommendActivity.class);
				startActivity(intent);
			}
		});
	}
	
	private void initData(){
		// Cached sections are shown at once, then a reload replaces them when it succeeds.
		setupDescriptions(ClientManager.getIntance().getAsthmaDesc());
		refreshDescription();
	}
	
	private void refreshDescription(){
		waittingProgressBar.setVisibility(View.VISIBLE);
		ClientManager.getIntance().loadAsthmaPlanDesc(new CommonCallback() {
			
			@Override
			public void onSuccess() {
				waittingProgressBar.setVisibility(View.GONE);
				setupDescriptions(ClientManager.getIntance().getAsthmaDesc());
			}
			
			@Override
			public void onError(String state) {
				waittingProgressBar.setVisibility(View.GONE);
				// On error the progress bar hides and whatever sections were already shown stay in
				// place.
				StateCode.alertError(state, getBaseContext());
			}
		});
	}
	
	private synchronized void setupDescriptions(List<DescriptionInfo> descs){
		// When the caller passes the same list object, clearing it first would empty the source
		// before addAll, leaving no sections. The identity check skips the copy in that case.
		if (mDescs != descs) {
			mDescs.clear();
			mDescs.addAll(descs);
		}
		// The adapter is notified even without a copy, so a refresh that changed the list's
		// contents still redraws.
		mAdapter.notifyDataSetChanged();
		if (mDescs.size()>0) {
			// Expanding group 0 fires the expand listener, which collapses any other group left
			// open from the previous data.
			contentListView.expandGroup(0);
		}
	}
	
	
	private class DescriptionsAdapter extends BaseExpandableListAdapter{

		@Override
		public int getGroupCount() {
			return mDescs.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Each group's child count is its item count, so a section with no items shows only
			// its title.
			return mDescs.get(groupPosition).getItemCount();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mDescs.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return mDescs.get(groupPosition).getItem(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids come from hashCode and are not stable, so the list does not rely on them to
			// track rows across data changes.
			return getGroup(groupPosition).hashCode();
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return getChild(groupPosition, childPosition).hashCode();
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupViewHolder viewHolder=null;
			if (convertView==null) {
				// A new row stores its holder in the view tag, and a recycled row reads it back,
				// so findViewById runs only once per inflated row.
				convertView=LayoutInflater.from(getBaseContext()).inflate(R.layout.groupitem_desc, null);
				viewHolder=new GroupViewHolder();
				viewHolder.titleTextView=(TextView)convertView.findViewById(R.id.tv_title);
				viewHolder.expandIconImageView=(ImageView)convertView.findViewById(R.id.iv_expand_icon);
				convertView.setTag(viewHolder);
			}else {
				viewHolder=(GroupViewHolder)convertView.getTag();
			}
			
			DescriptionInfo desc=mDescs.get(groupPosition);
			viewHolder.titleTextView.setText(desc.getTitle());
			// The icon follows the current expansion state each time the row is bound, because
			// recycled rows may carry the other icon.
			if (isExpanded) {
				viewHolder.expandIconImageView.setImageResource(R.drawable.icon_expanded);
			}else {
				viewHolder.expandIconImageView.setImageResource(R.drawable.icon_unexpand);
			}
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ChildViewHolder viewHolder=null;
			
			if (convertView==null) {
				convertView=LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_desc, null);
				viewHolder=new ChildViewHolder();
				viewHolder.contentTextView=(TextView)convertView.findViewById(R.id.tv_content);
				convertView.setTag(viewHolder);
			}else {
				viewHolder=(ChildViewHolder)convertView.getTag();
			}
			
			// The child text is read from mDescs at bind time, so the row shows the data from the
			// latest setupDescriptions call.
			viewHolder.contentTextView.setText(mDescs.get(groupPosition).getItem(childPosition));
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Child rows only show text and return false, so tapping an item does nothing.
			return false;
		}
		
		private class GroupViewHolder{
			public TextView titleTextView;
			public ImageView expandIconImageView;
		}
		
		private class ChildViewHolder{
			public TextView contentTextView;
		}
		
	}
	
}
