/*
 * Shows one category of articles as a list whose first row is a banner article, loaded page by
 * page through ClientManager. onCreateView builds the list and its click and pull handlers, then
 * fetches page 1 when nothing is held yet. Pulling the header reloads page 1 and pulling the
 * footer requests the page in mPage. Every result passes through refreshArticles, which picks the
 * banner out of the returned list and keeps the rest in mArticles for the adapter. Returning from
 * the article screen opened by a click reloads page 1 again.
 */
package com.sydenix.ubreath.patient.actknowdage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.core.ArticleInfoManager;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.data.ArticleInfo;
import com.sydenix.ubreath.patient.util.ImageCacheUtils;
import com.sydenix.ubreath.patient.util.ScreenUtils;
import com.sydenix.ubreath.patient.util.StateCode;
import com.sydenix.ubreath.patient.widget.Pull2LoadListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ArticleListFragment extends Fragment {
    private View view;
    private Pull2LoadListView articlesListView;
    private ArticleListAdapter mAdapter;

    private static final int REQ_CODE_READ_ARTICLES = 1;
    /**
     * Category passed to every ClientManager call; initData overwrites it with the "article_type"
     * argument, so setArticleType only holds until the view is created.
     */
    private int mType = 0;
    /**
     * Page 1 is what loadArticles fetches, so paging for more starts at 2 (reset in onCreateView).
     * loadMoreArticles requests this page and advances it only when the list grows.
     */
    private int mPage = 2;
    /**
     * Size of mArticles just before a load-more request, compared in its callback to decide
     * whether mPage advances.
     */
    private int mOldArticlesCount = 0;

    /**
     * Placeholder with a null id, so a banner click is ignored and the fallback in refreshArticles
     * applies until a real banner is picked.
     */
    private ArticleInfo mBannerActicile = new ArticleInfo(null);
    /**
     * Articles other than the banner; adapter row p (p ≥ 1) shows mArticles[p - 1].
     */
    private List<ArticleInfo> mArticles = new ArrayList<>();
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Clears the banner and the list, so the next onCreateView finds mArticles empty and fetches
     * again.
     */
    public void setArticleType(int articleType) {
        mType = articleType;
        mBannerActicile = new ArticleInfo(null);
        mArticles.clear();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_article_list, container, false);
        initView();
        initOnAction();
        // Set on every view creation, so footer paging restarts after page 1 even when the old
        // list is kept.
        mPage = 2;

        // A recreated view reuses the articles already held instead of fetching again.
        if (mArticles.size() == 0) {
            initData();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initView() {
        articlesListView = (Pull2LoadListView) view.findViewById(R.id.pl_content);
        mAdapter = new ArticleListAdapter();
        articlesListView.setAdapter(mAdapter);
    }

    private void initOnAction() {
        articlesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Click positions run one ahead of adapter rows: 0 is ignored, 1 is the banner,
                // and n ≥ 2 is mArticles[n - 2], e.g. position 3 opens mArticles[1].
                if (position != 0) {
                    Intent intent = new Intent();
                    intent.setClass(getContext(), WebViewActivity.class);

                    if (position == 1) {
                        if (mBannerActicile.getId() ==  null) {
                            return;
                        }
                        intent.putExtra("article_id", mBannerActicile.getId());
                        intent.putExtra("is_banner", true);
                    } else if (position <= mArticles.size() + 1){
                        intent.putExtra("article_id", mArticles.get(position - 2).getId());
                    }

                    // Its result lands in onActivityResult, which reloads page 1.
                    startActivityForResult(intent, REQ_CODE_READ_ARTICLES);
                    getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                }
            }
        });

        articlesListView.setOnPull2RefreshListener(new Pull2LoadListView.OnPull2RefreshListener() {
            @Override
            public void onPullHeaderReleased() {
                loadArticles();
            }

            @Override
            public void onPullFooterReleased() {
                loadMoreArticles();
            }
        });
    }

    /**
     * The cached list from ClientManager is shown at once; the loadArticles callback later
     * replaces it.
     */
    private void initData() {
        mType = getArguments().getInt("article_type");
        loadArticles();
        refreshArticles(ClientManager.getIntance().getArticles(mType));
    }

    private void loadArticles() {
        // Page 1 is always requested here; the result replaces the whole list through
        // refreshArticles.
        ClientManager.getIntance().loadArticles(mType, 1, new ArticleInfoManager.ArticleCallback() {
            @Override
            public void callback(List<ArticleInfo> articles) {
                articlesListView.finishLoadingHeader();
                refreshArticles(articles);
            }

            @Override
            public void onFailed(String state) {
                // The header is finished on both success and failure so the pull indicator stops.
                articlesListView.finishLoadingHeader();
                ScreenUtils utils = new ScreenUtils();
                StateCode code = new StateCode();
                utils.showAlert(StateCode.codemean(state), true, getContext());
            }
        });
    }

    private void loadMoreArticles() {
        // Taken before the request so the callback can tell whether the returned list grew.
        mOldArticlesCount = mArticles.size();
        ClientManager.getIntance().loadArticles(mType, mPage, new ArticleInfoManager.ArticleCallback() {
            @Override
            public void callback(List<ArticleInfo> articles) {
                refreshArticles(articles);
                // refreshArticles replaces mArticles with the returned list, so the comparison is
                // between whole lists: 10 before and 20 after moves mPage from 2 to 3, while an
                // equal count keeps the same page for the next pull.
                if (mOldArticlesCount < mArticles.size()) {
                    mPage++;
                }
                articlesListView.finishLoadingFooter();
            }

            @Override
            public void onFailed(String state) {
                ScreenUtils utils = new ScreenUtils();
                StateCode code = new StateCode();
                utils.showAlert(StateCode.codemean(state), true, getContext());
                articlesListView.finishLoadingFooter();
            }
        });
    }

    /**
     * synchronized because initData and the load callbacks can both call it. The first big-image
     * article in the incoming list becomes the banner; e.g. [A, B(big), C] gives banner B and
     * mArticles [A, C].
     */
    synchronized private void refreshArticles(List<ArticleInfo> articles) {
        // When handed mArticles itself, clearing it and adding it back would empty it, so the list
        // is only redrawn.
        if (articles != mArticles) {
            for (int i  = 0; i < articles.size(); i++) {
                if (articles.get(i).isBigImgArticle()) {
                    mBannerActicile = articles.get(i);
                    break;
                }
            }

            // With no big-image article, the previous banner is kept if it has an id, otherwise
            // the first article is used. An empty list leaves the banner as it is and empties
            // mArticles.
            if (articles.size() > 0) {
                if (mBannerActicile.getId() == null) {
                    mBannerActicile = articles.get(0);
                }
                // This removes the banner from the caller's list object itself, so it is not shown
                // twice.
                articles.remove(mBannerActicile);
            }

            mArticles.clear();
            mArticles.addAll(articles);
            mAdapter.notifyDataSetChanged();
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override public void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
        // Runs for every result, whatever the request code. Page 1 is reloaded; paging goes on
        // from the page it had reached.
        loadArticles();
    }

    /**
     * Feeds the list view one banner row at position 0 followed by one row per entry of mArticles.
     */
    private class ArticleListAdapter extends BaseAdapter {
        public static final int TYPE_BANNER = 0;
        public static final int TYPE_ARTICLE = 1;
        public static final int TYPE_COUNT = 2;

        @Override
        public int getCount() {
            // Always at least 1, because the banner row is drawn even with no articles.
            return mArticles == null ? 1 : mArticles.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Row 0 has no ArticleInfo; the adapter itself stands in for the banner.
            return position == 0 ? this : mArticles.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            // Ids come from hashCode, so they are not guaranteed unique or stable.
            return getItem(position).hashCode();
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep banner and article layouts in separate recycling pools, so
            // getBannerView and getArticleView each receive only their own layout as convertView.
            return TYPE_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? TYPE_BANNER : TYPE_ARTICLE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            switch (getItemViewType(position)) {
                case TYPE_BANNER:
                    convertView = getBannerView(position, convertView, parent);
                    break;
                case TYPE_ARTICLE:
                    convertView = getArticleView(position, convertView, parent);
                    break;
            }

            return convertView;
        }

        private View getBannerView(int position, View convertView, ViewGroup parent) {
            BannerViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.listitem_banner, null);
                viewHolder = new BannerViewHolder();
                viewHolder.bannerImageView = (ImageView) convertView.findViewById(R.id.iv_banner);
                viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.tv_banner_title);
                viewHolder.contentTextView = (TextView) convertView.findViewById(R.id.tv_banner_context);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (BannerViewHolder) convertView.getTag();
            }

            // The photo value serves both as the cache key and as the path after the server URL.
            String key = mBannerActicile.getPhoto();
            String url = AirApplication.URL + "/" + key;
            ImageCacheUtils.with(getContext())
                    .size(500, 300)
                    .localize()
                    .client(AirApplication.getInstance().getclient())
                    .holdDefault(R.drawable.image_alt)
                    .key(key)
                    .url(url)
                    .into(viewHolder.bannerImageView);

            viewHolder.titleTextView.setText(mBannerActicile.getTitle());
            viewHolder.contentTextView.setText(mBannerActicile.getBrief());

            return convertView;
        }

        private View getArticleView(int position, View convertView, ViewGroup parent) {
            ArticleViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.listitem_article, null);
                viewHolder = new ArticleViewHolder();
                viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.tv_article_title);
                viewHolder.articleImageView = (ImageView) convertView.findViewById(R.id.iv_article);
                viewHolder.hotImageView = (ImageView) convertView.findViewById(R.id.iv_hot);
                viewHolder.contentTextView = (TextView) convertView.findViewById(R.id.tv_content);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ArticleViewHolder) convertView.getTag();
            }

            ArticleInfo article = (ArticleInfo) getItem(position);
            viewHolder.titleTextView.setText(article.getTitle());
            viewHolder.contentTextView.setText(article.getBrief());

            // Only big-image articles get the hot marker; it is hidden explicitly because recycled
            // rows keep their old visibility.
            if (article.isBigImgArticle()) {
                viewHolder.hotImageView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.hotImageView.setVisibility(View.GONE);
            }

            // Same loading as the banner but at a 200 by 200 size, with image_alt shown until the
            // picture arrives.
            String key = article.getPhoto();
            String url = AirApplication.URL + "/" + key;
            ImageCacheUtils.with(getContext())
                    .size(200, 200)
                    .localize()
                    .client(AirApplication.getInstance().getclient())
                    .holdDefault(R.drawable.image_alt)
                    .key(key)
                    .url(url)
                    .into(viewHolder.articleImageView);

            return convertView;
        }

        private class BannerViewHolder {
            public TextView contentTextView;
            public TextView titleTextView;
            public ImageView bannerImageView;
        }

        private class ArticleViewHolder {
            public ImageView articleImageView;
            public ImageView hotImageView;
            public TextView contentTextView;
            public TextView titleTextView;
        }
    }
}
