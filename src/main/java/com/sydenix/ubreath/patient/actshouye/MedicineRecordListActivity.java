/*
 * Shows the user's medicine records as one sorted list of active and stopped entries, and lets the
 * user open, add or stop a record. onCreate sets up the views, the stop-confirmation popup and the
 * click handlers. initData then draws the records ClientManager already holds and asks
 * ClientManager to load them again. Each successful load or stop ends in setupMedicineRecords,
 * which rebuilds mRecords, sorts it and refreshes the adapter. The adapter, the item click handler
 * and the popup all index into mRecords, and mSelectedIndex carries the row chosen by a stop
 * button to the popup's confirm callback.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.app.Activity;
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
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.CommonCallback;
import com.sydenix.ubreath.patient.core.data.MedicineRecordInfo;
import com.sydenix.ubreath.patient.util.CommonUtils;
import com.sydenix.ubreath.patient.util.StateCode;
import com.sydenix.ubreath.patient.widget.MessagePopupWindowHolder;
import com.sydenix.ubreath.patient.widget.PopupWindowHolder;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 *     用药记录列表界面
 */
public class MedicineRecordListActivity extends BaseActivity {
	/**
	 *     返回按钮
	 */
	private ImageView backImageView;
	/**
	 *     添加按钮
	 */
	private ImageView addImageView;
	/**
	 *     正在等待进度条 
	 */
	private ProgressBar waittingProgressBar;
	/**
	 *     用药记录列表
	 */
	private ListView medicineRecordsListView;
	/**
	 *     没有数据时显示的页面
	 */
	private View noDataLayout;
	/**
	 *     添加用药记录按钮
	 */
	private TextView addNewTextView;
	/**
	 *     用药记录列表适配器
	 */
	private MedicineRecordsAdapter mAdapter;
	/**
	 *     停止用药
	 */
	private MessagePopupWindowHolder stopPop;
	/**
	 *     当前选择项
	 */
	private int mSelectedIndex = 0;
	/**
	 *     用药记录数据
	 */
	private List<MedicineRecordInfo> mRecords = new ArrayList<MedicineRecordInfo>();
	
	/**
	 *     修改用药记录请求代码
	 */
	private static final int REQ_CODE_EDIT_MEDICINE = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_medicine_record_list);
		
		// initView must run first: initOnAction attaches listeners to the views it looks up, and
		// initData ends in setupMedicineRecords, which needs mAdapter, noDataLayout and the list
		// view.
		initView();
		initPop();
		initOnAction();
		initData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 *     初始化界面控件
	 */
	private void initView() {
		backImageView = (ImageView) findViewById(R.id.iv_back);
		addImageView = (ImageView) findViewById(R.id.iv_add);
		waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);
		medicineRecordsListView = (ListView) findViewById(R.id.lv_medicine_records);
		noDataLayout = findViewById(R.id.ll_no_data);
		addNewTextView = (TextView) findViewById(R.id.tv_add_new);
        // The adapter reads mRecords directly and keeps no list of its own, so every change to
        // mRecords must be followed by notifyDataSetChanged.
        mAdapter = new MedicineRecordsAdapter();
        medicineRecordsListView.setAdapter(mAdapter);
	}
	
	/**
     *     创建停止用药视图
     */
    private void initPop() {
    	// One popup is built here and reused for every stop request; it is not tied to a record,
    	// so the chosen row reaches it through mSelectedIndex.
    	stopPop = new MessagePopupWindowHolder(getBaseContext()).setMessage("您确定停止使用该药物?");
    	stopPop.setOnPopupSelectedListener(new PopupWindowHolder.OnPopupSelectedListener() {

			@Override
			public void onSelect(String select) {
				// StopOnClickListener sets mSelectedIndex just before it shows the popup. The
				// select string is ignored, so any confirmation stops the record.
				MedicineRecordInfo record = mRecords.get(mSelectedIndex);
				stopMedicineRecord(record);
			}

			@Override
			public void onCancel() { }
    	});
    }

	/**
	 *     初始化按钮事件
	 */
	private void initOnAction() {
		backImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				MedicineRecordListActivity.this.overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});
		medicineRecordsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getBaseContext(), MedicineRecordDetailsActivity.class);
				// Only the record id is passed. The details screen shares the edit request code,
				// so a RESULT_OK from it with "create" or "modify" also refreshes this list.
				intent.putExtra("mc_id", mRecords.get(position).getId());
				startActivityForResult(intent, REQ_CODE_EDIT_MEDICINE);
				MedicineRecordListActivity.this.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			}
		});
		addImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only this top-bar add button reports an analytics event; the empty-state add
				// link below starts the same screen without one.
				MobclickAgent.onEvent(getBaseContext(), "medicine_click_add");
				Intent intent = new Intent(getBaseContext(), MedicineRecordEditActivity.class);
				startActivityForResult(intent, REQ_CODE_EDIT_MEDICINE);
				MedicineRecordListActivity.this.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			}
		});
		addNewTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), MedicineRecordEditActivity.class);
				startActivityForResult(intent, REQ_CODE_EDIT_MEDICINE);
				MedicineRecordListActivity.this.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			}
		});
	}
	
	/**
	 *     初始化界面数据
	 */
	private void initData() {
		// Cached records are shown first so the list has content while the network load runs; on
		// success refreshMedicineRecords rebuilds it.
		setupMedicineRecords();
		refreshMedicineRecords();
	}
	
	/**
	 *     更新用药记录列表
	 */
	private synchronized void setupMedicineRecords() {
		// Clearing before addAll rebuilds the list from ClientManager on each call instead of
		// appending, so repeated calls do not duplicate rows.
		mRecords.clear();
		mRecords.addAll(ClientManager.getIntance().getMedicineRecords());
		// 排序方式：使用中的药，按照开始时间从新到旧排；停用的药，按照停用的日期从新到旧排；
		Collections.sort(mRecords, new Comparator<MedicineRecordInfo>() {

			@Override
			public int compare(MedicineRecordInfo lhs, MedicineRecordInfo rhs) {
				// Ties on both stopped flag and time return 0. For example, active A started at
				// 200, active B started at 100 and stopped C ended at 300 sort as A, B, C, even
				// though C has the largest time.
				if (lhs.isStopped() == rhs.isStopped()) {
					if (lhs.isStopped()) {
						if (lhs.getEndTime() > rhs.getEndTime()) return -1;
						else if (lhs.getEndTime() < rhs.getEndTime()) return 1;
						return 0;
					} else {
						if (lhs.getStartTime() > rhs.getStartTime()) return -1;
						else if (lhs.getStartTime() < rhs.getStartTime()) return 1;
						return 0;
					}
				} else {
					// In a mixed pair the stopped record sorts after the active one, which keeps
					// every active row ahead of every stopped row; the adapter's group headers
					// rely on this.
					if (lhs.isStopped()) return 1;
					else if (rhs.isStopped()) return -1;
					return 0;
				}
			}
		});
		// The notify comes after the sort because the adapter reads rows by position straight from
		// mRecords.
		mAdapter.notifyDataSetChanged();
		// With zero records the no-data layout replaces the list. Both branches set both views, so
		// either state can follow the other.
		if (mRecords.size() == 0) {
			noDataLayout.setVisibility(View.VISIBLE);
			medicineRecordsListView.setVisibility(View.GONE);
		} else {
			noDataLayout.setVisibility(View.GONE);
			medicineRecordsListView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 *     刷新用药记录列表
	 */
	private void refreshMedicineRecords() {
		// The visible progress bar also acts as a busy flag that stopMedicineRecord checks before
		// it submits.
		waittingProgressBar.setVisibility(View.VISIBLE);
		// The callback carries no records: on success setupMedicineRecords rereads them from
		// ClientManager. On error it only hides the bar and shows an alert, leaving the current
		// list as it is.
		ClientManager.getIntance().loadMedicineRecordInfo(new CommonCallback() {

			@Override
			public void onSuccess() {
				waittingProgressBar.setVisibility(View.GONE);
				setupMedicineRecords();
			}

			@Override
			public void onError(String state) {
				waittingProgressBar.setVisibility(View.GONE);
				StateCode.alertError(state, getBaseContext());
			}
		});
	}
	
	/**
	 *     停止使用该用药记录
	 * @param record
	 */
	private synchronized void stopMedicineRecord(MedicineRecordInfo record) {
		// A stop is ignored while the progress bar is visible from a load or an earlier stop, so a
		// second tap during a request sends nothing.
		if (waittingProgressBar.getVisibility() != View.VISIBLE) {
			waittingProgressBar.setVisibility(View.VISIBLE);
			// The end time is set on a separate MedicineRecordInfo filled by copyFrom; the record
			// in mRecords is not edited here.
			MedicineRecordInfo copyRecord = new MedicineRecordInfo(null);
			copyRecord.copyFrom(record);
			// Record times are stored in seconds, so the current epoch milliseconds are divided by
			// 1000; 1,234,567,890,999 ms becomes 1,234,567,890.
			copyRecord.setEndTime(Calendar.getInstance().getTimeInMillis() / 1000l);
			ClientManager.getIntance().submitMedicineRecordInfo(copyRecord, new CommonCallback() {

				@Override
				public void onSuccess() {
					waittingProgressBar.setVisibility(View.GONE);
					// After a successful submit the list is rebuilt and re-sorted from
					// ClientManager's records rather than patched in place.
					setupMedicineRecords();
				}

				@Override
				public void onError(String state) {
					waittingProgressBar.setVisibility(View.GONE);
					StateCode.alertError(state, getBaseContext());
				}
			});
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQ_CODE_EDIT_MEDICINE:
				/* 新建了用药纪录，需要刷新用药 */
				if (data.getBooleanExtra("create", false)) {
					// A new record triggers a server reload, while a modified one only rebuilds
					// the list from the records ClientManager already holds.
					refreshMedicineRecords();
				} else if (data.getBooleanExtra("modify", false)) {
					setupMedicineRecords();
				}					
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 *     用药记录列表适配器
	 */
	private class MedicineRecordsAdapter extends BaseAdapter {
		/**
		 *     正在服用该药物
		 */
		private static final int TYPE_ACTIVED = 0;
		/**
		 *     已停用
		 */
		private static final int TYPE_INACTIVE = 1;
		/**
		 *     类型数
		 */
		private static final int TYPE_COUNT = 2;
		
		/**
		 *     用药记录日期格式
		 */
		private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy年MM月dd日");
		/**
		 *     已停用的月份分组格式
		 */
		private SimpleDateFormat mMonthFormat = new SimpleDateFormat("yyyy年MM月");
		
		/**
		 * One listener instance is shared by every active row's stop button; the row is identified
		 * by the position tag set in getActivedView.
		 */
		private StopOnClickListener mStopClickListener;
		
		public MedicineRecordsAdapter() {
			mStopClickListener = new StopOnClickListener();
		}
		
		@Override
		public int getCount() {
			return mRecords.size();
		}
	
		@Override
		public Object getItem(int position) {
			return mRecords.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			return Long.valueOf(mRecords.get(position).getId());
		}
		
		@Override
		public int getViewTypeCount() {
			// Two view types make the ListView recycle active and stopped rows separately, so each
			// getter only receives a convertView of its own layout and its holder cast holds.
			return TYPE_COUNT;
		}
		
		@Override
		public int getItemViewType(int position) {
			if (mRecords.get(position).isStopped()) {
				return TYPE_INACTIVE;
			} else {
				return TYPE_ACTIVED;
			}
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every position maps to one of the two types, so the returned view is always a built
			// or rebound row.
			switch (getItemViewType(position)) {
			case TYPE_ACTIVED:
				convertView = getActivedView(position, convertView, parent);
				break;
			case TYPE_INACTIVE:
				convertView = getInActiveView(position, convertView, parent);
				break;
			}
			return convertView;
		}
		
		/**
		 *     获取正在服用药物的view
		 * @param position
		 * @param convertView
		 * @param parent
		 * @return
		 */
		private View getActivedView(int position, View convertView, ViewGroup parent) {
			MedicineRecordInfo record = mRecords.get(position);
			ActivedViewHolder viewHolder;
			if (convertView == null) {
				// A row is inflated only when nothing is recycled. The holder caches the child
				// views, and the stop listener is attached once here rather than on every bind.
				convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_medicinerecord_actived, null);
				viewHolder = new ActivedViewHolder();
				viewHolder.groupTextView = (TextView) convertView.findViewById(R.id.tv_group_name);
				viewHolder.medicineTextView = (TextView) convertView.findViewById(R.id.tv_medicine);
				viewHolder.daysTextView = (TextView) convertView.findViewById(R.id.tv_days);
				viewHolder.dosageTextView = (TextView) convertView.findViewById(R.id.tv_dosage);
				viewHolder.startTimeTextView = (TextView) convertView.findViewById(R.id.tv_start_time);
				viewHolder.stopTextView = (TextView) convertView.findViewById(R.id.tv_stop);
				viewHolder.stopTextView.setOnClickListener(mStopClickListener);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ActivedViewHolder) convertView.getTag();
			}
			// Active rows come first after sorting, so only row 0 shows the header that opens the
			// active group.
			if (position == 0) {
				viewHolder.groupTextView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.groupTextView.setVisibility(View.GONE);
			}
			// The position tag is refreshed on every bind because recycled rows move between
			// positions; StopOnClickListener reads it back.
			viewHolder.stopTextView.setTag(position);
			viewHolder.medicineTextView.setText(record.getMedicine());
			// Dose and unit are added only when dose is non-empty, and rate only when rate is
			// non-empty. Dose "2", unit "puffs" and rate "twice daily" give "2 puffs twice daily",
			// and an empty dose with that rate gives just "twice daily".
			StringBuilder doseBuilder = new StringBuilder();
			if (record.getDose().length() != 0) {
				doseBuilder.append(record.getDose()).append(" ").append(record.getUnit()).append(" ");
			}
			if (record.getRate().length() != 0) {
				doseBuilder.append(record.getRate());
			}
			// The start time is in seconds, so it is multiplied by 1000 to match the millisecond
			// clock. One is added to the helper's difference between now and the start, and a
			// negative total shows as 0; a helper result of 4 shows "5天".
			int days = CommonUtils.daysBetween(Calendar.getInstance().getTimeInMillis(), record.getStartTime() * 1000l) + 1;
			if (days < 0) days = 0;
			viewHolder.daysTextView.setText(String.format("%d天", days));
			viewHolder.dosageTextView.setText(doseBuilder.toString());
			viewHolder.startTimeTextView.setText(mDateFormat.format(record.getStartTime() * 1000l));
			return convertView;
		}
		
		/**
		 *     获取已停止服用药物的view
		 * @param position
		 * @param convertView
		 * @param parent
		 * @return
		 */
		private View getInActiveView(int position, View convertView, ViewGroup parent) {
			MedicineRecordInfo record = mRecords.get(position);
			InactiveViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_medicinerecord_inactive, null);
				viewHolder = new InactiveViewHolder();
				viewHolder.groupTextView = (TextView) convertView.findViewById(R.id.tv_group_name);
				viewHolder.medicineTextView = (TextView) convertView.findViewById(R.id.tv_medicine);
				viewHolder.daysTextView = (TextView) convertView.findViewById(R.id.tv_days);
				viewHolder.dosageTextView = (TextView) convertView.findViewById(R.id.tv_dosage);
				viewHolder.startTimeTextView = (TextView) convertView.findViewById(R.id.tv_start_time);
				viewHolder.endTimeTextView = (TextView) convertView.findViewById(R.id.tv_end_time);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (InactiveViewHolder) convertView.getTag();
			}
			// The month label is set on every stopped row but shown only where a new group begins.
			String monthStr = mMonthFormat.format(record.getEndTime() * 1000l);
			viewHolder.groupTextView.setText(monthStr);
			// The header shows on row 0, on the first stopped row after an active one, and
			// wherever the previous row's end month differs. End months M1, M1, M2 show headers on
			// the first and third rows only.
			if (position == 0) {
				viewHolder.groupTextView.setVisibility(View.VISIBLE);
			} else {
				MedicineRecordInfo preRecord = mRecords.get(position - 1);
				String preMonthStr = mMonthFormat.format(preRecord.getEndTime() * 1000l);
				if (getItemViewType(position - 1) != TYPE_INACTIVE) {
					viewHolder.groupTextView.setVisibility(View.VISIBLE);
				} else if (!preMonthStr.equals(monthStr)) {
					viewHolder.groupTextView.setVisibility(View.VISIBLE);
				} else {
					viewHolder.groupTextView.setVisibility(View.GONE);
				}
			}
			viewHolder.medicineTextView.setText(record.getMedicine());
			StringBuilder doseBuilder = new StringBuilder();
			if (record.getDose().length() != 0) {
				doseBuilder.append(record.getDose()).append(" ").append(record.getUnit()).append(" ");
			}
			if (record.getRate().length() != 0) {
				doseBuilder.append(record.getRate());
			}
			viewHolder.dosageTextView.setText(doseBuilder.toString());
			viewHolder.startTimeTextView.setText(mDateFormat.format(record.getStartTime() * 1000l));
			viewHolder.endTimeTextView.setText(mDateFormat.format(record.getEndTime() * 1000l));
			// Stopped rows count days from the start time to the end time instead of to now, with
			// the same plus one and clamp to 0.
			int days = CommonUtils.daysBetween(record.getEndTime() * 1000l, record.getStartTime() * 1000l) + 1;
			if (days < 0) days = 0;
			viewHolder.daysTextView.setText(String.format("%d天", days));
			return convertView;
		}
		
		private class ActivedViewHolder {
			/**
			 *     用药记录日期
			 */
			public TextView groupTextView;
			/**
			 *     用药名称
			 */
			public TextView medicineTextView;
			/**
			 *     用药天数
			 */
			public TextView daysTextView;
			/**
			 *     用药量
			 */
			public TextView dosageTextView;
			/**
			 *     开始用药时间
			 */
			public TextView startTimeTextView;
			/**
			 *     停止
			 */
			public TextView stopTextView;
		}
		
		private class InactiveViewHolder {
			/**
			 *     用药记录日期
			 */
			public TextView groupTextView;
			/**
			 *     用药名称
			 */
			public TextView medicineTextView;
			/**
			 *     用药天数
			 */
			public TextView daysTextView;
			/**
			 *     用药量
			 */
			public TextView dosageTextView;
			/**
			 *     开始用药时间
			 */
			public TextView startTimeTextView;
			/**
			 *     结束用药时间
			 */
			public TextView endTimeTextView;
		}
		
		private class StopOnClickListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				// The tag is the position stored in getActivedView; saving it in mSelectedIndex
				// lets the popup's confirm callback find the record.
				int position = (Integer) v.getTag();
				mSelectedIndex = position;
				// The popup holder is given the window's decor view. Stopping happens only later,
				// in the popup's onSelect.
				stopPop.update(getWindow().getDecorView());
			}
		}
	}
}
