package com.torrator.qingyan.home.quaderio.feature;

import android.view.View;

import androidx.fragment.app.Fragment;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Base of the chat pages (home/HomeFragment and the older home/MainFragment): a Fragment that is its
 * own click and input-focus listener and EasyPermissions callback. The page host hands it the agent's data as JSON:
 * onPageData with the page's entry data, onAgentData with the agent's data; both land in
 * onAgentDataLoaded, which the QuadeRio services call directly.
 */
public abstract class BaseHomeFragment extends Fragment
        implements View.OnClickListener, View.OnFocusChangeListener, EasyPermissions.PermissionCallbacks {

    @Override
    public void onClick(View view) {
    }

    /** Entry data of the page (JSON) from its host. */
    public void onPageData(String data) {
    }

    /** The agent's data (JSON) for this page. */
    public void onAgentData(String json) {
    }

    /**
     * Agent data handed over by a QuadeRio service or the page host: the page first takes it as its
     * current agent (onAgentParsed), then handles it (onAgentData).
     */
    public void onAgentDataLoaded(String json) {
        onAgentParsed(json);
        onAgentData(json);
    }

    /** The agent the page shows, from its data (JSON). */
    public void onAgentParsed(String json) {
    }
}
