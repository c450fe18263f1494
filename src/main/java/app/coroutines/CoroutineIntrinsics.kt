@file:JvmName("CoroutineIntrinsicsKt")

package app.coroutines

/**
 * Function form of COROUTINE_SUSPENDED for callers that need a call.
 */
fun getCoroutineSuspended(): Any = kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
