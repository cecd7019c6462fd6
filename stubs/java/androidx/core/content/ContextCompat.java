// Stand-in for androidx.core's ContextCompat: permission check and receiver registration by the platform.
package androidx.core.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class ContextCompat {
    public static final int RECEIVER_NOT_EXPORTED = Context.RECEIVER_NOT_EXPORTED;

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    /**
     * The flags go to the platform unchecked, unlike androidx, which throws
     * IllegalArgumentException unless exactly one of RECEIVER_EXPORTED or RECEIVER_NOT_EXPORTED is
     * set.
     */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }
}
