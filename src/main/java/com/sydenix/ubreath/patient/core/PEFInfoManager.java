/*
 * Fetches PEF records, a seven-entry week review and description lists from the server, keeps the
 * latest results in one process-wide instance, and submits today's readings. Each load or submit
 * method builds one AsyncTask and runs it on HttpClientManager.httpExecutor. The task parses the
 * JSON in doInBackground, stores the parsed result in the matching field there, and reports
 * through the CommonCallback in onPostExecute. The callback gets onSuccess when the server state
 * is "0", and onError otherwise: with that state, or with null after a non-200 reply or any
 * exception. Getters return whatever the last successful load stored, so they are null before one
 * completes and after clearCaches. calculatePEF derives a predicted value from the birth time,
 * height and sex held in a review.
 */
package com.sydenix.ubreath.patient.core;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.core.data.DescriptionInfo;
import com.sydenix.ubreath.patient.core.data.PEFInfo;
import com.sydenix.ubreath.patient.core.data.PEFReviewInfo;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PEFInfoManager {
	
	private static final String TAG = "PEFInfoManager";
	
	private static PEFInfoManager mManager = null;
	
	/**
	 * Only replaced as a whole by refreshDescriptions and read through getDescriptions; both lock
	 * this instance, so readers never see a half-filled list.
	 */
	private List<DescriptionInfo> mAsthmaDescs = new ArrayList<DescriptionInfo>();
	
	private PEFInfo mTodayPEF;
	private PEFReviewInfo mWeekReview;
	private PEFReviewInfo mMonthReview;
	private PEFReviewInfo.BriefPEFInfo mLastPEF;
	
	private PEFInfoManager() {
		
	}
	
	/**
	 * Creates the instance lazily; the second null check inside the lock keeps two threads that
	 * both saw null from each creating one.
	 */
	public static PEFInfoManager getInstance() {
		if (mManager != null) {
			return mManager;
		}

		synchronized (TAG) {
			if (mManager != null) {
				return mManager;
			}
			mManager = new PEFInfoManager();
			return mManager;
		}
	}
	
	public PEFInfo getTodayPEF() {
		return mTodayPEF;
	}
	
	public PEFReviewInfo getPEFWeekReview() {
		return mWeekReview;
	}
	
	public PEFReviewInfo getPEFMonthReview() {
		return mMonthReview;
	}
	
	/**
	 * The result only reports the server state; mTodayPEF is not touched, so it shows the previous
	 * values until loadTodayPEF runs again.
	 */
	public void submitPEF(@NonNull PEFInfo pefInfo, @NonNull CommonCallback callback) {
		SubmitPEFInfoTask task = new SubmitPEFInfoTask(pefInfo, callback);
		task.executeOnExecutor(HttpClientManager.httpExecutor, new String[0]);
	}
	
	public void loadTodayPEF(@NonNull CommonCallback callback) {
		LoadPEFInfoOfTodayTask task = new LoadPEFInfoOfTodayTask(callback);
		task.executeOnExecutor(HttpClientManager.httpExecutor, new String[0]);
	}
	
	/**
	 * @param callback required!
	 */
	public void loadPEFWeekReview(@NonNull CommonCallback callback) {
		LoadPEFWeekReviewTask task = new LoadPEFWeekReviewTask(callback);
		task.executeOnExecutor(HttpClientManager.httpExecutor, new String[0]);
	}
	
	public void loadDescription(@NonNull CommonCallback callback) {
		LoadAsthmaDescriptionTask task = new LoadAsthmaDescriptionTask(callback);
		task.executeOnExecutor(HttpClientManager.httpExecutor, new String[0]);
	}
	
	public void setLastPEF(PEFReviewInfo.BriefPEFInfo pefInfo) {
		mLastPEF = pefInfo;
	}
	
	/**
	 * Returns a new list, so callers can keep or change it without affecting the cached
	 * descriptions.
	 */
	public synchronized List<DescriptionInfo> getDescriptions() {
		List<DescriptionInfo> ret = new ArrayList<DescriptionInfo>();
		ret.clear();
		ret.addAll(mAsthmaDescs);
		
		return ret;
	}
	
	public PEFReviewInfo.BriefPEFInfo getLastPEF() {
		return mLastPEF;
	}
	
	private synchronized void refreshDescriptions(List<DescriptionInfo> descs) {
		mAsthmaDescs.clear();
		mAsthmaDescs.addAll(descs);
	}
	
	/**
	 * Returns -1 for a null review, otherwise the predicted value truncated toward zero by the int
	 * cast; the formula is chosen by age (15 and up or below) and by whether the sex code is 0.
	 */
	public int calculatePEF(PEFReviewInfo review) {
		if (review == null) {
			return -1;
		}
		
		int rsl = 0;
		Calendar c = Calendar.getInstance();
		int current_year = c.get(Calendar.YEAR);
		
		// The birth value is in seconds, so it is scaled to milliseconds before only its calendar
		// year is read.
		c.setTimeInMillis(review.getBirth() * 1000L);
		
		int birth_year = c.get(Calendar.YEAR);
		
		// Counts the current year as well, so someone born 34 calendar years before now gets age
		// 35, whatever their birthday.
		int age = current_year - birth_year + 1;
		if(age >= 15){
			
			// Example: sex code 0, age 35, height 170 gives 75.5 + 714 - 502.25 + 85.75 + 202.3 =
			// 575.3, returned as 575.
			if(review.getSex() == 0){
				
				//PEF = 75.5+20.4 × age -0.41 × age 2 +0.002 × age 3 +1.19 × height
				rsl = (int) (75.5 + 20.4 * age - 0.41 * age * age 
						+ 0.002 * age * age * age + 1.19 * review.getHeight()); 
			}
			else{
				
				//PEF = 282+1.79 × age - 0.046 × age 2 + 0.68 × height
				rsl = (int) (282 + 1.79 * age - 0.046 * age * age + 0.68 * review.getHeight()); 
			}
		}
		else{
			// Example: sex code 0, height 140 gives 728 - 427.1 = 300.9, returned as 300; below
			// about 82.2 the result turns negative, e.g. height 80 gives -11.
			if(review.getSex() == 0){
				
				//PEF = 5.2 × height - 427.1
				rsl = (int)(5.2 * review.getHeight() - 427.1); 
			}
			else{
				
				//PEF = 4.94 × height - 399.8
				rsl = (int)(4.94 * review.getHeight() - 399.8); 
			}
		}
		
		return rsl;
	}
	
	/**
	 * Leaves the description list in place; only the four PEF fields are reset to null.
	 */
	public void clearCaches() {
		mWeekReview = null;
		mMonthReview = null;
		mTodayPEF = null;
		mLastPEF = null;
	}
	
	private class LoadAsthmaDescriptionTask extends AsyncTask<String, Void, String> {
		
		private CommonCallback mCallback;
		
		public LoadAsthmaDescriptionTask(CommonCallback callback) {
			mCallback = callback;
		}
		
		@Override
		protected String doInBackground(String... params) {
			String url = AirApplication.URL + "/Home/User/getAsthmaPlanDesc";
			
			Request request = new Request.Builder().url(url).build();
			
			try {
				Response response = HttpClientManager.getInstance().getClient().newCall(request).execute();
				
				if (response.code() != 200) {
					return null;
				}
				
				String result = response.body().string();
				
				JSONObject js = new SupportJSONObject(result);
				String state = js.getString("state");
				if("0".equals(state)){
					List<DescriptionInfo> descs = new ArrayList<DescriptionInfo>();
					
					JSONArray ja_descs = js.getJSONArray("info");
					for(int i = 0; i < ja_descs.length(); i++){
						JSONObject js_desc = new SupportJSONObject(ja_descs.getString(i));
						DescriptionInfo desc = new DescriptionInfo();
						desc.setTitle(js_desc.getString("title"));
						
						JSONObject js_content = new SupportJSONObject(js_desc.getString("content"));
						// Content items are read from keys "1", "2", ... in order and stop at the
						// first missing key, so a gap drops every later item and at most 99 are
						// kept.
						for (int n = 1; n < 100; ++n) {
							String key = String.valueOf(n);
							if (js_content.has(key)) {
								desc.addItem(js_content.getString(key));
							}
							else {
								break;
							}
						}
						
						descs.add(desc);
					}
					
					// Runs only after every entry parsed; an exception part way leaves the
					// previous descriptions in place.
					refreshDescriptions(descs);
				}
				
				return state;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		public void onPostExecute(String result) {
			// Runs on the main thread, so callbacks may touch the UI.
			if ("0".equals(result)) {
				mCallback.onSuccess();
			}
			else {
				mCallback.onError(result);
			}
		}
	}
	
	private class LoadPEFWeekReviewTask extends AsyncTask<String, Void, String> {
		
		private CommonCallback mCallback;
		
		public LoadPEFWeekReviewTask(CommonCallback callback) {
			mCallback = callback;
		}
		
		@Override
		protected String doInBackground(String... params) {
			String url = AirApplication.URL + "/Home/User/get_week_pef";
			
			Request request = new Request.Builder().url(url).build();
			
			try {
				Response response = HttpClientManager.getInstance().getClient().newCall(request).execute();
				
				if (response.code() != 200) {
					return null;
				}
				
				String result = response.body().string();
				
				JSONObject js = new SupportJSONObject(result);
				String state = js.getString("state");
				if("0".equals(state)){
					PEFReviewInfo review = new PEFReviewInfo();
					JSONObject js_review = new SupportJSONObject(js.getString("pef"));
					// The "pef" object must hold keys "0" through "6"; any missing key throws
					// JSONException, the task reports onError(null) and mWeekReview keeps its old
					// value.
					for (int i = 0; i < 7; ++i) {
						JSONObject js_pef = new SupportJSONObject(js_review.getString(
								String.valueOf(i)));
						
						PEFReviewInfo.BriefPEFInfo pef = new PEFReviewInfo.BriefPEFInfo();
						pef.setTime(js_pef.getLong("time"));
						pef.setPef1(js_pef.getInt("pef1"));
						pef.setPef2(js_pef.getInt("pef2"));
						
						review.addPEF(pef);
					}
					// Birth, height and sex come from the top level of the reply and are the
					// inputs calculatePEF reads.
					review.setBirth(js.getLong("birth"));
					review.setHeight(js.getInt("height"));
					review.setSex(js.getInt("sex"));
					
					mWeekReview = review;
				}
				
				return state;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		public void onPostExecute(String result) {
			if ("0".equals(result)) {
				mCallback.onSuccess();
			}
			else {
				mCallback.onError(result);
			}
		}
	}
	
	private class LoadPEFInfoOfTodayTask extends AsyncTask<String, Void, String> {
			
			private CommonCallback mCallback;
			
			public LoadPEFInfoOfTodayTask(CommonCallback callback) {
				mCallback = callback;
			}
			
			@Override
			protected String doInBackground(String... params) {
				String url = AirApplication.URL + "/Home/User/get_today_pef";
				
				RequestBody body = null;
				Request request = new Request.Builder().url(url).post(body).build();
				
				try {
					Response response = HttpClientManager.getInstance().getClient().
							newCall(request).execute();
					
					if (response.code() != 200) {
						return null;
					}
					
					String result = response.body().string();
					
					JSONObject js = new JSONObject(result);
					String state = js.getString("state");
					if("0".equals(state)){
						String sPef = js.getString("pef");
						// A "[]" value means no record for today; an empty PEFInfo with a null id
						// is cached and success returned, so after this load getTodayPEF is
						// non-null even without data.
						if ("[]".equals(sPef)) {
							mTodayPEF = new PEFInfo(null);
							return "0";
						}
						
						JSONObject js_pef = new SupportJSONObject(js.getString("pef"));
						// Every field is read with a get call, so a missing key throws and the
						// whole load reports onError(null) without changing mTodayPEF.
						PEFInfo pefInfo = new PEFInfo(js_pef.getString("id"));
						pefInfo.setUId(js_pef.getString("uid"));
						pefInfo.setTime(js_pef.getLong("time"));
						pefInfo.setPEF1(js_pef.getInt("pef1"));
						pefInfo.setPEF2(js_pef.getInt("pef2"));
						pefInfo.setDyspnea(js_pef.getInt("dyspnea"));
						pefInfo.setCough(js_pef.getInt("cough"));
						pefInfo.setBreathing(js_pef.getInt("breathing"));
						pefInfo.setEmergencymedicine(js_pef.getInt("emergencymedicine"));
						pefInfo.setWakeup(js_pef.getInt("wakeup"));
						pefInfo.setActivitylimit(js_pef.getInt("activitylimited"));
						
						mTodayPEF = pefInfo;
					}
					
					return state;
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}catch (Exception e) {
					e.printStackTrace();
				}
				
				return null;
			}
			
			@Override
			public void onPostExecute(String result) {
				if ("0".equals(result)) {
					mCallback.onSuccess();
				}
				else {
					mCallback.onError(result);
				}
			}
		}
	
	private class SubmitPEFInfoTask extends AsyncTask<String, Void, String> {
		
		private PEFInfo mPEFInfo;
		private CommonCallback mCallback;
		
		public SubmitPEFInfoTask(PEFInfo info, CommonCallback callback) {
			mPEFInfo = info;
			mCallback = callback;
		}
		
		@Override
		protected String doInBackground(String... params) {
			String url = AirApplication.URL + "/Home/User/edit_today_pef";
			
			// All seven values are sent as decimal strings; only getPEF1 goes out under "pef".
			RequestBody body = new FormEncodingBuilder()
					.add("pef", String.format("%d", mPEFInfo.getPEF1()))
					.add("dyspnea", String.format("%d", mPEFInfo.getDyspnea()))
					.add("breathing", String.format("%d", mPEFInfo.getBreathing()))
					.add("activitylimited", String.format("%d", mPEFInfo.getActivitylimit()))
					.add("cough", String.format("%d", mPEFInfo.getCough()))
					.add("emergencymedicine", String.format("%d", mPEFInfo.getEmergencymedicine()))
					.add("wakeup",  String.format("%d", mPEFInfo.getWakeup()))
					.build();
			Request request = new Request.Builder().url(url).post(body).build();
			
			try {
				Response response = HttpClientManager.getInstance().getClient().
						newCall(request).execute();
				
				if (response.code() != 200) {
					return null;
				}
				
				String result = response.body().string();
				
				// The reply is parsed only for its state; no cache field is updated here.
				JSONObject js = new JSONObject(result);
				String state = js.getString("state");
				
				return state;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		public void onPostExecute(String result) {
			if ("0".equals(result)) {
				mCallback.onSuccess();
			}
			else {
				mCallback.onError(result);
			}
		}
	}
}
