/*
 * Keeps a weak Activity reference that callers can read without holding the activity alive, and
 * runs Runnables on the main thread.
 */
package app.support

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference

object ActivityHolder {
    @JvmField
    var activityRef: WeakReference<Activity>? = null

    @JvmStatic
    fun getActivity(): Activity? {
        return activityRef?.get()
    }

    @JvmStatic
    fun runOnMainThread(runnable: Runnable) {
        try {
            // On the main thread the runnable runs synchronously; from any other thread it is
            // posted and runs later.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                runnable.run()
                return
            }
            Handler(Looper.getMainLooper()).post(runnable)
        } catch (error: Exception) {
            error.printStackTrace()
        }
    }
}
