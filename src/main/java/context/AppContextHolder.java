/*
 * Holds a process-wide application context and an init flag, both null until set.
 */
package context;

import android.content.Context;

public abstract class AppContextHolder {
    public static Context appContext = null;
    public static Boolean initialized = null;
}
