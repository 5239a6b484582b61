package com.torlerel.redalert2;

import android.util.Log;

final class Diagnostics {
    static void record(String event) {
        // Events go to logcat at info level under the TORLEREL_RA2 tag.
        Log.i("TORLEREL_RA2", event);
    }
}
