// Stand-in for the MobTech MobLink SDK (not served): no scene can be restored without its service.
package com.mob.moblink;

import java.util.HashMap;

/** A restored scene: the app path and the parameters of the link. */
public class Scene {
    private final String path;
    private final HashMap<String, Object> params;

    public Scene(String path, HashMap<String, Object> params) {
        this.path = path;
        this.params = params;
    }

    public String getPath() {
        return path;
    }

    public HashMap<String, Object> getParams() {
        return params;
    }
}
