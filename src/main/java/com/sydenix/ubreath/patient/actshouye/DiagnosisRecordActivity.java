/*
 * Screen for adding or editing one diagnosis record: date, hospital, illness, notes and up to
 * eight photos. onCreate finds the views, attaches listeners, builds the popups and then loads
 * data from the intent, either as a new record tied to "health_id" or filled from a cached record
 * found by "record_id". Text watchers and popup selections write into the shared mDiagnosisRecord,
 * while newly picked local photo paths collect in mPhotos, apart from the record's stored image
 * keys. The grid adapter shows stored keys first, then local paths, then an add tile. Submit and
 * delete lock the form through inSubmitting() and unlock or finish from ClientManager callbacks.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.album.ImageActivity;
import com.sydenix.ubreath.patient.album.ImgFileListActivity;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.CommonCallback;
import com.sydenix.ubreath.patient.core.DiagnosedRecordInfoManager.DiagnosisRecordCallback;
import com.sydenix.ubreath.patient.core.data.HealthRecordInfo;
import com.sydenix.ubreath.patient.core.data.HealthRecordInfo.DiagnosisRecordInfo;
import com.sydenix.ubreath.patient.core.data.HospitalInfo;
import com.sydenix.ubreath.patient.util.ImageCacheUtils;
import com.sydenix.ubreath.patient.util.ScreenUtils;
import com.sydenix.ubreath.patient.util.StateCode;
import com.sydenix.ubreath.patient.widget.DatePopupWindowHolder;
import com.sydenix.ubreath.patient.widget.DeletePopupWindowHolder;
import com.sydenix.ubreath.patient.widget.PopupWindowHolder;
import com.sydenix.ubreath.patient.widget.PopupWindowHolder.OnPopupSelectedListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DiagnosisRecordActivity extends BaseActivity {
    /**
     * Request code for the runtime storage permission prompt; it is read only in
     * onRequestPermissionsResult, which is a separate callback from onActivityResult.
     */
    private static final int REQ_PERMISSION_READ_EXTERNAL_STORAGE =1;
	private static final int REQ_CODE_GET_PHOTOS 				  =1;
	private static final int REQ_CODE_DELETE_PHOTOS 			  =2;

	/**
	 * Cap on stored plus locally picked photos; getImageFromFile passes the remaining room, e.g. 3
	 * stored and 2 picked leaves 8-(3+2)=3.
	 */
	private static final int MAX_PHOTOS 						  =8;

	/**
	 * Formats the record time for tv_time; the record holds seconds, so setUpView multiplies by
	 * 1000 before formatting.
	 */
	private SimpleDateFormat mDateFormat=new SimpleDateFormat("yyyy-MM-dd");
	
	private TextView                tv_back;
	private TextView				tv_ok;
	private TextView				tv_title;
	private TextView				tv_time;
	private View					rl_time;
	private EditText				et_hospital;
	private EditText				et_illness;
	private EditText				et_content;
	private GridView				gv_photos;
	private Button                  bt_delete;
	private ImageView				iv_hospital;
	private ProgressBar				pb_waitting;
	
	private DatePopupWindowHolder	ph_time;
	private PopupWindowHolder		ph_hospital;
	private DeletePopupWindowHolder deletePop;
	
	/**
	 * Set by inSubmitting() and cleared by exitSubmitting(); submitView and deleteDiagnosisRecord
	 * do nothing while it is true, so a second tap during a network call is ignored.
	 */
	private boolean					inSubmitting 	=false;
	
	/**
	 * Working record the form edits; it starts empty and is filled from the intent in initData.
	 */
	private HealthRecordInfo.DiagnosisRecordInfo mDiagnosisRecord=new HealthRecordInfo.DiagnosisRecordInfo(null);
	/**
	 * Local file paths picked on this screen, kept apart from the record's stored image keys and
	 * passed along with the record on submit.
	 */
	private List<String> 							mPhotos			=new ArrayList<String>();
	private PhotosAdapter							mAdapter        =new PhotosAdapter();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: initData calls setUpView, which writes into views that initView must have
		// found first.
		setContentView(R.layout.activity_diagnosis_record); 
		initView();
		initOnAction();
		initPopupWindows();
		initData();
	}
	
	/**
	 * view初始化
	 */
	private void initView(){
		tv_back         =(TextView)findViewById(R.id.tv_back);
		tv_ok           =(TextView)findViewById(R.id.tv_ok);
		tv_title        =(TextView)findViewById(R.id.tv_title);
		tv_time         =(TextView)findViewById(R.id.tv_title);
		rl_time         =findViewById(R.id.rl_time);
		tv_time         =(TextView)findViewById(R.id.tv_time);

		et_hospital     =(EditText)findViewById(R.id.et_hospital);
		et_illness      =(EditText)findViewById(R.id.et_illness);
		et_content      =(EditText)findViewById(R.id.et_content);
		gv_photos		=(GridView)findViewById(R.id.gv_photos);
		bt_delete		=(Button)findViewById(R.id.bt_delete);
		pb_waitting		=(ProgressBar)findViewById(R.id.pb_watting);
		iv_hospital		=(ImageView)findViewById(R.id.iv_hospital);
		
		// Hidden at start, so its click listener, which opens the hospital list, cannot fire; the
		// hospital name is typed into et_hospital instead.
		iv_hospital.setVisibility(View.GONE);
		gv_photos.setAdapter(mAdapter);
	}
	
	/**
	 * view控件事件初始化
	 */
	private void initOnAction(){
		rl_time.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyBoard();
				// ph_time is assigned in initPopupWindows, after this listener is attached; it is
				// only read on click, by which time onCreate has set it.
				ph_time.update(getWindow().getDecorView());
			}
		});
		
		tv_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});
		
		tv_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				submitView();
			}
		});
		
		iv_hospital.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { 
				ph_hospital.update(getWindow().getDecorView());
			} 
		});
		
		gv_photos.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Branches on the adapter's view type: the trailing add tile opens the picker, a
				// photo tile opens the image viewer at that position.
				switch (gv_photos.getAdapter().getItemViewType(position)) {
				case PhotosAdapter.TYPE_ADD_BUTTON:    //相机/照片
                    // From API 23 storage reading is a runtime permission; if it is not yet
                    // granted, request it and stop here, and onRequestPermissionsResult opens the
                    // picker once granted.
                    if (Build.VERSION.SDK_INT >= 23) {
                        int readPermission = ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
                        if (readPermission!=PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},REQ_PERMISSION_READ_EXTERNAL_STORAGE);
                            break;
                        }
                    }
                    getImageFromFile();
					break;
				case PhotosAdapter.TYPE_PHOTO_KEY:
				case PhotosAdapter.TYPE_PHOTO:
					// The grid position maps straight to the viewer index because showEditImage
					// lists stored images first and local paths after, the same order the adapter
					// uses.
					showEditImage(position);
				default:
					break;
				}
			} 
		});
		
		bt_delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyBoard();
				deletePop.update(getWindow().getDecorView());
			}
		});
		
		et_hospital.addTextChangedListener(new TextWatcher() { 
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Each edit is written straight into the record; setText calls in setUpView also
				// fire these watchers, writing the same values back.
				mDiagnosisRecord.setHospital(s.toString()); 
				
			}
		});
		



		
		et_illness.addTextChangedListener(new TextWatcher() { 
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				mDiagnosisRecord.setIllness(s.toString());
			}
		});
		
		et_content.addTextChangedListener(new TextWatcher() { 
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				mDiagnosisRecord.setText(s.toString());
			}
		});
	}
	
	/**
	 * 初始化弹出菜单
	 */
	private void initPopupWindows(){
		//时间弹窗
		ph_time=new DatePopupWindowHolder(getBaseContext());
		ph_time.setTitle("选择日期");
		ph_time.setOnPopupSelectedListener(new OnPopupSelectedListener() {
			@Override
			public void onSelect(String select) {
				// The date popup hands over milliseconds as a string; dividing by 1000 stores
				// seconds, e.g. "86400000" becomes 86400.
				mDiagnosisRecord.setTime(Long.valueOf(select)/1000);
				// Re-renders the date; the text fields are also reset from the record, which
				// already holds the typed values through the watchers.
				setUpView(mDiagnosisRecord);
			}
			
			@Override
			public void onCancel() {}
		});
		
		//医院弹出菜单
		ph_hospital=new PopupWindowHolder(getBaseContext());
		ph_hospital.setTitle("医院");
		// Fills the list from the cached hospitals; if the cache is empty, a load is requested and
		// the list is filled again on success, while an error leaves it empty.
		boolean hasData=initHospitalList();
		if(!hasData){//如果数据为空则提供给底层回调再取一次医院列表
			ClientManager.getIntance().loadHospitals(new CommonCallback() {
				@Override
				public void onSuccess() {
					initHospitalList();
				}
				
				@Override
				public void onError(String state) {}
			});
		}
		ph_hospital.setOnPopupSelectedListener(new OnPopupSelectedListener() {
			@Override
			public void onSelect(String select) {
				mDiagnosisRecord.setHospital(select);
				setUpView(mDiagnosisRecord);
			}
			
			@Override
			public void onCancel() {}
		});
		
		deletePop=new DeletePopupWindowHolder(getBaseContext());
		deletePop.setOnPopupSelectedListener(new OnPopupSelectedListener() {
			@Override
			public void onSelect(String select) {
				// Runs only after the user confirms in the delete popup.
				deleteDiagnosisRecord();
			}
			
			@Override
			public void onCancel() {}
		});
	}
	
	/**
	 * 初始化医院列表
	 * @return true表示已经准备好相应的数据
	 */
	private boolean initHospitalList(){
		// Names follow the order of ClientManager's hospital list; returning false on an empty
		// cache lets the caller trigger a load.
		List<String> data=new ArrayList<String>();
		List<HospitalInfo> hospitalInfos=ClientManager.getIntance().getHospitals();
		for(int i=0;i<hospitalInfos.size();i++){
			data.add(hospitalInfos.get(i).getName());
		}
		ph_hospital.setData(data);
		return hospitalInfos.size()>0;
	}
	
	/**
	 * 数据初始化
	 */
	private void initData(){
		Intent intent=getIntent();
		String recordId=intent.getStringExtra("record_id");
		// No "record_id" means add mode: tie the record to "health_id", hide delete, and default
		// the time to now in seconds.
		if(recordId==null){
			mDiagnosisRecord.setHealthId(intent.getStringExtra("health_id"));
			bt_delete.setVisibility(View.GONE);
			tv_title.setText("添加诊疗记录");
			mDiagnosisRecord.setTime(Calendar.getInstance().getTimeInMillis()/1000);
			setUpView(mDiagnosisRecord);
		}else{
			HealthRecordInfo.DiagnosisRecordInfo record=ClientManager.getIntance().getDiagnosisRecordById(recordId);
			// A "record_id" that is not in ClientManager's records closes the screen at once.
			if(record==null){//记录不存在
				finish();
				overridePendingTransition(R.anim.backin, R.anim.backout);
			}else{
				// Fills the working record from the found one and shows delete for edit mode.
				mDiagnosisRecord.copyFrom(record);
				bt_delete.setVisibility(View.VISIBLE);
				tv_title.setText("修改诊疗记录");
				setUpView(mDiagnosisRecord);
			}
		}
	}
	
	/**
	 * 设置界面
	 * @param record
	 */
	synchronized private void setUpView(HealthRecordInfo.DiagnosisRecordInfo record){
		// Callers pass mDiagnosisRecord itself, so this mostly re-renders; the time is shown as
		// seconds times 1000, e.g. 86400 becomes 86400000 ms.
		mDiagnosisRecord=record;
		tv_time.setText(mDateFormat.format(mDiagnosisRecord.getTime() * 1000L));
		et_hospital.setText(mDiagnosisRecord.getHospital());
		et_illness.setText(mDiagnosisRecord.getIllness());
		et_content.setText(mDiagnosisRecord.getText());
	}
	
	/**
	 * 设置图片数据
	 * @param bmps
	 */
	synchronized private void setUpPhotosView(List<String> bmps){
		// Appends the picked paths, then loads each one through ImageCacheUtils at 800x800;
		// getView reads local tiles back through ImageCacheUtils.getBitmap by the same path.
		mPhotos.addAll(bmps);
		for(int i=0;i<bmps.size();i++){
			ImageCacheUtils.with(getBaseContext()).size(800,800).load(bmps.get(i));
		}
		
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 隐藏键盘
	 */
	private void hideKeyBoard(){
		// Hides the keyboard for all three fields, since any one of them may hold focus.
		InputMethodManager imm =(InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et_content.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(et_illness.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(et_hospital.getWindowToken(), 0);
	}

	/**
	 * 批量删除图片
	 */
	synchronized private void deleteImage(List<String> bmps){
		// Delete keys come back from ImageActivity, which received both stored keys and local
		// paths as "image_keys"; removing from both lists covers either kind.
		mDiagnosisRecord.removeImageAll(bmps);
		mPhotos.removeAll(bmps);
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 提交
	 */
	synchronized private void submitView(){
		// Checks run in order (time, then hospital, then illness), and the first failure shows an
		// alert and sends nothing; the notes may be empty.
		if(!inSubmitting){
			if(mDiagnosisRecord.getTime()==0){
				new ScreenUtils().showAlert("请选择时间", true, getBaseContext());
			}else if(et_hospital.getText().length()==0){
				new ScreenUtils().showAlert("请填写医院名称", true, getBaseContext());
			}else if(et_illness.getText().length()==0){
				new ScreenUtils().showAlert("请填写疾病名称", true, getBaseContext());
			}else{
				inSubmitting();
				// Re-reads the fields right before sending so the record matches what is on
				// screen.
				mDiagnosisRecord.setHospital(et_hospital.getText().toString());
				mDiagnosisRecord.setIllness(et_illness.getText().toString());
				mDiagnosisRecord.setText(et_content.getText().toString());
				// On success: alert, unlock, RESULT_OK and close; on failure: unlock and alert,
				// where a null state means a network failure and any other state is mapped by
				// StateCode.codemean.
				ClientManager.getIntance().submitDiagnosisRecords(mDiagnosisRecord, mPhotos, new DiagnosisRecordCallback() {
					@Override
					public void callback(List<DiagnosisRecordInfo> records) {
						new ScreenUtils().showAlert("保存成功", true, getApplicationContext());
						exitSubmitting();
						setResult(RESULT_OK);
						finish();
						overridePendingTransition(R.anim.backin, R.anim.backout);
					}
					
					@Override
					public void onFailed(String state) {
						exitSubmitting();
						// A NumberFormatException while mapping the state is only printed, so no
						// alert is shown in that case.
						try{
                            if(state == null){
                                new ScreenUtils().showAlert("网络不给力", true, getBaseContext());
                            }else{
                                new ScreenUtils().showAlert(StateCode.codemean(state), true, getBaseContext());
                            }
                        }catch (NumberFormatException e){
                            e.printStackTrace();
                        }

					}  
				});
			}
		}
	}
	
	/**
	 * Disables the inputs and shows the progress bar; tv_ok stays enabled, and the flag makes
	 * submitView ignore its taps.
	 */
	synchronized private void inSubmitting(){
		et_hospital.setEnabled(false);
		et_illness.setEnabled(false);
		et_content.setEnabled(false);
		gv_photos.setEnabled(false);
		rl_time.setEnabled(false);
		bt_delete.setEnabled(false);
		inSubmitting=true;
		pb_waitting.setVisibility(View.VISIBLE);
	}
	
	synchronized private void exitSubmitting(){
		inSubmitting=false;
		et_content.setEnabled(true);
		et_illness.setEnabled(true);
		et_hospital.setEnabled(true);
		rl_time.setEnabled(true);
		bt_delete.setEnabled(true);
		gv_photos.setEnabled(true);
		pb_waitting.setVisibility(View.GONE);
	}
	
	/**
	 * Shares the submit lock; on success the screen closes with RESULT_OK, and on failure the form
	 * is unlocked and the raw state is shown.
	 */
	synchronized private void deleteDiagnosisRecord(){
		if(!inSubmitting){
			inSubmitting();
			ClientManager.getIntance().deleteDiagnosisRecord(mDiagnosisRecord.getId(), new DiagnosisRecordCallback() {
				@Override
				public void callback(List<DiagnosisRecordInfo> records) {
					new ScreenUtils().showAlert("删除成功", true, getApplicationContext());
					setResult(RESULT_OK);
					finish();
					overridePendingTransition(R.anim.backin, R.anim.backout);
				}
				
				@Override
				public void onFailed(String state) {
					exitSubmitting();
					if(state==null){
						new ScreenUtils().showAlert("网络不给力", true, getBaseContext());
					}else{
						new ScreenUtils().showAlert("错误: "+state, true, getBaseContext());
					}
				}
			});
		}
	}
	
	private void showEditImage(int position)
	{
		ArrayList<String> imageKeys = new ArrayList<String>();
		ArrayList<String> imageUrls = new ArrayList<String>();
		for (int  i = 0; i < mDiagnosisRecord.getImageCount(); i++)
		{
			imageKeys.add(mDiagnosisRecord.getImage(i));
			imageUrls.add(AirApplication.URL + "/" + mDiagnosisRecord.getImage(i));
		}

		//本地选择的图片
		for (int  i = 0; i <mPhotos.size(); i++)
		{
			imageKeys.add(mPhotos.get(i));
			imageUrls.add("file://" + mPhotos.get(i));
		}
		
		Intent intent = new Intent();
		intent.setClass(getBaseContext(), ImageActivity.class);
		intent.putStringArrayListExtra("image_keys", imageKeys);
		intent.putStringArrayListExtra("image_urls", imageUrls);
		intent.putExtra("index", position);
		intent.putExtra("title", "图片");
		// The viewer's result comes back in onActivityResult with "delete_keys".
		startActivityForResult(intent,REQ_CODE_DELETE_PHOTOS);	
	}

	private void getImageFromFile(){
		Intent intent =new Intent();
		intent.setClass(getBaseContext(), ImgFileListActivity.class);
		// Remaining room under MAX_PHOTOS, so the picker can limit how many files are chosen.
		intent.putExtra("leftnum", MAX_PHOTOS-(mDiagnosisRecord.getImageCount()+mPhotos.size()));
		startActivityForResult(intent, REQ_CODE_GET_PHOTOS);
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
	} 
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Picked files arrive as the "files" string list; a result without that list is ignored.
		if(requestCode==REQ_CODE_GET_PHOTOS && resultCode==Activity.RESULT_OK && data.getExtras().getStringArrayList("files")!=null){
			List<String> listfiletemp=(List<String>) data.getExtras().getStringArrayList("files");
			setUpPhotosView(listfiletemp);
		}else if(requestCode==REQ_CODE_DELETE_PHOTOS&&resultCode==Activity.RESULT_OK){
			List<String> deleteKeys=data.getStringArrayListExtra("delete_keys");
			deleteImage(deleteKeys);
		}
	}
	
	/**
	 * 图片适配器
	 */
	private class PhotosAdapter extends BaseAdapter{
		/**
		 * Type values double as indexes into the recycled views, so they must stay within
		 * 0..TYPE_COUNT-1.
		 */
		public static final int TYPE_ADD_BUTTON =0;
		public static final int TYPE_PHOTO_KEY   =1;
		public static final int TYPE_PHOTO 		=2;
		public static final int TYPE_COUNT 		=3;
		
		@Override
		public int getViewTypeCount() {
			return TYPE_COUNT;
		}
		
		@Override
		public int getCount() {
			// One add tile always follows the photos, e.g. 2 stored and 3 local give 6 cells with
			// the add tile at position 5.
			return 1+mDiagnosisRecord.getImageCount()+mPhotos.size();
		}

		@Override
		public Object getItem(int position) {
			// Position ranges: below the stored count gives a key, below stored plus local gives a
			// local path, and the last position returns the adapter itself for the add tile.
			return position<mDiagnosisRecord.getImageCount()?
				mDiagnosisRecord.getImage(position):
				(position<mDiagnosisRecord.getImageCount()+mPhotos.size())?
				mPhotos.get(position-mDiagnosisRecord.getImageCount()):this;
		}

		@Override
		public long getItemId(int position) {
			// IDs come from the item's hashCode; for the add tile that is the adapter's own hash.
			return getItem(position).hashCode();
		}

		@Override
		public int getItemViewType(int position) {
			return position<mDiagnosisRecord.getImageCount()?
					TYPE_PHOTO_KEY:
				(position<mDiagnosisRecord.getImageCount()+mPhotos.size()?
							TYPE_PHOTO:TYPE_ADD_BUTTON);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView==null){
				// The camera icon is set only at inflation; this works because getViewTypeCount
				// keeps recycled add-tile views apart from photo views.
				convertView=LayoutInflater.from(getBaseContext()).inflate(R.layout.griditem_photo, null);
				holder=new ViewHolder();
				holder.iv_photo=(ImageView) convertView.findViewById(R.id.iv_photo);
				holder.iv_check=(ImageView)convertView.findViewById(R.id.iv_check); 
				
				if(getItemViewType(position)==TYPE_ADD_BUTTON){
					holder.iv_check.setVisibility(View.GONE);
					holder.iv_photo.setImageResource(R.drawable.cam11);
				}
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			
			holder.iv_photo.setTag(""); 
			
			if(getItemViewType(position)==TYPE_PHOTO_KEY){
				String key=(String) getItem(position);
				// Stored images load by key with a token at 200x200 through the app's client,
				// showing image_alt until ready.
				ImageCacheUtils.with(getBaseContext())
				.withToken()
				.size(200,200)
				.localize()
				.client(AirApplication.getInstance().getclient())
				.holdDefault(R.drawable.image_alt)
				.key(key)
				.into(holder.iv_photo);
			}else if(getItemViewType(position)==TYPE_PHOTO){
				holder.iv_photo.setImageBitmap(ImageCacheUtils.getBitmap((String) getItem(position))); 
					
				// The check mark follows the cell view's selected state.
				if(convertView.isSelected()){//选择标志
					holder.iv_check.setVisibility(View.VISIBLE);
				}else{
					holder.iv_check.setVisibility(View.GONE);
				}
			}
			
			return convertView;
		}

		private class ViewHolder{ 
			public ImageView iv_photo; 
			public ImageView iv_check;
		}
	} 
	
	 //重写onRequestPermissionsResult方法
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResult);
        switch (requestCode){
            case REQ_PERMISSION_READ_EXTERNAL_STORAGE:
                // Opens the picker only when the single requested permission is granted; a denial
                // does nothing.
                if(grantResult.length>0 && grantResult[0]==PackageManager.PERMISSION_GRANTED){
                    getImageFromFile();
                }
                break;
        }
    }
}
