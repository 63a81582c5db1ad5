/*
 * Turns the activity's ViewPager2 swiping off whenever the list starts dragging or settling, and
 * back on when it returns to idle. If there is no activity or no pager with that id, no listener
 * is registered.
 */
package com.torrator.qingyan.history;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

public class ViewPagerInputLocker {
    public static void attach(Fragment f, RecyclerView rv, int viewPagerId) {
        ViewPager2 vp = f.getActivity() != null ? f.getActivity().findViewById(viewPagerId) : null;
        if (vp == null) return;
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                boolean canSwipe = newState == RecyclerView.SCROLL_STATE_IDLE;
                vp.setUserInputEnabled(canSwipe);
            }
        });
    }
}
