/*
 * No-op click listener; the mode-switch dialog's cancel button uses it.
 */
package com.torrator.qingyan.home;

import android.view.View;

public class EmptyClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
    }
}
