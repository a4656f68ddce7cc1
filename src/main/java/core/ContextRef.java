/*
 * Any code may read, replace or null the public field; readers get whatever was assigned last.
 */
package core;

import android.content.Context;

/** Holds the context that HelperHolder hands out. */
public final class ContextRef {
    public Context context;
}
