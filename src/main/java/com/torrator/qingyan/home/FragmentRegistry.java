/*
 * Static lookup from an activity's class name to a FragmentRegistry instance; entries go straight
 * into the shared registry map.
 */
package com.torrator.qingyan.home;

import android.app.Activity;


import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class FragmentRegistry  implements Serializable {
    public static final Map registry = new HashMap();

    public static FragmentRegistry findByActivity(Activity activity) {
        // Returns null when no entry exists for that activity class.
        return (FragmentRegistry) registry.get(activity.getClass().getName());
    }
}
