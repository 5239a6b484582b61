package lorravan.bxqnr4xf.j77k1xx;

import android.content.Context;

/** The watchdog: until its thread ends, waits an interval and runs the periodic check. */
final class Dqwwhttbrc implements Runnable {
    private static final long INTERVAL_MS = 30_000L;
    private final Context context;

    Dqwwhttbrc(Context context) {
        this.context = context;
    }

    @Override public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
            // A failed check ends the process inside pulse.
            Dwangd6nqd9.pulse(context);
        }
    }
}
