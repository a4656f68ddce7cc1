/*
 * Gives the code one shared Handler bound to the main looper, used to post work to the UI thread.
 */
package ads.amps.bridge;

import android.os.Handler;
import android.os.Looper;

public abstract class MainThread {
    static final public Handler mainHandler = new Handler(Looper.getMainLooper());
}
