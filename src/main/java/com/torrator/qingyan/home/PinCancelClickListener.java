/*
 * Click handler whose only action is sending the "pin_cancel_no" click event in the "detail"
 * category to analytics.
 */
package com.torrator.qingyan.home;

import android.view.View;

import app.util3.Analytics;

public class PinCancelClickListener implements View.OnClickListener{
    public final HomeFragment homeFragment;

    public PinCancelClickListener(HomeFragment homeFragment) {
        this.homeFragment = homeFragment;
    }

    @Override
    public void onClick(View v) {
        Analytics.getInstance().sendClick("detail", "pin_cancel_no");
    }
}
