package ads.amps.bridge

/**
 * Runnable that performs one of several deferred calls, selected by [taskType].
 */
class DispatchRunnable(
    @JvmField val taskType: Int,
    @JvmField val target: Any?,
    @JvmField val argument: Any?,
) : Runnable {
    /**
     * The last two arguments are swapped here, so `argument` comes before `target` at the call
     * site. The primary constructor is used instead when the third argument is not statically a
     * String?.
     */
    constructor(taskType: Int, argument: Any?, target: String?) :
        this(taskType, target, argument)

    /**
     * Each type expects a fixed pair of runtime types. A mismatched pair throws ClassCastException
     * here, on the executing thread, not where the task was built.
     */
    override fun run() {
        when (taskType) {
            // The event name travels in `target` and the payload in `argument`, which may be null.
            0 -> AmpsPlugin.instance.dispatchCall(argument, target as String)
        }
    }
}
