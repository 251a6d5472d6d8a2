/*
 * Lets the user pick a medicine name and returns it to the caller in a "medicine" extra. The list
 * starts from the medicines ClientManager already holds and is rebuilt when loadMedicinesAndUnits
 * succeeds. Each rebuild sorts by priority and marks the entry whose name matches the caller's own
 * "medicine" extra. Tapping a row returns that name; the custom button opens a single-line input
 * screen whose "data" result is forwarded under the same key, and back finishes without setting a
 * result.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.CommonCallback;
import com.sydenix.ubreath.patient.core.data.MedicineInfo;
import com.sydenix.ubreath.patient.util.StateCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 *     用药选择界面
 */
public class MedicineSelectActivity extends BaseActivity {
	/**
	 *     返回按钮
	 */
	private ImageView backImageView;
	/**
	 *     自定义按钮
	 */
	private ImageView selfDefImageView;
	/**
	 *     药物列表
	 */
	private ListView medicinesListView;
	/**
	 *     药物列表适配器
	 */
	private MedicinesAdapter mAdapter;
	/**
	 *     药物列表 
	 */
	private List<MedicineInfo> mMedicines = new ArrayList<MedicineInfo>();
	/**
	 *     原先选择项
	 */
	private int mCurrentIndex = -1;
	
	/**
	 *     自定义选择器请求代码
	 */
	private static final int REQ_CODE_SELF_DEF = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medicine_select);
		initView();
		initOnAction();
		// initView must run before initData, because refreshMedicines calls notifyDataSetChanged
		// on the adapter that initView creates.
		initData();
	}

	/**
	 *     初始化界面
	 */
	private void initView() {
		backImageView = (ImageView) findViewById(R.id.iv_back);
		selfDefImageView = (ImageView) findViewById(R.id.iv_self_def);
		medicinesListView = (ListView) findViewById(R.id.lv_medicines);
		mAdapter = new MedicinesAdapter();
		medicinesListView.setAdapter(mAdapter);
	}
	private void initOnAction() {
		backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				MedicineSelectActivity.this.overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});
		medicinesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent data = new Intent();
				// Only the name is returned, so the caller gets the same kind of value as from the
				// custom-entry path.
				data.putExtra("medicine", mMedicines.get(position).getName());
				setResult(Activity.RESULT_OK, data);
				finish();
				MedicineSelectActivity.this.overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});
		selfDefImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//自定义
				Intent intent = new Intent(getBaseContext(), SingleLineInputActivity.class);
				// The title and hint extras set up the shared input screen; its text comes back in
				// a "data" extra handled in onActivityResult.
				intent.putExtra("title", "请输入药名");
				intent.putExtra("hint", "请输入药名");
				startActivityForResult(intent, REQ_CODE_SELF_DEF);
				MedicineSelectActivity.this.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				
			}
		});
	}
	/**
	 *     初始化界面数据
	 */
	private void initData() {
		// Cached medicines are shown at once, and the list is rebuilt from getMedicines when the
		// load reports success.
		refreshMedicines(ClientManager.getIntance().getMedicines());
		ClientManager.getIntance().loadMedicinesAndUnits(new CommonCallback() {
			public void onSuccess() {
				refreshMedicines(ClientManager.getIntance().getMedicines());
			}
			
			public void onError(String state) {
				StateCode.alertError(state, getBaseContext());
			}
		});
	}
	
	/**
	 *     刷新药物信息
	 * @param medicines
	 */
	private synchronized void refreshMedicines(List<MedicineInfo> medicines) {
		// The identity check skips copying when mMedicines itself is passed in, because clear
		// would empty the source before addAll could read it.
		if (this.mMedicines != medicines) {
			mMedicines.clear();
			mMedicines.addAll(medicines);
		}
		
		// 按照优先级从小到大排序
		Collections.sort(mMedicines, new Comparator<MedicineInfo>() {
			@Override
			public int compare(MedicineInfo lhs, MedicineInfo rhs) {
				// Lower priority values come first; priorities 3, 1, 2 sort to 1, 2, 3.
				return lhs.getPriority() - rhs.getPriority();
			}
		});
		// The caller's current choice is matched by exact name after sorting, so mCurrentIndex
		// points at the sorted position, and only the first match is kept.
		String curMedicine = getIntent().getStringExtra("medicine");
		if (curMedicine != null) {// 查找当前药物是否在列表中，如果存在，重新选中
			for (int i = 0; i < mMedicines.size(); ++ i) {
				if (curMedicine.equals(mMedicines.get(i).getName())) {
					mCurrentIndex = i;
					break;
				}
			}
		}
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQ_CODE_SELF_DEF://自定义药物
				Intent intent = new Intent();
				// The typed text is forwarded unchanged under "medicine", so the caller reads both
				// selection paths the same way.
				intent.putExtra("medicine", data.getStringExtra("data"));
				setResult(Activity.RESULT_OK, intent);
				finish();
				MedicineSelectActivity.this.overridePendingTransition(R.anim.backin, R.anim.backout);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 *     药物适配器
	 */
	private class MedicinesAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mMedicines.size();
		}

		@Override
		public Object getItem(int position) {
			return MedicineSelectActivity.this.mMedicines.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids come from the MedicineInfo's hashCode.
			return getItem(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_medicine_select, null);
				viewHolder = new ViewHolder();
				viewHolder.medicineTextView = (TextView) convertView.findViewById(R.id.tv_medicine);
				viewHolder.selectedImageView = (ImageView) convertView.findViewById(R.id.iv_selected);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.medicineTextView.setText(mMedicines.get(position).getName());
			// Both branches set visibility and colour, because a recycled row may still show the
			// selected state from its previous position.
			if (position == mCurrentIndex) {
				viewHolder.selectedImageView.setVisibility(View.VISIBLE);
				viewHolder.medicineTextView.setTextColor(getResources().getColor(R.color.wordblue));
			} else {
				viewHolder.selectedImageView.setVisibility(View.GONE);
				viewHolder.medicineTextView.setTextColor(Color.BLACK);
			}
			return convertView;
		}
		
		private class ViewHolder {
			/**
			 *     药物
			 */
			public TextView medicineTextView;
			/**
			 *     选择标示
			 */
			public ImageView selectedImageView;
		}
	}
}
