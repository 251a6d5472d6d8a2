/*
 * Lists the user's collected articles and opens one in WebViewActivity when tapped. onCreate first
 * shows the list ClientManager already holds, then asks ClientManager to load it again, and the
 * callback replaces the list and hides the spinner. onResume repeats the cached display so that
 * returning to the screen picks up any change. Every display goes through setUpView, which refills
 * the one mArticles list the adapter reads and switches between the list and the empty-state
 * layout.
 */
package com.sydenix.ubreath.patient.actme;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.actknowdage.WebViewActivity;
import com.sydenix.ubreath.patient.core.ArticleInfoManager;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.data.ArticleInfo;
import com.sydenix.ubreath.patient.util.ImageCacheUtils;
import com.sydenix.ubreath.patient.util.ScreenUtils;
import com.sydenix.ubreath.patient.util.StateCode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MyCollectionActivity extends BaseActivity {

	private ImageView backImageView;
	private ListView collectionsListView;
	private ProgressBar waittingProgressBar;
	private View noDataLayout;

	/**
	 * mArticles is the only data source for both the adapter and the item-click handler, so
	 * ListView positions index straight into it; it is refilled in place, never replaced.
	 */
	private ArticlesAdapter mAdapter;
	private List<ArticleInfo> mArticles = new ArrayList<ArticleInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_collection);

		// initView has to run before initData, because initData calls setUpView, which uses
		// mAdapter, the ListView and noDataLayout.
		initView();
		initOnAction();
		initData();
	}

	@Override
	public void onResume() {
		super.onResume();
		// On first start this runs right after initData, so the cached list is set twice before
		// the load returns.
		setUpView(ClientManager.getIntance().getCollectionArticles());
	}

	private void initView() {
		backImageView = (ImageView) findViewById(R.id.my_collection_back);
		collectionsListView = (ListView) findViewById(R.id.my_collection_listview);
		waittingProgressBar = (ProgressBar) findViewById(R.id.my_collection_progress);
		noDataLayout = findViewById(R.id.ll_no_data);

		mAdapter = new ArticlesAdapter();
		collectionsListView.setAdapter(mAdapter);
	}

	private void initOnAction() {
		backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});

		collectionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MyCollectionActivity.this, WebViewActivity.class);
				intent.putExtra("article_id", mArticles.get(position).getId());
				startActivity(intent);
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			}
		});

	}

	private void initData() {

		setUpView(ClientManager.getIntance().getCollectionArticles());

		ClientManager.getIntance().loadCollectionArticles(new ArticleInfoManager.ArticleCallback() {
			@Override
			public void callback(List<ArticleInfo> articles) {
				setUpView(articles);
				// The spinner is hidden only in these two callbacks, so it stays up until the load
				// ends either way.
				waittingProgressBar.setVisibility(View.GONE);
			}

			@Override
			public void onFailed(String state) {
				ScreenUtils utils = new ScreenUtils();
				new StateCode();
				// StateCode.codemean turns the state into a message for the alert; the list keeps
				// the cached entries already shown.
				utils.showAlert(StateCode.codemean(state),
						true, getBaseContext());
				waittingProgressBar.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Clears and refills mArticles from articles, then picks the visible view: zero entries hides
	 * the list and shows noDataLayout, any other count does the reverse. articles must not be
	 * null, since addAll would throw.
	 */
	private synchronized void setUpView(List<ArticleInfo> articles) {
		mArticles.clear();
		mArticles.addAll(articles);
		mAdapter.notifyDataSetChanged();

		if (mArticles.size() == 0) {
			collectionsListView.setVisibility(View.GONE);
			noDataLayout.setVisibility(View.VISIBLE);
		} else {
			collectionsListView.setVisibility(View.VISIBLE);
			noDataLayout.setVisibility(View.GONE);
		}
	}

	private class ArticlesAdapter extends BaseAdapter {
		private SimpleDateFormat dateFormat = new SimpleDateFormat("yy/MM/dd");

		@Override
		public int getCount() {
			return mArticles == null ? 0 : mArticles.size();
		}

		@Override
		public Object getItem(int position) {
			return mArticles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final ViewHolder viewHolder;
			// Rows are recycled: a new row inflates the layout once and stores its ViewHolder as
			// the tag, and a reused convertView gets its holder back from the tag instead of
			// looking up the views again.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.adapter_my_collection, null);
				viewHolder.title = (TextView) convertView.findViewById(R.id.adapter_my_collection_title);
				viewHolder.time = (TextView) convertView.findViewById(R.id.adapter_my_collection_time);
				viewHolder.content = (TextView) convertView.findViewById(R.id.adapter_my_collection_content);
				viewHolder.img = (ImageView) convertView.findViewById(R.id.adapter_my_collection_img);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			ArticleInfo article = (ArticleInfo) getItem(position);

			viewHolder.title.setText(article.getTitle());
			// time is in seconds
			viewHolder.time.setText(dateFormat.format(article.getTime() * 1000L));
			viewHolder.content.setText(article.getBrief());

			String key = article.getPhoto();
			// The photo key also serves as the cache key, and the full URL joins
			// AirApplication.URL and the key with a slash; image_alt is passed as the default
			// image.
			String url = AirApplication.URL + "/" + key;
			ImageCacheUtils.with(getBaseContext())
					.client(AirApplication.getInstance().getclient())
					.holdDefault(R.drawable.image_alt)
					.key(key).url(url)
					.into(viewHolder.img);
			return convertView;
		}

		private final class ViewHolder {
			public TextView title;
			public TextView time;
			public TextView content;
			public ImageView img;
		}
	}
}
