/*
 * Lets the user pick a text-to-speech voice from a list and hear that voice say its greeting.
 * Tapping an item saves its name to AppConfig, stops any current playback, and plays the greeting
 * through VolcengineTtsManager. The list is then rebuilt from TTSVoiceTypeDataSource with
 * isSelectClick true. The TTS state listener rebuilds it with false once playback completes or
 * fails. The manager is created in onCreate and released in onDestroy.
 */
package com.torrator.qingyan.setting;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ScreenUtils;
import app.util.UuidUtils;
import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.Analytics;
import app.util3.WindowUtils;
import tts.VolcengineTtsManager;

import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.tts.TTSData;
import com.torrator.qingyan.bean.tts.VoiceType;
import com.torrator.qingyan.bean.voicecall.VoiceCallTtsData;
import com.torrator.qingyan.network.datasource.TTSVoiceTypeDataSource;

import adapter.VoiceTypeAdapter;
import player.TtsStateListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VoiceTypeSettingActivity extends BaseActivity {
    private ImageView mIvBack;
    private VolcengineTtsManager mVolcengineTTSManager;
    private RecyclerView mRecyclerView;
    private VoiceTypeAdapter mAdapter;
    private VoiceType mVoiceType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        WindowUtils.hideNavigationBar(this.getWindow());
        super.onCreate(savedInstanceState);
        WindowUtils.setStatusBarColor(this, R.color.background_gray);

        setContentView(R.layout.activity_voice_type_setting);

        mVolcengineTTSManager = new VolcengineTtsManager();
        mVolcengineTTSManager.init("");

        initView();
        initListener();
        // Starts with the list built for the not-playing state.
        updateView(false);
    }

    private void initView() {
        mIvBack = findViewById(R.id.iv_back);
        mRecyclerView = findViewById(R.id.rv_voice_type_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        // 40dp turned into pixels; BottomOffsetDecoration applies it only below the last row.
        int itemBottomHeight = ScreenUtils.dp2px(AppContext.getInstance().getContext(), 40f);
        BottomOffsetDecoration mDivider = new BottomOffsetDecoration(itemBottomHeight);
        mRecyclerView.addItemDecoration(mDivider);

        mAdapter = new VoiceTypeAdapter();
        mRecyclerView.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener(voiceType -> {
            if (voiceType == null) {
                return;
            }
            mVoiceType = voiceType;

            AppConfig.getInstance().saveVoiceType(AppContext.getInstance().getContext(), mVoiceType.getShowName());
            // Stops earlier playback first so the greetings of successive picks do not overlap.
            mVolcengineTTSManager.stop();
            // One fresh UUID is used as the message id in both the TTSData and the
            // VoiceCallTtsData.
            String ttsMsgId = UuidUtils.generateUuid();
            TTSData playBackTtsData = new TTSData(ttsMsgId, voiceType.getSayHello());
            VoiceCallTtsData voiceCallTtsData = new VoiceCallTtsData("finish", voiceType.getSayHello(),
                    ttsMsgId, 3, "", "");
            playBackTtsData.setVoiceCallTtsData(voiceCallTtsData);
            mVolcengineTTSManager.play(playBackTtsData, false);
            // The list is shown in its playing state until the state listener reports the end of
            // playback.
            updateView(true);

            Map map = new HashMap<String, Object>();
            map.put("ctvl", mVoiceType.getShowName());
            map.put("ct", "voice_select");
            // 声音选择
            Analytics.getInstance().sendClickWithParams("gerenye", map);

        });
    }

    private void initListener() {
        mIvBack.setOnClickListener(v -> {
            finish();
        });
        mVolcengineTTSManager.registerTTSStateListener(new TtsStateListener() {
            @Override
            public void onStateResult(TTSData ttsStateData) {
                if (ttsStateData == null) {
                    return;
                }
                // Completion and failure both end playback, so either one returns the list to its
                // not-playing state.
                boolean isPlayFinish = ttsStateData.isCompleted() || ttsStateData.isFailed();
                if (isPlayFinish) {
                    updateView(false);
                }
            }
        });
    }

    /**
     * Null or empty lists from the data source are skipped, so the adapter keeps the list it
     * already had.
     */
    private void updateView(boolean isSelectClick) {
        List<VoiceType> voiceTypeList = TTSVoiceTypeDataSource.INSTANCE.generateTTSVoiceTypeItems(isSelectClick);
        if (voiceTypeList == null) {
            return;
        }
        if (voiceTypeList.size() == 0) {
            return;
        }
        mAdapter.updateList(voiceTypeList);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers the case where onDestroy runs after the manager has already been
        // released.
        if (mVolcengineTTSManager == null) {
            return;
        }
        mVolcengineTTSManager.release();
        mVolcengineTTSManager = null;
    }

    public static class BottomOffsetDecoration extends RecyclerView.ItemDecoration {

        private int bottomOffset;

        public BottomOffsetDecoration(int bottomOffset) {
            this.bottomOffset = bottomOffset;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Only the row at adapter position itemCount - 1 gets the gap; e.g. with 5 items,
            // position 4 gets bottomOffset and positions 0–3 get 0. The else branch explicitly
            // sets 0 for every other row.
            if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
                outRect.bottom = bottomOffset;
            } else {
                outRect.bottom = 0;
            }
        }
    }

}
