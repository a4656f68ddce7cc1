/*
 * Builds a FailureBox around an exception, and rethrows the stored exception from any value that
 * is a FailureBox. Other values, null included, pass without effect.
 */
package app.support

import core.FailureBox

object ResultUtils {
    @JvmStatic
    fun failure(exception: Throwable): FailureBox {
        return FailureBox(exception)
    }

    @JvmStatic
    fun throwOnFailure(value: Any?) {
        if (value is FailureBox) {
            throw value.exception
        }
    }
}
