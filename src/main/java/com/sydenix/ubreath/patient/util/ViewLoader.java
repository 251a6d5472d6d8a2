/*
 * Base for fluent loaders that fill a view from a key or url. The setters store the context, HTTP
 * client, key, url and placeholder resource and return this for chaining, and subclasses implement
 * into to apply them to a view.
 */
package com.sydenix.ubreath.patient.util;

import android.content.Context;
import android.view.View;

import com.squareup.okhttp.OkHttpClient;

/**
 * 修改控件的基类
 *
 */
public abstract class ViewLoader<V extends View, R>
{
    protected Context mContext;
    protected OkHttpClient mClient;
    protected String mKey;
    protected String mUrl;
    protected int mResourceId;

    public String getKey()
    {
        return mKey;
    }

    public String getUrl()
    {
        return mUrl;
    }

    public ViewLoader url(String url)
    {
        this.mUrl = url;
        return this;
    }

    public ViewLoader client(OkHttpClient client)
    {
        this.mClient = client;
        return this;
    }

    public ViewLoader holdDefault(int resourceId)
    {
        // Zero is ignored, so an earlier non-zero placeholder stays.
        if (resourceId != 0)
        {
            this.mResourceId = resourceId;
        }
        return this;
    }

    public ViewLoader key(String key)
    {
        this.mKey = key;
        return this;
    }

    public abstract void into(V view);

    public ViewLoader(Context context)
    {
        super();
        this.mContext = context;
    }
}
