/*
 * Gives out one SQLite database per signed-in user and switches files whenever the user id
 * reported by ClientManager changes. Every getInstance call checks the id again, so callers should
 * fetch the database through it rather than keep an old handle. Until a user id is known, the
 * "undef_user.dat" file is used.
 */
package com.sydenix.ubreath.patient.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.sydenix.ubreath.patient.AirApplication;

public class UserDatabaseManager {

    private static final String TAG = "UserDatabaseManager";

    private static UserDatabaseManager mManager = null;

    public static UserDatabaseManager getInstance() {
        if (null != mManager) {
            // Every call, not just the first, checks the user id again, so a sign-in after the
            // manager exists swaps the database.
            return mManager.setUserId();
        } else {
            synchronized (TAG) {
                if (null != mManager) {
                    return mManager.setUserId();
                }
                mManager = new UserDatabaseManager();
                return mManager.setUserId();
            }
        }
    }

    private String mUserId;
    private SQLiteDatabase mDatabase;

    private UserDatabaseManager() {
        mDatabase = AirApplication.getInstance()
                .openOrCreateDatabase("undef_user.dat", Context.MODE_PRIVATE, null);
    }

    private synchronized UserDatabaseManager setUserId() {
        String userId = ClientManager.getIntance().getUserId();
        // A null id keeps the current database, and the same id reopens nothing.
        if (null != userId && !userId.equals(mUserId)) {
            if (null != mDatabase) {
                // 连续登录操作时，为了防止当前Database正在读写产生冲突，
                // 先设置一个安全期再关闭Database
                new CloseDataBaseTask(mDatabase).executeOnExecutor(HttpClientManager.httpExecutor);
            }
            mUserId = userId;
            mDatabase = AirApplication.getInstance()
                    .openOrCreateDatabase("ubreath_" + userId + ".dat", Context.MODE_PRIVATE, null);
        }
        return this;
    }

    public synchronized SQLiteDatabase getDatabase() {
        return mDatabase;
    }

    /**
     * Sleeps ten seconds on the HTTP executor and then closes the old handle; if the sleep is
     * interrupted, the handle is closed early.
     */
    private class CloseDataBaseTask extends AsyncTask<String, Void, String> {

        private SQLiteDatabase database;

        public CloseDataBaseTask(SQLiteDatabase database) {
            this.database = database;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                Thread.sleep(10 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            database.close();
            return null;
        }
    }
}
