// Stand-in for the MobTech MobLink SDK (not served): no scene can be restored without its service.
package com.mob.moblink;

import android.app.Activity;
import android.content.Intent;

public final class MobLink {
    private MobLink() {
    }

    /**
     * Looks for a scene behind a new intent. Scene data lives on the MobLink service, which is not
     * reachable from here, so no scene is returned to the activity.
     */
    public static void updateNewIntent(Intent intent, Activity activity) {
    }
}
