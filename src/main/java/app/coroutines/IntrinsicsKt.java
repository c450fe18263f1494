/*
 * Lets Java code build a coroutine from a two-argument suspend lambda and its receiver, wrap a
 * continuation with the context's interceptor, and get the suspension marker. The first two
 * forward to kotlin.coroutines.intrinsics and the last to CoroutineIntrinsicsKt.
 */
package app.coroutines;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

/**
 * Static forwards to the standard library intrinsics and CoroutineIntrinsicsKt with no logic of their own.
 */
public final class IntrinsicsKt {


    @NotNull
    public static <R, T> Continuation<Unit> createCoroutineUnintercepted(@NotNull Function2<? super R, ? super Continuation<? super T>, ? extends Object> function2, R receiver, @NotNull Continuation<? super T> completion) {

        // Nothing runs yet: the lambda starts only when the returned continuation is resumed.
        return kotlin.coroutines.intrinsics.IntrinsicsKt.createCoroutineUnintercepted(function2, receiver, completion);
    }


    @NotNull
    public static <T> Continuation<T> intercepted(@NotNull Continuation<? super T> continuation) {

        return kotlin.coroutines.intrinsics.IntrinsicsKt.intercepted(continuation);
    }


    @NotNull
    public static Object getCoroutineSuspended() {
        return CoroutineIntrinsicsKt.getCoroutineSuspended();
    }
}
