/*
 * Starts suspend blocks at once on the caller's thread instead of dispatching them. Both functions
 * call the block with startCoroutineUninterceptedOrReturn, so a block that finishes without
 * suspending hands its value back directly. A block that suspends yields COROUTINE_SUSPENDED, and
 * its completion is resumed later. The first function reports every outcome through the completion
 * continuation. The second returns the outcome to its caller or throws it.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.coroutines

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

// Runs the block right away in the caller's thread, with the completion's thread context installed.
internal fun <R, T> (suspend R.() -> T).startCoroutineUndispatched(
    receiver: R,
    completion: Continuation<T>
) {
    val actualCompletion = probeCoroutineCreated(completion)
    val value = try {
        val context = completion.context
        // The thread context is installed only while the block runs its first, synchronous part
        // and is restored in finally, even if the block throws.
        val oldValue = updateThreadContext(context, null)
        try {
            startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (exception: Throwable) {
        actualCompletion.resumeWith(Result.failure(exception))
        // Returning here keeps the failure from also reaching the success path below.
        return
    }
    if (value !== COROUTINE_SUSPENDED) {
        // A suspended block resumes actualCompletion itself later, so only a direct value is
        // delivered here.
        actualCompletion.resumeWith(Result.success(value as T))
    }
}

// Runs the block in the scope coroutine; returns its result, or COROUTINE_SUSPENDED
// when it suspended or still waits for children.
internal fun <T, R> ScopeCoroutine<T>.startUndispatchedInScope(
    receiver: R,
    block: suspend R.() -> T
): Any? {
    val result = try {
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        // Wrapping the exception lets it pass through makeCompletingOnce like any other result, so
        // the scope's children are handled before it is rethrown.
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = makeCompletingOnce(result)
    // Children still running mean the final value is not ready, so the caller suspends.
    if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
    if (state is CompletedExceptionally) throw state.cause
    return state.unboxState()
}
