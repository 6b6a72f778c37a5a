// Stand-in for the AppsFlyer attribution SDK's entry class (obfuscated com.appsflyer.f), as the app calls it.
package com.appsflyer;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class f {
    private static final f instance = new f();
    /** The launches reported for attribution, by activity class name. */
    private final List<String> launches = new ArrayList<>();

    public static f c() {
        return instance;
    }

    /** Reports an app launch from the given activity. */
    public synchronized void a(Activity activity) {
        launches.add(activity.getClass().getName());
    }
}
