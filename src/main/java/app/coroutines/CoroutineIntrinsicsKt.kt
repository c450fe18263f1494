package app.coroutines

/**
 * Function form of CoroutineState.COROUTINE_SUSPENDED for callers that need a call.
 */
fun getCoroutineSuspended(): Any = CoroutineState.COROUTINE_SUSPENDED
