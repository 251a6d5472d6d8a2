/*
 * Shows a chat user's nickname in a TextView and their avatar in an optional ImageView, keyed by a
 * user id string. Callers chain key or url, avatar, client and holdDefault, then call into. into
 * resolves the key and clears the label. Keys starting with "server_" get a fixed service name and
 * picture; any other key is looked up through ClientManager. A user returned at once is shown
 * directly, and the callback fills the view again when it fires, using the TextView tag to ignore
 * results for a key the view no longer shows.
 */
package com.sydenix.ubreath.patient.util;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.easeui.domain.EaseUser;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.EaseUserManager;
import com.squareup.okhttp.OkHttpClient;

/**
 * 加载用户名与头像(头像为环信用户头像)
 *
 */
public class UserNickandAvatarLoader extends ViewLoader<TextView, String>
{
    private ImageView iv_avatar;
    private TextView mView;
    public UserNickandAvatarLoader(Context context)
    {
        super(context);
    }

    @Override
    public void into(TextView view)
    {
        // Either target alone is enough to proceed; only when both are null is there nothing to
        // fill.
        if (view == null && iv_avatar == null) {
            return;
        }
        if (mContext == null) {
            return;
        }
        // The key falls back to the url, so either setter can name the user; with neither set,
        // into does nothing.
        if (mKey == null) {
            mKey = mUrl;
        }
        if (mKey == null) {
            return;
        }
        mView = view;
        if(mView != null){
            mView.setText("");
            // The tag records which user this TextView now belongs to, so a callback for an
            // earlier key can tell it is stale.
            mView.setTag(mKey);
        }
        if(mKey.startsWith("server_"))
        {
            if(mView != null)
            {
                mView.setText("优呼吸客服");
            }
            if(null != iv_avatar)
            {
                ImageCacheUtils.with(mContext)
                        .localize()
                        .size(200, 200)
                        .client(mClient)
                        .holdDefault(R.drawable.default_server_woman)
                        .into(iv_avatar);
            }
        }
        else
        {
            EaseUser userEase = ClientManager.getIntance().getEaseUser(mKey, new EaseUserManager.EaseUserCallback()
            {
                @Override
                public void onLoadSuccess(EaseUser user)
                {
                    if(null != mView)
                    {
                        // If the view was given another key since this call, the result is dropped
                        // rather than overwriting the newer name.
                        if(!mKey.equals(mView.getTag()))
                        {
                            return;
                        }
                        // A missing, empty or literal "null" nickname is shown as blank.
                        if(user.getNick() == null || "null".equalsIgnoreCase(user.getNick()) || user.getNick().length() == 0){
                            mView.setText("");
                        } else {
                            mView.setText(user.getNick());
                        }
                    }
                    loadAvatar(user);
                }
            });
            if(null != userEase)
            {
                if(userEase.getNick() == null || "null".equalsIgnoreCase(userEase.getNick()) || userEase.getNick().length() == 0){
                    // Normalises the returned user's nickname in place, so that object now holds
                    // an empty string.
                    userEase.setNick("");
                }
                if(null != mView)
                {
                    mView.setText(userEase.getNick());
                }
            }
            else
            {
                if(null != mView)
                {
                    mView.setText("");
                }
            }
            // Runs even when no user came back, passing null so loadAvatar uses a null image key
            // with the default drawable.
            loadAvatar(userEase);
        }
    }

    public UserNickandAvatarLoader avatar(ImageView view)
    {
        iv_avatar = view;
        return this;
    }
    @Override
    public UserNickandAvatarLoader url(String url)
    {
        super.url(url);
        return this;
    }
    @Override
    public UserNickandAvatarLoader client(OkHttpClient client)
    {
        super.client(client);
        return this;
    }
    @Override
    public UserNickandAvatarLoader holdDefault(int resourceId)
    {
        super.holdDefault(resourceId);
        return this;
    }
    @Override
    public UserNickandAvatarLoader key(String key)
    {
        super.key(key);
        return this;
    }
    
    /**
     * Loads the avatar as a 200x200 circle, with a doctor placeholder for keys starting with
     * "doctor_" and a user placeholder otherwise.
     */
    private void loadAvatar(EaseUser userEase)
    {
        String avatar = null;
        if(null != userEase)
        {
            avatar = userEase.getAvatar();
        }
        int defaultDrawable = R.drawable.default_user_man;
        if(mKey.startsWith("doctor_"))
        {
            defaultDrawable = R.drawable.default_doctor_man;
        }
        ImageCacheUtils.with(mContext)
            .localize()
            .size(200, 200)
            .client(mClient)
            .key(avatar)
            .circle()
            .holdDefault(defaultDrawable)
            .into(iv_avatar);
    }
}
