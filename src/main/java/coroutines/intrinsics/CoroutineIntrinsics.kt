/*
 * Runs suspend blocks at once on the calling thread instead of dispatching them.
 * startCoroutineUndispatched installs the completion context's thread state around the block and
 * passes its value or error on to the continuation. invokeUndispatched runs a block as the body of
 * a scope coroutine and turns the outcome into a return value, the suspension marker or a thrown
 * exception.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package coroutines.intrinsics

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.RECOVER_STACK_TRACES
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.recoverFromStackFrame
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

internal object CoroutineIntrinsics {

    @Suppress("UNCHECKED_CAST")
    fun <R, T> startCoroutineUndispatched(
        block: Function2<R, Continuation<T>, Any?>,
        receiver: R,
        completion: Continuation<T>
    ) {
        val intercepted = probeCoroutineCreated(completion)
        val result = try {
            val context = completion.context
            val newValue = updateThreadContext(context, null)
            try {
                block.invoke(receiver, intercepted)
            } finally {
                // Runs in finally so the caller's thread state comes back even when the block
                // throws.
                restoreThreadContext(context, newValue)
            }
        } catch (e: Throwable) {
            intercepted.resumeWith(Result.failure(e))
            return
        }
        // COROUTINE_SUSPENDED means the block will resume the continuation itself later, so
        // resuming here as well would complete it twice.
        if (result !== COROUTINE_SUSPENDED) {
            intercepted.resumeWith(Result.success(result as T))
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T, R> invokeUndispatched(
        s: ScopeCoroutine<T>,
        receiver: R,
        block: Function2<R, Continuation<T>, Any?>
    ): Any? {
        s.initParentJob()
        val result = try {
            block.invoke(receiver, s)
        } catch (e: Throwable) {
            CompletedExceptionally(e)
        }
        if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
        val state = s.makeCompletingOnce(result)
        // Children of s are still running, so the caller must suspend instead of returning a
        // value.
        if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
        if (state is CompletedExceptionally) {
            val e = state.cause
            // When stack trace recovery is on, the exception is rebuilt with the caller's frame
            // before it is rethrown.
            val unwrapped = if (RECOVER_STACK_TRACES && s.uCont is CoroutineStackFrame) {
                recoverFromStackFrame(e, s.uCont as CoroutineStackFrame)
            } else {
                e
            }
            throw unwrapped
        }
        return state.unboxState()
    }
}
