// Stand-in for the MobTech MobLink SDK (not served): no scene can be restored without its service.
package com.mob.moblink;

/** An activity that a restored scene is handed to. */
public interface SceneRestorable {
    void onReturnSceneData(Scene scene);
}
