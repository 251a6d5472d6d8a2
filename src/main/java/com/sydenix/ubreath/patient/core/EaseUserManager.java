/*
 * Keeps a per-process cache of chat user records (id, nick, avatar) in memory, backed by a private
 * SQLite table, and refreshes entries from the server. getEaseUser answers at once from mUserList
 * or the stored rows in mCacheUserList, and starts an EaseUserRefreshTask whenever the user is
 * unknown or the answer may be stale. The task posts to the server and passes the parsed user to
 * replaceIntoEaseUser, which updates the list and starts a background rewrite of the table. Every
 * access to mUserList goes through the write lock of one read-write lock; the read lock is never
 * taken.
 */
package com.sydenix.ubreath.patient.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.easemob.easeui.domain.EaseUser;
import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.util.UserNickandAvatarLoader;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

public class EaseUserManager {
	private static final String DB_EASEUSER = "easeuser0.1.db";
	private static final String TABLE_EASEUSER = "easeuser";
	private static final String TAG = "EaseUserManager";
	private static EaseUserManager mManager;
	
	private SQLiteDatabase mDatabase;
	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private Lock writeLock = lock.writeLock();
	private Lock readLock = lock.readLock();
	
	/**
	 * Live list; getEaseUser moves each hit to index 0 and new users are appended at the end.
	 */
	private ArrayList<EaseUser> mUserList = new ArrayList<EaseUser>();
	/**
	 * Snapshot of the table rows, filled on the first getEaseUser call and used only as a fallback
	 * lookup.
	 */
	private ArrayList<EaseUser> mCacheUserList = new ArrayList<EaseUser>();
	
	private EaseUserManager() {
		initCaches();
	}
	
	
	/**
	 * Double-checked creation synchronized on the TAG string constant, so concurrent first calls
	 * build a single instance.
	 */
	public static EaseUserManager getInstance() {
		if (mManager != null) {
			return mManager;
		}
		
		synchronized (TAG) {
			if (mManager == null) {
				mManager = new EaseUserManager();
			}
		}
		
		return mManager;
	}
	
	private OkHttpClient getClient() {
		return HttpClientManager.getInstance().getClient();
	}
	
	private OkHttpClient getClientWithoutAutoLogin() {
		return HttpClientManager.getInstance().getClientWithoutAutoLogin();
	}
	
	public void clearCaches() {
		writeLock.lock();
		
		try {
			mUserList.clear();
			clearUserInfoCaches();
		} finally {
			writeLock.unlock();
		}
	}
	
	private void initCaches() {
		mDatabase = AirApplication.getInstance().getApplicationContext().openOrCreateDatabase(DB_EASEUSER, Context.MODE_PRIVATE, null);
		// Column order is huanxin_id, name, photo; the positional VALUES(?,?,?) in
		// saveUserInfoToCaches depends on it.
		String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_EASEUSER + " (" + "huanxin_id" + " TEXT " + "KEY" +
                ",name TEXT,photo TEXT)";
	    mDatabase.execSQL(sql);
	}
	
	private ArrayList<EaseUser> getUserInfoFromCaches() {
		ArrayList<EaseUser> easeUsers = new ArrayList<>();
		
		String sql = "SELECT * FROM " + TABLE_EASEUSER;
	    Cursor cursor = mDatabase.rawQuery(sql, null);

	    while(cursor.moveToNext()) {
	    	EaseUser user = new EaseUser(cursor.getString(cursor.getColumnIndex("huanxin_id")));
	    	user.setNick(cursor.getString(cursor.getColumnIndex("name")));
	    	user.setAvatar(cursor.getString(cursor.getColumnIndex("photo")));
	    	easeUsers.add(user);
	    }
	    
	    cursor.close();
	    
	    return easeUsers;
	}
	
	private void saveUserInfoToCaches() {
		// Runs on its own thread. When started under replaceIntoEaseUser's write lock, it blocks
		// on the write lock until that lock is released.
		new Thread(new Runnable() {
			@Override
			public void run() {
				writeLock.lock();
				
				try {
					clearUserInfoCaches(); 
					// Only the first 50 list entries are stored, so users recently moved to the
					// front by getEaseUser are the ones kept.
					for(int i = 0; i < mUserList.size() && i < 50; i++) {
						EaseUser user = mUserList.get(i);
				    	String sql = "REPLACE INTO " + TABLE_EASEUSER + " VALUES(?,?,?)";
				    	
				    	mDatabase.execSQL(sql, new Object[]{user.getUsername(), user.getNick(), user.getAvatar()});
				    }
				} finally {
					writeLock.unlock();
				}
			}
			
		}).start();
	}
	
	private synchronized void clearUserInfoCaches() {
		String sql = "DELETE FROM " + TABLE_EASEUSER;
		mDatabase.execSQL(sql);
	}
	
	/**
	 * Returns true only when the user is appended; null input, a null username or an update of an
	 * existing entry return false. An existing entry is changed in place, so callers holding that
	 * object see the new nick and avatar.
	 */
	private boolean replaceIntoEaseUser(EaseUser user) {
		writeLock.lock();
		
		try {
			if (user == null || user.getUsername() == null) {
				return false;
			}
			
			for (int i = 0; i < mUserList.size(); i++) {
				if (user.getUsername().equals(mUserList.get(i).getUsername())) {
					EaseUser oldUser = mUserList.get(i);
					oldUser.setUsername(user.getUsername());
					oldUser.setNick(user.getNick());
					oldUser.setAvatar(user.getAvatar());
					
					saveUserInfoToCaches();
					return false;
				}
			}
			
			mUserList.add(user);
			saveUserInfoToCaches();
			
			return true;
			
		} finally {
			writeLock.unlock();
		}
	}
	
	/**
	 * Removes only the first case-insensitive match and only from memory; the table changes on the
	 * next save.
	 */
	public void clearEaseUser(String huanxin_id) {
		writeLock.lock();
		
		try {
			if (huanxin_id == null) {
				return;
			}
			
			for (int i = 0; i < mUserList.size(); i++) {
				if (mUserList.get(i).getUsername().equalsIgnoreCase(huanxin_id)) {
					mUserList.remove(mUserList.get(i));
					return;
				}
			}
			
		} finally {
			writeLock.unlock();
		}
	}
	
	/**
	 * Returns the cached user or null right away; fresh data arrives later through the callback,
	 * on the main thread.
	 */
	public EaseUser getEaseUser(String huanxin_id, EaseUserCallback callback) {
		writeLock.lock();
		
		try {
			if (huanxin_id == null) {
				return null;
			}
			
			boolean needReload = false;
			// An empty snapshot means this is the first lookup, so a refresh is forced even when
			// the user is found in memory.
			if (mCacheUserList.size() == 0) {
				mCacheUserList = getUserInfoFromCaches();
				needReload = true;
			}
			
			EaseUser easeuser = null;
			
			for (int i = 0; i < mUserList.size(); i++) {
				if (mUserList.get(i).getUsername().equals(huanxin_id)) {
					easeuser = mUserList.get(i);
					mUserList.remove(easeuser);
					mUserList.add(0, easeuser);
					break;
				}
			}
			
			if (easeuser == null) {
				// A hit in the stored rows is returned but still refreshed, since that data may be
				// old.
				for (int i = 0; i < mCacheUserList.size(); i++) {
					if (mCacheUserList.get(i).getUsername().equals(huanxin_id)) {
						easeuser = mCacheUserList.get(i);
						needReload = true;
						break;
					}
				}
			}
			
			if (easeuser == null || needReload) {
				new EaseUserRefreshTask(huanxin_id, callback).executeOnExecutor(HttpClientManager.httpExecutor);
			}
			
			return easeuser;
			
		} finally {
			writeLock.unlock();
		}
	}
	
	public EaseUser getEaseUser(String huanxin_id) {
		return getEaseUser(huanxin_id, null);
	}


	public UserNickandAvatarLoader with(Context context){
		return new UserNickandAvatarLoader(context);
	}
	
	private class EaseUserRefreshTask extends AsyncTask<String, Void, Void> {
		private String huanxin_id;
		private EaseUser user;
		private EaseUserCallback mCallback;
		
		public EaseUserRefreshTask(String huanxin_id, EaseUserCallback callback) {
			this.huanxin_id = huanxin_id;
			this.mCallback = callback;
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				FormEncodingBuilder formBuilder = new FormEncodingBuilder();
				String email = null;
				String type = null;
				
				if (huanxin_id.startsWith("user_")) {
					email = huanxin_id.substring(5);
					type = "1";
				} else if (huanxin_id.startsWith("doctor_")) {
					email = huanxin_id.substring(7);
					type = "0";
				} else {
					return null;
				}
				
				formBuilder.add("id", email);
				formBuilder.add("type", type);
				
				RequestBody requestBody = formBuilder.build();
				
				Request request = new Request.Builder()
													.url(AirApplication.URL + "/Home/User/get_info")
													.post(requestBody)
													.build();
				Response response = getClient().newCall(request).execute();
				// Only HTTP 200 with state 0 builds a user; other replies and any exception leave
				// user null.
				if (response.code() == 200) {
					String responseString = response.body().string();
					
					JSONObject js = new JSONObject(responseString);
					int state = js.getInt("state");
					
					if (state == 0) {
						JSONObject js_user = new SupportJSONObject(js.getString("detail"));
						user = new EaseUser(huanxin_id);
						
						if (type.equals("0")) {
							user.setNick(js_user.getString("name"));
						} else {
							user.setNick(js_user.getString("name"));
						}
						
						user.setAvatar(js_user.getString("photo"));
						replaceIntoEaseUser(user);
					}
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		public void onPostExecute(Void result) {
			// Runs on the main thread after doInBackground; a missing callback or a failed load is
			// ignored silently.
			if (user != null && mCallback != null) {
				mCallback.onLoadSuccess(user);
			}
		}
	}
	
	public interface EaseUserCallback {
		public void onLoadSuccess(EaseUser user);
	}
}
