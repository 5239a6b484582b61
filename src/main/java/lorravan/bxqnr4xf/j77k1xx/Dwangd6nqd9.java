package lorravan.bxqnr4xf.j77k1xx;

import android.content.Context;

/** Native integrity check; a failed or throwing check terminates the process. */
public final class Dwangd6nqd9 {
    /**
     * Set after the first successful enforce. Until then, enforce asks for a full check.
     */
    private static boolean fullVerified;
    private static int checkCounter;
    static { System.loadLibrary("vpx77ei674ej9c"); }

    /**
     * A false result or any Throwable from the native call ends the process. Only success returns.
     */
    public static void enforce(Context context) {
        try {
            if (x0c5pjimaxw0g6b(context, !fullVerified)) {
                fullVerified = true;
                return;
            }
        } catch (Throwable ignored) {
            // Falls through to termination below.
        }
        terminate();
    }

    public static void pulse(Context context) {
        // Every seventh check is a full one.
        boolean full = ++checkCounter % 7 == 0;
        try {
            if (x0c5pjimaxw0g6b(context, full)) return;
        } catch (Throwable ignored) {
            // Falls through to termination below.
        }
        terminate();
    }

    public static void startWatchdog(Context context) {
        Dqwwhttbrc watchdog = new Dqwwhttbrc(context);
        Thread thread = new Thread(watchdog);
        thread.setName("gs99oue2j6mm");
        // As a daemon, the watchdog thread does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    private static void terminate() {
        // System.exit(109) follows in case killProcess returns.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(109);
    }

    private static native boolean x0c5pjimaxw0g6b(Context context, boolean full);
}
