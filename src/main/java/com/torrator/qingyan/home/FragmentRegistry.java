package com.torrator.qingyan.home;

import android.app.Activity;

import androidx.appcompat.app.k_2;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class FragmentRegistry  implements Serializable {
    public static final Map registry = new HashMap();

    public static FragmentRegistry findByActivity(Activity activity) {
        k_2.a(registry.get(activity.getClass().getName()));
        return null;
    }
}
