/*
 * Adapts the shared home chat screen to a single-agent mode driven by agent config strings and
 * AiTypeEvent objects. Agent start and agent info both lead into onMoonEvent. It records the page
 * mode and content, and pushes the content to the chat when the event has no extra. In mode 2 it
 * reads the content as an AiuCardInfo JSON card to fill the header title and round avatar. A
 * non-zero role id then starts a role lookup. AiuRoleEvent replies posted on EventBus while the
 * fragment is resumed reveal the header icon.
 */
package com.torrator.qingyan.home.quaderio;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.torrator.qingyan.R;
import com.torrator.qingyan.community.AiuCardInfo;
import com.torrator.qingyan.community.AiuRoleUtils;
import com.torrator.qingyan.home.HomeFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import app.util3.Analytics;

import event.AiTypeEvent;
import event.AiuRoleEvent;

import app.logging.Logger;

public class AIUQuadeRioFragment extends HomeFragment {

    @Override
    public void onAgentStart(String agentConfig) {
        // After the base class handles the start, the raw config is sent as chat content. It is
        // then routed through onAgentInfoReceived, so the header is built from the same string.
        super.onAgentStart(agentConfig);
        sendAiuContent(agentConfig);
        onAgentInfoReceived(agentConfig);
    }

    @Override
    public void onAgentInfoReceived(String agentConfig) {
        super.onAgentInfoReceived(agentConfig);
        try {
            // The parse only checks that the config is valid JSON. On failure entryPoint is
            // cleared and no AiTypeEvent is raised, but onAgentDataLoaded below still runs.
            JSONObject data = new JSONObject(agentConfig);
            onMoonEvent(new AiTypeEvent("ai_type_info", agentConfig, 2));
        } catch (JSONException e) {
            entryPoint = "";
            Logger.e("BotAIUDetailsFragment failed to onHandleGlobalHistoryEntry. e:" + e);
        }
        onAgentDataLoaded(agentConfig);
    }

    @Override
    public void onAgentCleared(String agentConfig) {
        super.onAgentCleared(agentConfig);
        focusInputDelayed();
    }

    @Override
    public void onUpdateTitleView(String agentConfig) {
        super.onUpdateTitleView(agentConfig);
        try {
            JSONObject headerConfig = new JSONObject(agentConfig);
            // optInt yields 0 when role_id is missing, and this lookup still runs with that 0,
            // whereas onMoonEvent skips role id 0.
            int roleId = headerConfig.optInt("role_id");
            AiuRoleUtils.getRoleInfo(getActivity(), roleId);
        } catch (JSONException e) {
            Logger.e("BotAIUDetailsFragment failed to onUpdateTitleView. e:" + e);
        }
    }

    /**
     * Runs on the main thread because it touches views. The assignment inside the condition stores
     * the event data into roleInfo whenever the action matches, even a null payload. Only a
     * non-null payload shows the header icon and refreshes the image button.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAiuRoleDetailEvent(AiuRoleEvent event) {
        if (TextUtils.equals(event.getAction(), "aiu_role_detail_info") && (roleInfo = event.getData()) != null) {
            clearIcon.setVisibility(View.VISIBLE);
            updateImageButtonVisibility();
        }
    }

    @Override
    public void onMoonEvent(AiTypeEvent event) {
        // Returns before the base class when the view is gone, since every step below writes to
        // views.
        if (getView() == null) {
            return;
        }
        super.onMoonEvent(event);
        isNewSessionRequested = false;
        pageMode = event.getType();
        tempImagePath = event.getContent();
        defaultAgent = "aiu";
        refreshWebView();
        // Content is pushed to the chat only for events whose extra string is empty or null.
        if (TextUtils.isEmpty(event.getExtra())) {
            sendAiuContent(event.getContent());
        }
        AiuCardInfo aiuCardInfo = null;
        // Only mode 2 with non-empty content is parsed as a card; malformed JSON is caught and
        // leaves aiuCardInfo null, so the header keeps its state. E.g. content
        // {"title":"Tutor","role_id":7} sets the title "Tutor" and looks up role 7.
        if (pageMode == 2 && !TextUtils.isEmpty(tempImagePath)) {
            try {
                Gson gson = new Gson();
                aiuCardInfo =gson.fromJson(tempImagePath, AiuCardInfo.class);
                if (aiuCardInfo != null && !TextUtils.isEmpty(aiuCardInfo.title)) {
                    isNewSessionRequested = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (aiuCardInfo!=null) {
            headerText.setText(aiuCardInfo.title);
            clearIcon.setVisibility(View.VISIBLE);
            // Glide shows the default avatar while loading and the failure avatar if the load
            // fails, both cropped to a circle in the header icon.
            Glide.with(getContext())
                    .load(aiuCardInfo.avatar)
                    .placeholder(R.drawable.icon_title_avatar_default)
                    .error(R.drawable.icon_title_avatar_fail_default)
                    .apply(RequestOptions.circleCropTransform())
                    .into(clearIcon);
        }
        if (aiuCardInfo!=null && aiuCardInfo.role_id!=0) {
            AiuRoleUtils.getRoleInfo(getActivity(), aiuCardInfo.role_id);
        }
        agentView.setVisibility(View.GONE);
        focusInputDelayed();
        inputEditText.setHint(getInputHintText());

        Analytics.getInstance().sendPerfWithValue("home", "ai_type", "aiu");
        updateImageButtonVisibility();
    }



    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register call in onResume, so role events are handled only while the
        // fragment is resumed; events posted while it is paused are not received here.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The header icon, add button and agent panel start hidden; onMoonEvent or a role reply
        // shows the header icon later.
        clearIcon.setVisibility(View.GONE);
        iconAdd.setVisibility(View.GONE);
        agentView.setVisibility(View.GONE);
    }
}
