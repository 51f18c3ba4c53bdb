package app.coroutine;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

public abstract class CoroutinesKt {
    private static final void resumeWithException(Continuation continuation, Throwable th) {
        // The failure goes to the continuation first. It is then rethrown, so both the waiter and
        // this caller see th.
        continuation.resumeWith(ResultKt.createFailure(th));
        throw sneakyThrow(th);
    }

    /**
     * Any failure while resuming is reported to fatalCompletion, not to continuation.
     */
    public static final void resumeWithUnit(Continuation continuation, Continuation fatalCompletion) {
        try {
            Continuation intercepted = IntrinsicsKt.intercepted(continuation);
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE);
        } catch (Throwable th) {
            resumeWithException(fatalCompletion, th);
        }
    }

    public static final void startCoroutine(Function1 block, Continuation continuation) {
        try {
            Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, continuation));
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE);
        } catch (Throwable th) {
            resumeWithException(continuation, th);
        }
    }

    public static final void startCoroutineCancellable(Function2 block, Object receiver, Continuation continuation, Function1 onCancellation) {
        try {
            Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, continuation));
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE);
        } catch (Throwable th) {
            resumeWithException(continuation, th);
        }
    }

    public static void startCoroutineCancellable$default(Function2 block, Object receiver, Continuation continuation, Function1 onCancellation, int mask, Object marker) {
        // Bit 4 marks onCancellation as omitted. For example, mask = 4 replaces it with null.
        if ((mask & 4) != 0) {
            onCancellation = null;
        }
        startCoroutineCancellable(block, receiver, continuation, onCancellation);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and never checked, so thrown propagates unchanged, checked
        // exceptions included. The return type lets callers write "throw sneakyThrow(th)".
        throw (T) thrown;
    }
}
