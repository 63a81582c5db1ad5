/*
 * Shows two swipeable pages, a bot page first and an agent page second, under two header buttons
 * and a back button. Each button only changes the pager's page, and the page-change listener then
 * restyles the buttons, so swipes and taps go through the same styling path. The selected button
 * is drawn at full alpha with bold text, and the other at 0.7 alpha. On a page change, two small
 * nav images cross-fade and slide between the buttons. Fragments kept by the fragment manager are
 * reused, so a recreated activity does not add duplicates.
 */
package com.torrator.qingyan.history;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.ui.widget.FragmentListPagerAdapter;

import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.R;
import com.torrator.qingyan.home.HomeBotFragment;
import com.torrator.qingyan.home.MineAgenttFragment;

import java.util.ArrayList;
import java.util.List;

public class MineAgentActivity extends BaseActivity {
    private RelativeLayout mBotBtn;
    private RelativeLayout mAgentBtn;
    private TextView mBotTV;
    private TextView mAgentTV;
    private ImageView mAgentNav;
    private ImageView mBotBtnNav;
    private ViewPager mViewPager;
    /**
     * Kept in fields so that instantiateFragmentList can reuse the instances the fragment manager
     * already holds.
     */
    private HomeBotFragment mHomeBotFragment;
    private MineAgenttFragment mineAgentFragment;
    /**
     * Page order is fixed here: index 0 is the bot fragment and index 1 is the agent fragment, and
     * the button handlers and setBtnSelect use these same indexes.
     */
    List<Fragment> fragments = new ArrayList<>();
    private FragmentListPagerAdapter mPagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_agent);
        initView();
    }

    private void initView() {
        // Runs before the adapter is built, because the adapter takes this list as its page
        // source.
        instantiateFragmentList();
        mViewPager = (ViewPager) findViewById(R.id.mineagent_pager_home);
        mPagerAdapter = new FragmentListPagerAdapter(getSupportFragmentManager(),fragments);
        mViewPager.setAdapter(mPagerAdapter);
        // With only two pages, a limit of 2 keeps both fragments alive while the user switches
        // between them.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setCurrentItem(0);
        mBotBtn = (RelativeLayout) findViewById(R.id.rl_bot);
        mBotBtnNav = (ImageView) findViewById(R.id.tv_bot_nav);
        mBotTV = (TextView) findViewById(R.id.tv_bot);
        mAgentBtn = (RelativeLayout) findViewById(R.id.rl_mineagent);
        mAgentTV = (TextView) findViewById(R.id.tv_mineagent);
        mAgentNav = (ImageView) findViewById(R.id.tv_agent_nav);
        // Back closes the activity with no further handling.
        findViewById(R.id.ll_agent_back).setOnClickListener(v -> finish());
        mBotBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the page already shown leaves the page unchanged, so no restyle or
                // animation follows.
                getViewPager(MineAgentActivity.this).setCurrentItem(0);
            }
        });
        mAgentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getViewPager(MineAgentActivity.this).setCurrentItem(1);
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Passes true, so every real page change plays the nav animation.
                syncBtnSelect(MineAgentActivity.this, position, true);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The first styling passes false, so no animation runs and the nav images keep the
        // visibility set in the layout.
        setBtnSelect(0, false);
    }

    private void instantiateFragmentList() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager == null) {
            return;
        }
        // The list is cleared so that repeated calls never add a page twice.
        fragments.clear();

        List<Fragment> existingFragments = fragmentManager.getFragments();
        // After recreation the manager holds the fragments restored from saved state. Matching
        // them by type lets the adapter get those instances instead of new ones. If several
        // fragments share a type, the last one found is kept.
        for (Fragment fragment : existingFragments) {
            if (fragment instanceof MineAgenttFragment) {
                mineAgentFragment = (MineAgenttFragment) fragment;
            } else if (fragment instanceof HomeBotFragment) {
                mHomeBotFragment = (HomeBotFragment) fragment;
            }
        }

        if (mineAgentFragment == null) {
            mineAgentFragment = MineAgenttFragment.newInstance();
        }

        if (mHomeBotFragment == null) {
            mHomeBotFragment = HomeBotFragment.newInstance();
        }
        fragments.add(mHomeBotFragment);
        fragments.add(mineAgentFragment);
    }


    /**
     * Static accessor for other code that needs to drive this screen's pager.
     */
    public static ViewPager getViewPager(MineAgentActivity activity) {
        return activity.mViewPager;
    }

    public static void syncBtnSelect(MineAgentActivity activity, int index, boolean isClick) {
        activity.setBtnSelect(index, isClick);
    }

    /**
     * 更新按钮的选中状态
     */
    private void setBtnSelect(int id, boolean isClick) {
        // Any id other than 0 or 1 changes nothing.
        if (id == 0) {
            mBotBtn.setAlpha(1.0f);
            mAgentBtn.setAlpha(0.7f);
            if (isClick) {
                // The names are swapped again in selectNavSelect, so here the bot nav fades in and
                // the agent nav fades out.
                selectNavSelect(mBotBtnNav, mAgentNav);
            }
            mBotTV.setTypeface(null, Typeface.BOLD);
            mAgentTV.setTypeface(null, Typeface.NORMAL);
        } else if (id == 1) {
            mBotBtn.setAlpha(0.7f);
            mAgentBtn.setAlpha(1.0f);
            if (isClick) {
                selectNavSelect(mAgentNav, mBotBtnNav);
            }
            mAgentTV.setTypeface(null, Typeface.BOLD);
            mBotTV.setTypeface(null, Typeface.NORMAL);
        }
    }

    public void selectNavSelect(ImageView from, ImageView to) {
        // The arguments are reversed on purpose: the second parameter becomes the view that slides
        // out, and the first becomes the view that slides in.
        switchToChat(to, from);
    }

    private void switchToChat(View viewFrom, View viewTo) {

        int[] fromPos = new int[2];
        int[] toPos = new int[2];
        // These are screen positions read before any translation is reset, so they include any
        // offset still in effect from an earlier run.
        viewFrom.getLocationOnScreen(fromPos);
        viewTo.getLocationOnScreen(toPos);

        float startX = fromPos[0];
        float endX = toPos[0];
        // For example, with from at x=100 and to at x=300, deltaX is 200. The outgoing view moves
        // 0→200 onto the target, and the incoming view starts at -200, drawn over the old spot,
        // and moves to 0. Together they read as one marker sliding across.
        float deltaX = endX - startX;

        viewFrom.setTranslationX(0f);
        viewFrom.setAlpha(1f);
        viewFrom.setVisibility(View.VISIBLE);

        viewTo.setAlpha(0f);
        viewTo.setTranslationX(-deltaX);
        viewTo.setVisibility(View.VISIBLE);

        ObjectAnimator fromTrans = ObjectAnimator.ofFloat(viewFrom, "translationX", 0f, deltaX);
        ObjectAnimator fadeOutFrom = ObjectAnimator.ofFloat(viewFrom, "alpha", 1f, 0f);

        ObjectAnimator toTrans = ObjectAnimator.ofFloat(viewTo, "translationX", -deltaX, 0f);
        ObjectAnimator fadeInTo = ObjectAnimator.ofFloat(viewTo, "alpha", 0f, 1f);

        // All four animators run at the same time for 200 ms at constant speed.
        AnimatorSet set = new AnimatorSet();
        set.playTogether(fromTrans, fadeOutFrom, toTrans, fadeInTo);
        set.setDuration(200);
        set.setInterpolator(new LinearInterpolator());

        AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                viewTo.setVisibility(View.VISIBLE);
                // At the end the outgoing view is hidden and moved back to its layout spot, so the
                // next switch measures it from its real position.
                viewFrom.setVisibility(View.INVISIBLE);
                viewFrom.setTranslationX(0f);

            }
        };

        set.addListener(listener);
        set.start();
    }
}
