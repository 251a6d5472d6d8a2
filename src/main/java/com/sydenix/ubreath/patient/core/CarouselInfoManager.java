/*
 * Fetches carousel entries from the server, keeps them in memory and in a local SQLite table, and
 * returns them ordered by rank. loadCarousels runs a LoadCarouselsTask on the shared HTTP
 * executor. Its background step parses entries into a task-local list and passes the articles from
 * the same response to ArticleInfoManager. Its main-thread step replaces both the table and the
 * in-memory list before calling CommonCallback. getCarousels falls back to the table when the
 * in-memory list is empty, and every method touching that list is synchronized on the manager
 * instance.
 */
package com.sydenix.ubreath.patient.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.core.data.ArticleInfo;
import com.sydenix.ubreath.patient.core.data.CarouselInfo;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 轮播消息
 */

public class CarouselInfoManager {

    private static final String DB_CAROUSELS = "carousels0.1.db";
    private static final String TABLE_CAROUSELS = "carousels";

    private static final String TAG = "CarouselInfoManager";
    private static CarouselInfoManager mManager;
    /**
     * Opened once in the constructor and kept open.
     */
    private SQLiteDatabase mDatabase;

    /**
     * Replaced as a whole by refreshCarousels; read only as a copy through getCarousels.
     */
    private List<CarouselInfo> mCarousels = new ArrayList<CarouselInfo>();

    private CarouselInfoManager() {
        initCaches();
    }

    public static CarouselInfoManager getInstance() {
        // Locking on the TAG constant serializes first calls so a single instance and database
        // handle exist.
        synchronized (TAG) {
            if (null != mManager) {
                return mManager;
            }
            mManager = new CarouselInfoManager();

            return mManager;
        }
    }

    private OkHttpClient getClient() {
        return HttpClientManager.getInstance().getClient();
    }

    /**
     * 清空数据
     */
    public synchronized void clearCaches() {
        // Clears both memory and table, so getCarousels returns an empty list until a load
        // succeeds.
        mCarousels.clear();
        clearCarouselsCaches();
    }

    public void loadCarousels(@NonNull CommonCallback callback) {
        new LoadCarouselsTask(callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }

    public synchronized List<CarouselInfo> getCarousels() {
        // Reloads from the table only when memory is empty. refreshCarousels is synchronized on
        // the same monitor, which is re-entrant for the current thread.
        if (mCarousels.size() == 0)
            refreshCarousels(getCarouselsFromCaches());

        // The copy lets the caller use the list while the cached order and contents stay
        // unchanged.
        List<CarouselInfo> carousels = new ArrayList<CarouselInfo>();
        carousels.addAll(mCarousels);

        // Higher rank first; ranks 3, 7 and 5 come out as 7, 5, 3.
        Collections.sort(carousels, new Comparator<CarouselInfo>() {
            @Override
            public int compare(CarouselInfo lhs, CarouselInfo rhs) {
                if (lhs.getRank() > rhs.getRank()) {
                    return -1;
                } else if (lhs.getRank() < rhs.getRank()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        return carousels;
    }

    private void initCaches() {
        mDatabase = AirApplication.getInstance().getApplicationContext().openOrCreateDatabase(DB_CAROUSELS, Context.MODE_PRIVATE, null);
        // The column order must match the seven placeholders and getter order in
        // saveCarouselsToCaches.
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_CAROUSELS + " (id TEXT KEY," +
                "title TEXT," +
                "state INTEGER," +
                "type INTEGER," +
                "rank INTEGER," +
                "url TEXT," +
                "photo TEXT)";
        mDatabase.execSQL(sql);
    }

    private List<CarouselInfo> getCarouselsFromCaches() {
        List<CarouselInfo> carousels = new ArrayList<CarouselInfo>();
        String sql = "SELECT * FROM " + TABLE_CAROUSELS;
        Cursor cursor = mDatabase.rawQuery(sql, null);

        while (cursor.moveToNext()) {
            CarouselInfo carousel = new CarouselInfo(cursor.getString(cursor.getColumnIndex("id")));
            carousel.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            carousel.setState(cursor.getInt(cursor.getColumnIndex("state")));
            carousel.setType(cursor.getInt(cursor.getColumnIndex("type")));
            carousel.setRank(cursor.getInt(cursor.getColumnIndex("rank")));
            carousel.setUrl(cursor.getString(cursor.getColumnIndex("url")));
            carousel.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));
            carousels.add(carousel);
        }

        cursor.close();
        return carousels;
    }

    /**
     * Does not clear the table itself; onPostExecute calls clearCarouselsCaches first, so the
     * table mirrors the latest response.
     */
    private void saveCarouselsToCaches(List<CarouselInfo> carousels) {
        for (int i = 0; i < carousels.size(); i++) {
            CarouselInfo carousel = carousels.get(i);

            String sql = "REPLACE INTO " + TABLE_CAROUSELS + " VALUES(?,?,?,?,?,?,?)";

            mDatabase.execSQL(sql, new Object[]{
                    carousel.getId(),
                    carousel.getTitle(),
                    carousel.getState(),
                    carousel.getType(),
                    carousel.getRank(),
                    carousel.getUrl(),
                    carousel.getPhoto()});
        }
    }

    private void clearCarouselsCaches() {
        String sql = "DELETE FROM " + TABLE_CAROUSELS;
        mDatabase.execSQL(sql);
    }

    /**
     * Replaces the list contents with the given entries; the objects themselves are shared with
     * the given list.
     */
    private synchronized void refreshCarousels(List<CarouselInfo> carouselInfos) {
        mCarousels.clear();
        mCarousels.addAll(carouselInfos);
    }

    /**
     * 获取轮播信息
     */
    private class LoadCarouselsTask extends AsyncTask<String, Void, String> {

        /**
         * Shadows the outer mCarousels; inside the task the name refers to this per-request list.
         */
        private List<CarouselInfo> mCarousels = new ArrayList<CarouselInfo>();

        private CommonCallback mCallback;

        public LoadCarouselsTask(CommonCallback callback) {
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            String url = AirApplication.URL + "/Home/User/get_carousel";

            Request request = new Request.Builder()
                    .url(url)
                    .post(null)
                    .build();
            Response response = null;

            try {
                response = getClient().newCall(request).execute();

                if (response.code() == 200) {
                    String result = response.body().string();
                    JSONObject js = new JSONObject(result);
                    String state = js.getString("state");

                    if ("0".equals(state)) {
                        JSONArray ja_carousels = js.getJSONArray("list");
                        for (int i = 0; i < ja_carousels.length(); i++) {
                            SupportJSONObject js_carousel = new SupportJSONObject(ja_carousels.getString(i));

                            // Entries without an id are skipped.
                            if (js_carousel.has("id")) {
                                CarouselInfo carousel = new CarouselInfo(js_carousel.getString("id"));
                                carousel.setTitle(js_carousel.getString("title"));
                                carousel.setState(js_carousel.getInt("state"));
                                carousel.setType(js_carousel.getInt("type"));
                                carousel.setRank(js_carousel.getInt("rank"));
                                carousel.setPhoto(js_carousel.getString("photo"));
                                carousel.setUrl(js_carousel.getString("url"));
                                mCarousels.add(carousel);
                            }
                        }
                        // Articles in the same response are merged into ArticleInfoManager's
                        // memory only; this task never calls its table save.
                        JSONArray ja_articles = js.getJSONArray("article");
                        for (int i = 0; i < ja_articles.length(); i++) {
                            JSONObject js_article = new SupportJSONObject(ja_articles.getString(i));
                            Log.e(TAG, "get articles = " + js_article.toString());
                            ArticleInfo article = new ArticleInfo(js_article.getString("id"));
                            article.setType(js_article.getInt("type"));
                            article.setTitle(js_article.getString("title"));
                            article.setTime(js_article.getLong("time"));
                            article.setReadedCount(js_article.getInt("num"));
                            article.setPhoto(js_article.getString("photo"));
                            article.setSource(js_article.getString("source"));
                            article.setBigImgArticle(1 == js_article.getInt("bigimgarticle") ? true : false); //是否轮播图文章
                            article.setBrief(js_article.getString("brief"));
                            // Here the collection flag is read with getBoolean, while
                            // ArticleInfoManager's loader compares an int to 1.
                            article.setCollection(js_article.getBoolean("collection"));
                            ArticleInfoManager.getInstance().addArticle(article);
                        }
                    }

                    // Non-"0" states are returned too, so the error callback receives the server's
                    // value.
                    return state;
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
            // Runs on the main thread. The table is cleared and refilled before memory is replaced
            // with the task's list, so both end with the same entries.
            if ("0".equals(result)) {
                clearCarouselsCaches();
                saveCarouselsToCaches(mCarousels);
                refreshCarousels(mCarousels);
                mCallback.onSuccess();
            } else {
                // result is null after a network error, a non-200 status or a parse error;
                // otherwise it is the server's non-"0" state.
                mCallback.onError(result);
            }
        }
    }
}
