/*
 * Keeps an in-memory list of knowledge articles, fills it from a local SQLite table or from server
 * POST requests, and hands out filtered, sorted copies. Loads run as AsyncTasks on the shared HTTP
 * executor. Their background step parses JSON and merges each article through addArticle. Their
 * main-thread step starts a background rewrite of the SQLite table and then reports to an
 * ArticleCallback. The list is shared by these threads and guarded by a read/write lock, and each
 * read method first reloads from SQLite when the list is empty.
 */
package com.sydenix.ubreath.patient.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.core.data.ArticleInfo;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 知识文章管理
 */

public class ArticleInfoManager {

    /**
     * Name of the private database file opened in initCaches; it holds the single TABLE_ARTICLES
     * table.
     */
    private static final String DB_ARTICLES = "articles0.3.db";
    private static final String TABLE_ARTICLES = "articles";

    private static final String TAG = "ArticleInfoManager";
    /**
     * Set once by getInstance and reused for the life of the process.
     */
    private static ArticleInfoManager mManager;
    /**
     * Opened in the constructor and used by every cache read and write below; nothing here closes
     * it.
     */
    private SQLiteDatabase mDatabase;

    /**
     * Entries are appended only in addArticle, after its null-id check, so every stored entry has
     * a non-null id and each id appears at most once.
     */
    private List<ArticleInfo> mArticleList = new ArrayList<ArticleInfo>(); //全部文章

    /**
     * Guards mArticleList. addArticle, clearCaches and the cache save (which sorts the list) take
     * the write lock, while lookups take the read lock.
     */
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private Lock writeLock = lock.writeLock();
    private Lock readLock = lock.readLock();

    /**
     * Opens the database and creates the table before any public method can reach mDatabase.
     */
    private ArticleInfoManager() {
        initCaches();
    }

    public static ArticleInfoManager getInstance() {
        // Locking on the TAG constant serializes first calls, so only one instance, and therefore
        // one open database handle, is created.
        synchronized (TAG) {
            if (null == mManager)
                mManager = new ArticleInfoManager();

            return mManager;
        }
    }

    //获取HTTP请求的CLIENT
    private OkHttpClient getClient() {
        // Uses the shared client from HttpClientManager, so all requests here share its
        // configuration.
        return HttpClientManager.getInstance().getClient();
    }

    /**
     * 清空数据
     */
    public void clearCaches() {
        // The write lock keeps lookups and the background save from seeing a half-cleared list.
        // Once both memory and table are emptied, reads return nothing until a load succeeds.
        writeLock.lock();

        try {
            mArticleList.clear();
            clearArticlesCaches();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * 获取文章列表
     */
    public List<ArticleInfo> getArticles(final int type) {
        // An empty list triggers a reload from SQLite; rows go through addArticle, so repeated
        // reloads do not create duplicates.
        if (mArticleList.size() == 0) //缓存没数据
            refreshArticles(getArticlesFromCaches());

        readLock.lock();
        try {
            // A new list is returned so callers can iterate without holding the lock. The
            // ArticleInfo objects are the cached ones themselves, so later merges show up in them.
            List<ArticleInfo> articles = new ArrayList<ArticleInfo>();

            for (int i = 0; i < mArticleList.size(); i++) {
                ArticleInfo article = mArticleList.get(i);
                if (article.getType() == type) {
                    articles.add(article);
                }
            }
            // Orders carousel (big image) articles first, then newer times first. For example, a
            // big-image article at time 50 and normal ones at 100 and 300 come out as 50, 300,
            // 100.
            Collections.sort(articles, new Comparator<ArticleInfo>() {
                @Override
                public int compare(ArticleInfo lhs, ArticleInfo rhs) {
                    if (lhs.isBigImgArticle()) //轮播
                        return -1;
                    else if (rhs.isBigImgArticle()) //轮播
                        return 1;
                    else {
                        if (lhs.getTime() > rhs.getTime()) {
                            return -1;
                        } else if (lhs.getTime() < rhs.getTime()) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                }
            });
            return articles;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * 获取收藏的文章列表
     */
    public List<ArticleInfo> getCollectionArticles() {
        if (mArticleList.size() == 0) //缓存没数据
            refreshArticles(getArticlesFromCaches());

        readLock.lock();
        try {
            List<ArticleInfo> articles = new ArrayList<ArticleInfo>();

            for (int i = 0; i < mArticleList.size(); i++) {
                ArticleInfo article = mArticleList.get(i);
                if (article.isCollection()) {
                    articles.add(article);
                }
            }
            // Newest first by time; collected articles are not split out by big-image flag here.
            Collections.sort(articles, new Comparator<ArticleInfo>() {
                @Override
                public int compare(ArticleInfo lhs, ArticleInfo rhs) {
                    if (lhs.getTime() > rhs.getTime()) {
                        return -1;
                    } else if (lhs.getTime() < rhs.getTime()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });
            return articles;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * 根据ID获取文章
     */
    public ArticleInfo getArticleById(String article_id) {
        if (mArticleList.size() == 0) //缓存没数据
            refreshArticles(getArticlesFromCaches());

        // A null id still triggers the cache reload above before returning null.
        if (null == article_id)
            return null;

        readLock.lock();
        try {
            for (int i = 0; i < mArticleList.size(); i++) {
                ArticleInfo article = mArticleList.get(i);
                // Linear scan that returns the first match; ids are unique in the list, so there
                // is at most one.
                if (article_id.equals(article.getId())) {
                    return article;
                }
            }
            return null;
        } finally {
            readLock.unlock();
        }
    }

    // 读取文章列表
    public void loadArticles(int article_type, int page, @NonNull ArticleCallback callback) {
        // Paged mode: the task posts type and page and, on success, calls back with the full
        // cached list for that type, not just the fetched page.
        new LoadArticalsTask(article_type, page, callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }

    // 读取文章
    public void loadArticles(@NonNull String articleId, @NonNull ArticleCallback callback) {
        // Single-article mode: the task posts only the id.
        new LoadArticalsTask(articleId, callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }

    // 获取收藏的文章列表
    public void loadCollectionArticles(@NonNull ArticleCallback callback) {
        new LoadCollectionArticlesTask(callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }

    // 收藏文章
    public void addCollectionArticle(@NonNull String articleId, @NonNull ArticleCallback callback) {
        // Shares CollectionArticleTask with cancelCollectionArticle; the boolean picks the add
        // endpoint.
        new CollectionArticleTask(articleId, true, callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }

    // 取消收藏
    public void cancelCollectionArticle(@NonNull String articleId, @NonNull ArticleCallback callback) {
        new CollectionArticleTask(articleId, false, callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * Each article goes through addArticle separately, so the write lock is taken and released
     * once per article.
     */
    private void refreshArticles(List<ArticleInfo> articles) {
        for (int i = 0; i < articles.size(); i++) {
            addArticle(articles.get(i));
        }
    }

    private void initCaches() {
        mDatabase = AirApplication.getInstance().getApplicationContext().openOrCreateDatabase(DB_ARTICLES, Context.MODE_PRIVATE, null);
        // The column order must match the ten placeholders and getter order in
        // saveArticlesToCaches, because REPLACE INTO is written without column names.
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_ARTICLES + " (id TEXT KEY," +
                "title TEXT," +
                "type INTEGER," +
                "time INTEGER," +
                "photo TEXT," +
                "count INTEGER," +
                "source TEXT," +
                "collection INTEGER," +
                "big_img INTEGER," +
                "brief TEXT)";
        mDatabase.execSQL(sql);
    }

    private List<ArticleInfo> getArticlesFromCaches() {
        List<ArticleInfo> articles = new ArrayList<ArticleInfo>();
        String sql = "SELECT * FROM " + TABLE_ARTICLES;
        // Reads every row; the collection and big_img flags are stored as 1 or 0.
        Cursor cursor = mDatabase.rawQuery(sql, null);

        while (cursor.moveToNext()) {
            ArticleInfo article = new ArticleInfo(cursor.getString(cursor.getColumnIndex("id")));
            article.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            article.setType(cursor.getInt(cursor.getColumnIndex("type")));
            article.setTime(cursor.getLong(cursor.getColumnIndex("time")));
            article.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));
            article.setReadedCount(cursor.getInt(cursor.getColumnIndex("count")));
            article.setSource(cursor.getString(cursor.getColumnIndex("source")));
            // Only the stored value 1 counts as true; any other value reads as false.
            article.setCollection(cursor.getInt(cursor.getColumnIndex("collection")) == 1);
            article.setBigImgArticle(cursor.getInt(cursor.getColumnIndex("big_img")) == 1);
            article.setBrief(cursor.getString(cursor.getColumnIndex("brief")));
            articles.add(article);
        }

        cursor.close();
        return articles;
    }

    private void saveArticlesToCaches() {
        // Runs on a new thread, so the SQLite rewrite stays off the main thread. Holding the write
        // lock for the whole pass makes readers wait until the table and the list order are
        // consistent.
        new Thread(new Runnable() {
            @Override
            public void run() {

                writeLock.lock();
                try {
                    // Emptying the table first means it holds only the rows written in this pass.
                    clearArticlesCaches();

                    // One counter per type index 0 to 3; articles with any other type are never
                    // written to the table.
                    int countOfType[] = new int[4]; //每种类型的文章限量缓存

                    //先按时间排序
                    Collections.sort(mArticleList, new Comparator<ArticleInfo>() {
                        @Override
                        public int compare(ArticleInfo lhs, ArticleInfo rhs) {
                            if (lhs.getTime() > rhs.getTime()) {
                                return -1;
                            } else if (lhs.getTime() < rhs.getTime()) {
                                return 1;
                            } else {
                                return 0;
                            }
                        }
                    });

                    for (int i = 0; i < mArticleList.size(); i++) {
                        ArticleInfo article = mArticleList.get(i);

                        // The list was just sorted newest first, so this cap keeps the newest
                        // articles per type. With the check at <= 10, up to 11 rows are written
                        // per type: 15 type-2 articles give the newest 11 rows, and the other 4
                        // stay only in memory.
                        if (article.getType() >= 0 && article.getType() < countOfType.length && countOfType[article.getType()] <= 10) {
                            countOfType[article.getType()] += 1;

                            // Booleans are written as 1/0 to match how getArticlesFromCaches reads
                            // them back.
                            String sql = "REPLACE INTO " + TABLE_ARTICLES + " VALUES(?,?,?,?,?,?,?,?,?,?)";

                            mDatabase.execSQL(sql, new Object[]{
                                    article.getId(),
                                    article.getTitle(),
                                    article.getType(),
                                    article.getTime(),
                                    article.getPhoto(),
                                    article.getReadedCount(),
                                    article.getSource(),
                                    article.isCollection() ? 1 : 0,
                                    article.isBigImgArticle() ? 1 : 0,
                                    article.getBrief()});
                        }
                    }
                } finally {
                    // Unlocking in finally releases the lock even when an SQL statement throws.
                    writeLock.unlock();
                }
            }
        }).start();
    }

    private void clearArticlesCaches() {
        String sql = "DELETE FROM " + TABLE_ARTICLES;
        mDatabase.execSQL(sql);
    }

    /**
     * Public so CarouselInfoManager can merge articles from its own response into the same list.
     */
    public void addArticle(ArticleInfo article) {
        writeLock.lock();

        try {
            // Articles without an id are dropped; the finally block still releases the lock on
            // this early return.
            if (null == article.getId())
                return;

            ArticleInfo oldArticle = null;

            for (int i = 0; i < mArticleList.size(); i++) {
                ArticleInfo art = mArticleList.get(i);
                // Stored ids are never null, so equals is called on a non-null value.
                if (art.getId().equals(article.getId())) {
                    oldArticle = art;
                    break;
                }
            }

            // An existing entry updates only its big-image flag, collection flag and read count.
            // Title, type, time, photo, source, brief and url keep the values from the first copy
            // added.
            if (oldArticle != null) {
                oldArticle.setBigImgArticle(article.isBigImgArticle());
                oldArticle.setCollection(article.isCollection());
                oldArticle.setReadedCount(article.getReadedCount());
            } else
                mArticleList.add(article);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * 读取文章列表
     */
    private class LoadArticalsTask extends AsyncTask<String, Void, String> {
        /**
         * Used only in paged mode; in single-article mode both stay 0.
         */
        private int mType;
        private int mPage;
        /**
         * Null selects paged mode in doInBackground; non-null selects single-article mode.
         */
        private String articleId;

        private ArticleCallback mCallback;

        public LoadArticalsTask(int article_type, int page, ArticleCallback callback) {
            mType = article_type;
            mCallback = callback;
            mPage = page;
        }

        public LoadArticalsTask(String articleId, ArticleCallback callback) {
            this.articleId = articleId;
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            // Both modes post to the same endpoint; only the form fields differ.
            String url = AirApplication.URL + "/Home/User/get_knowledge";
            FormEncodingBuilder buid = new FormEncodingBuilder();
            if (articleId == null) {
                buid.add("type", String.format("%d", mType));
                buid.add("page", String.format("%d", mPage));
            } else {
                buid.add("article_id", articleId);
            }

            RequestBody body = buid.build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Response response = null;

            try {
                response = getClient().newCall(request).execute();

                // Any other HTTP status skips parsing and falls through to return null.
                if (response.code() == 200) {
                    String result = response.body().string();
                    SupportJSONObject js = new SupportJSONObject(result);
                    String state = js.getString("state");

                    // The article array is parsed only when state is "0". Other states are still
                    // returned, so onPostExecute passes the server's state to onFailed.
                    if ("0".equals(state)) {
                        JSONArray ja_articles = js.getJSONArray("article");
                        for (int i = 0; i < ja_articles.length(); i++) {
                            // Each array element is re-parsed from its string form into its own
                            // SupportJSONObject.
                            SupportJSONObject js_article = new SupportJSONObject(ja_articles.getString(i));
                            ArticleInfo article = new ArticleInfo(js_article.getString("id"));
                            article.setTitle(js_article.getString("title"));
                            article.setType(js_article.getInt("type"));
                            article.setTime(js_article.getLong("time"));
                            article.setPhoto(js_article.getString("photo"));
                            article.setSource(js_article.getString("source"));
                            article.setReadedCount(js_article.getInt("num")); //被阅读数量
                            article.setBrief(js_article.getString("brief"));

                            // url is optional in the response; without it the article's url is
                            // left unset.
                            if (js_article.has("url"))
                                article.setUrl(js_article.getString("url"));

                            if (1 == js_article.getInt("collection")) { //是否收藏
                                article.setCollection(true);
                            } else {
                                article.setCollection(false);
                            }

                            if (1 == js_article.getInt("bigimgarticle")) { //是否轮播文章
                                article.setBigImgArticle(true);
                            } else {
                                article.setBigImgArticle(false);
                            }

                            // Runs on the background thread, which is why addArticle takes the
                            // write lock.
                            addArticle(article); //文章加入缓存
                        }
                    }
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
        public void onPostExecute(String state) {
            // Runs on the main thread. In single-article mode mType is still 0, so the callback
            // receives the type-0 list.
            if ("0".equals(state)) {
                saveArticlesToCaches();
                mCallback.callback(getArticles(mType));
            } else {
                // state is null after a network error, a non-200 status or a parse error, and
                // otherwise holds the server's non-"0" state.
                mCallback.onFailed(state);
            }
        }
    }

    /**
     * CallBack
     */
    public interface ArticleCallback {
        /**
         * Receives null from CollectionArticleTask, and a filtered list from the load tasks.
         */
        void callback(List<ArticleInfo> articles);

        /**
         * state may be null when no server state was read.
         */
        void onFailed(String state);
    }

    /**
     * 收藏文章
     */
    private class CollectionArticleTask extends AsyncTask<String, Void, String> {
        private String mArticleId;
        private ArticleCallback mCallback;
        /**
         * True posts to the add endpoint, false to the cancel endpoint.
         */
        private boolean isCollected;

        public CollectionArticleTask(String articleId, boolean isCollected, ArticleCallback callback) {
            mArticleId = articleId;
            mCallback = callback;
            this.isCollected = isCollected;
        }

        @Override
        protected String doInBackground(String... params) {
            String url;
            // The endpoint is chosen from the flag; the form body is the same for both.
            if (isCollected)
                url = AirApplication.URL + "/Home/User/add_collection_article";
            else
                url = AirApplication.URL + "/Home/User/cancel_collection_article";

            RequestBody body = new FormEncodingBuilder()
                    .add("article_id", mArticleId)
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Response response = null;

            try {
                response = getClient().newCall(request).execute();

                if (response.code() == 200) {
                    String result = response.body().string();
                    JSONObject js = new JSONObject(result);
                    String state = js.getString("state");

                    // Only the state field is read; the rest of the response body is ignored.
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
            // On success the table is rewritten and the callback gets null. The cached article's
            // collection flag is not changed here; it changes only when a later load passes a
            // fresh copy through addArticle.
            if ("0".equals(result)) {
                saveArticlesToCaches();
                mCallback.callback(null);
            } else {
                mCallback.onFailed(result);
            }
        }
    }

    /**
     * 读取收藏文章列表
     */
    private class LoadCollectionArticlesTask extends AsyncTask<String, Void, String> {

        private ArticleCallback mCallback;

        public LoadCollectionArticlesTask(ArticleCallback callback) {
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            // Fetches the user's collected articles; the server's list holds entries with an
            // article_id and a nested detail object.
            String url = AirApplication.URL + "/Home/User/get_mycollection";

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
                        List<ArticleInfo> articles = new ArrayList<ArticleInfo>();
                        JSONArray ja_articles = js.getJSONArray("list");
                        for (int i = 0; i < ja_articles.length(); i++) {
                            JSONObject js_article = new SupportJSONObject(ja_articles.getString(i));
                            // The id comes from "article_id", while most fields come from the
                            // nested "detail" object.
                            ArticleInfo article = new ArticleInfo(js_article.getString("article_id"));

                            if (null != js_article.getString("detail")) {
                                // brief is read from the outer entry and the remaining fields from
                                // detail.
                                article.setBrief(js_article.getString("brief"));

                                JSONObject js_detail = js_article.getJSONObject("detail");
                                article.setType(js_detail.getInt("type"));
                                article.setTitle(js_detail.getString("title"));
                                article.setTime(js_detail.getLong("time"));
                                article.setReadedCount(js_detail.getInt("num"));
                                article.setPhoto(js_detail.getString("photo"));
                                // Every entry in this list is a collected article, so the flag is
                                // set directly instead of being read.
                                article.setCollection(true);
                                // For an article already cached, this merge updates its collection
                                // flag and read count; other fields keep their earlier values.
                                addArticle(article);
                            }
                        }
                    }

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
            if ("0".equals(result)) {
                saveArticlesToCaches();
                // getCollectionArticles filters the whole cache by flag, so the result also
                // includes articles flagged by earlier loads, not only those in this response.
                mCallback.callback(getCollectionArticles());
            } else {
                mCallback.onFailed(result);
            }
        }
    }
}
