/*
 * Runs one update check each time the app comes to the foreground and shows a dialog offering the
 * update on whichever activity is resumed. The started counter detects the move from no started
 * activities to one, and launch numbers each such session so late results from an older one are
 * ignored. A found version waits in pendingVersion until both it and a resumed activity in current
 * exist, whichever comes second triggers show, and the dialog appears once.
 */
package com.torlerel.redalert2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.Locale;

final class UpdateLaunchObserver implements Application.ActivityLifecycleCallbacks {
    private int started;
    private int launch;
    private WeakReference<Activity> current = new WeakReference<>(null);
    private String pendingVersion;

    @Override
    public void onActivityCreated(Activity activity, Bundle state) {}

    @Override
    public void onActivityStarted(Activity activity) {
        // started counts activities between start and stop, so only the 0 to 1 step checks; moving
        // between activities of the running app does not.
        if (started++ != 0) return;
        int id = ++launch;
        // Drops a version from an earlier session that never found an activity to show on.
        pendingVersion = null;
        try {
            Updates.check(new GameConfig(activity), version -> activity.runOnUiThread(() -> {
                // Drop results from an earlier foreground session or after the app went to background.
                if (id != launch || started == 0) return;
                pendingVersion = version;
                show();
            }));
        } catch (Exception exception) {
            // An exception from building the config or starting the check is recorded under the
            // same tag as a disabled check.
            Diagnostics.record("updates_unconfigured");
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // A weak reference keeps this observer from holding a destroyed activity alive.
        current = new WeakReference<>(activity);
        show();
    }

    private void show() {
        Activity activity = current.get();
        if (pendingVersion == null || activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        String version = pendingVersion;
        // Cleared before building the dialog, so a later resume does not show it again.
        pendingVersion = null;
        boolean russian = GameLanguage.resolve(
                activity.getSharedPreferences("launcher", Context.MODE_PRIVATE).getString("language", "auto"),
                Locale.getDefault()).equals("ru");
        if (activity instanceof LauncherActivity) ((LauncherActivity) activity).pauseForUpdate();
        new AlertDialog.Builder(activity)
                .setTitle(russian ? "Есть обновление" : "Update available")
                .setMessage(version)
                .setPositiveButton(russian ? "Открыть страницу" : "Open page", (dialog, button) -> activity.startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/games/15703-red-alert-2.html#updatelink"))))
                .setNegativeButton(russian ? "Позже" : "Later", null)
                .show();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // A result that arrives while no activity is resumed stays pending until the next
        // onActivityResumed.
        if (current.get() == activity) current.clear();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Clamped so an unmatched stop cannot push the count below zero and block later checks.
        started = Math.max(0, started - 1);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle state) {}

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (current.get() == activity) current.clear();
    }
}
