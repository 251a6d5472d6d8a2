/*
 * Shows a grid of picture files found on external storage and lets the user pick up to leftnum of
 * them. A background task walks the storage tree into mImages and sorts it, and only then is the
 * adapter attached. Each tap toggles a path in mSelected and refreshes the counter and the check
 * marks. Thumbnails load in per-cell tasks that check the cell's tag, so a recycled cell never
 * gets another path's picture. The confirm button returns the selected paths, in tap order, as
 * "files".
 */
package com.sydenix.ubreath.patient.album;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.util.ScreenUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 从手机存储中选择图片, 最多 leftnum 张, 结果以 "files"(图片路径列表)返回
 */
public class ImgFileListActivity extends BaseActivity {
    /**
     * The walk starts at depth 0 on the storage root and descends while depth < 4, so files up to
     * four folders below the root are found. root/a/b/c/d/x.jpg is listed; root/a/b/c/d/e/x.jpg is
     * not.
     */
    private static final int MAX_DEPTH = 4;
    private final List<String> mImages = new ArrayList<String>();
    /**
     * Kept in tap order; a path can only be added while fewer than mLeftNum are held.
     */
    private final ArrayList<String> mSelected = new ArrayList<String>();
    private int mLeftNum;
    private TextView okTextView;
    private BaseAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_img_file_list);
        // Without the extra, the limit is one image.
        mLeftNum = getIntent().getIntExtra("leftnum", 1);
        okTextView = (TextView) findViewById(R.id.tv_imgfile_ok);
        findViewById(R.id.tv_imgfile_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });
        okTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The list may be empty if nothing was picked, so the caller must handle that.
                intent.putStringArrayListExtra("files", mSelected);
                setResult(RESULT_OK, intent);
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });
        final GridView gridView = (GridView) findViewById(R.id.gv_imgfile);
        mAdapter = new ImagesAdapter();
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = mImages.get(position);
                if (mSelected.contains(path)) {
                    mSelected.remove(path);
                } else if (mSelected.size() >= mLeftNum) {
                    new ScreenUtils().showAlert("最多只能选择" + mLeftNum + "张图片", true, getApplicationContext());
                } else {
                    mSelected.add(path);
                }
                refreshSelected();
            }
        });
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Runs off the main thread and fills mImages before the grid has an adapter, so
                // the grid never reads the list while it grows.
                findImages(Environment.getExternalStorageDirectory(), 0);
                Collections.sort(mImages);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                gridView.setAdapter(mAdapter);
                findViewById(R.id.tv_imgfile_empty).setVisibility(mImages.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }.execute();
        // The adapter has no view attached yet, so this only sets the counter, e.g. "确定(0/1)".
        refreshSelected();
    }

    private void refreshSelected() {
        okTextView.setText("确定(" + mSelected.size() + "/" + mLeftNum + ")");
        mAdapter.notifyDataSetChanged();
    }

    private void findImages(File dir, int depth) {
        // listFiles returns null for unreadable folders and non-folders, which ends that branch.
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName().toLowerCase();
            // Folders whose names start with "." are skipped; names are lowercased first, so
            // "IMG.JPG" matches.
            if (file.isDirectory() && depth < MAX_DEPTH && !name.startsWith(".")) {
                findImages(file, depth + 1);
            } else if (file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))) {
                mImages.add(file.getAbsolutePath());
            }
        }
    }

    private class ImagesAdapter extends BaseAdapter implements ImgCallBack {
        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public Object getItem(int position) {
            return mImages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.griditem_img_file, parent, false);
            }
            String path = mImages.get(position);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_imgfile_photo);
            convertView.findViewById(R.id.iv_imgfile_check).setVisibility(mSelected.contains(path) ? View.VISIBLE : View.INVISIBLE);
            // The tag records which path a cell's image belongs to. A recycled cell showing the
            // same path keeps its thumbnail; otherwise the old picture is cleared and a new load
            // starts.
            if (!path.equals(imageView.getTag())) {
                imageView.setTag(path);
                imageView.setImageBitmap(null);
                new ThumbnailTask(imageView, path, this).execute();
            }
            return convertView;
        }

        @Override
        public void resultImgCall(ImageView imageview_, Bitmap bitmap) {
            imageview_.setImageBitmap(bitmap);
        }
    }

    private static class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
        private final ImageView mImageView;
        private final String mPath;
        private final ImgCallBack mCallBack;

        ThumbnailTask(ImageView imageView, String path, ImgCallBack callBack) {
            mImageView = imageView;
            mPath = path;
            mCallBack = callBack;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at a quarter of the width and height, one sixteenth of the pixels: a
            // 4000×3000 photo becomes 1000×750.
            options.inSampleSize = 4;
            return BitmapFactory.decodeFile(mPath, options);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // 视图已被复用于另一张图片时丢弃结果
            if (bitmap != null && mPath.equals(mImageView.getTag())) {
                mCallBack.resultImgCall(mImageView, bitmap);
            }
        }
    }
}
