/*
 * Shows the desensitization injection records as a list under a header row that links to the
 * before-injection and after-injection notes and to the ask-doctor screen. On start it displays
 * the list cached in ClientManager, then asks ClientManager to reload it and redisplays the
 * result. Every refresh copies the records into mDesensitizations, sorts them so unfinished
 * records come first, and notifies the adapter. The edit and detail screens are started with one
 * request code, and their results set mCreated or mModified. onBack returns those flags to the
 * caller as extras. The header occupies adapter position 0, so each record sits at list index
 * position-1.
 */
package com.sydenix.ubreath.patient.desensitization;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.actshouye.DoctorRecommendActivity;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.CommonCallback;
import com.sydenix.ubreath.patient.core.data.DesensitizationInfo;
import com.sydenix.ubreath.patient.util.CommonUtils;
import com.sydenix.ubreath.patient.util.StateCode;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 脱敏针列表界面
 * Class: DesensitizationListActivity
 */
public class DesensitizationListActivity extends BaseActivity
{
	
	// 请求码
	private static final int REQ_CODE_EDIT_DESENSITIZATION = 1;
	
	
	// 返回图标
	private ImageView backImageView;
	// 新增图标
	private ImageView addImageView;
	
	// 数据显示列表
	private ListView desensitizationsListView;
	// 等待进度条
	private ProgressBar waittingProgressBar;
	
	// 数据适配器
	private DesensitizationsAdapter mAdapter;
	
	// 脱敏针列表
	private List<DesensitizationInfo> mDesensitizations;
	
	// 是否在当前界面进行的数据修改
	private boolean mModified;
	// 是否在当前界面进行的脱敏针添加
	private boolean mCreated;
	
	
	// 在脱敏针列表前的header中的“打针前注意事项”布局
	private View beforeInjectionView;
	// 在脱敏针列表前的header中的“打针后注意事项”布局
	private View afterInjectionView;
	// 在脱敏针列表前的header中的“问问医生”布局
	private View askDoctorView;
	
	
	/**
	 * 构造函数
	 */
	public DesensitizationListActivity()
	{
		// The activity keeps this one list instance for its whole life and refreshes copy into it
		// rather than replacing it, because the adapter reads this field directly.
		mDesensitizations = new ArrayList<DesensitizationInfo>();
		mModified = false;
		mCreated = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_desensitization_list);
		
		// initView must run first: it creates mAdapter, and the refresh in initData calls
		// notifyDataSetChanged on it. initOnAction also needs the views that initView looks up.
		initView();
		initOnAction();
		initData();
	}
	
	@Override
	public void onBackPressed()
	{
		// The result extras are set before super.onBackPressed finishes the activity, so the
		// caller receives them.
		onBack();
		super.onBackPressed();
	}
	
	/**
	 * 初始化设置界面元素
	 */
	private void initView()
	{
		backImageView = (ImageView)findViewById(R.id.iv_back);
		desensitizationsListView = (ListView)findViewById(R.id.lv_desensitization);
		waittingProgressBar = (ProgressBar)findViewById(R.id.pb_waitting);
		addImageView = (ImageView)findViewById(R.id.iv_add);
		
		mAdapter = new DesensitizationsAdapter();
		desensitizationsListView.setAdapter(mAdapter);
	}
	
	/**
	 * 初始化操作事件
	 */
	private void initOnAction()
	{
		// 返回图标点击事件
		backImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// This sets the same result as the back key, and it must happen before finish for
				// the caller to see it.
				onBack();
				DesensitizationListActivity.this.finish();
				overridePendingTransition(R.anim.backin,R.anim.backout);
			}
		});
		
		// 新建图标点击事件
		addImageView.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				//  UM 点击脱敏针新增事件
				MobclickAgent.onEvent(getBaseContext(), "desense_click_add");
				Intent intent = new Intent(getBaseContext(),DesensitizationEditActivity.class);
				// Adding a record, viewing a record and changing a record's time all share one
				// request code. onActivityResult tells them apart by the create, modify and delete
				// extras.
				startActivityForResult(intent, REQ_CODE_EDIT_DESENSITIZATION);
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			}
		});
		
		
		// 脱敏针列表点击事件
		desensitizationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// 防止点击头部被当做点击了脱敏针记录
				if(position != 0)
				{
					Intent intent = new Intent(getBaseContext(),DesensitizationDetailsActivity.class);
					// Row positions are shifted by one for the header, so tapping row 3 opens the
					// record at list index 2.
					intent.putExtra("id", mDesensitizations.get(position-1).getId());
					startActivityForResult(intent, REQ_CODE_EDIT_DESENSITIZATION);
					overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				}
			}
		});
	}
	
	/**
	 * 初始化数据
	 */
	private void initData()
	{
		// 加载本地脱敏针信息
		refreshDesensitizations(ClientManager.getIntance().getDesensitizations());
		// 从业务端更新脱敏针信息
		refreshDesensitizations();
	}
	
	/**
	 * 初始化头部点击事件
	 */
	private void initHeaderOnAction()
	{
		// 跳转至打针前注意事项界面
		beforeInjectionView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(getBaseContext(),InjectionDescActivity.class);
				intent.putExtra("type", "before");
				startActivity(intent);
			}
		});
		
		// 跳转至打针后注意事项界面
		afterInjectionView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(getBaseContext(),InjectionDescActivity.class);
				intent.putExtra("type", "after");
				startActivity(intent);
			}
		});
		
		// 跳转至 问问医生界面
		askDoctorView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// UM 点击脱敏针 问问医生事件
				MobclickAgent.onEvent(getBaseContext(), "desense_click_ask");
				Intent intent = new Intent(getBaseContext(),DoctorRecommendActivity.class);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * 更新脱敏针记录
	 */
	private void refreshDesensitizations()
	{
		// The load is asynchronous. On success the list is re-read from ClientManager's cache and
		// redisplayed, and on error the state code is shown as an alert.
		ClientManager.getIntance().loadDesensitizations(new CommonCallback()
		{
			@Override
			public void onSuccess() 
			{
				refreshDesensitizations(ClientManager.getIntance().getDesensitizations());
			}
			
			@Override
			public void onError(String state)
			{
				StateCode.alertError(state, getBaseContext());
			}
		});
		
	}
	
	/**
	 * 刷新脱敏针记录
	 */
	private synchronized void refreshDesensitizations(List<DesensitizationInfo> desensitizations)
	{
		// If the caller passes mDesensitizations itself, clearing it would also empty the source
		// before addAll. The identity check skips the copy in that case and only re-sorts.
		if(desensitizations != mDesensitizations)
		{
			mDesensitizations.clear();
			mDesensitizations.addAll(desensitizations);
		}
		
		// Example: unfinished records with times 300 and 100 and finished records with times 200
		// and 400 end up in the order 100, 300, 400, 200. Records with equal status and equal time
		// compare as 0 and keep their previous relative order, because Collections.sort is stable.
		Collections.sort(mDesensitizations, new Comparator<DesensitizationInfo>()
		{
			
			@Override
			public int compare(DesensitizationInfo lhs, DesensitizationInfo rhs)
			{
				boolean lcompleted = lhs.isCompleted();
				boolean rcompleted = rhs.isCompleted();
				
				// 按照是否完成状态分组
				if(lcompleted != rcompleted)
				{
					// 未完成状态在前
					if(lcompleted)
					{
						// A finished left record compared with an unfinished right one sorts after
						// it.
						return 1;
					}
					else if(rcompleted)
					{
						return -1;
					}
				}
				else // 是否完成一样，按照时间排序
				{
					
					if(lcompleted)
					{
						// 按时间降序
						if(lhs.getTime() > rhs.getTime())
						{
							return -1;
						}
						else if(rhs.getTime() > lhs.getTime())
						{
							return 1;
						}
					}
					else
					{
						// 按时间升序
						if(lhs.getTime() > rhs.getTime())
						{
							return 1;
						}
						else if(rhs.getTime() > lhs.getTime())
						{
							return -1;
						}
					}
				}
				
				return 0;
			}
		});
		
		// The adapter is notified only after sorting, so getView reads the records in their final
		// order.
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 返回时传递修改的信息
	 */
	private void onBack()
	{
		// 设置是否在当前页面进行了脱敏针的修改
		if(mCreated || mModified)
		{
			// The result is set only when something changed. Otherwise the caller gets the
			// activity's default result, RESULT_CANCELED.
			Intent intent = new Intent();
			if(mCreated)
			{
				intent.putExtra("create", true);
			}
			if(mModified)
			{
				intent.putExtra("modify", true);
			}
			setResult(RESULT_OK,intent);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if(RESULT_OK == resultCode)
		{
			switch(requestCode)
			{
			// A create triggers a full reload from the server. A modify or delete only re-reads
			// and re-sorts the list cached in ClientManager. If both the create and modify extras
			// are present, create wins and mModified is left unchanged.
			case REQ_CODE_EDIT_DESENSITIZATION:
				// 是否创建了新的脱敏针
				if(data.getBooleanExtra("create", false))
				{
					// 将创建标识置为true
					mCreated = true;
					// 刷新最新的脱敏针记录
					refreshDesensitizations();
				}
				else if(data.getBooleanExtra("modify", false) || data.getBooleanExtra("delete", false))
				{
					// 将修改标识置为true
					mModified = true;
					// 刷新最新的脱敏针记录
					refreshDesensitizations(ClientManager.getIntance().getDesensitizations());
				}
				break;
			}
		}
	}
	
	/**
	 * 脱敏针列表中的数据适配器
	 * Class: DesensitizationsAdapter
	 */
	private class DesensitizationsAdapter extends BaseAdapter
	{
		
		/**
		 * These are the view types for the header, unfinished and finished rows. TYPE_COUNT must
		 * cover every value that getItemViewType returns, because ListView keeps a separate
		 * recycle pool for each type.
		 */
		private static final int TYPE_HEADER = 0;
		private static final int TYPE_UNCOMPLETED = 1;
		private static final int TYPE_COMPLETED = 2;
		private static final int TYPE_COUNT = 3;
		
		/**
		 * One listener instance serves every unfinished row. Each row identifies itself through
		 * the position stored in its modify-time view's tag.
		 */
		private ModifyTimeClickListener mModifyTimeClickListener;
		
		public DesensitizationsAdapter()
		{
			mModifyTimeClickListener = new ModifyTimeClickListener();
		}
		@Override
		public int getCount()
		{
			// The count adds one for the header row, so an empty record list still yields a count
			// of 1 and shows only the header.
			return mDesensitizations.size()+1;
		}
		
		@Override
		public Object getItem(int position)
		{
			if(position != 0)
			{
				return mDesensitizations.get(position-1);
			}
			// The header position returns the adapter itself, so getItemId always has a non-null
			// object to hash.
			return this;
		}
		
		@Override
		public long getItemId(int position)
		{
			// The row id is the item's hashCode; for the header it is the adapter's hash.
			return getItem(position).hashCode();
		}
		
		@Override
		public int getViewTypeCount()
		{
			return TYPE_COUNT;
		}
		
		@Override
		public int getItemViewType(int position)
		{
			int type = TYPE_UNCOMPLETED;
			if(position == 0)
			{
				type = TYPE_HEADER;
			}
			else
			{
				DesensitizationInfo info = mDesensitizations.get(position-1);
				type = info.isCompleted() ? TYPE_COMPLETED : TYPE_UNCOMPLETED;
			}
			
			return type;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// ListView passes back only a recycled view of the same type, so each builder can
			// safely cast the tag it stored back to its own holder class.
			switch(getItemViewType(position))
			{
			case TYPE_HEADER:
				convertView = getHeaderView(position, convertView, parent);
				break;
			case TYPE_UNCOMPLETED:
				convertView = getUncompletedView(position, convertView, parent);
				break;
			case TYPE_COMPLETED:
				convertView = getCompletedView(position, convertView, parent);
				break;
			}
			return convertView;
		}
		
		
		/**
		 * 获取表头布局
		 */
		private View getHeaderView(int position, View convertView, ViewGroup parent)
		{
			// The header is built and wired only when no recycled view exists. Its three clickable
			// areas are stored in activity fields so initHeaderOnAction can attach the listeners
			// once, and a recycled header keeps those listeners.
			if(convertView == null)
			{
				convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_desensitization_header, null);
				// 将各个控件置于成员变量，统一进行事件初始化
				beforeInjectionView = convertView.findViewById(R.id.fl_before_injection);
				afterInjectionView = convertView.findViewById(R.id.fl_after_injection);
				askDoctorView = convertView.findViewById(R.id.fl_ask_doctor);
				initHeaderOnAction();
			}
			return convertView;
		}
		
		/**
		 * 获取已完成打针View
		 */
		private View getCompletedView(int position, View convertView, ViewGroup parent)
		{
			CompletedViewHolder viewHolder = null;
			if(convertView == null)
			{
				convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_desensitization_completed, null);
				viewHolder = new CompletedViewHolder();
				viewHolder.markView = convertView.findViewById(R.id.v_mark);
				viewHolder.contentView = convertView.findViewById(R.id.ll_content);
				viewHolder.timeTextView = (TextView)convertView.findViewById(R.id.tv_time);
				viewHolder.injectNumberTextView = (TextView)convertView.findViewById(R.id.tv_injection_number);
				viewHolder.bottleDoseTextView = (TextView)convertView.findViewById(R.id.tv_bottle_and_dose);
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (CompletedViewHolder)convertView.getTag();
			}
			
			// The header offset applies here as well: position 1 shows the record at list index 0.
			DesensitizationInfo info = mDesensitizations.get(position-1);
			
			// 设置数据
			viewHolder.timeTextView.setText(CommonUtils.getRemindDateString(info.getTime()*1000L));
			viewHolder.injectNumberTextView.setText("第"+info.getInjectNumber()+"针");
			StringBuilder builder = new StringBuilder();
			// Example: bottle 2 with dose "0.5" reads "瓶号: 2号瓶  注射量: 0.5 ml". An empty dose string
			// shows 未填写 instead of a value.
			builder.append("瓶号: ")
			.append(String.format("%d号瓶", info.getBottleNumber()))
			.append("  注射量: ");
			if(info.getDose().length() == 0)
			{
				builder.append("未填写");
			}
			else
			{
				builder.append(info.getDose()).append(" ml");
			}
			viewHolder.bottleDoseTextView.setText(builder.toString());
			
			return convertView;
		}
		
		/**
		 * 获取未完成打针View
		 */
		private View getUncompletedView(int position, View convertView, ViewGroup parent)
		{
			UncompletedViewHolder viewHolder = null;
			if(convertView == null)
			{
				convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_desensitization_uncomplete, null);
				viewHolder = new UncompletedViewHolder();
				viewHolder.markView = convertView.findViewById(R.id.v_mark);
				viewHolder.contentView = convertView.findViewById(R.id.ll_content);
				viewHolder.timeTextView = (TextView)convertView.findViewById(R.id.tv_time);
				viewHolder.injectNumberTextView = (TextView)convertView.findViewById(R.id.tv_injection_number);
				viewHolder.bottleDoseTextView = (TextView)convertView.findViewById(R.id.tv_bottle_and_dose);
				viewHolder.modifyTimeTextView = (TextView)convertView.findViewById(R.id.tv_modify_time);
				// The shared listener is attached only when the view is inflated. The position tag
				// it reads is refreshed on every bind below, because a recycled view may now show
				// a different record.
				viewHolder.modifyTimeTextView.setOnClickListener(mModifyTimeClickListener);
				viewHolder.lineView = convertView.findViewById(R.id.v_line);
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (UncompletedViewHolder)convertView.getTag();
			}
			
			DesensitizationInfo info = mDesensitizations.get(position-1);
			
			// 设置数据
			viewHolder.timeTextView.setText(CommonUtils.getRemindDateString(info.getTime()*1000L));
			viewHolder.injectNumberTextView.setText("第"+info.getInjectNumber()+"针");
			// 设置修改时间事件的tag和修改背景
			viewHolder.modifyTimeTextView.setTag(position);
			
			StringBuilder builder = new StringBuilder();
			builder.append("瓶号: ")
			.append(String.format("%d号瓶", info.getBottleNumber()))
			.append("  注射量: ");
			if(info.getDose().length() == 0)
			{
				builder.append("未填写");
			}
			else
			{
				builder.append(info.getDose()).append(" ml");
			}
			viewHolder.bottleDoseTextView.setText(builder.toString());
			
			// A record whose time is within 3 days of now by daysBetween is styled red, and any
			// other record is styled blue. Both branches set all five styles, so a recycled row
			// never keeps the previous record's colors.
			if(CommonUtils.daysBetween(info.getTime() * 1000L, Calendar.getInstance().getTimeInMillis())<=3)
			{
				viewHolder.contentView.setBackgroundResource(R.drawable.shape_rround_red_stroke4);
				viewHolder.modifyTimeTextView.setBackgroundResource(R.drawable.shape_rround_red_stroke4);
				viewHolder.markView.setBackgroundResource(R.drawable.shape_mark_red);
				viewHolder.modifyTimeTextView.setTextColor(getResources().getColor(R.color.wordred));
				viewHolder.lineView.setBackgroundColor(getResources().getColor(R.color.wordred));
			}
			else
			{
				viewHolder.contentView.setBackgroundResource(R.drawable.shape_rround_blue_stroke4);
				viewHolder.modifyTimeTextView.setBackgroundResource(R.drawable.shape_rround_blue_stroke4);
				viewHolder.markView.setBackgroundResource(R.drawable.shape_mark_blue);
				viewHolder.modifyTimeTextView.setTextColor(getResources().getColor(R.color.wordblue));
				viewHolder.lineView.setBackgroundColor(getResources().getColor(R.color.wordblue));
			}
			
			return convertView;
		}
		
		/**
		 * 已完成脱敏针记录View缓存对象
		 * Class: CompletedViewHolder
		 */
		private class CompletedViewHolder
		{
			// 标记View
			public View markView;
			// 标注记录内容区域
			public View contentView;
			// 注射时间TextView
			public TextView timeTextView;
			// 第几针文本
			public TextView injectNumberTextView;
			// 瓶号和注射量文本
			public TextView bottleDoseTextView;
		}
		
		/**
		 * 未完成脱敏针记录View缓存对象
		 * Class: UncompletedViewHolder
		 */
		private class UncompletedViewHolder
		{
			// 标记View
			public View markView;
			// 标记View的边框view
			public View lineView;
			// 标注记录内容区域
			public View contentView;
			// 注射时间TextView
			public TextView timeTextView;
			// 第几针文本
			public TextView injectNumberTextView;
			// 瓶号和注射量文本
			public TextView bottleDoseTextView;
			// 修改注射时间view
			public TextView modifyTimeTextView;
		}
		
		
		/**
		 * 修改时间点击事件
		 * Class: ModifyTimeClickListener
		 */
		private class ModifyTimeClickListener implements View.OnClickListener
		{

			@Override
			public void onClick(View v)
			{
				// The tag holds the adapter position from the last bind. The range check rejects
				// the header position and any position left beyond the list if it shrank after
				// binding, before the position is mapped to list index position-1.
				int position = (Integer)v.getTag();
				if(position >= 1 && position <= mDesensitizations.size())
				{
					DesensitizationInfo desensi = mDesensitizations.get(position-1);
					Intent intent = new Intent(getBaseContext(),DesensitizationEditActivity.class);
					intent.putExtra("id", desensi.getId());
					startActivityForResult(intent, REQ_CODE_EDIT_DESENSITIZATION);
					overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				}
			}
			
		}
		
	}
}
