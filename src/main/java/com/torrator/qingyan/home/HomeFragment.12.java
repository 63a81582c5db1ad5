package com.torrator.qingyan.home;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;
import com.torrator.qingyan.PhotoRequestFragment;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.CaptureQuestionOutputData;
import com.torrator.qingyan.bean.OnceCaptureOutputData;
import com.torrator.qingyan.core.widget.photoview.preview.ImagePreviewBuilder;
import com.torrator.qingyan.home.component.FileOperateLayout;
import com.torrator.qingyan.home.quaderio.feature.BaseHomeFragment;
import com.torrator.qingyan.view.HorizontalRecyclerView;
import com.torrator.qingyan.voice.KeyboardLayout;

import adapter.ImageUploadAdapter;
import adapter.ChatListAdapter;

import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import app.util3.AgentTypeChecker;
import app.util3.JsonUtils;
import app.util3.ThemeUtils;

import file.FileHelper;

import app.logging.Logger;

import chat.upload.InputController;
import chat.upload.UploadFileManager;

public abstract class HomeFragment extends BaseHomeFragment {
    public final int requestCode;
    public RelativeLayout containerLayout;
    public View rootView;
    public ImageView inputBackgroundView;
    public ImageView photoSelectView;
    public TextView subscribeView;
    public ImagePreviewBuilder imagePreviewBuilder;
    public ActivityResultLauncher officeLauncher,
            searchLauncher,
            pickMediaLauncher,
            aboutLauncher,
            detailLauncher,
            ttsSettingLauncher,
            voiceSettingLauncher,
            recordSettingLauncher,
            photoTipLauncher,
            dressUpLauncher,
            voicePageLauncher;
    public Uri photoUri;
    public FileHelper topAdapter, recommendAdapter;
    public ImageUploadAdapter imageUploadAdapter;
    public KeyboardLayout keyboardLayout;
    public FileOperateLayout fileOperateLayout;
    public ActivityResultLauncher agentSettingLauncher;
    public ActivityResultLauncher filePickerLauncher;
    public UploadFileManager uploadFileManager;
    public InputController inputController;
    public ChatListAdapter historyChatAdapter, chatListAdapter;
    public String extraArgument, inputHint, agentId;
    public View bottomView;
    public PhotoRequestFragment photoRequestFragment;
    public int selectedIndex;
    public final String sessionKey;
    public HashMap extraParams;
    public String assistantId;
    public int assistantIndex;
    public boolean voiceServiceStarted;

    // Action that is cleared once the photo search result has been sent
    public String pendingAction;

    public ImageView showBottomView;
    public LinearLayout stopLayout, contentLayout, extraLayout;
    public HorizontalRecyclerView horizontalRecyclerView;
    public TextView titleView;
    public PopupWindow popupWindow;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.d("HomeFragment ", "当前暗黑模式: " + ThemeUtils.isDarkMode(getActivity()));
        // Both early returns skip all re-styling below, and also refreshEmptyView,
        // updateInputTextColor and the super call, so no state is refreshed for these screens.
        if (hasSubscribeTag()) {
            return;
        }
        if (AgentTypeChecker.isSpecialAgent(getAgentId2())) {
            return;
        }
        // Views keep drawables and colors resolved under the old configuration, so each one is set
        // again here to pick up resources for the current day/night mode.
        inputBackgroundView.setImageResource(R.drawable.icon_input_bg_new);
        horizontalRecyclerView.setBackgroundColor(getResources().getColor(R.color.background));
        bottomView.setBackgroundColor(getResources().getColor(R.color.background));
        ((ImageView) rootView.findViewById(R.id.iv_phone_album)).setImageResource(R.drawable.ic_photo_album);
        ((ImageView) rootView.findViewById(R.id.iv_take_photo)).setImageResource(R.drawable.ic_take_photo);
        ((ImageView) rootView.findViewById(R.id.iv_file_upload_btn)).setImageResource(R.drawable.ic_file_upload);
        ((ImageView) rootView.findViewById(R.id.iv_cloud_knowledge_btn)).setImageResource(R.drawable.ic_cloud_btn);
        ((ImageView) rootView.findViewById(R.id.iv_file_wx_upload_btn)).setImageResource(R.drawable.ic_file_wx_upload);
        ((ImageView) rootView.findViewById(R.id.tv_send_btn)).setImageResource(R.drawable.ic_input_send);
        rootView.findViewById(R.id.coordinatorLayout)
                .setBackgroundColor(getResources().getColor(R.color.background));
        rootView.findViewById(R.id.layout_home_root).setBackgroundColor(getResources().getColor(
                R.color.background));
        keyboardLayout.setBackgroundColor(getResources().getColor(R.color.background));
        ((ImageView) rootView.findViewById(R.id.iv_text)).setImageResource(R.drawable.ic_input);
        ((ImageView) rootView.findViewById(R.id.iv_voice)).setImageResource(R.drawable.ic_voice_btn);
        photoSelectView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_show_photo_select));
        subscribeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        subscribeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_news_subscribe, 0, 0, 0);
        subscribeView.setBackgroundResource(R.drawable.btn_send_circle_enble_bg);
        subscribeView.setBackgroundResource(R.drawable.shape_news_subscribe_bg);
        fileOperateLayout.setBackgroundColor(getResources().getColor(R.color.background));
        // stopLayout and showBottomView may still be null here, so they are styled only when
        // present.
        if (stopLayout != null) {
            stopLayout.setBackgroundDrawable(ContextCompat.getDrawable(getContext(),
                    R.drawable.chat_stop_bg));
        }
        if (showBottomView != null) {
            showBottomView.setImageDrawable(ContextCompat.getDrawable(getContext(),
                    R.drawable.icon_chat_show_bottom));
        }
        ((ImageView) rootView.findViewById(R.id.iv_more)).setImageResource(R.drawable.icon_more);
        // Adapters are notified so their already bound rows rebind with the new theme resources;
        // any null adapter is skipped.
        if (topAdapter != null) {
            topAdapter.notifyDataSetChanged();
        }
        if (chatListAdapter != null) {
            chatListAdapter.notifyDataSetChanged();
        }
        if (historyChatAdapter != null) {
            historyChatAdapter.notifyDataSetChanged();
        }
        if (recommendAdapter != null) {
            recommendAdapter.notifyDataSetChanged();
        }
        // The upload list is notified only when it holds at least one item.
        if (uploadFileManager != null && (!uploadFileManager.getAllData2().isEmpty()))
            uploadFileManager.getAdapter().notifyDataSetChanged();
        if (imageUploadAdapter != null) imageUploadAdapter.notifyDataSetChanged();

        // An open popup was drawn with the old resources; it is dismissed and the field cleared
        // rather than re-styled.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }

        refreshEmptyView();
        updateInputTextColor();
        // The base class handles the configuration only after this class has refreshed its own
        // views.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are parsed first, before anything that uses the values they set.
        parseArgument();
        photoRequestFragment = PhotoRequestFragment.Companion.create(this);
        photoRequestFragment.setListener(new PhotoRequestFragment.CaptureCallback() {
            // agentId is read each time the callback runs, so a later change to the field is
            // picked up.
            @Override
            public String getAgentId() {
                return agentId;
            }

            @Override
            public void onCaptureResult(OnceCaptureOutputData data, String query) {
                try {
                    // The single capture result is wrapped in a one-element mutable list.
                    CaptureQuestionOutputData searchPhoto = new CaptureQuestionOutputData("",
                            true, query,
                            agentId,
                            new ArrayList<>(Arrays.asList(data)));
                    String json = JsonUtils.toJson(searchPhoto);
                    callWebEvent("searchPhoto", json);
                    // pendingAction is cleared only when it equals "mainchat_photo"; any other
                    // value is kept.
                    if (TextUtils.equals(pendingAction, "mainchat_photo")) {
                        pendingAction = "";
                    }
                    forwardResetSearch(HomeFragment.this);
                } catch (Exception e) {
                    Logger.e("HomeFragment ", "construct search photo failed", e);
                }
            }

            @Override
            public void onImageUriResult(Uri uri) {
                // The uri is stored before routing, whichever branch handles it.
                photoUri = uri;
                if (isInputImageEnabled()) {
                    onImageUri(HomeFragment.this, uri);
                } else {
                    // Without direct input-image handling, the photo goes down the same path as a
                    // one-item media pick.
                    addPickedMedia(new ArrayList<>(Collections.singletonList(uri)));
                }
            }
        });
        // Result launchers are all registered in onCreate, because the Activity Result API allows
        // registration only before the fragment reaches STARTED.
        voiceSettingLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onVoiceSettingResult(this, result));

        recordSettingLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onRecordSettingResult(this, result));

        ttsSettingLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onTtsSettingResult(this, result));

        photoTipLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onPhotoTipResult(this, result));

        dressUpLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onDressUpResult(this, result));

        agentSettingLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onAgentSettingResult(this, result));

        voicePageLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onVoicePageResult(this, result));

        // The manager must exist before registerPicker, since filePickerLauncher is the launcher
        // it returns.
        uploadFileManager = new UploadFileManager(getActivity());
        filePickerLauncher = uploadFileManager.registerPicker(this);
        inputController = new InputController(this);
        inputController.init();
        officeLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onOfficeResult(result));
        inputHint = getString(R.string.input_hint_text);
        aboutLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onAboutResult(this, result));

        searchLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onSearchResult(this, result));

        // At most one item when images go straight into the input, else up to ten
        pickMediaLauncher = registerForActivityResult(
                new ActivityResultContracts.PickMultipleVisualMedia(isInputImageEnabled() ? 1 : 10),
                list -> onMediaPicked(this, list)
        );

        // detailLauncher hands each result to onDetailResult.
        detailLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onDetailResult(this, result)
        );
    }
}
