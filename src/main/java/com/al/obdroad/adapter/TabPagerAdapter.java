package com.al.obdroad.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * adapter class for tab layout
 */

public class TabPagerAdapter extends FragmentPagerAdapter {

    /**
     * Kept in step with titles: entry i of each describes the same page.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    /**
     * constructor
     * @param fm
     */

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * methods adds fragments to pagers and its title
     * @param fragment
     * @param title
     */
    public void addFragment(Fragment fragment, String title) {
        // Both lists grow together, so page and title indexes stay aligned.
        fragments.add(fragment);
        titles.add(title);
    }

    /**
     * gives no:of fragments
     * @return
     */

    @Override
    public int getCount() {
        // Pages added after the pager is attached need notifyDataSetChanged to appear.
        return fragments.size();
    }

    /**
     * gives fragments on position basis
     * @param position
     * @return
     */

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    /**
     * gives the title of the fragments own position basis
     * @param position
     * @return
     */

    @Override
    public CharSequence getPageTitle(int position) {
        // Reads the title stored at the same index as the page.
        return titles.get(position);
    }
}
