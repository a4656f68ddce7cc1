package ads.amps.bridge

/**
 * Runnable that performs one of several deferred actions, selected by [type].
 */
class ActionTask(val type: Int, val target: Any?, val payload: Any?, val extra: Any?) :
    Runnable {

    /**
     * Each branch casts target, payload and extra to the types its number expects; a mismatch
     * throws ClassCastException on the running thread.
     */
    override fun run() {
        when (type) {
            0 -> (target as AmpsPlugin).channel?.invokeMethod(payload as String, extra)
        }
    }
}
