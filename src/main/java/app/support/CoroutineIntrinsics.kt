/*
 * Creates, intercepts and starts coroutines from plain two-argument functions. A block that is a
 * SuspendingBlock creates its own continuation. Any other function is wrapped in a continuation
 * type chosen by whether the completion's context is the shared EmptyTaskContext instance, checked
 * by identity.
 */
package app.support

import continuations.ContinuationInterceptable
import continuations.SuspendingBlock
import coroutine.EmptyTaskContext
import coroutine.Resumable
import intrinsics.ContextualContinuation
import intrinsics.ContinuationWrapper
import intrinsics.InterceptedContinuation
import intrinsics.UndispatchedContinuation

object CoroutineIntrinsics {
    @JvmStatic
    fun createCoroutine(blockToSuspend: Function2<Any?, Any?, Any?>, receiver: Resumable, completion: Resumable): Resumable {
        if (blockToSuspend is SuspendingBlock) {
            return blockToSuspend.create(receiver, completion)
        }
        val context = completion.context
        // The comparison is by identity, so only the EmptyTaskContext.instance object selects
        // InterceptedContinuation. Any other context object goes to ContextualContinuation with
        // that context captured.
        if (context === EmptyTaskContext.instance) {
            return InterceptedContinuation(blockToSuspend, completion, receiver)
        }
        return ContextualContinuation(completion, context, blockToSuspend, receiver)
    }

    @JvmStatic
    fun intercepted(continuation: Resumable): Resumable {
        // A continuation that is not ContinuationInterceptable, or whose intercepted() yields
        // null, comes back unchanged.
        val interceptable = continuation as? ContinuationInterceptable
        if (interceptable != null) {
            val result = interceptable.intercepted()
            if (result != null) {
                return result
            }
        }
        return continuation
    }

    @JvmStatic
    fun startCoroutineUninterceptedOrReturn(blockToSuspend: Function2<Any?, Any?, Any?>, receiver: Any?, completion: Resumable): Any? {
        val context = completion.context
        val wrapper: SuspendingBlock = if (context === EmptyTaskContext.instance) {
            UndispatchedContinuation(completion)
        } else {
            ContinuationWrapper(completion, context)
        }
        // The block's own return value is handed back unchanged, and CoroutineRunner compares it
        // with SuspendState.COROUTINE_SUSPENDED.
        return blockToSuspend.invoke(receiver, wrapper)
    }
}
