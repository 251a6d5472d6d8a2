/*
 * Keeps a list of questionnaires in memory, mirrored in a private SQLite table, and refreshes it
 * from the server. The constructor creates the table if needed and loads its rows into the list.
 * loadQuestionnaires merges server entries into the list by id and then rewrites the table on a
 * separate thread, which reloads the rows afterwards. A read-write lock guards the list; methods
 * that change it take the write lock, and lookups and copies take the read lock.
 */
package com.sydenix.ubreath.patient.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.core.data.QuestionnaireInfo;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionnaireInfoManager {

	private static final String TAG = "QuestionnaireManager";
	
	/**
	 * Opened with Context.MODE_PRIVATE in the application's own database storage.
	 */
	private static final String DB_QUESTIONNAIRE = "questionnaire0.1.db";
	private static final String TABLE_QUESTIONNAIRE = "questionnaire";
	
	private static QuestionnaireInfoManager mManager;
	
	private List<QuestionnaireInfo> mQuestionnaires = new ArrayList<QuestionnaireInfo>();
	private SQLiteDatabase mDatabase;
	
	private ReadWriteLock lock = new ReentrantReadWriteLock();
	private Lock readLock = lock.readLock();
	private Lock writeLock = lock.writeLock();
	
	private QuestionnaireInfoManager() {
		initDB();
		loadQuestionnairesFromDB();
	}
	
	public static QuestionnaireInfoManager getInstance() {
		if (mManager != null) {
			return mManager;
		}

		synchronized (TAG) {
			if (mManager != null) {
				return mManager;
			}
			mManager = new QuestionnaireInfoManager();
			return mManager;
		}
	}
	
	private void initDB() {
		mDatabase = AirApplication.getInstance().openOrCreateDatabase(
				DB_QUESTIONNAIRE, Context.MODE_PRIVATE, null);
		
		String sql = "CREATE TABLE IF NOT EXISTS ";
		sql += TABLE_QUESTIONNAIRE;
		sql += " (id TEXT KEY";
		sql += ",name TEXT";
		sql += ",create_time INTEGER";
		sql += ",write_time INTEGER";
		sql += ",score INTEGER";
		sql += ",unread INTEGER)";
		
		mDatabase.execSQL(sql);
	}
	
	/**
	 * Holds the write lock and then calls addQuestionnaire, which locks again; this works because
	 * ReentrantReadWriteLock lets the owning thread reacquire it.
	 */
	private void loadQuestionnairesFromDB() {
		writeLock.lock();
		try{
			String sql = "SELECT * FROM ";
			sql += TABLE_QUESTIONNAIRE;
			
			Cursor cursor = mDatabase.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				QuestionnaireInfo q = new QuestionnaireInfo(
						cursor.getString(cursor.getColumnIndex("id")));
				q.setName(cursor.getString(cursor.getColumnIndex("name")));
				q.setCreateTime(cursor.getLong(cursor.getColumnIndex("create_time")));
				q.setWriteTime(cursor.getLong(cursor.getColumnIndex("write_time")));
				q.setScore(cursor.getInt(cursor.getColumnIndex("score")));
				// Unread is stored as 1 or 0, so any other stored number reads as read.
				q.setUnread(cursor.getInt(cursor.getColumnIndex("unread")) == 1);
				
				addQuestionnaire(q);
			}
			
			cursor.close();
			
		}finally{
			writeLock.unlock();
		}
	}
	
	/**
	 * Runs on a new thread, so the table may lag behind the list briefly; the read lock allows
	 * other readers but blocks list changes while all rows are deleted and rewritten.
	 */
	private void saveQuestionnairesIntoDB() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				readLock.lock();
				try {
					clearDB();
					for (int i = 0; i < mQuestionnaires.size(); ++i) {
						 QuestionnaireInfo questionnaire = mQuestionnaires.get(i);
						 
						 // values are bound as arguments so quotes in names cannot break the statement
						 String sql = "INSERT INTO " + TABLE_QUESTIONNAIRE;
						 sql += " VALUES(?,?,?,?,?,?)";
						 mDatabase.execSQL(sql, new Object[] {
								 	questionnaire.getId(),
								 	questionnaire.getName(),
								 	String.valueOf(questionnaire.getCreateTime()),
								 	String.valueOf(questionnaire.getWriteTime()),
								 	String.valueOf(questionnaire.getScore()),
								 	questionnaire.isUnread() ? "1" : "0"});
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
				finally{
					readLock.unlock();
				}
				
				// The reload goes through addQuestionnaire, which swaps each list entry for a
				// fresh object with the same id; objects callers already hold are no longer the
				// ones in the list.
				loadQuestionnairesFromDB();
			}
		}).start();
	}
	
	private void clearDB() {
		String sql = "DELETE FROM ";
		sql += TABLE_QUESTIONNAIRE;
		
		mDatabase.execSQL(sql);
	}
	
	/**
	 * Replaces an entry with the same id and carries over its unread flag. A downloaded
	 * questionnaire marked unread stays read if it was read before, while a new id keeps the flag
	 * it arrived with. The getQuestionnaire call takes the read lock while the write lock is held,
	 * which ReentrantReadWriteLock permits.
	 */
	public void addQuestionnaire(QuestionnaireInfo q) {
		writeLock.lock();
		try{
			QuestionnaireInfo oldQ = getQuestionnaire(q.getId());
			if (oldQ != null) {
				mQuestionnaires.remove(oldQ);
				q.setUnread(oldQ.isUnread());
			}
			
			mQuestionnaires.add(q);
		}finally{
			writeLock.unlock();
		}
	}
	
	public QuestionnaireInfo getQuestionnaire(String id) {
		readLock.lock();
		try{
			if (id == null) {
				return null;
			}
			
			for (int i = 0; i < mQuestionnaires.size(); ++i) {
				if (id.equals(mQuestionnaires.get(i).getId())) {
					return mQuestionnaires.get(i);
				}
			}
			
		}finally{
			readLock.unlock();
		}
		return null;
	}
	
	/**
	 * Picks the entry with the greatest create time (the earliest in the list on ties) and returns
	 * it only if it is unread. With a read entry at time 200 and an unread one at 100, the result
	 * is null.
	 */
	public QuestionnaireInfo getLastUnreadQuestionnaire() {
		readLock.lock();
		QuestionnaireInfo ret = null;
		try {
			for (int i = 0; i < mQuestionnaires.size(); ++i) {
				QuestionnaireInfo questionnaire = mQuestionnaires.get(i);
				if (ret == null) {
					ret = questionnaire;
				}
				
				if (ret.getCreateTime() < questionnaire.getCreateTime()) {
					ret = questionnaire;
				}
			}
			
			if (ret == null) {
				return null;
			}
			else {
				if (!ret.isUnread()) {
					ret = null;
				}
			}
		} finally{
			readLock.unlock();
		}
		
		return ret;
	}
	
	public int getUnreadQuestionnaireCount() {
		readLock.lock();
		int ret = 0;
		try {
			for (int i = 0; i < mQuestionnaires.size(); ++i) {
				QuestionnaireInfo questionnaire = mQuestionnaires.get(i);
				if (questionnaire.isUnread()) {
					ret++;
				}
			}
		} finally {
			readLock.unlock();
		}
		
		return ret;
	}
	
	public List<QuestionnaireInfo> getQuestionnaires() {
		readLock.lock();
		try{
			List<QuestionnaireInfo> ret = new ArrayList<QuestionnaireInfo>();
			ret.addAll(mQuestionnaires);
			
			return ret;
		}finally{
			readLock.unlock();
		}
	}
	/**
	 * @param callback required!
	 */
	public void loadQuestionnaires(@NonNull CommonCallback callback) {
		LoadQuestionnairesTask task = new LoadQuestionnairesTask(callback);
		task.executeOnExecutor(HttpClientManager.httpExecutor, new String[0]);
	}
	
	/**
	 * Changes the flags under the write lock first, then persists them asynchronously.
	 */
	public void setQuestionnairesUnread(boolean unread) {
		writeLock.lock();
		try{
			for (int i = 0; i < mQuestionnaires.size(); ++i) {
				mQuestionnaires.get(i).setUnread(unread);
			}
		}finally{
			writeLock.unlock();
		}
		
		saveQuestionnairesIntoDB();
	}
	
	/**
	 * Deletes the table rows and empties the list synchronously, both under the write lock.
	 */
	public void clearCaches() {
		writeLock.lock();
		try {
			clearDB();
			mQuestionnaires.clear();
		} finally {
			writeLock.unlock();
		}
	}
	
	private class LoadQuestionnairesTask extends AsyncTask<String, Void, String> {
		
		private CommonCallback mCallback;
		
		public LoadQuestionnairesTask(CommonCallback callback) {
			mCallback = callback;
		}
		
		@Override
		protected String doInBackground(String... params) {
			String url = AirApplication.URL + "/Home/User/get_myquestionaire";
			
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
					JSONArray ja_questionnaires = js.getJSONArray("questionnaire");
					for(int i = 0; i < ja_questionnaires.length(); i++){
						JSONObject js_questionnaire = new SupportJSONObject(ja_questionnaires.getString(i));
						QuestionnaireInfo q = new QuestionnaireInfo(js_questionnaire.getString("id"));
						q.setName(js_questionnaire.getString("name"));
						q.setCreateTime(js_questionnaire.getLong("create_time"));
						q.setWriteTime(js_questionnaire.getLong("write_time"));
						q.setScore(js_questionnaire.getInt("score"));
						// Every downloaded entry starts as unread; addQuestionnaire keeps the
						// stored flag for ids already known. Entries missing from the reply are
						// not removed.
						q.setUnread(true);
						
						addQuestionnaire(q);
					}
					
					// Persists only after the whole array parsed; if an entry throws, the earlier
					// entries stay in memory unsaved and the callback gets onError(null).
					saveQuestionnairesIntoDB();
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
}
