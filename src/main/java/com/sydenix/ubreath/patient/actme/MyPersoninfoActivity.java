/*
 * Lets the user change their avatar and nickname. Tapping the avatar row opens the image picker
 * for one picture, which is decoded and uploaded through ClientManager. Tapping the nickname row
 * opens an edit screen with the current name. After either change, changed() drops the cached chat
 * user, reloads avatar and nickname, and sets RESULT_OK for the screen that opened this one.
 */
package com.sydenix.ubreath.patient.actme;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.actshouye.healthDanganSingleaeditActivity;
import com.sydenix.ubreath.patient.album.ImgFileListActivity;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.CommonCallback;
import com.sydenix.ubreath.patient.core.HttpClientManager;
import com.sydenix.ubreath.patient.util.ScreenUtils;
import com.sydenix.ubreath.patient.util.StateCode;

import java.util.ArrayList;

/**
 * 个人信息: 修改头像和昵称
 */
public class MyPersoninfoActivity extends BaseActivity {
    /**
     * Request codes that let onActivityResult tell the picker's result from the nickname editor's.
     */
    private static final int REQ_CODE_GET_PHOTO = 1;
    private static final int REQ_CODE_EDIT_NICK = 2;

    private ImageView avatarImageView;
    private TextView nickTextView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_personinfo);
        avatarImageView = (ImageView) findViewById(R.id.iv_personinfo_avatar);
        nickTextView = (TextView) findViewById(R.id.tv_personinfo_nick);
        progressBar = (ProgressBar) findViewById(R.id.pb_personinfo);
        findViewById(R.id.iv_personinfo_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing keeps any result already set by changed(), so the opener sees
                // RESULT_OK after a change even when the user leaves through this button.
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });
        findViewById(R.id.rl_personinfo_avatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), ImgFileListActivity.class);
                // leftnum caps the picker at one image; only the first returned path is used
                // anyway.
                intent.putExtra("leftnum", 1);
                startActivityForResult(intent, REQ_CODE_GET_PHOTO);
                overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });
        findViewById(R.id.rl_personinfo_nick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), healthDanganSingleaeditActivity.class);
                intent.putExtra("from", "personinfo");
                intent.putExtra("nickname", nickTextView.getText().toString());
                // The shown name and a max_len of 10 go along as extras; nothing is read back from
                // the editor's result data.
                intent.putExtra("max_len", 10);
                startActivityForResult(intent, REQ_CODE_EDIT_NICK);
                overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });
        refreshAvatarAndNick();
    }

    private void refreshAvatarAndNick() {
        // The chat profile gives the avatar only: its name is the health record's name when there
        // is one. The nickname row shows the account's own nickname (get_mydetail).
        ClientManager.with(this)
                .avatar(avatarImageView)
                .client(HttpClientManager.getInstance().getClient())
                .key(ClientManager.getIntance().getHuanxinId())
                .into(new TextView(this));
        // The cached detail name is shown at once and replaced when the fresh load succeeds; on
        // error the cached text stays.
        nickTextView.setText(ClientManager.getIntance().getUserDetails().getName());
        ClientManager.getIntance().loadUserDetails(new CommonCallback() {
            @Override
            public void onSuccess() {
                nickTextView.setText(ClientManager.getIntance().getUserDetails().getName());
            }

            @Override
            public void onError(String result) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both requests need RESULT_OK; a cancelled picker or editor changes nothing.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQ_CODE_GET_PHOTO && data != null) {
            ArrayList<String> files = data.getStringArrayListExtra("files");
            // An empty selection, or a file BitmapFactory cannot decode, gives null, and then
            // nothing is uploaded. The decode is full size, with no scaling.
            Bitmap bitmap = files == null || files.isEmpty() ? null : BitmapFactory.decodeFile(files.get(0));
            if (bitmap != null) {
                submitPortrait(bitmap);
            }
        } else if (requestCode == REQ_CODE_EDIT_NICK) {
            // The editor's result data is not used; the reload in changed() fetches the user
            // details again through loadUserDetails.
            changed();
        }
    }

    private void submitPortrait(Bitmap bitmap) {
        // The bar stays visible until one of the two callbacks hides it, so both paths must keep
        // their setVisibility(GONE).
        progressBar.setVisibility(View.VISIBLE);
        ClientManager.getIntance().submitUserPotrait(bitmap, new CommonCallback() {
            @Override
            public void onSuccess() {
                progressBar.setVisibility(View.GONE);
                new ScreenUtils().showAlert("修改成功", true, getApplicationContext());
                changed();
            }

            @Override
            public void onError(String result) {
                progressBar.setVisibility(View.GONE);
                StateCode.alertError(result, MyPersoninfoActivity.this);
            }
        });
    }

    /** 头像或昵称已修改: 丢弃缓存, 重新加载, 并告知上一页 */
    private void changed() {
        ClientManager.getIntance().clearEaseUser(ClientManager.getIntance().getHuanxinId());
        refreshAvatarAndNick();
        // RESULT_OK is set only here: after a successful upload, or after the nickname editor
        // returns RESULT_OK.
        setResult(RESULT_OK);
    }
}
