package app.coroutine;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

public abstract class CoroutinesKt {
    private static final void resumeWithException(Continuation continuation, Throwable th) {
        Result.Companion companion = Result.Companion;
        // The failure goes to the continuation first. It is then rethrown, so both the waiter and
        // this caller see th.
        continuation.resumeWith(ResultKt.createFailure(th));
        throw sneakyThrow(th);
    }

    /**
     * Any failure while resuming is reported to continuation2, not to continuation.
     */
    public static final void resumeWithUnit(Continuation continuation, Continuation continuation2) {
        try {
            Continuation continuation_c = IntrinsicsKt.intercepted(continuation);
            Result.Companion companion = Result.Companion;
            DispatchedContinuationKt.resumeCancellableWith(continuation_c, Unit.INSTANCE);
        } catch (Throwable th) {
            resumeWithException(continuation2, th);
        }
    }

    public static final void startCoroutine(Function1 function1, Continuation continuation) {
        try {
            Continuation continuation_c = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(function1, continuation));
            Result.Companion companion = Result.Companion;
            DispatchedContinuationKt.resumeCancellableWith(continuation_c, Unit.INSTANCE);
        } catch (Throwable th) {
            resumeWithException(continuation, th);
        }
    }

    public static final void startCoroutineCancellable(Function2 function2, Object r10, Continuation continuation, Function1 function1) {
        try {
            Continuation continuation_c = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(function2, r10, continuation));
            Result.Companion companion = Result.Companion;
            DispatchedContinuationKt.resumeCancellableWith(continuation_c, Unit.INSTANCE);
        } catch (Throwable th) {
            resumeWithException(continuation, th);
        }
    }

    public static void startCoroutineCancellable$default(Function2 function2, Object obj, Continuation continuation, Function1 function1, int i10, Object obj2) {
        // Bit 4 marks function1 as omitted. For example, i10 = 4 replaces it with null.
        if ((i10 & 4) != 0) {
            function1 = null;
        }
        startCoroutineCancellable(function2, obj, continuation, function1);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and never checked, so th propagates unchanged, checked
        // exceptions included. The return type lets callers write "throw sneakyThrow(th)".
        throw (T) thrown;
    }
}
