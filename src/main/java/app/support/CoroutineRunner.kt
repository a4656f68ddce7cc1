/*
 * Starts a scoped coroutine's block on the calling thread and turns its immediate result into the
 * scope's final state. Blocks that are not a SuspendingBlock are started through
 * CoroutineIntrinsics.
 */
package app.support

import continuations.SuspendingBlock
import intrinsics.SuspendState
import jobs.FailedCompletion
import jobs.IncompleteBox
import jobs.JobStates
import scopes.ScopedCoroutine

object CoroutineRunner {
    // Runs the block in place and completes the scope with its result unless it suspended.
    @JvmStatic
    fun runCoroutine(scope: ScopedCoroutine, receiver: ScopedCoroutine, blockToRun: Function2<Any?, Any?, Any?>): Any? {
        // A throw from the block is not propagated here; it becomes a FailedCompletion that is
        // passed to completeWith like any other result.
        val result: Any? = try {
            if (blockToRun !is SuspendingBlock) {
                CoroutineIntrinsics.startCoroutineUninterceptedOrReturn(blockToRun, receiver, scope)
            } else {
                blockToRun.invoke(receiver, scope)
            }
        } catch (error: Throwable) {
            FailedCompletion(false, error)
        }
        var outcome: Any? = SuspendState.COROUTINE_SUSPENDED
        if (result !== outcome) {
            val state = scope.completeWith(result)
            // When completeWith reports waitingChildren, the suspended marker is returned. A
            // failure state rethrows its cause, an IncompleteBox is unwrapped to its inner state
            // when that is non-null, and any other state is returned as it is.
            if (state !== JobStates.waitingChildren) {
                if (state is FailedCompletion) {
                    throw state.cause
                }
                val box = state as? IncompleteBox
                val incomplete = box?.state
                if (incomplete != null) {
                    return incomplete
                }
                outcome = state
            }
        }
        return outcome
    }
}
