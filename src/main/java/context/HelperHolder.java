/*
 * Lazily builds one shared ContextRef around the application context, falling back to the given
 * context, and returns that same ref on every later call.
 */
package context;

import core.ContextRef;

import android.content.Context;

public final class HelperHolder {
    public static final HelperHolder INSTANCE;
    public ContextRef helper = null;

    static {
        INSTANCE = new HelperHolder();
        INSTANCE.helper = null;
    }

    public static ContextRef getHelper(Context context) {
        // Locking INSTANCE stops concurrent first calls from building two refs, and later calls
        // ignore their context argument.
        synchronized (INSTANCE) {
            if (INSTANCE.helper == null) {
                if (context.getApplicationContext() != null) {
                    context = context.getApplicationContext();
                }
                ContextRef ref = new ContextRef();
                ref.context = context;
                INSTANCE.helper = ref;
            }
            return INSTANCE.helper;
        }
    }
}
