/*
 * Turns the home screen fragment into the news agent page. The header shows the news title, the
 * send and clear buttons are hidden, and news tags are reloaded on entry, on refresh and on a mode
 * event. Entering with a param sends it as news content and opens its detail. A mode event makes
 * news the default agent, refreshes the web view and sends any content the event carries. A global
 * history entry is parsed for a session id, which opens that session and switches to news mode
 * before the agent data is passed on.
 */
package com.torrator.qingyan.home.quaderio;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;

import app.util.StringUtils;

import com.torrator.qingyan.R;
import com.torrator.qingyan.history.HistoryEvent;
import com.torrator.qingyan.home.HomeFragment;

import org.json.JSONException;
import org.json.JSONObject;

import app.util3.Analytics;

import event.AiTypeEvent;

import app.logging.Logger;

/**
 * 新闻智能体
 */
public class NewsQuadeRioFragment extends HomeFragment {


    @Override
    public void onHandleNewsEntry(String param) {
        super.onHandleNewsEntry(param);
        loadNewsTags(true, false);
        sendNewsContent(param);
        handleNewsDetail(param);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        headerText.setText(getString(R.string.bot_details_news));
        clearIcon.setVisibility(View.VISIBLE);
        clearIcon.setImageResource(R.drawable.icon_title_avatar_default);
        sendButton.setVisibility(View.GONE);
        clearButton.setVisibility(View.GONE);
    }

    @Override
    public void onHandleNewsRefresh(String param) {
        super.onHandleNewsRefresh(param);
        sendButton.setVisibility(View.GONE);
        loadNewsTags(true, false);
    }

    @Override
    public void onMoonEvent(AiTypeEvent param) {
        // Returns when the fragment has no view, so no view field is touched before creation or
        // after destruction.
        if (getView() == null) {
            return;
        }
        // The send button is hidden before the base handler and again after it runs.
        sendButton.setVisibility(View.GONE);
        super.onMoonEvent(param);
        clearIcon.setVisibility(View.VISIBLE);
        String intentMode = param.getMode();
        defaultAgent = "news";
        pageMode = param.getPageMode();
        // The event content is stored as tempImagePath and, when not empty, is also sent as news
        // content.
        tempImagePath = param.getContent();
        headerText.setText(getString(R.string.bot_details_news));
        refreshWebView();
        if (!StringUtils.isEmptyOrNull(param.getContent())) {
            sendNewsContent(param.getContent());
        }
        isNewSessionRequested = false;
        clearButton.setVisibility(View.GONE);
        sendButton.setVisibility(View.GONE);
        inputEditText.setHint(getInputHintText());
        Analytics.getInstance().sendPerfWithValue("home", "ai_type", "news");
        loadNewsTags(true, false);
    }

    @Override
    public void onHandleGlobalHistoryEntry(String param) {
        // A missing or empty id, or a param that isn't valid JSON, skips the session switch, but
        // onAgentDataLoaded still receives the param in every case.
        try {
            JSONObject jsonObject = new JSONObject(param);
            String sessionId = jsonObject.optString("id", "");
            if (!TextUtils.isEmpty(sessionId)) {
                onHistoryEvent(new HistoryEvent("session_open", sessionId));
                onMoonEvent(new AiTypeEvent("ai_news_info", null, 3));
            }
        } catch (JSONException e) {
            Logger.error("BotNewsDetailsFragment failed to onHandleGlobalHistoryEntry. e:" + e);
        }
        onAgentDataLoaded(param);
    }
}
