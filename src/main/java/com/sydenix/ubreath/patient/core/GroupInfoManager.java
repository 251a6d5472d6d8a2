/*
 * Keeps three in-memory group collections: the user's own groups, recommended groups, and the
 * huanxin ids of muted groups. The own-group list and the muted ids are mirrored in a private
 * SQLite database, so the singleton constructor can load them from disk before any network call.
 * Public load methods start AsyncTasks on HttpClientManager.httpExecutor. Each task posts a form
 * to a server path and reads a JSON "state" field, where "0" means success. It updates the shared
 * lists from its worker thread through synchronized methods, then reports onSuccess or
 * onError(state) to a CommonCallback on the main thread. Joining or leaving a group triggers a
 * fresh load of the user's group list.
 */
package com.sydenix.ubreath.patient.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.core.data.GroupInfo;
import com.sydenix.ubreath.patient.core.data.GroupInfo.DoctorMemberInfo;
import com.sydenix.ubreath.patient.core.data.GroupInfo.GroupMemberInfo;
import com.sydenix.ubreath.patient.core.data.GroupNoticeInfo;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群组信息管理类。<br/>
 * 1.维护「我的群组列表」<br/>
 * 2.维护「推荐群组列表」<br/>
 */
public class GroupInfoManager {

	/**
	 * Used as the log tag and also as the lock object in getInstance.
	 */
	private static final String TAG = "GroupInfoManager";

	/**
	 * Created lazily by getInstance; every public entry point in the app goes through this one
	 * instance.
	 */
	private static GroupInfoManager mManager;

	/**
	 * The groupinfo table holds the cached rows of mMyGroupList; the notnotify table holds one
	 * muted huanxin id per row.
	 */
	private static final String DB_GROUP_INFO = "chatgroup0.3.db";
	private static final String TABLE_GROUP_INFO = "groupinfo";
	private static final String TABLE_NOT_NOTIFY = "notnotify";

	/**
	 * Opened once in initGroupCache and shared by all the DB helper methods below, which run on
	 * both the caller's thread and executor threads.
	 */
	private SQLiteDatabase mDatabase;

	/**
	 * Filled only from server responses, either replaced wholesale by refreshRecommendGroups or
	 * updated per group by addRecommendGroup.
	 */
	private List<GroupInfo> mRecommendGroups;

	/**
	 * Restored from the groupinfo table at construction and replaced wholesale by
	 * refreshMyGroupList after each successful server load.
	 */
	private List<GroupInfo> mMyGroupList;// 我的群组列表

	/** 免打扰群组列表 */
	private List<String> mNotNotifyGroups;

	/**
	 * A HashSet, so registering the same listener twice still gets it one call per refresh.
	 * Listeners are called inside refreshMyGroupList on whatever thread runs it, which for server
	 * loads is an executor thread, not the main thread.
	 */
	private Set<OnMyGroupListRefreshedListener> mOnMyGroupListRefreshedListeners;

	/**
	 * 获取实例
	 * 
	 * @return
	 */
	public static GroupInfoManager getInstance() {
		// Fast path that skips the lock once the instance exists.
		if (mManager != null) {
			return mManager;
		}
		// The second null check inside the lock makes sure that two threads racing past the first
		// check still create only one instance.
		synchronized (TAG) {
			if (mManager == null) {
				mManager = new GroupInfoManager();
			}
			return mManager;
		}
	}

	/**
	 * Builds the empty collections first, because the steps after it fill them.
	 */
	private GroupInfoManager() {
		mMyGroupList = new ArrayList<GroupInfo>();
		mNotNotifyGroups = new ArrayList<String>();
		mOnMyGroupListRefreshedListeners = new HashSet<OnMyGroupListRefreshedListener>();
		mRecommendGroups = new ArrayList<GroupInfo>();

		// Must run before the two loads below, since both query tables that this call creates on
		// first launch.
		initGroupCache();

		// 加载群信息缓存
		refreshMyGroupList(getGroupInfoFromCaches());
		// At this point no listener can be registered yet, so the refresh above notifies nobody;
		// it only fills the list and prunes chat conversations.
		loadSilenceGroupsFromDB();
	}

	private OkHttpClient getClient() {
		return HttpClientManager.getInstance().getClient();
	}

	private OkHttpClient getClientWithoutAutoLogin() {
		return HttpClientManager.getInstance().getClientWithoutAutoLogin();
	}

	private void initGroupCache() {
		// MODE_PRIVATE keeps the file in app-private storage; the file is created if it does not
		// exist.
		mDatabase = AirApplication.getInstance().getApplicationContext().openOrCreateDatabase(DB_GROUP_INFO, Context.MODE_PRIVATE, null);
		// Column order matters: saveGroupInfoToCaches binds eight positional values in exactly
		// this order (id, name, img, huanxin_id, photos, photo_key, member_count, max_count).
		String sql_create = "CREATE TABLE IF NOT EXISTS " + TABLE_GROUP_INFO
				+ " (id TEXT KEY," + "name TEXT," + "img TEXT,"
				+ "huanxin_id TEXT," + "photos TEXT,"+"photo_key TEXT,"+"member_count INTEGER,"+"max_count INTEGER)";
		mDatabase.execSQL(sql_create);
		// huanxin_id is the primary key, so saveSilenceGroupToDB's REPLACE leaves at most one row
		// per muted group.
		sql_create = "CREATE TABLE IF NOT EXISTS " + TABLE_NOT_NOTIFY
				+ " (huanxin_id TEXT PRIMARY KEY)";
		mDatabase.execSQL(sql_create);
	}

	/**********************************
	 * DB Operation
	 ************************************/

	/**
	 * 存入群信息数据库
	 */
	private synchronized void saveGroupInfoToCaches() {
		String sql_replace;
		GroupInfo group;
		StringBuilder sb;
		for (int i = 0; i < mMyGroupList.size(); i++) {
			group = mMyGroupList.get(i);
			sb = new StringBuilder();
			// Photo URLs are stored as one space-separated string; for example ["a.png","b.png"]
			// becomes "a.png b.png" after the trailing space is trimmed, and a null array is
			// stored as an empty string.
			String photos[] = group.getPhotos();
			if (photos != null) {
				for (int j = 0; j < photos.length; j++) {
					sb.append(photos[j]).append(" ");
				}
			}
			sql_replace = "REPLACE INTO "
					+ TABLE_GROUP_INFO
					+ " VALUES(?,?,?,?,?,?,?,?)";
			// Counts are bound as decimal text, for example member count 12 becomes "12"; SQLite
			// stores them in the INTEGER columns.
			Object[] args = new Object[] {
					group.getGroupId(),
					group.getGroupName(),
					group.getImage(),
					group.getHuanxin_id(),
					sb.toString().trim(),
					group.getPhotoKey(),
					String.valueOf(group.getMemberCount()),
					String.valueOf(group.getMaxCount()) };
			// "null" 文本按空值存储
			for (int k = 0; k < args.length; k++) {
				// Any argument equal to the four-letter text "null" is bound as a real SQL NULL
				// instead of that text.
				if ("null".equals(args[k])) {
					args[k] = null;
				}
			}
			mDatabase.execSQL(sql_replace, args);
		}
	}

	/**
	 * 从数据库中读取群信息
	 * 
	 * @return
	 */
	private synchronized List<GroupInfo> getGroupInfoFromCaches() {
		List<GroupInfo> groups = new ArrayList<GroupInfo>();
		String sql_select = "SELECT * FROM " + TABLE_GROUP_INFO;
		Cursor cursor = mDatabase.rawQuery(sql_select, null);
		GroupInfo group;
		while (cursor.moveToNext()) {
			group = new GroupInfo(cursor.getString(cursor.getColumnIndex("id")));
			group.setGroupName(cursor.getString(cursor.getColumnIndex("name")));
			group.setImage(cursor.getString(cursor.getColumnIndex("img")));
			group.setHuanxin_id(cursor.getString(cursor.getColumnIndex("huanxin_id")));
			// Splitting on a single space reverses the join above; "a.png b.png" gives two
			// entries, while an empty stored string gives a one-element array holding "".
			String[] photos = cursor.getString(cursor.getColumnIndex("photos")
					).split(" ");
			group.setPhotos(photos);
			group.setPhotoKey(cursor.getString(cursor.getColumnIndex("photo_key")));
			int member = cursor.getInt(cursor.getColumnIndex("member_count"));
			int max = cursor.getInt(cursor.getColumnIndex("max_count"));
			// setCapacity takes the maximum first and the member count second, the same order used
			// by the server parsers below.
			group.setCapacity(max,member);
			groups.add(group);
		}
		// Closing the cursor releases it once all rows have been copied out.
		cursor.close();
		return groups;
	}

	/**
	 * 清空缓存
	 */
	private synchronized void clearGroupInfoCaches() {
		// Empties only the group table; muted ids are cleared separately by clearSilenceGroupsDB.
		String sql_delete = "DELETE FROM " + TABLE_GROUP_INFO;
		mDatabase.execSQL(sql_delete);
	}

	/** 从数据库加载免打扰群组列表 */
	private synchronized void loadSilenceGroupsFromDB() {
		String sql_select = "SELECT * FROM " + TABLE_NOT_NOTIFY;
		Cursor cursor = mDatabase.rawQuery(sql_select, null);
		while (cursor.moveToNext()) {
			addSilenceGroup(cursor.getString(cursor.getColumnIndex("huanxin_id")));
		}
		cursor.close();
	}

	/**
	 * 保存免打扰群到数据库
	 * 
	 * @param huanxinId
	 */
	private void saveSilenceGroupToDB(String huanxinId) {
		// REPLACE on the primary key makes muting an already-muted group a no-op at the table
		// level.
		String sql_replace = "REPLACE INTO " + TABLE_NOT_NOTIFY + " VALUES(?)";
		mDatabase.execSQL(sql_replace, new Object[] { huanxinId });
	}

	/**
	 * 从数据库删除免打扰群组
	 * 
	 * @param huanxinId
	 */
	private void deleteSilenceGroupFromDB(String huanxinId) {
		String sql_delete = "DELETE FROM " + TABLE_NOT_NOTIFY
				+ " WHERE huanxin_id = ?";
		mDatabase.execSQL(sql_delete, new Object[] { huanxinId });
	}

	/**
	 * 清空数据
	 */
	private void clearSilenceGroupsDB() {
		String sql_delete = "DELETE FROM " + TABLE_NOT_NOTIFY;
		mDatabase.execSQL(sql_delete);
	}

	/**********************************
	 * Public Method
	 ************************************/
	/**
	 * 该群是否要求免打扰
	 * 
	 * @param huanxinId
	 * @return
	 */
	public boolean isSilenceGroup(String huanxinId) {
		// Linear scan of the muted list; a null argument always yields false, because the list
		// never holds nulls.
		return getSilenceGroup(huanxinId) != null;
	}

	/**
	 * 设置群的免打扰功能
	 * 
	 * @param huanxinId
	 * @param silence
	 */
	public void setGroupSilence(String huanxinId, boolean silence) {
		// Updates memory first and then the table, so isSilenceGroup reflects the change
		// immediately even before the write finishes.
		if (silence) {
			addSilenceGroup(huanxinId);
			saveSilenceGroupToDB(huanxinId);
		} else {
			removeSilenceGroup(huanxinId);
			deleteSilenceGroupFromDB(huanxinId);
		}
	}

	/**
	 * Clears both the in-memory muted list and its table in one locked call.
	 */
	private synchronized void clearNotNotifyGroups() {
		mNotNotifyGroups.clear();
		clearSilenceGroupsDB();
	}

	/**
	 * Null ids are ignored and duplicates are rejected, so the list behaves as a set of ids.
	 */
	private synchronized void addSilenceGroup(String huanxinId) {
		if (huanxinId != null) {
			if (getSilenceGroup(huanxinId) == null) {
				mNotNotifyGroups.add(huanxinId);
			}
		}
	}

	private synchronized void removeSilenceGroup(String huanxinId) {
		// Looks up the stored string first and then removes that element by value; an id that is
		// not muted is ignored.
		String oldHuanxinId = getSilenceGroup(huanxinId);
		if (oldHuanxinId != null) {
			mNotNotifyGroups.remove(oldHuanxinId);
		}
	}

	/**
	 * Matches with equals on each stored id and returns the stored string itself; returns null
	 * when nothing matches.
	 */
	private synchronized String getSilenceGroup(String huanxinId) {
		for (int i = 0; i < mNotNotifyGroups.size(); i++) {
			if (mNotNotifyGroups.get(i).equals(huanxinId)) {
				return mNotNotifyGroups.get(i);
			}
		}
		return null;
	}

	/**********************************
	 * MyGroups Public Method
	 ************************************/
	public synchronized void addOnMyGroupListRefreshedListener(
			OnMyGroupListRefreshedListener listener) {
		mOnMyGroupListRefreshedListeners.add(listener);
	}

	public synchronized void removeOnMyGroupListRefreshedListener(
			OnMyGroupListRefreshedListener listener) {
		mOnMyGroupListRefreshedListeners.remove(listener);
	}

	/**
	 * Wipes the own-group list and both tables. The recommended list and the registered listeners
	 * are kept, and no listener is notified.
	 */
	public synchronized void clearCaches() {
		mMyGroupList.clear();
		clearGroupInfoCaches();
		clearNotNotifyGroups();
	}

	/**
	 * 获取我的群组列表
	 * 
	 * @return
	 */
	public synchronized List<GroupInfo> getMyGroupList() {
		// Returns a new list so callers can iterate it without holding this object's lock. The
		// GroupInfo elements are the same objects held here, so changes to them are shared.
		List<GroupInfo> groupList = new ArrayList<GroupInfo>();
		groupList.addAll(mMyGroupList);
		return groupList;
	}

	/**
	 * 根据环信id获取我的群信息
	 * 
	 * @param group_huanxin_id
	 * @return
	 */
	public synchronized GroupInfo getMyGroup(String group_huanxin_id) {
		// Matches on the huanxin id; a null id, or a group that is not in the list, yields null.
		if (group_huanxin_id != null) {
			for (GroupInfo groupInfo : mMyGroupList) {
				if (groupInfo.getHuanxin_id().equals(group_huanxin_id)) {
					return groupInfo;
				}
			}
		}
		return null;
	}

	/**
	 * 根据群id获取群信息
	 * 
	 * @param groupId
	 * @return
	 */
	public synchronized GroupInfo getMyGroupById(String groupId) {
		// Same lookup as getMyGroup, but keyed on the server group id.
		if (groupId != null) {
			for (GroupInfo groupInfo : mMyGroupList) {
				if (groupInfo.getGroupId().equals(groupId)) {
					return groupInfo;
				}
			}
		}
		return null;
	}

	/**
	 * 加载我的群组列表
	 */
	private synchronized void loadMyGroupList() {
		// This variant has no callback; JoinGroupTask and ExitGroupTask use it after a successful
		// change. The "" argument is ignored by the task.
		new LoadMyGroupListTask().executeOnExecutor(
				HttpClientManager.httpExecutor, "");
	}

	/**
	 * 加载我的群组列表
	 */
	public synchronized void loadMyGroupList(@NonNull CommonCallback callback) {
		// Results reach the callback on the main thread through onPostExecute.
		new LoadMyGroupListTask(callback).executeOnExecutor(
				HttpClientManager.httpExecutor, "");
	}

	/**
	 * 加入群
	 */
	public void joinChatGroup(@NonNull String groupId,
			@NonNull CommonCallback callback) {
		new JoinGroupTask(groupId, callback).executeOnExecutor(
				HttpClientManager.httpExecutor, "");
	}

	/**
	 * 退出群
	 */
	public void exitChatGroup(@NonNull String groupId,
			@NonNull CommonCallback callback) {
		new ExitGroupTask(groupId, callback).executeOnExecutor(
				HttpClientManager.httpExecutor, "");
	}

	/**********************************
	 * MyGroups Private Method
	 ************************************/
	private synchronized void refreshMyGroupList(List<GroupInfo> groupList) {
		mMyGroupList.clear();
		mMyGroupList.addAll(groupList);
		// 刷新环信群组会话列表
		if (EMChatManager.getInstance().getCurrentUser() != null) {
			// Loads the stored conversations first so that the table read next includes them.
			EMChatManager.getInstance().loadAllConversations();
			Hashtable<String, EMConversation> table = EMChatManager.getInstance()
					.getAllConversations();
			// Iterates over an array copy of the values, because deleteConversation may change the
			// table during the loop.
			Object[] conversations = table.values().toArray();
			for (int i = 0; i < conversations.length; i++) {
				EMConversation conversation = (EMConversation) conversations[i];
				Log.e(TAG,"conversation = "+conversation.getUserName());
				// Only group conversations are pruned; one-to-one chats are left alone.
				if (conversation.isGroup()) {
					if (!isMyGroupByHuanxinId(conversation.getUserName())) {
						EMChatManager.getInstance().deleteConversation(
								conversation.getUserName());
					}
				}
			}
		}
		// 通知注册此监听器的对象
		for (OnMyGroupListRefreshedListener listener : mOnMyGroupListRefreshedListeners) {
			// Listeners receive the list passed in, not a copy of mMyGroupList.
			listener.onRefreshed(groupList);
		}
	}

	/**
	 * Not synchronized itself; its only caller, refreshMyGroupList, already holds the lock.
	 */
	private boolean isMyGroupByHuanxinId(String groupHuanxinId) {
		for (int i = 0; i < mMyGroupList.size(); i++) {
			if (groupHuanxinId.equals(mMyGroupList.get(i).getHuanxin_id()))
				return true;
		}
		return false;
	}

	/**** Execute Task ****/

	public void getGroupMembers(@NonNull String huanxinId,
			@NonNull CommonCallback callback) {
		// Fills the member list of the matching own group and/or recommended group; the callback
		// is only told success or failure.
		new LoadGroupMembersTask(huanxinId, callback).executeOnExecutor(
				HttpClientManager.httpExecutor, "");
	}

	/**********************************
	 * 推荐群组信息 Public Method
	 ************************************/
	/**
	 * 获取推荐群的信息
	 * 
	 * @return
	 */
	public synchronized List<GroupInfo> getRecommendGroups() {
		// Copy of the current recommended list; as with getMyGroupList, the elements are shared
		// objects.
		List<GroupInfo> groups = new ArrayList<GroupInfo>();
		groups.addAll(mRecommendGroups);
		return groups;
	}

	/**
	 * 向服务器请求推荐群列表
	 */
	public void loadRecommendGroups(@NonNull CommonCallback callback) {
		// On success the whole recommended list is replaced.
		new LoadRecommendGroupsTask(callback).executeOnExecutor(
				HttpClientManager.httpExecutor, "");
	}

	/**
	 * 向服务器请求群容量
	 * 
	 * @param groups
	 * @param callback
	 */
	public void loadGroupCapacities(@NonNull List<GroupInfo> groups, @NonNull CommonCallback callback) {
		// Only groups in the recommended list are updated; see LoadGroupCapacitiesTask for how
		// entries are matched.
		new LoadGroupCapacitiesTask(groups,callback).executeOnExecutor(
				HttpClientManager.httpExecutor, "");
	}

	/**
	 * 根据群id从服务器加载推荐群信息
	 * 
	 * @param groupId
	 * @param callback
	 */
	public void loadRecommendGroupById(@NonNull String groupId,
			@NonNull CommonCallback callback) {
		// The fetched group is merged into the recommended list by group id.
		new LoadGroupInfoTask(groupId, callback).executeOnExecutor(
				HttpClientManager.httpExecutor, "");
	}

	/**
	 * 按医院查询群组
	 * 
	 * @param hospital
	 * @return
	 */
	public synchronized List<GroupInfo> getRecommendGroups(String hospital) {
		// A null hospital means no filter, so the full copy is returned; otherwise only groups
		// whose hospital name matches exactly are returned.
		if (hospital == null) {
			return getRecommendGroups();
		} else {
			List<GroupInfo> groups = new ArrayList<GroupInfo>();
			GroupInfo group;
			for (int i = 0; i < mRecommendGroups.size(); i++) {
				group = mRecommendGroups.get(i);
				if (hospital.equals(group.getHospital())) {
					groups.add(group);
				}
			}
			return groups;
		}
	}

	/**
	 * Linear search by server group id; a null id or no match gives null.
	 */
	public synchronized GroupInfo getRecommendGroupById(String groupId) {
		if (groupId != null) {
			GroupInfo info;
			for (int i = 0; i < mRecommendGroups.size(); i++) {
				info = mRecommendGroups.get(i);
				if (info.getGroupId().equals(groupId)) {
					return info;
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Linear search by huanxin id, used by the capacity and member tasks to find the group to
	 * update.
	 */
	public synchronized GroupInfo getRecommendGroupByHuanxinId(String huanxinId) {
		if (huanxinId != null) {
			GroupInfo info;
			for (int i = 0; i < mRecommendGroups.size(); i++) {
				info = mRecommendGroups.get(i);
				if (huanxinId.equals(info.getHuanxin_id())) {
					return info;
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/**********************************
	 * RecommendGroups Private Method
	 ************************************/
	private synchronized void refreshRecommendGroups(List<GroupInfo> groups) {
		// Swaps the contents in place, so references to mRecommendGroups stay valid.
		mRecommendGroups.clear();
		mRecommendGroups.addAll(groups);
	}

	/**
	 * Replaces any entry with the same group id by removing it and appending the new one at the
	 * end, so the group's position moves to last. It then rewrites the on-disk cache from
	 * mMyGroupList.
	 */
	private synchronized void addRecommendGroup(GroupInfo group) {
		GroupInfo oldGroup = getRecommendGroupById(group.getGroupId());
		if (oldGroup != null) {
			mRecommendGroups.remove(oldGroup);
		}
		mRecommendGroups.add(group);

		clearGroupInfoCaches();
		saveGroupInfoToCaches();
	}

	/**********************************
	 * Request Group Add
	 * 
	 * @param groupId
	 * @param callback
	 ************************************/
	public void requestChatGroupAdd(@NonNull String groupId,
			@NonNull CommonCallback callback) {
		// Success here means the server accepted the request; the own-group list is not reloaded.
		new RequestChatGroupAddTask(groupId, callback).executeOnExecutor(
				HttpClientManager.httpExecutor, "");
	}

	/*************************************************************************************
	 * 申请加入聊天群组 RequestChatGroupAddTask
	 *************************************************************************************/
	private class RequestChatGroupAddTask extends AsyncTask<String, Void, String> {
		String groupId;
		CommonCallback mCallback;

		public RequestChatGroupAddTask(String groupId, CommonCallback callback) {
			this.groupId = groupId;
			mCallback = callback;
		}

		@Override
		protected String doInBackground(String... params) {
			String url = AirApplication.URL + "/Home/User/addChatGroupRequest";
			RequestBody body = new FormEncodingBuilder()
					.add("chatgroup_id", groupId).build();
			Request request = new Request.Builder().url(url).post(body).build();
			try {
				Response response = HttpClientManager.getInstance().getClient()
						.newCall(request).execute();
				if (response.code() != 200) {
					// Non-200 responses are logged with their code and fall through to return
					// null.
					Log.e(TAG,"add chat group request = " + response.code());
				} else {
					String result = response.body().string();
					JSONObject js = new SupportJSONObject(result);
					return js.getString("state");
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
		public void onPostExecute(String result) {
			// Only state "0" counts as success; any other state, including null, goes to onError
			// unchanged.
			if ("0".equals(result)) {
				mCallback.onSuccess();
			} else {
				mCallback.onError(result);
			}
		}

	}

	/*************************************************************************************
	 * LoadGroupInfoTask 根据群id从服务器获取群信息
	 *************************************************************************************/
	private class LoadGroupInfoTask extends AsyncTask<String, Void, String> {

		private CommonCallback mCallback;
		private String groupId;

		public LoadGroupInfoTask(String groupId, CommonCallback callback) {
			this.groupId = groupId;
			mCallback = callback;
		}

		@Override
		protected String doInBackground(String... params) {
			String url = AirApplication.URL + "/Home/User/getChatGroupById";
			RequestBody body = new FormEncodingBuilder().add("group_id",
					groupId).build();
			Request request = new Request.Builder().url(url).post(body).build();
			try {
				Response response = HttpClientManager.getInstance().getClient()
						.newCall(request).execute();
				if (response.code() != 200) {
					return null;
				}
				String result = response.body().string();
				JSONObject js = new SupportJSONObject(result);
				String string = js.getString("state");
				if ("0".equals(string)) {
					JSONArray ja_groups = js.getJSONArray("data");
					SupportJSONObject js_group, js_doctor;
					JSONArray ja_doctors;
					GroupInfo group;
					for (int i = 0; i < ja_groups.length(); i++) {
						js_group = new SupportJSONObject(
								ja_groups.getString(i));
						group = new GroupInfo(js_group.getString("id"));
						group.setGroupName(js_group.getString("name"));
						group.setHuanxin_id(js_group.getString("huanxin_id"));
						group.setHospital(js_group.getString("hospital_name"));
						group.setImage(js_group.getString("photo"));
						// Entry flag read straight from the response.
						group.setEnter(js_group.getBoolean("is_enter"));
						// 医生列表
						ja_doctors = js_group.getJSONArray("doctor_list");
						for (int j = 0; j < ja_doctors.length(); j++) {
							js_doctor = new SupportJSONObject(
									ja_doctors.getString(j));
							group.addDoctor(js_doctor.getString("name"));
						}
						// Runs on the worker thread; addRecommendGroup's own lock guards the list
						// change.
						addRecommendGroup(group);
					}
				}
				// Returns the server state even when it is not "0", so the caller's onError sees
				// the server's code rather than null.
				return string;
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
		public void onPostExecute(String result) {
			if ("0".equals(result)) {
				mCallback.onSuccess();
			} else {
				mCallback.onError(result);
			}
		}
	}

	/*************************************************************************************
	 * LoadGroupCapacitiesTask 从服务器获取群容量
	 *************************************************************************************/
	private class LoadGroupCapacitiesTask extends
			AsyncTask<String, Void, String> {

		private CommonCallback mCallback;
		private List<GroupInfo> groups;

		public LoadGroupCapacitiesTask(List<GroupInfo> groups, CommonCallback callback) {
			this.groups = groups;
			mCallback = callback;
		}

		@Override
		protected String doInBackground(String... params) {
			String url = AirApplication.URL
					+ "/Home/User/getAllChatGroupCapacity";
			// All huanxin ids travel in one form field as JSON array text; for example two groups
			// g1 and g2 are sent as ["g1","g2"].
			JSONArray ja_huanxinId = new JSONArray();
			for (int i = 0; i < groups.size(); i++) {
				ja_huanxinId.put(groups.get(i).getHuanxin_id());
			}
			RequestBody body = new FormEncodingBuilder().add("huanxin_id",
					ja_huanxinId.toString()).build();
			Request request = new Request.Builder().post(body).url(url).build();

			try {
				Response response = HttpClientManager.getInstance().getClient()
						.newCall(request).execute();

				if (response.code() != 200) {
					return null;
				}

				String result = response.body().string();
				JSONObject js = new SupportJSONObject(result);
				String string = js.getString("state");
				if ("0".equals(string)) {
					JSONArray ja_capacity = js.getJSONArray("capacity");
					JSONObject js_capacity;
					String huanxinId;
					GroupInfo group;
					for (int i = 0; i < ja_capacity.length(); i++) {
						js_capacity = new SupportJSONObject(
								ja_capacity.getString(i));
						huanxinId = js_capacity.getString("huanxin_id");
						// Entries are matched against the recommended list, not the argument list;
						// ids with no recommended match are skipped without error.
						group = getRecommendGroupByHuanxinId(huanxinId);
						if (group != null) {
							// maxusers becomes the maximum and affiliations_count the member
							// count, in setCapacity's (max, member) order.
							group.setCapacity(js_capacity.getInt("maxusers"),
									js_capacity.getInt("affiliations_count"));
						}
					}
				}
				return string;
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
		public void onPostExecute(String result) {
			if ("0".equals(result)) {
				mCallback.onSuccess();
			} else {
				mCallback.onError(result);
			}
		}

	}

	/*************************************************************************************
	 * LoadRecommendGroupsTask 推荐群组查询
	 *************************************************************************************/
	private class LoadRecommendGroupsTask extends AsyncTask<String, Void, String> {

		private CommonCallback mCallback;

		/**
		 * Built fresh on each successful response and handed to refreshRecommendGroups.
		 */
		private List<GroupInfo> mGroups;

		public LoadRecommendGroupsTask(CommonCallback callback) {
			mCallback = callback;
		}

		@Override
		protected String doInBackground(String... params) {
			String url = AirApplication.URL + "/Home/User/getRecommendGroups";
			Request request = new Request.Builder().url(url).post(null).build();
			try {
				Response response = getClient().newCall(request).execute();
				if (response.code() != 200) {
					return null;
				}
				String result = response.body().string();
				SupportJSONObject js = new SupportJSONObject(result);
				String string = js.getString("state");
				// State is compared case-insensitively here, but onPostExecute below still
				// requires exactly "0".
				if ("0".equalsIgnoreCase(string)) {
					SupportJSONObject js_group;
					JSONArray ja_groups = js.getJSONArray("my_rcmd_group");
					SupportJSONObject js_doctor;
					JSONArray ja_doctors;
					GroupInfo group;
					mGroups = new ArrayList<GroupInfo>();
					String[] photos;
					for (int i = 0; i < ja_groups.length(); i++) {
						js_group = new SupportJSONObject(ja_groups.getString(i));
						group = new GroupInfo(js_group.getString("group_id"));
						group.setGroupName(js_group.getString("name"));
						group.setHuanxin_id(js_group.getString("huanxin_id"));
						group.setHospital(js_group.getString("hospital_name"));
						group.setImage(js_group.getString("photo"));
						group.setEnter(js_group.getBoolean("is_enter"));
						group.setCapacity(js_group.getInt("max_capacity"), js_group.getInt("member_count"));
						// 医生列表
						ja_doctors = js_group.getJSONArray("doctor_list");
						for (int j = 0; j < ja_doctors.length(); j++) {
							js_doctor = new SupportJSONObject(
									ja_doctors.getString(j));
							group.addDoctor(js_doctor.getString("name"));
						}

						JSONArray ja_photos = js_group.getJSONArray("photo_resource");
						photos = new String[ja_photos.length()];
						for(int j = 0;j<photos.length;j++){
							photos[j] = ja_photos.getString(j);
						}
						group.setPhotos(photos);
						group.setPhotoKey(js_group.getString("photo_checksum"));
						// Groups from my_rcmd_group are flagged true; the loop below flags
						// other_rcmd_group entries false.
						group.setIsMyDoctorsGroup(true);
						mGroups.add(group);
					}

					ja_groups = js.getJSONArray("other_rcmd_group");
					for (int i = 0; i < ja_groups.length(); i++) {
						js_group = new SupportJSONObject(ja_groups.getString(i));
						group = new GroupInfo(js_group.getString("group_id"));
						group.setGroupName(js_group.getString("name"));
						group.setHuanxin_id(js_group.getString("huanxin_id"));
						group.setHospital(js_group.getString("hospital_name"));
						group.setImage(js_group.getString("photo"));
						group.setEnter(js_group.getBoolean("is_enter"));
						group.setCapacity(js_group.getInt("max_capacity"), js_group.getInt("member_count"));
						// 医生列表
						ja_doctors = js_group.getJSONArray("doctor_list");
						for (int j = 0; j < ja_doctors.length(); j++) {
							js_doctor = new SupportJSONObject(
									ja_doctors.getString(j));
							group.addDoctor(js_doctor.getString("name"));
						}

						JSONArray ja_photos = js_group.getJSONArray("photo_resource");
						photos = new String[ja_photos.length()];
						for(int j = 0;j<photos.length;j++){
							photos[j] = ja_photos.getString(j);
						}
						group.setPhotos(photos);
						group.setPhotoKey(js_group.getString("photo_checksum"));
						group.setIsMyDoctorsGroup(false);
						mGroups.add(group);
					}

					// The shared list is replaced only after both arrays have parsed, so a JSON
					// error partway leaves the previous recommended list untouched.
					refreshRecommendGroups(mGroups);
				}
				return string;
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
		public void onPostExecute(String result) {
			if ("0".equals(result)) {
				mCallback.onSuccess();
			} else {
				mCallback.onError(result);
			}
		}
	}

	/**
	 * 群成员刷新监听接口
	 */
	public interface GetGroupMembersCallback {
		/**
		 * 加载成功
		 * 
		 * @param members
		 */
		void onSuccess(List<String> members);

		/**
		 * Failure callback with no details.
		 */
		void onFailed();
	}

	/**
	 * Fetches a group's doctors and patients. The same member list is attached to both the own
	 * group and the recommended group that carry this huanxin id, if present.
	 */
	private class LoadGroupMembersTask extends AsyncTask<String, Void, String> {

		private String huanxinId;
		private CommonCallback mCallback;

		public LoadGroupMembersTask(String huanxinId, CommonCallback callback) {
			this.huanxinId = huanxinId;
			mCallback = callback;
		}

		@Override
		protected String doInBackground(String... params) {
			String url = AirApplication.URL + "/Home/User/get_groupmember";
			RequestBody body = new FormEncodingBuilder().add("huanxin_group",
					huanxinId).add("ver", "2").build();
			Request request = new Request.Builder().post(body).url(url).build();

			try {
				Response response = HttpClientManager.getInstance().getClient()
						.newCall(request).execute();

				if (response.code() != 200) {
					return null;
				}

				String result = response.body().string();
				Log.e(TAG,"GET GROUP MEMEBER = "+result);
				JSONObject js = new SupportJSONObject(result);
				String string = js.getString("state");

				if ("0".equals(string)) {
					List<GroupMemberInfo> members = new ArrayList<GroupMemberInfo>();
					GroupMemberInfo member;
					DoctorMemberInfo doctor;
					JSONArray ja_doctors = js.getJSONArray("doctorlist");
					JSONObject js_doctor;
					for (int i = 0; i < ja_doctors.length(); i++) {
						doctor = new DoctorMemberInfo();
						js_doctor = new SupportJSONObject(
								ja_doctors.getString(i));
						// Member ids are built as prefix plus server id; for example doctor_id 15
						// becomes "doctor_15", and user_id 7 below becomes "user_7".
						doctor.setHuanxinId("doctor_"
								+ js_doctor.getString("doctor_id"));
						doctor.setName(js_doctor.getString("name"));
						doctor.setPosition(js_doctor.getString("position"));
						doctor.setDepartment(js_doctor.getString("department"));
						members.add(doctor);
					}

					// Patients are appended after all doctors, so doctors always come first in the
					// list.
					JSONArray ja_patients = js.getJSONArray("patientlist");
					JSONObject js_patient;
					for (int i = 0; i < ja_patients.length(); i++) {
						member = new GroupMemberInfo();
						js_patient = new SupportJSONObject(
								ja_patients.getString(i));
						member.setHuanxinId("user_"
								+ js_patient.getString("user_id"));
						member.setName(js_patient.getString("name"));
						members.add(member);
					}

					Log.e(TAG,"member size = " + members.size());
					GroupInfo group = getMyGroup(huanxinId);
					GroupInfo recommendGroup = getRecommendGroupByHuanxinId(huanxinId);
					if (group != null) {
						Log.e(TAG,"set group member");
						Log.e(TAG,"group = "+group.getHuanxin_id()+", groupId = "+group.getGroupId());
						// The member list is attached to each group found; when neither lookup
						// matches, the parsed members are dropped, yet the state is still
						// returned.
						group.setGroupMembers(members);
					}
					if (recommendGroup != null) {
						Log.e(TAG,"set group member rcmd");
						recommendGroup.setGroupMembers(members);
					}
				}
				return string;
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
		public void onPostExecute(String result) {
			if ("0".equals(result)) {
				mCallback.onSuccess();
			} else {
				mCallback.onError(result);
			}
		}
	}

	/**
	 * Called from refreshMyGroupList, which may run on an executor thread.
	 */
	public interface OnMyGroupListRefreshedListener {
		void onRefreshed(List<GroupInfo> groupList);
	}

	/*************************************************************************************
	 * LoadMyGroupListTask
	 *************************************************************************************/
	private class LoadMyGroupListTask extends AsyncTask<String, Void, String> {

		/**
		 * Null when created through the no-argument constructor; onPostExecute checks for that.
		 */
		private CommonCallback mCallback;
		private List<GroupInfo> mGroups;

		public LoadMyGroupListTask(CommonCallback callback) {
			mCallback = callback;
		}

		public LoadMyGroupListTask() {

		}

		@Override
		protected String doInBackground(String... params) {
			OkHttpClient client = getClient();
			String url = AirApplication.URL + "/Home/User/my_group";
			Request request = new Request.Builder().url(url).post(null).build();
			try {
				Response response = client.newCall(request).execute();
				if (response.code() != 200) {
					return null;
				}
				String result = response.body().string();
				JSONObject js = new JSONObject(result);
				String string = js.getString("state");
				if ("0".equals(string)) {
					JSONArray ja_groups = js.getJSONArray("group");
					if (ja_groups != null) {
						mGroups = new ArrayList<GroupInfo>();
						JSONObject js_group;
						GroupInfo group;
						JSONObject js_doctor;
						JSONArray ja_doctors;
						for (int i = 0; i < ja_groups.length(); i++) {
							js_group = new SupportJSONObject(
									ja_groups.getString(i));
							group = new GroupInfo(js_group
									.getString("chat_group_id"));
							group.setGroupName(js_group.getString("name"));
							group.setImage(js_group.getString("img"));
							group.setHuanxin_id(js_group.getString("huanxin_id"));
							group.setType(js_group.getInt("type"));
							group.setHospital(js_group.getString("hospital"));
							group.setCapacity(js_group.getInt("max_capacity"),js_group.getInt("member_count"));
							group.setPhotoKey(js_group.getString("photo_checksum"));
							// 医生列表
							ja_doctors = js_group.getJSONArray("doctor");
							for (int j = 0; j < ja_doctors.length(); j++) {
								js_doctor = new SupportJSONObject(
										ja_doctors.getString(j));
								group.addDoctor(js_doctor.getString("name"));
							}
							String photos[];
							JSONArray ja_photos = js_group
									.getJSONArray("photo_resource");
							photos = new String[ja_photos.length()];
							for (int j = 0; j < photos.length; j++) {
								photos[j] = ja_photos.getString(j);
							}
							group.setPhotos(photos);

							// 群公告
							String lastNoticeStr = js_group.getString("last_notice");
							if (lastNoticeStr != null) {
								GroupNoticeInfo lastNotice;
								JSONObject js_notice = new SupportJSONObject(lastNoticeStr);
								lastNotice = new GroupNoticeInfo(js_notice.getString("id"));
								lastNotice.setTitle(js_notice.getString("name"));
								lastNotice.setTime(js_notice.getLong("time"));
								lastNotice.setContent(js_notice.getString("content"));
								lastNotice.setDoctorId(js_notice.getString("doctor_id"));
								lastNotice.setGroupId(js_notice.getString("group_id"));
								lastNotice.setDoctorName(js_notice.getString("doctor_name"));
								// Overwrites the group id taken from the notice JSON two lines up
								// with this group's own id.
								lastNotice.setGroupId(group.getGroupId());
								// Each fetched notice is marked unread before
								// GroupNoticeInfoManager receives it.
								lastNotice.setUnread(true);
								GroupNoticeInfoManager.getInstance().addGroupNotice(lastNotice);
							}
							mGroups.add(group);
						}
						// The in-memory refresh (including pruning and listener calls) runs first,
						// and then the table is cleared and rewritten from the new list.
						refreshMyGroupList(mGroups);
						clearGroupInfoCaches();
						saveGroupInfoToCaches();
					}
				}
				// Any non-"0" state is passed through; a parse error anywhere in the loop returns
				// null and leaves the previous list in place.
				return string;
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
		public void onPostExecute(String result) {
			// Runs only when a callback was given; the no-argument form reports nothing.
			if (mCallback != null) {
				if ("0".equals(result)) {
					mCallback.onSuccess();
				} else {
					mCallback.onError(result);
				}
			}
		}
	}

	/**
	 * Joins a group by id. On state "0" the own-group list is reloaded inline on this worker
	 * thread and then once more from onPostExecute.
	 */
	private class JoinGroupTask extends AsyncTask<String, Void, String> {

		private String mGroupId;
		private CommonCallback mCallback;

		public JoinGroupTask(String groupId, CommonCallback callback) {
			mCallback = callback;
			mGroupId = groupId;
		}

		@Override
		protected String doInBackground(String... params) {
			String url = AirApplication.URL + "/Home/Index/del_erweima";
			// Sends a fixed "type" of "0" together with the group id.
			RequestBody body = new FormEncodingBuilder().add("type", "0")
					.add("id", mGroupId).build();
			Request request = new Request.Builder().url(url).post(body).build();
			try {
				Response response = getClient().newCall(request).execute();

				if (response.code() != 200) {
					return null;
				}

				String result = response.body().string();
				JSONObject js = new JSONObject(result);
				String string = js.getString("state");

				if ("0".equals(string)) {
					// Calls doInBackground directly, so the reload runs synchronously on this
					// thread before the join result is returned. The reload's own result is
					// ignored.
					new LoadMyGroupListTask().doInBackground("");
				}
				return string;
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
		public void onPostExecute(String result) {
			if ("0".equals(result)) {
				// Starts another asynchronous reload before telling the caller that the join
				// succeeded.
				loadMyGroupList();
				mCallback.onSuccess();
			} else {
				mCallback.onError(result);
			}
		}
	}

	/**
	 * 退出群
	 */
	private class ExitGroupTask extends AsyncTask<String, Void, String> {

		private String mGroupId;
		private CommonCallback mCallback;

		public ExitGroupTask(String groupId, CommonCallback callback) {
			mGroupId = groupId;
			mCallback = callback;
		}

		/**
		 * Returns the server state without touching local data; the local list is refreshed from
		 * onPostExecute.
		 */
		@Override
		protected String doInBackground(String... params) {
			String url = AirApplication.URL + "/Home/User/exitChatGroup";
			RequestBody body = new FormEncodingBuilder().add("id", mGroupId)
					.build();
			Request request = new Request.Builder().url(url).post(body).build();
			try {
				Response response = getClient().newCall(request).execute();
				if (response.code() != 200) {
					return null;
				}
				String result = response.body().string();
				JSONObject js = new JSONObject(result);
				return js.getString("state");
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
		public void onPostExecute(String result) {
			if ("0".equals(result)) {
				// The reload is only queued here, so when onSuccess runs, getMyGroupList may still
				// contain the group that was just left.
				loadMyGroupList();
				mCallback.onSuccess();
			} else {
				mCallback.onError(result);
			}
		}
	}
}
