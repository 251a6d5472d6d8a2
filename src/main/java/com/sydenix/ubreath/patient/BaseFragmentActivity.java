package com.sydenix.ubreath.patient;

import android.support.v4.app.FragmentActivity;

/**
 * 需要使用 support Fragment 的页面的基类
 */
public class BaseFragmentActivity extends FragmentActivity {
}
