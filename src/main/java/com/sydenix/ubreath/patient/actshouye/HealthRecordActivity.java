/*
 * Shows and edits one patient's health record, plus a list of that patient's diagnosis records, in
 * a single ListView. Row 0 is an editable form for the record, and rows 1..n show diagnosis
 * entries. Loading starts in onCreate: the record comes from ClientManager, and once it arrives
 * the diagnosis list is fetched by its id. Each edit goes to a popup picker or a child activity,
 * is written into mHealthRecord, and is redrawn through setUpHealthRecordView. Saving checks the
 * required fields first, and leaving the screen compares the record against ClientManager's copy
 * to warn about unsaved changes.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.album.ImageActivity;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.DiagnosedRecordInfoManager.DiagnosisRecordCallback;
import com.sydenix.ubreath.patient.core.HealthRecordInfoManager.HealthRecordCallback;
import com.sydenix.ubreath.patient.core.data.HealthRecordInfo;
import com.sydenix.ubreath.patient.core.data.HealthRecordInfo.DiagnosisRecordInfo;
import com.sydenix.ubreath.patient.util.ImageCacheUtils;
import com.sydenix.ubreath.patient.util.ScreenUtils;
import com.sydenix.ubreath.patient.util.StateCode;
import com.sydenix.ubreath.patient.widget.DatePopupWindowHolder;
import com.sydenix.ubreath.patient.widget.IllnessPopupWindowHolder;
import com.sydenix.ubreath.patient.widget.MessagePopupWindowHolder;
import com.sydenix.ubreath.patient.widget.PopupWindowHolder;
import com.sydenix.ubreath.patient.widget.PopupWindowHolder.OnPopupSelectedListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HealthRecordActivity extends BaseActivity {
	// 健康档案界面
	private View				 contentView;					// 整个界面布局
	private ImageView			 iv_back;						// 返回按钮
	private TextView			 tv_save;						// 保存按钮
	private ListView			 lv_content;					// 主要内容区域
	private PopupWindowHolder	 ph_sex;						// 性别选择悬浮窗
	private PopupWindowHolder	 ph_birth;						// 生日选择悬浮窗
	private PopupWindowHolder	 ph_height;						// 身高选择悬浮窗
	private PopupWindowHolder	 ph_weight;						// 体重选择悬浮窗
	private PopupWindowHolder	 ph_diagnose;					// 诊断选择悬浮窗
	private MessagePopupWindowHolder	ph_unsaved;					// 未保存修改提醒悬浮窗

	private ContentListAdapter	 mAdapter;						// ListView的适配器
	/**
	 * Starts as an empty placeholder so the adapter and click handlers never see null before
	 * loading. setUpHealthRecordView replaces it with the loaded record.
	 */
	private HealthRecordInfo	 mHealthRecord			= new HealthRecordInfo(null);	// 需要编辑和保存的健康档案
	/**
	 * Backing list for rows 1..n. The adapter reads it directly, so it is only cleared and
	 * refilled in place, never reassigned.
	 */
	private List<DiagnosisRecordInfo> mDiagnosisRecords	= new ArrayList<DiagnosisRecordInfo>();

	/**
	 * Request codes that onActivityResult uses to decide which field of mHealthRecord the returned
	 * Intent fills.
	 */
	private final static int REQ_CODE_USER_NAME			= 1;							// 请求码:姓名
	private final static int REQ_CODE_ILLNESS			= 2;							// 请求码:患病史
	private final static int REQ_CODE_ALLERGY			= 3;							// 请求码:过敏史
	private final static int REQ_CODE_NOTE				= 4;							// 请求码:备注
	private final static int REQ_CODE_ASTHMA			= 5;							// 请求码:哮喘
	private final static int REQ_CODE_ILLNESS_OTHER		= 6;							// 请求码:其他疾病
	/**
	 * Also used when an existing diagnosis record is edited, because both cases only need the
	 * diagnosis list reloaded on return.
	 */
	private final static int REQ_CODE_ADD_DIAGNOSIS		= 111;							// 请求码:添加诊断信息

	/**
	 * Adapter view types: position 0 uses the health-record layout and every later position uses
	 * the diagnosis layout. TYPE_COUNT tells the ListView to keep separate recycle pools.
	 */
	public final static int TYPE_HEATH_RECORD			= 0;
	public final static int TYPE_DIAGNOSIS_RECORD		= 1;
	public final static int TYPE_COUNT					= 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_health_record);
		// Views and the adapter must exist before initOnAction attaches listeners and before
		// loadData calls notifyDataSetChanged.
		initView();
		initOnAction();
		loadData();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 *
	 * 函数作用 : 初始化对应的控件
	 */
	private void initView() {
		contentView = findViewById(R.id.ll_activity_content);
		lv_content = (ListView) findViewById(R.id.lv_content);
		mAdapter = new ContentListAdapter();
		lv_content.setAdapter(mAdapter);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_save = (TextView) findViewById(R.id.tv_save);
		initPopuWindows();
	}

	/**
	 *
	 * 函数作用 : 初始化窗口的事件
	 */
	private void initOnAction() {
		// 点击退出健康档案界面的按钮
		iv_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With unsaved edits, the confirm popup appears over the whole window and only its
				// confirm action finishes the activity. Otherwise the activity closes at once.
				if (checkModified()) {
					ph_unsaved.update(getWindow().getDecorView());
				} else {
					finish();
					overridePendingTransition(R.anim.backin, R.anim.backout);
				}
			}
		});
		// 点击保存健康档案信息的按钮
		tv_save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				submitHealthRecord();
			}
		});
	}

	/**
	 *
	 * 函数作用 : 初始化悬浮窗
	 */
	private void initPopuWindows() {
		// 初始化性别选择悬浮窗
		ph_sex = new PopupWindowHolder(getBaseContext());
		// The list order matches the stored code used by the display switch: "男" is stored as 0
		// and "女" as 1.
		List<String> sexlist = new ArrayList<String>();
		sexlist.add("男");
		sexlist.add("女");
		ph_sex.setData(sexlist);
		ph_sex.setTitle("选择你的性别");
		ph_sex.setOnPopupSelectedListener(new OnPopupSelectedListener() {
			@Override
			public void onSelect(String select) {
				// Any selection other than "男" is stored as 1.
				if ("男".equals(select))
					mHealthRecord.setSex(0);
				else
					mHealthRecord.setSex(1);
				setUpHealthRecordView(mHealthRecord);
			}

			@Override
			public void onCancel() {
			}
		});
		// 初始化身高选择悬浮窗
		ph_height = new PopupWindowHolder(getBaseContext());
		List<String> heightList = new ArrayList<String>();
		// Offers 50cm through 249cm, 200 entries.
		for (int i = 50; i < 250; i++) {
			heightList.add(i + "cm");
		}
		ph_height.setData(heightList);
		ph_height.setTitle("身高");
		ph_height.setOnPopupSelectedListener(new OnPopupSelectedListener() {
			@Override
			public void onSelect(String select) {
				// Drops the two-letter unit suffix, e.g. "172cm" becomes "172" and then 172.
				int height = Integer
						.valueOf(select.substring(0, select.length() - 2));
				mHealthRecord.setHeight(height);
				setUpHealthRecordView(mHealthRecord);
			}

			@Override
			public void onCancel() {
			}
		});
		// Only an initial position; each click on the height row reselects the stored height, or
		// 160cm when none is set.
		ph_height.setSelected("100cm");
		// 初始化体重选择悬浮窗
		ph_weight = new PopupWindowHolder(getBaseContext());
		List<String> weightList = new ArrayList<String>();
		// Offers 1kg through 299kg; the suffix is removed the same way as for height.
		for (int i = 1; i < 300; i++) {
			weightList.add(i + "kg");
		}
		ph_weight.setData(weightList);
		ph_weight.setTitle("体重");
		ph_weight.setOnPopupSelectedListener(new OnPopupSelectedListener() {
			@Override
			public void onSelect(String select) {
				int weight = Integer.valueOf(select.substring(0, select
						.length() - 2));
				mHealthRecord.setWeight(weight);
				setUpHealthRecordView(mHealthRecord);
			}

			@Override
			public void onCancel() {
			}
		});
		ph_weight.setSelected("30kg");
		// 初始化生日选择悬浮窗
		ph_birth = new DatePopupWindowHolder(getBaseContext());
		ph_birth.setTitle("生日");
		ph_birth.setOnPopupSelectedListener(new OnPopupSelectedListener() {
			@Override
			public void onSelect(String select) {
				// The date picker returns epoch milliseconds as a string, and the record keeps
				// seconds. For example, "1500000000000" is stored as 1500000000. The view
				// multiplies by 1000L to display it.
				mHealthRecord.setBirthday(Long.valueOf(select) / 1000);
				setUpHealthRecordView(mHealthRecord);
			}

			@Override
			public void onCancel() {
			}
		});
		// 初始化诊断选择悬浮窗
		ph_diagnose = new IllnessPopupWindowHolder(getBaseContext());
		ph_diagnose.setOnPopupSelectedListener(new OnPopupSelectedListener() {
			@Override
			public void onSelect(String select) {
				// "asthma" opens a detail editor that returns REQ_CODE_ASTHMA, and "other" opens a
				// name-and-description editor that returns REQ_CODE_ILLNESS_OTHER. Any other
				// selection is ignored.
				if ("asthma".equals(select)) {
					Intent intent = new Intent();
					intent.setClass(getBaseContext(),
							healthDanganXiaochuanActivity.class);
					intent.putExtra("diagnosed_detail",
							mHealthRecord.getDiagonosed_detail());
					startActivityForResult(intent, REQ_CODE_ASTHMA);
				} else if ("other".equals(select)) {
					Intent intent = new Intent();
					intent.setClass(getBaseContext(),
							healthDanganIllnessnameActivity.class);
					intent.putExtra("name", mHealthRecord.getDiagnosed());
					intent.putExtra("description", mHealthRecord.getDiagonosed_detail());
					startActivityForResult(intent, REQ_CODE_ILLNESS_OTHER);
				}
			}

			@Override
			public void onCancel() {
			}
		});
		// 初始化未保存修改提醒弹窗
		ph_unsaved = new MessagePopupWindowHolder(getBaseContext());
		ph_unsaved.setMessage("修改的信息还未保存,您确认现在返回么?");
		ph_unsaved.setCancelFocus();
		ph_unsaved.setOnPopupSelectedListener(new OnPopupSelectedListener() {
			@Override
			public void onSelect(String select) {
				// Confirming discards the edits in mHealthRecord by closing without submitting.
				finish();
				overridePendingTransition(R.anim.backin, R.anim.backout);
			}

			@Override
			public void onCancel() {
			}
		});
	}

	private void loadData() {
		loadHealthRecord();
		// Shows whatever diagnosis list ClientManager already has, and loadHealthRecord's callback
		// refreshes it from the network.
		refreshDiagnosisRecords(ClientManager.getIntance().getDiagnosisRecords());
	}

	/**
	 *
	 * 函数作用 : 加载健康档案
	 */
	private void loadHealthRecord() {
		// The value returned directly is drawn at once if non-null. The callback may later replace
		// it with the fetched record.
		HealthRecordInfo healthRecordInfo = ClientManager.getIntance()
				.getHealthRecord(new HealthRecordCallback() {
					@Override
					public void callback(HealthRecordInfo healthRecord) {
						// Must be assigned before loadDiagnosisRecords, which reads
						// mHealthRecord.getId() to request that record's diagnoses.
						mHealthRecord = healthRecord;
						loadDiagnosisRecords();
						setUpHealthRecordView(healthRecord);
					}

					@Override
					public void onFailed(String result) {
						ScreenUtils utils = new ScreenUtils();
						StateCode code = new StateCode();
						utils.showAlert(code.codemean(result), true,
								getBaseContext());
					}
				});
		// Has no effect when the synchronous result is null, because setUpHealthRecordView ignores
		// null.
		setUpHealthRecordView(healthRecordInfo);
	}

	private void loadDiagnosisRecords() {
		// Failures only show an alert and leave the current list in place.
		ClientManager.getIntance().loadDiagnosisRecords(mHealthRecord.getId(),
				new DiagnosisRecordCallback() {
					@Override
					public void callback(List<DiagnosisRecordInfo> diagnosisRecord) {
						refreshDiagnosisRecords(diagnosisRecord);
					}

					@Override
					public void onFailed(String result) {
						ScreenUtils utils = new ScreenUtils();
						StateCode code = new StateCode();
						utils.showAlert(code.codemean(result), true,
								getBaseContext());
					}
				});
	}

	/**
	 * Besides redrawing, this is what swaps in a new record object. Null is ignored so a missing
	 * record never clears the form.
	 */
	private synchronized void setUpHealthRecordView(HealthRecordInfo healthRecord) {
		if (healthRecord != null) {
			mHealthRecord = healthRecord;
			mAdapter.notifyDataSetChanged();
		}
	}
	
	private synchronized void refreshDiagnosisRecords(List<DiagnosisRecordInfo> diagnosisRecords) {
		// Cleared and refilled in place rather than reassigned, because the adapter holds no copy
		// of its own.
		mDiagnosisRecords.clear();
		mDiagnosisRecords.addAll(diagnosisRecords);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 *
	 * 函数作用 : 检查本地和网络数据时候一致，用于提醒是否保存加以
	 */
	private boolean checkModified() {
		// Returns false when ClientManager has no record, so the back button then always closes
		// without asking.
		boolean modified = false;
		HealthRecordInfo recordInfo = ClientManager.getIntance()
				.getHealthRecord();
		if (recordInfo != null) {
			// Name and illness count as changed only when the local value is non-empty and
			// differs. Allergy and diagnosis name count on any difference. Sex, birthday, height
			// and weight are compared numerically. Note and diagnosis detail are not compared.
			if (mHealthRecord.getName().length() != 0
					&& !mHealthRecord.getName().equals(recordInfo.getName())) {
				modified = true;
			} else if (mHealthRecord.getSex() != recordInfo.getSex()) {
				modified = true;
			} else if (mHealthRecord.getBirthday() != recordInfo.getBirthday()) {
				modified = true;
			} else if (mHealthRecord.getHeight() != recordInfo.getHeight()) {
				modified = true;
			} else if (mHealthRecord.getWeight() != recordInfo.getWeight()) {
				modified = true;
			} else if (mHealthRecord.getIllness().length() != 0
					&& !mHealthRecord.getIllness().equals(
					recordInfo.getIllness())) {
				modified = true;
			} else if (!mHealthRecord.getAllergy().equals(
					recordInfo.getAllergy())) {
				modified = true;
			} else if (!mHealthRecord.getDiagnosed().equals(
					recordInfo.getDiagnosed())) {
				modified = true;
			}
		}
		return modified;
	}
	
	private void submitHealthRecord() {
		// Checks run in a fixed order and stop at the first failure with one alert: name, sex (-1
		// means unset), birthday, height, weight (0 means unset), illness, then allergy. Note and
		// diagnosis are optional.
		if (mHealthRecord.getName() == null || mHealthRecord.getName().length() == 0) {
			new ScreenUtils().showAlert("未设置真实姓名", true,
					getBaseContext());
		} else if (mHealthRecord.getSex() == -1) {
			new ScreenUtils().showAlert("未选择性别", true,
					getBaseContext());
		} else if (mHealthRecord.getBirthday() == 0) {
			new ScreenUtils().showAlert("未选择生日", true,
					getBaseContext());
		} else if (mHealthRecord.getHeight() == 0) {
			new ScreenUtils().showAlert("未选择身高", true,
					getBaseContext());
		} else if (mHealthRecord.getWeight() == 0) {
			new ScreenUtils().showAlert("未选择体重", true,
					getBaseContext());
		} else if (mHealthRecord.getIllness() == null || mHealthRecord.getIllness().length() == 0) {
			new ScreenUtils().showAlert("未输入患病史", true,
					getBaseContext());
		}
		else if (mHealthRecord.getAllergy() == null || mHealthRecord.getAllergy().length() == 0) {
			new ScreenUtils().showAlert("未输入过敏源", true,
					getBaseContext());
		} else {
			// On success the activity reports RESULT_OK to its caller and closes. On failure it
			// stays open with the edits kept.
			ClientManager.getIntance().submitHealthRecord(mHealthRecord,
					new HealthRecordCallback() {

						@Override
						public void callback(HealthRecordInfo healthRecord) {
							showMessage("保存成功");
							setResult(RESULT_OK);
							finish();
							overridePendingTransition(R.anim.backin, R.anim.backout);
						}

						@Override
						public void onFailed(String result) {
							showMessage("网络不给力");
						}
					});
		}
	}
	
	private void add_diagnosis_record() {
		// A record without a user id has not been created on the server yet, so no diagnosis can
		// be attached to it.
		if (mHealthRecord.getUser_id() == null) {
			new ScreenUtils().showAlert("未创建健康档案", true,
					getBaseContext());
		} else {
			Intent intent = new Intent(getBaseContext(),
					DiagnosisRecordActivity.class);
			// The new diagnosis is linked by the health record id; the result comes back under
			// REQ_CODE_ADD_DIAGNOSIS and triggers a reload.
			intent.putExtra("health_id", mHealthRecord.getId());
			startActivityForResult(intent, REQ_CODE_ADD_DIAGNOSIS);
			overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
		}
	}
	
	private void showMessage(String msg) {
		Toast.makeText(getApplicationContext(), msg,
				Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Cancelled child screens change nothing, but the form is still redrawn below.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQ_CODE_USER_NAME:
				mHealthRecord.setName(data.getStringExtra("name").trim());
				break;
			case REQ_CODE_ILLNESS:
				mHealthRecord.setIllness(data.getStringExtra("illness").trim());
				break;
			case REQ_CODE_ALLERGY:
				mHealthRecord.setAllergy(data.getStringExtra("guomin").trim());
				break;
			case REQ_CODE_NOTE:
				mHealthRecord.setNote(data.getStringExtra("remark").trim());
				break;
			case REQ_CODE_ASTHMA:
				// The asthma editor returns only the detail, so the diagnosis name is fixed to
				// "哮喘".
				mHealthRecord.setDiagnosed("哮喘", data.getStringExtra("diagnosed_detail").trim());
				break;
			case REQ_CODE_ILLNESS_OTHER:
				// Only the description is trimmed; the name is stored as returned.
				mHealthRecord.setDiagnosed(data.getStringExtra("name"), data.getStringExtra("description").trim());
				break;
			case REQ_CODE_ADD_DIAGNOSIS:
				loadDiagnosisRecords();
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
		// Runs for every result, so each returned edit appears in row 0 at once.
		setUpHealthRecordView(mHealthRecord);
	}
	
	// ListView的Adapter
	private class ContentListAdapter extends BaseAdapter {
		/**
		 * The holder most recently bound for row 0; setUpHealthRecordItemOnAction reads it to
		 * attach click listeners.
		 */
		private HealthRecordViewHolder mHealthRecordViewHolder;
		/**
		 * Dates are stored as epoch seconds and multiplied by 1000L before formatting, e.g.
		 * 1500000000 becomes 1500000000000 ms.
		 */
		private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		/**
		 * One shared listener for every diagnosis row's modify button; the row position travels in
		 * the view tag.
		 */
		private ModifyButtonClickListener mModifyClickListener = new ModifyButtonClickListener();
		
		@Override
		public int getCount() {
			// One extra row for the health record, so an empty diagnosis list still gives a count
			// of 1.
			return mDiagnosisRecords.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// Position p > 0 maps to mDiagnosisRecords index p - 1; position 2 shows the second
			// diagnosis.
			return position == 0 ? mHealthRecord : mDiagnosisRecords.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			// Ids come from the item's hashCode, so they are not guaranteed unique or stable.
			return getItem(position).hashCode();
		}
		
		@Override
		public int getItemViewType(int position) {
			return position == 0 ? TYPE_HEATH_RECORD : TYPE_DIAGNOSIS_RECORD;
		}
		
		@Override
		public int getViewTypeCount() {
			return TYPE_COUNT;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			switch (getItemViewType(position)) {
			case TYPE_HEATH_RECORD:
				convertView = getHealthRecordView(position, convertView, parent);
				break;
			case TYPE_DIAGNOSIS_RECORD:
				convertView = getDiagnosisRecordView(position, convertView, parent);
				break;
			default:
				break;
			}
			return convertView;
		}

		private View getHealthRecordView(int position, View convertView, ViewGroup parent) {
			HealthRecordViewHolder viewHolder = null;

			// A recycled view is only handed back for the same view type, so its tag is always a
			// HealthRecordViewHolder.
			if (convertView == null) {
				convertView = LayoutInflater.from(getBaseContext()).inflate(
						R.layout.listitem_health_record, null);

				viewHolder = new HealthRecordViewHolder();
				viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.tv_user_name);
				viewHolder.sexTextView = (TextView) convertView.findViewById(R.id.tv_sex);
				viewHolder.birthTextView = (TextView) convertView.findViewById(R.id.tv_birth);
				viewHolder.heightTextView = (TextView) convertView.findViewById(R.id.tv_height);
				viewHolder.weightTextView = (TextView) convertView.findViewById(R.id.tv_weight);
				viewHolder.illnessTextView = (TextView) convertView.findViewById(R.id.tv_illness);
				viewHolder.allergyTextView = (TextView) convertView.findViewById(R.id.tv_allergy);
				viewHolder.noteTextView = (TextView) convertView.findViewById(R.id.tv_note);
				viewHolder.diagnosedNameTextView = (TextView) convertView.findViewById(R.id.tv_dianosed_name);
				viewHolder.diagnosedDetailTextView = (TextView) convertView.findViewById(R.id.tv_diagnosed_detail);
				
				viewHolder.nameView = (FrameLayout) convertView.findViewById(R.id.fl_user_name);
				viewHolder.sexView = (FrameLayout) convertView.findViewById(R.id.fl_sex);
				viewHolder.birthView = (FrameLayout) convertView.findViewById(R.id.fl_birth);
				viewHolder.heightView = (FrameLayout) convertView.findViewById(R.id.fl_height);
				viewHolder.weightView = (FrameLayout) convertView.findViewById(R.id.fl_weight);
				viewHolder.illnessView = (FrameLayout) convertView.findViewById(R.id.fl_illness);
				viewHolder.allergyView = (FrameLayout) convertView.findViewById(R.id.fl_allergy);
				viewHolder.noteView = (FrameLayout) convertView.findViewById(R.id.fl_note);
				viewHolder.diagnoseView = (LinearLayout) convertView.findViewById(R.id.ll_diagnose);
				viewHolder.addDiagnosisView = convertView.findViewById(R.id.rl_add_diagnosis);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (HealthRecordViewHolder) convertView.getTag();
			}
			// Rebinds on every call, which also reattaches the click listeners.
			setUpHealthRecordView(viewHolder, (HealthRecordInfo) getItem(position));
			return convertView;
		}
		
		private View getDiagnosisRecordView(int position, View convertView, ViewGroup parent) {
			DiagnosisRecordInfo record = (DiagnosisRecordInfo) getItem(position);
			DiagnosisRecordViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_diagnosis_record, null);
				viewHolder = new DiagnosisRecordViewHolder();
				viewHolder.timeTextView = (TextView) convertView.findViewById(R.id.tv_time);
				viewHolder.illnessTextView = (TextView) convertView.findViewById(R.id.tv_illness);
				viewHolder.hospitalTextView = (TextView) convertView.findViewById(R.id.tv_hospital);
				viewHolder.contentTextView = (TextView) convertView.findViewById(R.id.tv_content);
				viewHolder.photosGridView = (GridView) convertView.findViewById(R.id.gv_photos);
				viewHolder.modifyTextView = (TextView) convertView.findViewById(R.id.tv_modify);
				
				// Each GridView gets its own photo adapter once, when the row is inflated; later
				// binds only swap its record.
				viewHolder.photosGridView.setAdapter(new DiagnosisPhotosAdapter(getBaseContext()));
				viewHolder.photosGridView.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						ArrayList<String> imageKeys = new ArrayList<String>();
						ArrayList<String> imageUrls = new ArrayList<String>();
						// The record is read from the adapter at click time rather than captured,
						// so a recycled row opens the photos of the record it currently shows.
						DiagnosisRecordInfo record = ((DiagnosisPhotosAdapter) parent.getAdapter()).record;
						for (int i = 0; i < record.getImageCount(); i++) {
							imageKeys.add(record.getImage(i));
							// Image keys are sent both raw and as full URLs formed as
							// AirApplication.URL + "/" + key, in the same order, and index marks
							// the tapped photo.
							imageUrls.add(AirApplication.URL + "/" + record.getImage(i));
						}
						Intent intent = new Intent();
						intent.setClass(getBaseContext(), ImageActivity.class);
						intent.putStringArrayListExtra("image_keys", imageKeys);
						intent.putStringArrayListExtra("image_urls", imageUrls);
						intent.putExtra("index", position);
						intent.putExtra("editable", false);
						intent.putExtra("title", "图片");
						startActivity(intent);
					}
				});
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (DiagnosisRecordViewHolder) convertView.getTag();
			}
			((DiagnosisPhotosAdapter) viewHolder.photosGridView.getAdapter()).setDiagnosisRecord(record);
			// Diagnosis time is in epoch seconds, so it is scaled to milliseconds for formatting.
			viewHolder.timeTextView.setText(dateFormat.format(record.getTime() * 1000L));
			viewHolder.illnessTextView.setText(record.getIllness());
			viewHolder.hospitalTextView.setText(record.getHospital());
			viewHolder.contentTextView.setText(record.getText());
			// The tag carries the adapter position; ModifyButtonClickListener converts it back to
			// a list index.
			viewHolder.modifyTextView.setTag(new Integer(position));
			viewHolder.modifyTextView.setOnClickListener(mModifyClickListener);
			return convertView;
		}
		
		private void setUpHealthRecordView(HealthRecordViewHolder holder, HealthRecordInfo record) {
			// Must be stored before setUpHealthRecordItemOnAction runs, since that method reads
			// this field instead of taking a parameter.
			mHealthRecordViewHolder = holder;
			holder.nameTextView.setText(record.getName());
			// 0 shows "男", 1 shows "女", and anything else, including the unset value -1, shows an
			// empty text.
			switch (record.getSex()) {
				case 0:
					holder.sexTextView.setText("男");
					break;
				case 1:
					holder.sexTextView.setText("女");
					break;
				default:
					holder.sexTextView.setText("");
					break;
			}
			// Zero means unset for birthday, height and weight, and each shows an empty text in
			// that case.
			if (record.getBirthday() != 0) {
				holder.birthTextView.setText(dateFormat.format(record.getBirthday() * 1000L));
			} else {
				holder.birthTextView.setText("");
			}
			if (record.getHeight() != 0) {
				holder.heightTextView.setText(String.format("%dcm", record.getHeight()));
			} else {
				holder.heightTextView.setText("");
			}
			if (record.getWeight() != 0) {
				holder.weightTextView.setText(String.format("%dkg", record.getWeight()));
			} else {
				holder.weightTextView.setText("");
			}
			holder.illnessTextView.setText(record.getIllness());
			holder.allergyTextView.setText(record.getAllergy());
			// The note line is hidden when the note is null or empty.
			if (record.getNote() != null && record.getNote().length() != 0) {
				holder.noteTextView.setVisibility(View.VISIBLE);
			} else {
				holder.noteTextView.setVisibility(View.GONE);
			}
			holder.noteTextView.setText(record.getNote());
			holder.diagnosedNameTextView.setText(record.getDiagnosed());
			holder.diagnosedDetailTextView.setText(record.getDiagonosed_detail());
			setUpHealthRecordItemOnAction();
		}
		
		private void setUpHealthRecordItemOnAction() {
			// A new listener is created on every bind. It reads mHealthRecord when clicked, so it
			// always uses the current record.
			OnClickListener listener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.fl_user_name:
						Intent intent = new Intent(getBaseContext(), healthDanganSingleaeditActivity.class);
						intent.putExtra("from", "name");
						intent.putExtra("name", mHealthRecord.getName());
						intent.putExtra("max_len", 10);
						startActivityForResult(intent, REQ_CODE_USER_NAME);
						overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
						break;
					case R.id.fl_sex:
						// Any sex other than 0, including unset, preselects "女".
						ph_sex.setSelected(mHealthRecord.getSex() == 0 ? "男"
								: "女");
						ph_sex.update(contentView);
						break;
					case R.id.fl_birth:
						// Preselects the stored birthday, converted from seconds to milliseconds,
						// or the current time when no birthday is set.
						if (mHealthRecord.getBirthday() != 0) {
							((DatePopupWindowHolder) ph_birth).setSelectTime(mHealthRecord.getBirthday() * 1000L);
						} else {
							((DatePopupWindowHolder) ph_birth).setSelectTime(Calendar.getInstance().getTimeInMillis());
						}
						ph_birth.update(contentView);
						break;
					case R.id.fl_height:
						// Preselects the stored height, or 160cm when none is set; weight below
						// falls back to 50kg.
						if (mHealthRecord.getHeight() != 0) {
							ph_height.setSelected(mHealthRecord.getHeight() + "cm");
						} else {
							ph_height.setSelected("160cm");
						}
						ph_height.update(contentView);
						break;
					case R.id.fl_weight:
						if (mHealthRecord.getWeight() != 0) {
							ph_weight.setSelected(mHealthRecord.getWeight() + "kg");
						} else {
							ph_weight.setSelected("50kg");
						}
						ph_weight.update(contentView);
						break;
					case R.id.fl_illness:
						Intent intent2 = new Intent(getBaseContext(), healthDanganSingleaeditActivity.class);
						intent2.putExtra("from", "illness");
						intent2.putExtra("illness", mHealthRecord.getIllness());
						startActivityForResult(intent2, REQ_CODE_ILLNESS);
						overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
						break;
					case R.id.fl_allergy:
						Intent intent3 = new Intent(getBaseContext(), healthDanganGuominActivity.class);
						intent3.putExtra("guomin", mHealthRecord.getAllergy());
						startActivityForResult(intent3, REQ_CODE_ALLERGY);
						overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
						break;
					case R.id.fl_note:
						Intent intent4 = new Intent(getBaseContext(), healthDanganRemarkActivity.class);
						intent4.putExtra("from", "remark");
						intent4.putExtra("remark", mHealthRecord.getNote());
						startActivityForResult(intent4, REQ_CODE_NOTE);
						overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
						break;
					case R.id.ll_diagnose:
						ph_diagnose.update(contentView);
						break;
					case R.id.rl_add_diagnosis:
						add_diagnosis_record();
						break;
					default:
						break;
					}
				}
			};
			// All ten tappable areas share one listener, which tells them apart by view id.
			mHealthRecordViewHolder.nameView.setOnClickListener(listener);
			mHealthRecordViewHolder.sexView.setOnClickListener(listener);
			mHealthRecordViewHolder.birthView.setOnClickListener(listener);
			mHealthRecordViewHolder.heightView.setOnClickListener(listener);
			mHealthRecordViewHolder.weightView.setOnClickListener(listener);
			mHealthRecordViewHolder.illnessView.setOnClickListener(listener);
			mHealthRecordViewHolder.allergyView.setOnClickListener(listener);
			mHealthRecordViewHolder.noteView.setOnClickListener(listener);
			mHealthRecordViewHolder.diagnoseView.setOnClickListener(listener);
			mHealthRecordViewHolder.addDiagnosisView.setOnClickListener(listener);
		}
		
		private class ModifyButtonClickListener implements OnClickListener {
			@Override
			public void onClick(View v) {
				// Rejects a missing tag and any position outside 1..getCount()-1, so row 0 or a
				// stale position never indexes the diagnosis list.
				if (v.getTag() == null)
					return;
				int position = (Integer) v.getTag();
				if (position >= getCount() || position <= 0)
					return;
				Intent intent = new Intent();
				intent.setClass(getBaseContext(), DiagnosisRecordActivity.class);
				// The record is edited by id, and the return reloads the list through
				// REQ_CODE_ADD_DIAGNOSIS.
				intent.putExtra("record_id", mDiagnosisRecords.get(position - 1).getId());
				startActivityForResult(intent, REQ_CODE_ADD_DIAGNOSIS);
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			}
			
		}

		private class HealthRecordViewHolder {
			public TextView nameTextView;
			public TextView sexTextView;
			public TextView birthTextView;
			public TextView heightTextView;
			public TextView weightTextView;
			public TextView illnessTextView;
			public TextView allergyTextView;
			public TextView noteTextView;
			public TextView diagnosedNameTextView;
			public TextView diagnosedDetailTextView;
			
			public FrameLayout nameView;
			public FrameLayout sexView;
			public FrameLayout birthView;
			public FrameLayout heightView;
			public FrameLayout weightView;
			public FrameLayout illnessView;
			public FrameLayout allergyView;
			public FrameLayout noteView;
			public LinearLayout diagnoseView;
			public View addDiagnosisView;
			
		}

		private class DiagnosisRecordViewHolder {
			public TextView timeTextView;
			public TextView illnessTextView;
			public TextView hospitalTextView;
			public TextView contentTextView;
			public GridView photosGridView;
			public TextView modifyTextView;
		}
		
		/**
		 * Supplies one row's photo thumbnails from the DiagnosisRecordInfo currently set; the grid
		 * click handler reads the record field directly.
		 */
		private class DiagnosisPhotosAdapter extends BaseAdapter {
			Context context;
			DiagnosisRecordInfo record;

			public DiagnosisPhotosAdapter(Context context) {
				this.context = context;
			}

			/**
			 * Redraws the grid whenever a recycled list row is bound to a different record.
			 */
			public synchronized void setDiagnosisRecord(DiagnosisRecordInfo record) {
				this.record = record;
				notifyDataSetChanged();
			}

			@Override
			public int getCount() {
				// No record means an empty grid, so getItem is never called while record is null.
				return record == null ? 0 : record.getImageCount();
			}

			@Override
			public Object getItem(int position) {
				return record.getImage(position);
			}

			@Override
			public long getItemId(int position) {
				return getItem(position).hashCode();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				DiagnosisPhotoViewHolder viewHolder;
				if (convertView == null) {
					convertView = LayoutInflater.from(context).inflate(R.layout.griditem_photo, null);
					viewHolder = new DiagnosisPhotoViewHolder();
					viewHolder.iv_photo = (ImageView) convertView.findViewById(R.id.iv_photo);
					viewHolder.iv_check = (ImageView) convertView.findViewById(R.id.iv_check);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (DiagnosisPhotoViewHolder) convertView.getTag();
				}
				String key = (String) getItem(position);
				String url = AirApplication.URL + "/" + key;
				// Each thumbnail is requested at 200x200 with the client's token, keyed by the
				// image key, and shows image_alt until loaded.
				ImageCacheUtils.with(context).size(200, 200).withToken().localize()
						.client(AirApplication.getInstance().getclient()).holdDefault(R.drawable.image_alt)
						.key(key).url(url).into(viewHolder.iv_photo);
				// The check mark in the shared photo layout is always hidden because these photos
				// are only viewed here.
				viewHolder.iv_check.setVisibility(View.GONE);
				return convertView;
			}

			private class DiagnosisPhotoViewHolder {
				public ImageView iv_photo;
				public ImageView iv_check;
			}
		}
	}
}
