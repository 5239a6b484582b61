/*
 * Keeps one random UUID per install in the "support" preferences and serves it from memory; id()
 * returns an empty string until initialize has run.
 */
package com.torlerel.redalert2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** A random id made once per install, kept in the app's preferences. */
final class SupportId {
    private static volatile String id = "";

    static void initialize(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("support", Context.MODE_PRIVATE);
        String value = preferences.getString("id", "");
        if (value.isEmpty()) {
            value = UUID.randomUUID().toString();
            preferences.edit().putString("id", value).apply();
        }
        id = value;
    }

    static String id() { return id; }
}
