/*
 * Serves a fixed list of fragments to a ViewPager, page i being element i of the list given at
 * construction.
 */
package com.sydenix.ubreath.patient;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * ViewPager 的 Fragment 适配器，按列表顺序给出各页
 */
public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
    /**
     * Held by reference, so later changes to the list change the pages; getItem throws for a
     * position outside it.
     */
    private ArrayList<Fragment> mFragments;

    public MyFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }
}
