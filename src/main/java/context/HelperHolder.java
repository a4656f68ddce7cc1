package context;

import core.ContextRef;

import android.content.Context;

public final class HelperHolder {
    public static final HelperHolder INSTANCE;
    public ContextRef helper = null;

    static {
        HelperHolder holderLibPrivacy = new HelperHolder();
        INSTANCE = holderLibPrivacy;
        holderLibPrivacy.helper = null;
    }

    /**
     * The helper is created once, under a lock on INSTANCE. Later calls return it and ignore their
     * context. The application context is used when present, otherwise the given one.
     */
    public static ContextRef getHelper(Context context) {
        synchronized (INSTANCE) {
            if (INSTANCE.helper == null) {
                if (context.getApplicationContext() != null) {
                    context = context.getApplicationContext();
                }
                ContextRef helperPrivacy = new ContextRef();
                helperPrivacy.context = context;
                INSTANCE.helper = helperPrivacy;
            }
            return INSTANCE.helper;
        }
    }
}
