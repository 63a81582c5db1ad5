package app.ui.widget;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages come straight from the list held by reference; the list is not copied.
 */
public class FragmentListPagerAdapter extends FragmentPagerAdapter {

    public List fragments;

    public FragmentListPagerAdapter(FragmentManager fm, List fragments) {
        super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        // Every element must be a Fragment, or the cast in getItem() throws when that page is requested.
        this.fragments = fragments;
    }

    // Number of pages
    @Override
    public int getCount() {
        return fragments.size();
    }

    // Fragment shown at the given page position
    @Override
    public Fragment getItem(int position) {
        return (Fragment) fragments.get(position);
    }
}
