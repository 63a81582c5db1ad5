/*
 * Reuses the home screen fragment as a collection details page. It hides the agent container,
 * header, subtitle, clear controls and mask, and shows the collect details title in the keyboard
 * hint view instead. That hide-and-title step runs after view creation, after a pending request is
 * cancelled and on each title update, each time after the base-class call. The agent container is
 * also hidden again on every resume. Opening a collection resets the title and sends a
 * showCollection web event with the collection id, while opening an item launches
 * ChatPagerActivity with the item data.
 */
package com.torrator.qingyan.home.quaderio;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import app.util.StringUtils;

import com.torrator.qingyan.R;
import com.torrator.qingyan.home.HomeFragment;
import com.torrator.qingyan.homepager.ChatPagerActivity;

import app.util3.Analytics;

import app.logging.Logger;

/**
 * 收藏详情
 */
public class FavoriteQuadeRioFragment extends HomeFragment {


    /**
     * Clears aiuSending before calling the web side. It strips special spaces from the param with
     * StringUtils, sends the result as the collection id, and then records a showCollection_send
     * click.
     */
    public final void sendShowCollection(String param) {
        Logger.info("BotCollectDetailsFragment sendShowCollection: " + param);
        aiuSending = false;
        String collectId = StringUtils.removeSpecialSpaces(param);
        callWebEvent("showCollection", collectId);
        Analytics.getInstance().sendClick("shuru", "showCollection_send");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        agentContainer.setVisibility(View.GONE);
        headerText.setVisibility(View.GONE);
        subTitleText.setVisibility(View.GONE);
        keyboardHintView.setVisibility(View.VISIBLE);
        keyboardHintView.setText(getString(R.string.bot_collect_details_title));
        clearButton.setVisibility(View.GONE);
        clearIcon.setVisibility(View.GONE);
        maskView.setVisibility(View.GONE);
    }


    @Override
    public void onCollectionEntry(String param) {
        // The base handler runs first, then the title is reset, then the collection request goes
        // out.
        super.onCollectionEntry(param);
        onUpdateTitleView(param);
        sendShowCollection(param);
    }

    @Override
    public void onUpdateTitleView(String param){
        headerText.setVisibility(View.GONE);
        subTitleText.setVisibility(View.GONE);
        clearButton.setVisibility(View.GONE);
        clearIcon.setVisibility(View.GONE);
        keyboardHintView.setVisibility(View.VISIBLE);
        keyboardHintView.setText(getString(R.string.bot_collect_details_title));
    }

    @Override
    public void cancelPendingRequest(){
        super.cancelPendingRequest();
        agentContainer.setVisibility(View.GONE);
        headerText.setVisibility(View.GONE);
        subTitleText.setVisibility(View.GONE);
        clearIcon.setVisibility(View.GONE);
        clearButton.setVisibility(View.GONE);
        keyboardHintView.setVisibility(View.VISIBLE);
        keyboardHintView.setText(getString(R.string.bot_collect_details_title));
        maskView.setVisibility(View.GONE);
    }

    @Override
    public void onHandleCollectionToDetail(String param) {
        Logger.info("BotCollectDetailsFragment onHandleCollectionToDetail called. param:" + param);
        Intent intent = new Intent(getActivity(), ChatPagerActivity.class);
        intent.putExtra("bot_key", "from_collect_details_to_bot");
        intent.putExtra("bot_data", param);
        startActivity(intent);
    }

    @Override
    public void enterShareMode() {
        // Runs the base share-mode switch first, then swaps the hint text to the share title and
        // keeps the agent container and mask hidden.
        super.enterShareMode();
        keyboardHintView.setText(getString(R.string.share_collect_title));
        agentContainer.setVisibility(View.GONE);
        maskView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // The exit click is recorded only for the back button, after the base class has handled
        // the click.
        super.onClick(v);
        if (v.getId() == R.id.ll_back_btn) {
            Analytics.getInstance().sendClick("collect", "my_collect_exit");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        agentContainer.setVisibility(View.GONE);
    }

}
