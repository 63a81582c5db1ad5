/*
 * Confirmation-button handler that starts the agent quota check using the owning
 * ModeSwitchClickListener's window, callback and activity.
 */
package app.ui.popup;

import android.view.View;

public class ModeSwitchNewChatListener implements View.OnClickListener {
    public final ModeSwitchClickListener owner;

    public ModeSwitchNewChatListener(ModeSwitchClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        ChatPopupHelper.reloadAgentUsage(owner.window, owner.callback, owner.activity);
    }
}
