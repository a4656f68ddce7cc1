/*
 * Adds one exception as suppressed on another, and ignores a request to suppress an exception on
 * itself, which Throwable.addSuppressed rejects.
 */
package app.support

import platform.PlatformVersion
import throwables.SuppressedReflection

object ThrowableUtils {
    @JvmStatic
    fun addSuppressedException(target: Throwable, exception: Throwable) {
        if (target !== exception) {
            // A null apiLevel takes the direct call. Below 19, if the reflective method is null,
            // nothing is added.
            val apiLevel = PlatformVersion.apiLevel
            // Older platforms lack a direct addSuppressed, so it is invoked reflectively.
            if (apiLevel != null && apiLevel < 19) {
                val addSuppressedMethod = SuppressedReflection.addSuppressedMethod
                addSuppressedMethod?.invoke(target, exception)
            } else {
                target.addSuppressed(exception)
            }
        }
    }
}
