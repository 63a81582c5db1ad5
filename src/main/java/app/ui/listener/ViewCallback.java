/*
 * Callback that is handed the View that was clicked.
 */
package app.ui.listener;

import android.view.View;

public interface ViewCallback {

    void onViewClicked(View view);
}
