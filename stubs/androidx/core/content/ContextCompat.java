// Stand-in for androidx.core's ContextCompat: androidx.core is not served by the registries here.
// It holds only the one member this project calls, and makes the real platform call.
package androidx.core.content;

import android.content.Context;
import android.content.Intent;

public final class ContextCompat {
    private ContextCompat() {}

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
