/*
 * Shows one image at a time from a list handed in by the caller, lets the user swipe between
 * neighbours and optionally delete images, and hands the edited lists back. onCreate decodes the
 * fallback bitmap, binds the views, wires the listeners, then reads the intent extras. initData
 * must run after initView because it writes into tv_title and iv_delete. The key and URL lists are
 * parallel and indexed by mCurrentIndex, and navigation and deletion both finish in setUpView,
 * which clamps the index and renders. Deleted keys collect in mDeleteKeyList and are returned with
 * the surviving lists.
 */
package com.sydenix.ubreath.patient.album;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.util.ImageCacheUtils;
import com.sydenix.ubreath.patient.widget.MyImageView;

import java.util.ArrayList;

public class ImageActivity extends BaseActivity {
	private MyImageView iv_photo;
	private ImageView iv_back, iv_delete;
	private TextView tv_title, tv_current_index;

	private Bitmap defaultBmp;

	/**
	 * Cache keys of the images; replaced wholesale by the intent extra in initData and kept
	 * index-aligned with mImageUrlList.
	 */
	private ArrayList<String> mImageKeyList = new ArrayList<String>();
	private ArrayList<String> mImageUrlList = new ArrayList<String>();
	/**
	 * Keys removed during this session, returned to the caller as delete_keys.
	 */
	private ArrayList<String> mDeleteKeyList = new ArrayList<String>();

	private int mCurrentIndex;
	/**
	 * Set by the first deletion; decides whether going back returns a result or just closes.
	 */
	private boolean mModified = false;

	/**
	 * Two cache variants are looked up per key: the large maxSize copy first, then the
	 * thumbnailSize copy as a fallback.
	 */
	private int thumbnailSize = 200;
	private int maxSize = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image);

		defaultBmp = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.image_alt);

		initView();
		initOnAction();
		initData();
	}

	/**
	 * 控件初始化
	 */
	private void initView() {
		iv_photo = (MyImageView) findViewById(R.id.iv_photo);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_delete = (ImageView) findViewById(R.id.iv_delete);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_current_index = (TextView) findViewById(R.id.tv_current_index);
	}

	/**
	 * 事件监听器初始化
	 */
	private void initOnAction() {
		iv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no deletions the activity finishes without setting a result, so the caller
				// gets a cancelled result.
				if (!mModified) {
					finish();
					overridePendingTransition(R.anim.backin, R.anim.backout);
				} else {
					returnActivityResult();
				}
			}
		});

		iv_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteImage();
			}
		});

		iv_photo.setOnRequestImageListener(new MyImageView.OnRequestImageListener() {

			@Override
			public void beforeRequestPrevious() {
				if (mCurrentIndex > 0) {
					Bitmap bmp = ImageCacheUtils
							.with(null)
							.size(maxSize, maxSize)
							.key(mImageKeyList.get(mCurrentIndex - 1))
							.loadFromCache();
					if (bmp == null) {
						bmp = ImageCacheUtils
								.with(null)
								.size(thumbnailSize, thumbnailSize)
								.key(mImageKeyList.get(mCurrentIndex - 1))
								.loadFromCache();
					}
					if (bmp != null) {
						iv_photo.setNextBitmap(bmp);
					} else {
						iv_photo.setNextBitmap(defaultBmp);
					}
				} else {
					iv_photo.setNextBitmap(null);
				}

			}

			@Override
			public void beforeRequestNext() {
				if (mCurrentIndex < mImageKeyList.size() - 1) {
					Bitmap bmp = ImageCacheUtils
							.with(null)
							.size(maxSize, maxSize)
							.key(mImageKeyList.get(mCurrentIndex + 1))
							.loadFromCache();
					if (bmp == null) {
						bmp = ImageCacheUtils
								.with(null)
								.size(thumbnailSize, thumbnailSize)
								.key(mImageKeyList.get(mCurrentIndex + 1))
								.loadFromCache();
					}
					if (bmp != null) {
						iv_photo.setNextBitmap(bmp);
					} else {
						iv_photo.setNextBitmap(defaultBmp);
					}
				} else {
					iv_photo.setNextBitmap(null);
				}
			}

			@Override
			public void afterRequestPrevious() {
				if (mCurrentIndex > 0) {
					mCurrentIndex--;
				}
				setUpView();
			}

			@Override
			public void afterRequestNext() {
				if (mCurrentIndex < mImageKeyList.size() - 1) {
					mCurrentIndex++;
				}
				setUpView();
			}
		});

	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		mImageKeyList = getIntent().getStringArrayListExtra("image_keys");
		mImageUrlList = getIntent().getStringArrayListExtra("image_urls");
		// Index shown first; an out-of-range value is reset to 0 by setUpView.
		mCurrentIndex = getIntent().getIntExtra("index", 0);
		tv_title.setText(getIntent().getStringExtra("title"));

		// Deletion is offered unless the caller passes editable=false.
		boolean edit = getIntent().getBooleanExtra("editable", true);
		if (edit) {
			iv_delete.setVisibility(View.VISIBLE);
		} else {
			iv_delete.setVisibility(View.GONE);
		}

		// Nothing to show, so close at once; otherwise setUpView would throw on get(0) of an empty
		// list.
		if (mImageKeyList == null || mImageKeyList.size() == 0) {
			finish();
			overridePendingTransition(R.anim.backin, R.anim.backout);
			return;
		}

		setUpView();
	}

	/**
	 * 设置当前图片以及索引号显示。
	 */
	private void setUpView() {
		// Clamp: an out-of-range index falls back to the first image, which also covers deleting
		// the last entry.
		if (mCurrentIndex >= mImageKeyList.size() || mCurrentIndex < 0) {
			mCurrentIndex = 0;
		}
		tv_current_index.setText(String.format("%d/%d", mCurrentIndex + 1,
				mImageKeyList.size()));
		String key = mImageKeyList.get(mCurrentIndex);
		// Relies on the URL list being at least as long as the key list.
		String url = mImageUrlList.get(mCurrentIndex);
		// Remote images get a cached copy at once plus a full-size load through the app client
		// with a token; any other URL is read by key alone.
		if (url.startsWith("http://") || url.startsWith("https://")) {
			Bitmap bmp = ImageCacheUtils.with(null).size(maxSize, maxSize)
					.key(key).loadFromCache();
			// On a miss for the large copy the thumbnail, possibly null, is shown while the full
			// image loads.
			if (bmp == null) {
				bmp = ImageCacheUtils.with(null).size(thumbnailSize, thumbnailSize)
						.key(key).loadFromCache();
				iv_photo.setImageBitmap(bmp);
			}
			ImageCacheUtils.with(this.getBaseContext()).withToken().size(maxSize, maxSize)
					.client(AirApplication.getInstance().getclient()).key(key)
					.url(url).into(iv_photo);
		} else {
			Bitmap bmp = ImageCacheUtils.getBitmap(key);
			if (bmp != null) {
				iv_photo.setImageBitmap(bmp);
			} else {
				iv_photo.setImageResource(R.drawable.image_alt);
			}
		}
	}

	/**
	 * 删除当前索引的照片并设置界面显示
	 */
	private synchronized void deleteImage() {
		// Both lists drop the same index, so the next image slides into the current slot; e.g.
		// deleting index 2 of 3 leaves size 2, and setUpView resets the index to 0.
		if (mCurrentIndex < mImageKeyList.size() && mCurrentIndex >= 0) {
			mDeleteKeyList.add(mImageKeyList.get(mCurrentIndex));
			mImageKeyList.remove(mCurrentIndex);
			mImageUrlList.remove(mCurrentIndex);
			mModified = true;
			// Deleting the final image ends the viewer immediately with the now empty lists.
			if (mImageKeyList.size() == 0) {
				returnActivityResult();
			} else {
				setUpView();
			}
		}
	}

	/**
	 * 修改结束后返回，并传递key值。
	 */
	private void returnActivityResult() {
		// Sends back the surviving keys and URLs under the extra names the activity was started
		// with, plus every deleted key.
		Intent it = new Intent();
		it.putExtra("image_keys", mImageKeyList);
		it.putExtra("image_urls", mImageUrlList);
		it.putExtra("delete_keys", mDeleteKeyList);
		this.setResult(RESULT_OK, it);

		finish();
		overridePendingTransition(R.anim.backin, R.anim.backout);
	}
}
