@file:OptIn(InternalCoroutinesApi::class)

package app.coroutines

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith

// Reports the failure to the continuation and then rethrows it.
private fun resumeWithExceptionSafely(
    cont: Continuation<*>,
    exception: Throwable
) {
    cont.resumeWith(Result.failure(exception))
    throw exception
}

/**
 * Resumes an already created coroutine in a cancellable way.
 * [completion] receives the failure if interception throws.
 */
fun Continuation<Unit>.startCoroutineCancellable(completion: Continuation<*>) =
    runSafely(completion) {
        // Resumes through the context's interceptor. If the job is already cancelled, the
        // continuation resumes with cancellation instead.
        intercepted().resumeCancellableWith(Result.success(Unit))
    }

internal fun <R, T> (suspend (R) -> T).startCoroutineCancellable(
    receiver: R,
    completion: Continuation<T>,
    onCancellation: ((cause: Throwable) -> Unit)? = null
) =
    runSafely(completion) {
        // Creates the coroutine without interception and then wraps it with the dispatcher.
        // onCancellation runs if cancellation drops the resume.
        createCoroutineUnintercepted(receiver, completion).intercepted().resumeCancellableWith(Result.success(Unit), onCancellation)
    }

/**
 * Any throwable from block, including failures during interception or dispatch, goes to completion
 * first and is then rethrown.
 */
private inline fun runSafely(completion: Continuation<*>, block: () -> Unit) {
    try {
        block()
    } catch (e: Throwable) {
        resumeWithExceptionSafely(completion, e)
    }
}
