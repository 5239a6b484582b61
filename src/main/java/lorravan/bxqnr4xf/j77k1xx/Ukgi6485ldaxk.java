package lorravan.bxqnr4xf.j77k1xx;

import android.content.Context;

import com.torlerel.redalert2.TorlerelApplication;

/** Runs the integrity check before the application context is attached. */
public final class Ukgi6485ldaxk extends TorlerelApplication {
    @Override protected void attachBaseContext(Context base) {
        // This runs before super.attachBaseContext, so a failed check ends the process before the
        // parent class gets the context.
        Dwangd6nqd9.enforce(base);
        super.attachBaseContext(base);
    }

    @Override public void onCreate() {
        super.onCreate();
        Dwangd6nqd9.startWatchdog(this);
    }
}
