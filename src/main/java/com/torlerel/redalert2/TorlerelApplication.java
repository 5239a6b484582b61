/*
 * At process start, initializes the support id and registers an update-launch lifecycle observer
 * for all activities.
 */
package com.torlerel.redalert2;

import android.app.Application;

public class TorlerelApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        SupportId.initialize(this);
        registerActivityLifecycleCallbacks(new UpdateLaunchObserver());
    }
}
