/*
 * Hosts a two-tab screen for picking a voice timbre, with personal voices at position 0 and
 * official voices at position 1 in a ViewPager2, and starts CreateTimbreActivity to record a new
 * voice. When that activity returns RESULT_OK with a TimbreCloneItem, cloneTimbre sends it to the
 * shared data source, shows progress in TimbreCloneDialogFragment and refreshes the personal tab
 * on the outcome. mIsCloning blocks a second recording while one is running. The static sFromGLMS
 * picks the analytics page name. The timbre last reported by TimbreStateViewModel is handed back
 * as the activity result on back or close.
 */
package com.torrator.qingyan.setting.timbre;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.tts.TimbreCloneItem;
import com.torrator.qingyan.bean.tts.TimbreInfoFrom;
import com.torrator.qingyan.bean.tts.TimbreItem;
import com.torrator.qingyan.network.datasource.OnlineTimbreDataSource;
import com.torrator.qingyan.network.datasource.TimbreDataSource;

import file.AudioUploader;
import app.logging.Logger;

import app.util3.Analytics;
import app.util3.AppConfig;
import app.util3.ThemeUtils;
import app.util3.ToastUtils;

/**
 * onCreate must call parseIntentArg before initView, because the title and the starting tab both
 * depend on mTimbreInfoFrom.
 */
public class TimbreSettingsActivity extends BaseActivity {
    private static final String TAG = "TimbreSettingsActivity";

    public static final String VALUE_SOURCE_AGENT = "agent";
    public static final String PARAM_TIMBRE_INFO_FROM = "param_timbre_info_from";
    public static final String PARAM_TIMBRE_ITEM = "param_timbre_item";
    public static final String PARAM_TIMBRE_CLONE_ITEM = "param_timbre_clone_item";
    /**
     * Static, so it is shared by every instance; parseIntentArg sets it again on each create. It
     * selects "createglms" over "detail" as the analytics page.
     */
    public static boolean sFromGLMS = false;
    /**
     * Index matches the adapter position: 0 is the personal list that clones are added to, 1 is
     * the official list.
     */
    private final String[] tabTitles = new String[]{"我的声音", "官方声音"};
    /**
     * Indexed by tab position in updateTabView, so it needs at least one entry per tab.
     */
    private int[] iconsSelected = new int[]{
            R.drawable.icon_timbre_selected,
            R.drawable.icon_timbre_selected,
            R.drawable.icon_timbre_selected
    };
    private int[] iconsUnselected = new int[]{
            R.drawable.icon_timbre_unselected,
            R.drawable.icon_timbre_unselected,
            R.drawable.icon_timbre_unselected
    };
    private TextView mTvTitle;
    private View mBack;
    private View mBtnCloneBimbre;
    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    private ActivityResultLauncher<Intent> mCreateTimbreActivityResultLauncher;
    private TimbreStateViewModel mTimbreStateViewModel;
    private TimbreSettingsFragmentAdapter mTimbreSettingsFragmentAdapter;
    /**
     * True from the STARTED notification until a clone callback runs on a live activity; the clone
     * button checks it.
     */
    private boolean mIsCloning = false;
    private TimbreDataSource mTimbreDataSource;
    /**
     * Set from the launch intent or restored state; null means a plain launch with no agent source
     * and no preset tab type.
     */
    private TimbreInfoFrom mTimbreInfoFrom;
    /**
     * Last value emitted by TimbreStateViewModel, returned to the caller by setResultForAgent.
     */
    private TimbreItem mTimbreItem;

    private void cloneTimbre(TimbreCloneItem timbreCloneItem) {
        if (timbreCloneItem == null) {
            Logger.d(TAG, "failed to cloneTimbre, timbreCloneItem is null.");
            return;
        }
        // The dialog is told STARTED before any tab switch or upload, so it shows progress while
        // the request is prepared.
        TimbreCloneDialogFragment.notifyCloneState(getSupportFragmentManager(), TimbreCloneDialogFragment.CloneState
                .STARTED);
        mIsCloning = true;

        // The cloned voice belongs in the personal list, so the pager is forced to page 0 and that
        // page's fragment receives the pending entry.
        int currentItem = viewPager.getCurrentItem();
        if (currentItem != 0) {
            viewPager.setCurrentItem(0);
            currentItem = 0;
        }
        TimbreFragment fragment = mTimbreSettingsFragmentAdapter.getFragment(currentItem);
        if (fragment == null) {
            return;
        }
        // Shows a pending entry in the list; the success callback refreshes the list and the
        // failure callback calls resetAdding.
        fragment.setAdding();

        if (sFromGLMS) {
            Analytics.getInstance().sendPerf("createglms", "record_success");
        } else {
            Analytics.getInstance().sendPerf("detail", "record_success");
        }

        // The audio path, the expected text and the recognized text go to the data source with the
        // fixed "assistant" value. The callback keeps the fragment captured here.
        mTimbreDataSource.cloneTimbre(timbreCloneItem.getAudioPath(), timbreCloneItem.getContent(),
                timbreCloneItem.getAsrContent(), "assistant",
                new AudioUploader.CloneCallback() {
                    @Override
                    public void onSuccess() {
                        if (sFromGLMS) {
                            Analytics.getInstance().sendPerf("createglms", "voice_create_success");
                        } else {
                            Analytics.getInstance().sendPerf("detail", "voice_create_success");
                        }
                        // The callback is not assumed to arrive on the main thread, so dialog,
                        // toast and list work are posted with runOnUiThread.
                        TimbreSettingsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Skips UI work if the activity is finishing or destroyed by the
                                // time the result arrives; fragment transactions there would act
                                // on a dead host.
                                if (!TimbreSettingsActivity.this.isFinishing() && !TimbreSettingsActivity.this.isDestroyed()) {
                                    TimbreCloneDialogFragment.notifyCloneState(getSupportFragmentManager(),
                                            TimbreCloneDialogFragment.CloneState.SUCCESS);
                                    ToastUtils.showToastAsync("音色合成成功");
                                    fragment.getTimbreList();
                                    mIsCloning = false;
                                }
                            }
                        });
                    }

                    @Override
                    public void onFail(Throwable throwable) {
                        Logger.e(TAG, "failed to cloneTimbre", throwable);
                        TimbreSettingsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!TimbreSettingsActivity.this.isFinishing() && !TimbreSettingsActivity.this.isDestroyed()) {
                                    TimbreCloneDialogFragment.notifyCloneState(getSupportFragmentManager(),
                                            TimbreCloneDialogFragment.CloneState.FAILED);
                                    ToastUtils.showToastAsync("音色合成失败，请重试");
                                    fragment.resetAdding();
                                    mIsCloning = false;
                                }
                            }
                        });
                    }
                });
    }

    private View createTabView(Context context, String title, int iconResId) {
        // Inflated with no parent, so the TabLayout supplies the layout params when the view is
        // set as the tab's custom view.
        View customView = LayoutInflater.from(context).inflate(R.layout.tab_custom_view_tembre_settings, null);
        ImageView tabIcon = customView.findViewById(R.id.tab_icon);
        TextView tabTitle = customView.findViewById(R.id.tab_title);
        tabIcon.setImageResource(iconResId);
        tabTitle.setText(title);
        return customView;
    }

    private void getTimbreDataSourceInstance() {
        mTimbreDataSource = OnlineTimbreDataSource.INSTANCE;
    }

    private void initActivityResultLauncher() {
        // Registered from onCreate, because AndroidX only allows result launchers to be registered
        // before the activity is started.
        mCreateTimbreActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // A cancelled recording, or one with no data, just logs and returns;
                        // nothing is cloned and no dialog appears.
                        if (result.getResultCode() != RESULT_OK) {
                            Logger.d(TAG, "failed to cloneTimbre, onActivityResult resultCode isn't RESULT_OK");
                            return;
                        }
                        Intent intent = result.getData();
                        if (intent == null) {
                            Logger.d(TAG, "failed to cloneTimbre, onActivityResult data is null.");
                            return;
                        }
                        TimbreCloneItem timbreCloneItem = intent.getParcelableExtra(PARAM_TIMBRE_CLONE_ITEM);
                        // The dialog is shown first so the STARTED notification in cloneTimbre has
                        // a dialog to update.
                        TimbreSettingsActivity.this.showDialog();
                        cloneTimbre(timbreCloneItem);
                    }
                });
    }

    private void initView() {
        mTvTitle = findViewById(R.id.tv_title);
        // The title depends on isFromAgent, which reads mTimbreInfoFrom, so parseIntentArg must
        // already have run.
        mTvTitle.setText(isFromAgent() ? "我的音色库" : "音色设置");
        mBack = findViewById(R.id.iv_back);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is set before finish so the caller receives the chosen timbre when
                // the back arrow is used.
                setResultForAgent();
                TimbreSettingsActivity.this.finish();
            }
        });

        mBtnCloneBimbre = findViewById(R.id.btn_go_to_clone_timbre);
        mBtnCloneBimbre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refuses to open the recorder again while a clone is pending, since only one
                // pending entry is tracked.
                if (mIsCloning) {
                    ToastUtils.showToastAsync("音色合成中，请稍等");
                    return;
                }
                if (sFromGLMS) {
                    Analytics.getInstance().sendClick("createglms", "voice_create");
                } else {
                    Analytics.getInstance().sendClick("detail", "voice_create");
                }
                startCreateTimbreActivity();
            }
        });
        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.view_pager);
        mTimbreSettingsFragmentAdapter = new TimbreSettingsFragmentAdapter(TimbreSettingsActivity.this, mTimbreInfoFrom);
        viewPager.setAdapter(mTimbreSettingsFragmentAdapter);
        // A limit of 2 keeps both pages alive when off screen, so the adapter can still supply the
        // official fragment while page 0 is shown.
        viewPager.setOffscreenPageLimit(2);
        // Every tab starts with the unselected icon; the selection listener repaints tabs later.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            tab.setCustomView(createTabView(this,
                    tabTitles[position],
                    R.drawable.icon_timbre_unselected)
            );
        }).attach();
        // The listener is added after the mediator attaches, so the initially selected first tab
        // is painted as selected here by hand.
        TabLayout.Tab firstTab = tabLayout.getTabAt(0);
        if (firstTab != null && firstTab.getCustomView() != null) {
            updateTabView(firstTab, true);
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == 1) {
                    Analytics.getInstance().sendClick("detail", "voice_official_click");
                }
                // The repaint is posted to the tab view's queue, so it runs after the current
                // selection pass ends.
                tab.view.post(() -> updateTabView(tab, true));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tab.view.post(() -> updateTabView(tab, false));
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // This runs after the listener is attached, so moving to page 1 also repaints both tabs
        // through the listener and sends the official-click event.
        if (isDefaultEnterOfficialTab()) {
            viewPager.setCurrentItem(1);
        }
    }

    private boolean isDefaultEnterOfficialTab() {
        // An explicit type wins. For example, type "official" gives true, and any other type,
        // including null, gives false.
        if (mTimbreInfoFrom != null) {
            return TextUtils.equals(mTimbreInfoFrom.getType(), "official");
        }
        // With no launch info, the saved timbre decides. A saved non-person timbre opens the
        // official tab; no saved timbre, or a person one, stays on the personal tab.
        TimbreItem timbreItem = AppConfig.getInstance().getTimbreItem();
        return timbreItem != null && !timbreItem.isPersonType();
    }

    private boolean isFromAgent() {
        if (mTimbreInfoFrom == null) {
            return false;
        }
        return TextUtils.equals(mTimbreInfoFrom.getFrom(), VALUE_SOURCE_AGENT);
    }

    private void parseIntentArg() {
        // Cleared first because the static value may still hold the state of an earlier instance.
        sFromGLMS = false;
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        // Replaces any value restored from savedInstanceState with the launch intent's extra.
        mTimbreInfoFrom = intent.getParcelableExtra(PARAM_TIMBRE_INFO_FROM);
        if (mTimbreInfoFrom != null) {
            sFromGLMS = true;
        } else {
            sFromGLMS = false;
        }
    }

    private void setResultForAgent() {
        // The result is always RESULT_OK; PARAM_TIMBRE_ITEM is only included once the ViewModel
        // has emitted a timbre.
        Intent intent = new Intent();
        if (mTimbreItem != null) {
            intent.putExtra(PARAM_TIMBRE_ITEM, mTimbreItem);
        }
        setResult(Activity.RESULT_OK, intent);
    }

    private void setupFullscreenShow() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        View decorView = getWindow().getDecorView();
        // Dark status-bar icons are requested only outside dark mode. Both branches lay content
        // under the status bar and hide the navigation bar, with sticky immersive mode bringing it
        // back on swipe.
        decorView.setSystemUiVisibility(
                !ThemeUtils.isDarkMode(this) ?
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION :
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // A transparent status-bar color takes effect because FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
        // was added above.
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    private void showDialog() {
        TimbreCloneDialogFragment.showShareFragment(getSupportFragmentManager());
    }

    private void startCreateTimbreActivity() {
        Intent intent = new Intent(TimbreSettingsActivity.this, CreateTimbreActivity.class);
        // The recorder slides in from the bottom while this screen slides out downward.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(this,
                R.anim.slide_in_up, // enter
                R.anim.slide_out_down // exit
        );
        // Goes through the launcher so the result reaches the callback set up in
        // initActivityResultLauncher.
        mCreateTimbreActivityResultLauncher.launch(intent, options);
    }

    private void updateTabView(TabLayout.Tab tab, boolean selected) {
        View customView = tab.getCustomView();
        if (customView == null) {
            return;
        }
        ImageView tabIcon = customView.findViewById(R.id.tab_icon);
        TextView tabTitle = customView.findViewById(R.id.tab_title);

        int position = tab.getPosition();
        // The icon and color are chosen by position. For example, position 1 when selected uses
        // iconsSelected[1] and tab_selected_color.
        tabIcon.setImageResource(selected ? iconsSelected[position] : iconsUnselected[position]);
        tabTitle.setTextColor(ContextCompat.getColor(customView.getContext(),
                selected ? R.color.tab_selected_color : R.color.tab_unselected_color));

        // 设置字体加粗效果
        Typeface typeface = tabTitle.getTypeface();
        if (selected) {
            // 设置字体加粗
            tabTitle.setTypeface(typeface, Typeface.BOLD);
        } else {
            // 取消加粗
            tabTitle.setTypeface(typeface, Typeface.NORMAL);
        }
    }

    /**
     * Exposes mIsCloning to other code that needs to know whether a clone is in progress.
     */
    public boolean isIsCloning() {
        return mIsCloning;
    }

    @Override
    public void onBackPressed() {
        Logger.log("BackTest", "onBackPressed: Activity triggered");
        // Set before super, because the default back handling finishes the activity and the result
        // must already be in place.
        setResultForAgent();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onCreate called.");
        setContentView(R.layout.activity_timbre_settings);
        setupFullscreenShow();

        // Restored before parseIntentArg runs, which replaces it whenever the activity still has
        // an intent.
        if (savedInstanceState != null) {
            mTimbreInfoFrom = savedInstanceState.getParcelable(PARAM_TIMBRE_INFO_FROM);
        }

        mTimbreStateViewModel =
                new androidx.lifecycle.ViewModelProvider(this).get(TimbreStateViewModel.class);

        parseIntentArg();
        getTimbreDataSourceInstance();
        initActivityResultLauncher();
        initView();
        // Tracks the latest timbre from the ViewModel so back or close can return it.
        mTimbreStateViewModel.getTimbreItemMutableLiveData().observe(this,
                new Observer<TimbreItem>() {
                    @Override
                    public void onChanged(TimbreItem newTimbreItem) {
                        mTimbreItem = newTimbreItem;
                    }
                });
        mTimbreStateViewModel.deleteAllMyTimbreMutableLiveData().observe(this,
                new Observer<Boolean>() {
                    @Override
                    public void onChanged(Boolean unused) {
                        // A true value means the personal list was emptied, so the pager moves to
                        // the official tab and downgradeMarker is called on it. The cast relies on
                        // position 1 always being an OfficialTimbreFragment.
                        if (unused) {
                            if (viewPager.getCurrentItem() == 0) {
                                viewPager.setCurrentItem(1);
                            }
                            ((OfficialTimbreFragment) mTimbreSettingsFragmentAdapter.getFragment(1))
                                    .downgradeMarker();
                        }
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels clone tasks held by the shared AudioUploader once this screen is destroyed.
        AudioUploader.get().cancelCloneTasks();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the launch info so the title and starting tab can be rebuilt after the activity is
        // recreated.
        outState.putParcelable(PARAM_TIMBRE_INFO_FROM, mTimbreInfoFrom);
    }
}
