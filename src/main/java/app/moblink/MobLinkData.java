package app.moblink;

import com.mob.moblink.Scene;

import java.util.HashMap;
import java.util.Map;

import app.util3.JsonUtils;

/**
 * The parameters of a MobLink scene (a link that opened the app), as text: RouterActivity and
 * HomePagerActivity route them like JMLink parameters and report them as JSON.
 */
public class MobLinkData {
    public final Map<String, String> params;

    public MobLinkData(Map<String, String> params) {
        this.params = params;
    }

    /** A null scene or scene without parameters gives empty parameters. */
    public static MobLinkData fromScene(Scene scene) {
        Map<String, String> params = new HashMap<>();
        if (scene != null && scene.getParams() != null) {
            for (Map.Entry<String, Object> entry : scene.getParams().entrySet()) {
                params.put(entry.getKey(), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
            }
        }
        return new MobLinkData(params);
    }

    public String toJsonString() {
        return JsonUtils.toJson(params);
    }
}
