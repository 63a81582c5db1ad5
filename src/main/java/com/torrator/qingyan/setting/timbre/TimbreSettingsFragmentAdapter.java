package com.torrator.qingyan.setting.timbre;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.torrator.qingyan.bean.tts.TimbreInfoFrom;

/**
 * The two pages of TimbreSettingsActivity: 0 the user's own voices, 1 the official voices. Each
 * page gets the TimbreInfoFrom the screen was opened with (argument "param_timbre_info_from").
 */
public class TimbreSettingsFragmentAdapter extends FragmentStateAdapter {
    private final TimbreInfoFrom mTimbreInfoFrom;
    private final TimbreFragment[] mFragments = new TimbreFragment[2];

    public TimbreSettingsFragmentAdapter(@NonNull FragmentActivity fragmentActivity, TimbreInfoFrom timbreInfoFrom) {
        super(fragmentActivity);
        mTimbreInfoFrom = timbreInfoFrom;
    }

    @NonNull
    @Override
    public TimbreFragment createFragment(int position) {
        TimbreFragment fragment = position == 0 ? new UserTimbreFragment() : new OfficialTimbreFragment();
        Bundle args = new Bundle();
        args.putParcelable(TimbreSettingsActivity.PARAM_TIMBRE_INFO_FROM, mTimbreInfoFrom);
        fragment.setArguments(args);
        mFragments[position] = fragment;
        return fragment;
    }

    @Override
    public int getItemCount() {
        return mFragments.length;
    }

    /** The page's fragment once the pager has created it, else null. */
    public TimbreFragment getFragment(int position) {
        return mFragments[position];
    }
}
