/*
 * Lists the user's own voice timbres, lets a tap preview and switch the voice in use, and gives
 * each item a popup menu for opening an agent page, renaming and deleting. Edits, deletions and
 * additions all end the same way: the user TTS list is fetched again from mTimbreDataSource, the
 * item whose status marks it in use is found, pushed to the view model, AppConfig and
 * TtsVoiceBridge, and the list is redrawn through updateView. The menu stores the tapped item in
 * mCurrentTimbreItem, which the rename, delete and agent actions read later. The sound player is
 * created in onCreate, stopped on pause and when the menu opens, and released in onDestroy.
 */
package com.torrator.qingyan.setting.timbre;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.activity.result.ActivityResult;

import app.bridge.TtsVoiceBridge;

import app.util.ScreenUtils;

import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.tts.TimbreItem;
import com.torrator.qingyan.bean.tts.TimbreList;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.setting.CWebviewActivity;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import androidx.activity.result.contract.ActivityResultContracts;

import app.audio.AndroidSoundPlayer;
import app.audio.PlaybackListener;
import app.audio.SoundPlayer;

import app.dialog.CustomAlertDialog;

import app.util3.AppConfig;
import app.util3.Analytics;
import app.util3.CollectionUtils;
import app.util3.JsonUtils;
import app.util3.ToastUtils;
import app.util3.UrlUtils;
import app.util3.WebUrls;

import app.logging.Logger;
import androidx.core.app.ActivityOptionsCompat;

/**
 * fragment-基于用户自己的音色列表
 */

public class UserTimbreFragment extends TimbreFragment {
    private static final String TAG = "UserTimbreFragment";
    /**
     * Launcher for the rename screen; it is registered from onCreate because the Activity Result
     * API requires registration before the fragment is started.
     */
    private ActivityResultLauncher mTimbreEditActivityResultLauncher;
    /**
     * One player shared by item taps, the completion listener, the menu and the lifecycle
     * callbacks.
     */
    private SoundPlayer mMediaPlayerManager;

    private void initActivityResultLauncher() {
        mTimbreEditActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // Only RESULT_OK triggers a refetch, so a cancelled edit leaves the list and the
                // stored voice untouched.
                if (result.getResultCode() != Activity.RESULT_OK) {
                    return;
                }
                onTimbreEditCallback();
            }
        });
    }

    /**
     * TimbreEditActivity页面编辑回调
     */
    private void onTimbreEditCallback() {
        // The in-use item is resolved again from the fresh list, so the copies held by the view
        // model and AppConfig are replaced. Null data leaves the old list in place, and a failure
        // is only logged.
        mTimbreDataSource.getUserTTSList(new AMRetrofitCallback<TimbreList>() {
            @Override
            public void failed(int code, String msg) {
                Logger.debug(TAG, "failed to getUserTTSList, errorCode:" + code + ", errorMsg:" + msg);
            }

            @Override
            public void success(TimbreList data) {
                if (data == null) {
                    return;
                }
                mTimbreItemList = data.getList();
                TimbreItem usingItem = mTimbreDataSource.findUsingItem(mTimbreItemList);
                // When no item is in use, the stored voice is left as it was and only the list is
                // redrawn.
                if (usingItem != null) {
                    setupTimbreInfoFromConsumeStatus(usingItem);
                    mTimbreStateViewModel.setTimbreItemStateValue(usingItem);
                    AppConfig.getInstance().setTimbreItem(usingItem);
                    // Listeners are notified after AppConfig holds the new item, so they read the
                    // updated voice.
                    TtsVoiceBridge.notifyVoiceIdChanged();
                }
                updateView(mTimbreItemList, null, false);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActivityResultLauncher();
        mMediaPlayerManager = AndroidSoundPlayer.create();
        // When a preview finishes, the list is redrawn with the same arguments used after a plain
        // refresh.
        mMediaPlayerManager.setOnCompletionListener(new PlaybackListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Logger.info(TAG, "onCompletion called.");
                updateView(mTimbreItemList, null, false);
            }
        });
        // Both result listeners are tied to this fragment's lifecycle. An edit result refreshes
        // the same way the launcher path does, and a delete action only runs the post-delete
        // refresh for the parcelled item's voice id without sending a delete request, so a missing
        // item is ignored.
        getParentFragmentManager().setFragmentResultListener("timbre_edit_result", UserTimbreFragment.this, (requestKey, result) -> {
            String timbreName = result.getString("timbre_edit_name");
            onTimbreEditCallback();
        });
        getParentFragmentManager().setFragmentResultListener("timbre_delete_action", UserTimbreFragment.this, (requestKey, bundle) -> {
            TimbreItem item = bundle.getParcelable("timbre_item");
            if (item != null) {
                updateDelList(item.getModel_voice_id());
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Release is skipped when no player was created.
        if (mMediaPlayerManager == null) {
            return;
        }
        mMediaPlayerManager.release();
    }

    @Override
    public void getTimbreList() {
        mTimbreDataSource.getUserTTSList(new AMRetrofitCallback<TimbreList>() {
            @Override
            public void failed(int code, String msg) {
                Logger.debug(TAG, "failed to getUserTTSList, errorCode:" + code + ", errorMsg:" + msg);
            }

            @Override
            public void success(TimbreList data) {
                if (data == null) {
                    Logger.debug(TAG, "failed to getUserTTSList, TimbreList is null.");
                    return;
                }
                mTimbreItemList = data.getList();
                // When mTimbreInfoFrom is set, the list is adjusted by the data source before the
                // adding logic or the redraw sees it.
                if (mTimbreInfoFrom != null) {
                    mTimbreItemList = mTimbreDataSource.updateTimbreListWhenFromOut(mTimbreInfoFrom, mTimbreItemList);
                }
                Logger.debug("devuser", " getTimbreList called. mIsAdding:" + mIsAdding + ", mTimbreItemList:" + CollectionUtils.isEmpty(mTimbreItemList) + ", mTimbreInfoFrom:" + mTimbreInfoFrom);
                // After an addition, the first list entry is made the voice in use, highlighted
                // and previewed, and then mIsAdding is cleared so later refreshes do not repeat
                // this. If the list comes back empty, the flag stays true and the next non-empty
                // fetch performs the switch.
                if (mIsAdding && !CollectionUtils.isEmpty(mTimbreItemList)) {
                    TimbreItem timbreItem = mTimbreItemList.get(0);
                    // AppConfig receives a clone, while the consume status and the view model get
                    // the list's own instance.
                    AppConfig.getInstance().setTimbreItem(timbreItem.clone());
                    TtsVoiceBridge.notifyVoiceIdChanged();
                    setupTimbreInfoFromConsumeStatus(timbreItem);
                    mTimbreStateViewModel.setTimbreItemStateValue(timbreItem);
                    updateView(mTimbreItemList, timbreItem, true);
                    play(timbreItem);
                    mIsAdding = false;
                } else {
                    updateView(mTimbreItemList, null, false);
                }
            }
        });
    }

    @Override
    public void onItemClickInner(TimbreItem timbreItem) {
        super.onItemClickInner(timbreItem);
        // The clone is taken before the redraw and the preview. The order is highlight, then play,
        // then switch the voice in use.
        TimbreItem clone = timbreItem.clone();
        updateView(mTimbreItemList, timbreItem, true);
        play(timbreItem);
        changeTimbreUsing(clone);
    }

    @Override
    public void play(TimbreItem timbreItem) {
        super.play(timbreItem);
        // Uses the player created in onCreate to play the item's audio URL.
        mMediaPlayerManager.play(timbreItem.getAudio_url());
    }

    @Override
    public void onMoreClickInner(final TimbreItem timbreItem, View view) {
        // The item is recorded before the menu opens so the rename, delete and agent entries act
        // on it, and any running preview is stopped.
        mCurrentTimbreItem = timbreItem;
        if (mMediaPlayerManager != null) {
            mMediaPlayerManager.stop();
        }
        showContextMenuDialog(view);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMediaPlayerManager == null) {
            return;
        }
        // Stops the preview when the fragment leaves the foreground.
        mMediaPlayerManager.stop();
    }

    private void showDeleteTipsDialog() {
        final CustomAlertDialog dialog = new CustomAlertDialog(getContext()).build();
        dialog.setTitle("删除后，音色将无法恢复。")
                .setNegativeButton("取消", R.color.gray, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                })
                .setPositiveButton("确认删除", R.color.phone_code_resend, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The analytics category depends on whether the screen was opened in GLMS
                        // mode. The dialog is dismissed before the delete request is sent.
                        if (TimbreSettingsActivity.sFromGLMS) {
                            Analytics.getInstance().sendClick("createglms", "voice_delete");
                        } else {
                            Analytics.getInstance().sendClick("detail", "voice_delete");
                        }
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        deleteUserTimbre();
                    }
                })
                .show();
    }

    private void deleteUserTimbre() {
        // Without an item recorded from the menu there is nothing to delete.
        if (mCurrentTimbreItem == null) {
            return;
        }
        // The id is captured once so both callbacks log and refresh by the same voice, even if
        // mCurrentTimbreItem changes while the request is pending.
        final String modelVoiceId = mCurrentTimbreItem.getModel_voice_id();
        mTimbreDataSource.deleteUserTimbre(modelVoiceId, new AMRetrofitCallback<Object>() {
            @Override
            public void failed(int code, String msg) {
                Logger.debug(TAG, "failed to deleteUserTimbre, modelVoiceId:" + modelVoiceId + ", errorCode:" + code + ", errorMsg:" + msg);
                // On failure the list is not refetched and only a retry toast is shown.
                ToastUtils.showToastAsync("删除失败，请重试");
            }

            @Override
            public void success(Object data) {
                Logger.info(TAG, "successful to deleteUserTimbre.");
                updateDelList(modelVoiceId);
            }
        });
    }

    private void updateDelList(final String modelVoiceId) {
        mTimbreDataSource.getUserTTSList(new AMRetrofitCallback<TimbreList>() {
            @Override
            public void failed(int code, String msg) {
                Logger.error("failed to deleteUserTimbre->getUserTTSList, errorCode:" + code + ", errorMsg:" + msg);
            }

            @Override
            public void success(TimbreList data) {
                Logger.info(TAG, "successful to deleteUserTimbre->getUserTTSList. data:" + data);
                if (data == null) {
                    return;
                }
                mTimbreItemList = data.getList();
                // The agent's voice id is read before the stored item is cleared.
                String agent_model_voice_id = getAgentModelVoiceId();
                // Clearing first means that when no item is in use after the deletion, AppConfig
                // stays empty.
                AppConfig.getInstance().clearTimbreItem();
                TimbreItem usingItem = mTimbreDataSource.findUsingItem(mTimbreItemList);
                Log.d(TAG, "success: " + JsonUtils.toJson(usingItem));
                if (usingItem != null) {
                    if (TextUtils.equals(modelVoiceId, agent_model_voice_id)) {
                        setupTimbreInfoFromConsumeStatus(usingItem);
                        mTimbreStateViewModel.setTimbreItemStateValue(usingItem);
                    }
                    AppConfig.getInstance().setTimbreItem(usingItem);
                    TtsVoiceBridge.notifyVoiceIdChanged();
                }
                if (CollectionUtils.isEmpty(mTimbreItemList)) {
                    // An empty list after deletion is signalled through the view model's
                    // delete-all live data.
                    mTimbreStateViewModel.deleteAllMyTimbreMutableLiveData().setValue(true);
                }
                if (!TextUtils.equals(modelVoiceId, agent_model_voice_id)) {
                    changeDataByStatus(agent_model_voice_id);
                }
                updateView(mTimbreItemList, null, false);
            }
        });
    }

    /**
     * This only takes effect in GLMS mode with a non-empty list. Every entry is rewritten: for the
     * list [A, B, C] and the id B, the statuses become not_using, using, not_using. An id that
     * matches nothing leaves every entry not_using, and duplicate ids are all marked using.
     */
    private void changeDataByStatus(String modelVoiceId) {
        if (TimbreSettingsActivity.sFromGLMS && !CollectionUtils.isEmpty(mTimbreItemList)) {
            for (int i = 0; i < mTimbreItemList.size(); i++) {
                if (TextUtils.equals(modelVoiceId, mTimbreItemList.get(i).getModel_voice_id())) {
                    mTimbreItemList.get(i).setStatus("using");
                } else {
                    mTimbreItemList.get(i).setStatus("not_using");
                }
            }
        }
    }

    private void showEditDialog() {
        Intent intent = new Intent(getActivity(), TimbreEditActivity.class);
        // The intent is built first, but the screen does not open when no item was recorded.
        if (mCurrentTimbreItem == null) {
            Logger.debug(TAG, "failed to showEditDialog, mCurrentTimbreItem is null.");
            return;
        }
        ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(getActivity(), R.anim.slide_in_up, R.anim.slide_out_down);
        // The rename screen receives a clone and opens with a slide animation through the
        // launcher, so RESULT_OK leads to a refetch.
        intent.putExtra("param_timbre_item",mCurrentTimbreItem.clone());
        mTimbreEditActivityResultLauncher.launch(intent, options);
    }

    private void showContextMenuDialog(View view) {
        // 创建弹出窗口
        LayoutInflater inflater = getLayoutInflater();
        View popupView = inflater.inflate(R.layout.menu_layout_timbreagent_more, null);
        PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        // Immersive system UI flags are applied to the popup content.
        popupWindow.getContentView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        Drawable drawable = getResources().getDrawable(R.drawable.more_popup_window_bg);
        popupWindow.setBackgroundDrawable(drawable);


        View tvAgent = popupView.findViewById(R.id.tv_agent);
        View tvAgentDiv = popupView.findViewById(R.id.tv_agent_divider);
        // GLMS mode hides the agent entry and its divider and narrows the popup from 160dp to
        // 140dp.
        if (TimbreSettingsActivity.sFromGLMS) {
            tvAgent.setVisibility(View.GONE);
            tvAgentDiv.setVisibility(View.GONE);
            popupWindow.setWidth(ScreenUtils.dpToPx(140));
        }else{
            tvAgent.setVisibility(View.VISIBLE);
            tvAgentDiv.setVisibility(View.VISIBLE);
            popupWindow.setWidth(ScreenUtils.dpToPx(160));
        }
        // 测量弹出视图的大小
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = popupView.getMeasuredWidth();
        int height = popupView.getMeasuredHeight();
        popupWindow.setHeight(height);
        // 设置阴影
        popupWindow.setElevation(50);
        // 设置点击外部时关闭窗口
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        View tvEdit = popupView.findViewById(R.id.tv_edit);
        View tvDelete = popupView.findViewById(R.id.tv_delete);

        tvAgent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.getInstance().sendClick("detail", "voice_pair_click");
                // The agent config URL carries the voice id as a query parameter, and the id is
                // also passed as an extra with the page title. The popup is dismissed only after
                // the page starts.
                Intent intent = new Intent(getActivity(), CWebviewActivity.class);
                TimbreItem timbreItem = mCurrentTimbreItem.clone();
                if (timbreItem != null) {
                    String url = WebUrls.agentsConfigUrl();
                    url = UrlUtils.appendQueryParam(url, "voice_id", timbreItem.getModel_voice_id());
                    intent.putExtra("url", url);
                    intent.putExtra("voice_id", timbreItem.getModel_voice_id());
                    intent.putExtra("title", "我的智能体");
                    startActivity(intent);
                    popupWindow.dismiss();
                }
            }
        });
        tvEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TimbreSettingsActivity.sFromGLMS) {
                    Analytics.getInstance().sendClick("createglms", "voice_rename");
                }else{
                    Analytics.getInstance().sendClick("detail", "voice_rename");
                }
                popupWindow.dismiss();
                showEditDialog();
            }
        });
        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                showDeleteTipsDialog();
            }
        });
        // 显示弹出窗口
        popupWindow.showAsDropDown(view, view.getWidth() - ScreenUtils.dpToPx(140), 0);
    }
}
