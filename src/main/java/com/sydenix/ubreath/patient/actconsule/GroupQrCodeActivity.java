/*
 * Shows a group's name, avatar and a QR code for joining it, and lets the user share it through a
 * popup. The group is looked up by the "id" extra, first among the user's groups and then among
 * recommended ones. The QR bitmap is cached under photoKey; on a cache miss it is encoded from the
 * url field, its blank border is trimmed, and the result is cached. Selecting a share target maps
 * its name to a numeric type for ShareManager.
 */
package com.sydenix.ubreath.patient.actconsule;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.HttpClientManager;
import com.sydenix.ubreath.patient.core.ShareManager;
import com.sydenix.ubreath.patient.core.data.GroupInfo;
import com.sydenix.ubreath.patient.util.GroupImageViewLoader;
import com.sydenix.ubreath.patient.util.ImageCacheUtils;
import com.sydenix.ubreath.patient.widget.PopupWindowHolder;
import com.sydenix.ubreath.patient.widget.SharePopupWindowHolder;
import com.sydenix.ubreath.patient.zxing.encoding.EncodingHandler;

/**
 * Class : 群组二维码 <br>
 * Description : 显示群组的二维码
 */
public class GroupQrCodeActivity extends BaseActivity {

    private ImageView backImageView;
    private ImageView shareImageView;

    private ImageView avatarImageView;
    private TextView nameTextView;
    private ImageView qrCodeImageView;

    private GroupInfo mGroup;

    /**
     * Cache key for the trimmed QR bitmap; it differs from url, the text actually encoded in the
     * code.
     */
    private String photoKey;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_qr_code);

        initView();
        initOnAction();
        // initPop must run before any share click, since the click handler uses sharePop.
        initPop();
        initData();
    }

    private void initView() {
        backImageView = (ImageView) findViewById(R.id.iv_back);
        shareImageView = (ImageView) findViewById(R.id.iv_share);

        avatarImageView = (ImageView) findViewById(R.id.iv_avatar);
        nameTextView = (TextView) findViewById(R.id.tv_group_name);
        qrCodeImageView = (ImageView) findViewById(R.id.iv_qrcode);
    }

    /**
     * 初始化事件
     */
    private void initOnAction() {
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.backpopin, R.anim.backpopout);
            }
        });
        shareImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the window's root view to the popup holder, which offers the share
                // targets.
                sharePop.update(getWindow().getDecorView());
            }
        });
    }

    private SharePopupWindowHolder sharePop;

    private void initPop() {
        sharePop = new SharePopupWindowHolder(getBaseContext());
        sharePop.setOnPopupSelectedListener(new PopupWindowHolder.OnPopupSelectedListener() {
            @Override
            public void onSelect(String select) {

                // mGroup is set in initData during onCreate, so it is available by the time a user
                // selects a target.
                String title = mGroup.getGroupName();
                String content = "用优呼吸app扫描可以加入该群组";
                String photo = null;
                // This local url shadows the field: the shared link uses a different path from the
                // one encoded in the QR image, and no photo is sent.
                String url = AirApplication.URL + "/Home/Index/get_erweima?type=" + 0 + "&id=" + mGroup.getGroupId();

                // Names map to types as message 1, qq 2, zone 3, weixin 4, moments 5; any other
                // name leaves 0.
                int shareType = 0;
                if ("qq".equals(select)) {
                    shareType = 2;
                } else if ("zone".equals(select)) {
                    shareType = 3;
                } else if ("weixin".equals(select)) {
                    shareType = 4;
                } else if ("moments".equals(select)) {
                    shareType = 5;
                } else if ("message".equals(select)) {
                    shareType = 1;
                }

                ShareManager.getInstance().share(url, title, content, photo, shareType, GroupQrCodeActivity.this);
            }

            @Override
            public void onCancel() {

            }
        });
    }

    private void initData() {

        String groupId = getIntent().getStringExtra("id");

        mGroup = ClientManager.getIntance().getMyGroupById(groupId);
        if (mGroup == null) {
            mGroup = ClientManager.getIntance().getRecommendGroupById(groupId);
        }
        nameTextView.setText(mGroup.getGroupName());

        url = AirApplication.URL + "/Home/Index/del_erweima?type=" + 0 + "&id=" + mGroup.getGroupId();
        photoKey = AirApplication.URL + "/Home/Index/get_erweima?type=" + 0 + "&id=" + mGroup.getGroupId();

        GroupImageViewLoader.with(getBaseContext())
                .client(HttpClientManager.getInstance().getClient())
                .key(mGroup.getPhotoKey())
                .avatars(mGroup.getGroupId(), mGroup.getPhotos())
                .into(avatarImageView);

        // Reusing the cached bitmap skips re-encoding when the same group's code is opened again.
        Bitmap qr = ImageCacheUtils.getBitmap(photoKey);
        if (qr == null) {
            Bitmap bmp = EncodingHandler.createQRCode(url, 300);

            // 去掉二维码四周的空白边
            int l = 0;
            // Walks the diagonal to the first non-zero pixel, taken as the code's corner, and uses
            // that offset as the border width on every side.
            for (int i = 0; i < bmp.getWidth(); i++) {
                if (bmp.getPixel(i, i) != 0) {
                    l = i;
                    break;
                }
            }
            // Assumes equal margins on all sides; for a 300-pixel bitmap whose first dark diagonal
            // pixel is at 12, the crop starts at (12,12) and is 276 by 276. If no pixel is found,
            // l stays 0 and the whole bitmap is kept.
            int w = bmp.getWidth() - l * 2;

            qr = Bitmap.createBitmap(bmp, l, l, w, w);
            // The source can be recycled because the cropped bitmap made from it is the one cached
            // and displayed.
            bmp.recycle();
            ImageCacheUtils.addBitmap(photoKey, qr);
        }
        qrCodeImageView.setImageBitmap(qr);
    }
}
