/*
 * Builds one fragment per tab title. Position 0 gets the image grid, position 1 gets the video
 * grid, and any later position gets the generic works fragment with its title and a category
 * value.
 */
package com.torrator.qingyan.history;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class MyWorksPagerAdapter extends FragmentStateAdapter {

    private final String[] tabTitles;
    /**
     * Lines up by position with the titles. Positions from 2 up read their value here, so for
     * those positions createFragment requires position < 5.
     */
    private static final String[] tabValues = {"", "", "research", "ppt", "poster"};

    public MyWorksPagerAdapter(@NonNull FragmentActivity fragmentActivity,
                               String[] tabTitles) {
        super(fragmentActivity);
        this.tabTitles = tabTitles;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        if (position == 0) {
            return ImageGridFragment.newInstance();
        } else if (position == 1) {
            return VideoGridFragment.newInstance(tabTitles[position]);
        } else {
            return OtherWorksFragment.newInstance(tabTitles[position], tabValues[position]);
        }
    }

    @Override
    public int getItemCount() {
        // The page count follows the length of the title array that is passed in.
        return tabTitles.length;
    }
}
