/*
 * Shows five tabs ("My works" sections) linked to a ViewPager2 through TabLayoutMediator. Each tab
 * uses an inflated custom view whose title is sized to its bold width. A separate ImageView
 * indicator is moved with translationX: it follows the swipe progress in onPageScrolled and
 * animates to its final spot on each selection. Every tab selection, plus the first tab at start,
 * sends a page-view event carrying the tab title. The window is laid out edge to edge, and the
 * indicator drawable is switched between light and dark themes.
 */
package com.torrator.qingyan.history;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import app.util.ScreenUtils;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.R;

import java.util.HashMap;

import app.util3.Analytics;
import app.util3.ThemeUtils;

public class MyWorksActivity extends BaseActivity {

    // 5个Tab的名称
    private static final String[] TAB_TITLES = {"图片", "视频", "报告", "PPT", "海报"};

    // Tab图标
    private static final int TAB_ICON_SELECTED = R.drawable.icon_timbre_unselected;

    private TabLayout tabLayout;
    private ImageView indicator;
    private ViewPager2 viewPager;

    /**
     * Treated as the indicator's width in pixels. Half of it is subtracted from a tab's center so
     * that the indicator sits centered under that tab.
     */
    private int indicatorWidthPx;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_works);

        // Sets up the system-bar flags right after the layout is set, before the views are wired.
        setupFullscreenShow();

        // Toolbar 返回按钮点击事件
        ImageView ivBack = findViewById(R.id.iv_back);
        TextView title = findViewById(R.id.tv_title);
        title.setText("我的作品");
        title.setTextColor(ContextCompat.getColor(this, R.color.tab_selected_color));
        ivBack.setOnClickListener(v -> onBackPressed());

        // 获取 TabLayout，指示器对象和 ViewPager2
        tabLayout = findViewById(R.id.tab_layout);
        indicator = findViewById(R.id.tab_indicator);
        indicatorWidthPx = ScreenUtils.dpToPx(20.0f);
        viewPager = findViewById(R.id.view_pager);

        // 初始化五个tab对应的fragment
        viewPager.setOffscreenPageLimit(TAB_TITLES.length);
        // Together with the offscreen limit equal to the tab count, every page stays alive once it
        // is created. The adapter reads this same title array for its page count and page
        // arguments.
        MyWorksPagerAdapter adapter = new MyWorksPagerAdapter(this, TAB_TITLES);
        viewPager.setAdapter(adapter);

        // 初始化tab
        new TabLayoutMediator(tabLayout, viewPager,
                (tab, position) -> {
                    // Each tab gets the same icon here, and updateTabView hides it whenever that
                    // tab is styled.
                    tab.setCustomView(createTabView(TAB_TITLES[position], TAB_ICON_SELECTED));
                }
        ).attach();
        // A transparent ripple, plus removing each tab view's background below, takes away the
        // press highlight from every tab.
        tabLayout.setTabRippleColor(ColorStateList.valueOf(0));
        // Child 0 of the TabLayout is the strip that holds the tab views. The null checks let this
        // step be skipped if that child or a tab view is missing.
        ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
        if (tabStrip != null) {
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                View tabView = tabStrip.getChildAt(i);
                if (tabView != null) {
                    tabView.setBackground(null);
                }
            }
        }

        // 初始化第一个tab的选中样式
        TabLayout.Tab initialTab = tabLayout.getTabAt(0);
        // The first tab is styled directly because the selection listener is only added further
        // down.
        if (initialTab != null && initialTab.getCustomView() != null) {
            updateTabView(initialTab, true);
        }

        // 第一次数据上报
        HashMap<String, String> params = new HashMap<>();
        // The first tab's view is reported here, since the listener that reports later selections
        // is not yet registered.
        params.put("ct", "mine_history_pop");
        params.put("ctid", TAB_TITLES[0]);
        Analytics.getInstance().sendPageViewWithParams("sdbar", params);

        // 设置切换监听
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // 更新选中tab的样式并移动指示器
                tab.view.post(() -> {
                    // This runs as a posted task on the tab view, not directly inside the
                    // selection callback.
                    updateTabView(tab, true);
                    moveIndicatorTo(tab.getPosition(), true);
                });

                // 数据上报
                HashMap<String, String> params = new HashMap<>();
                params.put("ct", "mine_history_pop");
                // Indexes the same title array that the tabs were built from, so the reported id
                // is the tab's visible title.
                params.put("ctid", getTabTitles()[tab.getPosition()]);
                Analytics.getInstance().sendPageViewWithParams("sdbar", params);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tab.view.post(() -> updateTabView(tab, false));
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // ViewPager2 切换页面事件
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Moves the indicator in step with the drag by using the fraction toward the next
                // page.
                animateIndicatorOnScroll(position, positionOffset);
            }

            // Both this callback and onTabSelected send the indicator to the same spot with a 180
            // ms animation.
            @Override
            public void onPageSelected(int position) {
                // 跳到目标item的指示器
                moveIndicatorTo(position, true);
            }
        });

        // In dark mode the light indicator drawable is used, and in light mode the regular one.
        if (ThemeUtils.isDarkMode(this)){
            indicator.setBackgroundResource(R.drawable.shape_myworks_tab_indicator_light);
        }else {
            indicator.setBackgroundResource(R.drawable.shape_myworks_tab_indicator);
        }
    }

    // 创建自定义Tab的View
    private View createTabView(String title, int iconRes) {
        View tabView = LayoutInflater.from(this)
                .inflate(R.layout.tab_custom_view_my_works, null);

        ImageView icon = tabView.findViewById(R.id.tab_icon);
        TextView titleView = tabView.findViewById(R.id.tab_title);

        // 设置图标和文字
        icon.setImageResource(iconRes);
        titleView.setText(title);

        // 按粗体测量文字宽度并设置
        Paint paint = new Paint();
        // The width is measured with the bold face so that the title does not change width when
        // selection toggles bold. The 1.1 factor adds margin. For example, a bold width of 40.2 px
        // gives ceil(44.22) = 45 px.
        paint.setTextSize(titleView.getTextSize());
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        float boldWidth = paint.measureText(title);
        titleView.setWidth((int) Math.ceil(boldWidth * 1.1f));
        titleView.setGravity(Gravity.CENTER); // 文字居中

        return tabView;
    }

    // 更新指定Tab的View（更新Title的颜色和粗体）
    private void updateTabView(TabLayout.Tab tab, boolean selected) {
        View tabView = tab.getCustomView();
        if (tabView == null) return;

        ImageView icon = tabView.findViewById(R.id.tab_icon);
        TextView title = tabView.findViewById(R.id.tab_title);

        // 统一不显示图标
        icon.setVisibility(View.GONE);

        // 设置颜色和粗体
        title.setTextColor(ContextCompat.getColor(tabView.getContext(),
                selected ? R.color.tab_selected_color : R.color.tab_unselected_color));
        // Keeps the current typeface family and changes only its style.
        title.setTypeface(title.getTypeface(),
                selected ? Typeface.BOLD : Typeface.NORMAL);
    }

    // 移动指示器到指定的tab位置
    private void moveIndicatorTo(int position, boolean animate) {
        // 获取目标tab的中心位置
        TabLayout.Tab targetTab = tabLayout.getTabAt(position);
        if (targetTab == null) return;

        View tabView = targetTab.view;
        if (tabView == null) return;

        // Computed from the tab view's left edge inside its parent strip. For example, left=200
        // and width=120 give a center of 260. With a 60 px indicator (20dp at density 3), the
        // translation is 260-30 = 230.
        float tabCenter = tabView.getLeft() +
                tabView.getWidth() / 2f;

        // 计算需要向左偏移的距离（指示器宽度/2）
        float targetTranslationX = tabCenter - indicatorWidthPx / 2f;

        if (animate) {
            indicator.animate()
                    .translationX(targetTranslationX)
                    .setDuration(180)
                    .start();
        } else {
            indicator.setTranslationX(targetTranslationX);
        }
    }

    // 滚动时动画指示器位置
    private void animateIndicatorOnScroll(int position, float positionOffset) {
        TabLayout.Tab currentTab = tabLayout.getTabAt(position);
        TabLayout.Tab nextTab = tabLayout.getTabAt(position + 1);

        if (currentTab == null || currentTab.view == null) return;

        float currentCenter = currentTab.view.getLeft() +
                currentTab.view.getWidth() / 2f;

        // The last tab has no next tab, so the target equals the current center and the indicator
        // stays put.
        float nextCenter = (nextTab != null && nextTab.view != null)
                ? nextTab.view.getLeft() + nextTab.view.getWidth() / 2f
                : currentCenter;

        // Linear blend between the two centers. For example, a current center of 260, a next
        // center of 420, offset 0.5 and a 60 px indicator give 260+80-30 = 310.
        float interpolatedX = currentCenter +
                (nextCenter - currentCenter) * positionOffset -
                indicatorWidthPx / 2f;

        indicator.setTranslationX(interpolatedX);
    }

    private void setupFullscreenShow() {
        Window window = getWindow();
        // Clears translucent status and lets the window draw the bar backgrounds, so that the
        // transparent colors set next take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // This call exists only from API 29 on, so it is guarded. It stops the system from
            // adding a contrast scrim behind the navigation bar.
            window.setNavigationBarContrastEnforced(false);
        }
        int flags;
        // The labeled block chooses the flags. In light mode LIGHT_STATUS_BAR is added to get dark
        // status icons, and the break skips the dark-mode assignment.
        andVer:
        {
            if (!ThemeUtils.isDarkMode(this)) {
                flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                break andVer;
            }
            flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        window.getDecorView().setSystemUiVisibility(flags);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs when a configuration change is delivered to this activity without recreating it,
        // and reapplies the theme-matched indicator drawable.
        if (ThemeUtils.isDarkMode(this)){
            indicator.setBackgroundResource(R.drawable.shape_myworks_tab_indicator_light);
        }else {
            indicator.setBackgroundResource(R.drawable.shape_myworks_tab_indicator);
        }
    }

    /**
     * Returns the shared array itself, so a caller that writes into it changes the titles used for
     * reporting.
     */
    public static String[] getTabTitles() {
        return TAB_TITLES;
    }
}
