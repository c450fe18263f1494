/*
 * Starts or resumes coroutines through their dispatcher in cancellable mode. Any exception thrown
 * while starting is reported to the completion continuation rather than to the caller.
 */
@file:OptIn(InternalCoroutinesApi::class)

package coroutines.intrinsics

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.resumeCancellableWith

internal object CoroutineStarters {

    // 以可取消方式恢复 block，失败时交给 completion
    fun resumeUnit(block: Continuation<Unit>, completion: Continuation<*>) {
        try {
            val wrapped = block.intercepted()
            wrapped.resumeCancellableWith(Result.success(Unit))
        } catch (t: Throwable) {
            completion.resumeWith(Result.failure(t))
        }
    }

    fun <R, T> startCoroutineGuarded(
        block: suspend R.() -> T,
        receiver: R,
        completion: Continuation<T>
    ) {
        try {
            // Creating the coroutine does not run the block; the intercepted resume below
            // schedules its first step.
            val unintercepted = block.createCoroutineUnintercepted(receiver, completion)
            unintercepted.intercepted().resumeCancellableWith(Result.success(Unit))
        } catch (t: Throwable) {
            completion.resumeWith(Result.failure(t))
        }
    }
}
