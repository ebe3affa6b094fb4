/*
 * Starts suspend lambdas as cancellable coroutines and resumes continuations with Unit through the
 * kotlinx dispatcher. When creating, intercepting or dispatching fails, the throwable is first
 * handed to the completion continuation as a failed result and then rethrown to the caller, so
 * both sides see it.
 */
package app.coroutines;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

public final class CoroutineUtilsKt {
   public static final void resumeWithException(Continuation continuation, Throwable e) {
      resumeWithExceptionImpl(continuation, e);
   }

   // Resumes the continuation with the failure, then throws the failure on to the caller.
   private static final void resumeWithExceptionImpl(Continuation<?> continuation, Throwable e) {
      continuation.resumeWith(ResultKt.createFailure(e));
      // sneakyThrow never returns, so this throw statement only satisfies the compiler, and the
      // failure leaves as the original throwable.
      throw sneakyThrow(e);
   }

   /**
    * Default-argument bridge: when bit value 4 is set in mask, onCancellation is replaced with
    * null before delegating. The handler argument is never read.
    */
   public static void startCoroutineCancellable$default(Function2 block, Object receiver, Continuation completion, Function1 onCancellation, int mask, Object handler) {
      if ((mask & 4) != 0) {
         onCancellation = null;
      }

      startCoroutineCancellable(block, receiver, completion, onCancellation);
   }

   public static final <R, T> void startCoroutineCancellable(Function2<? super R, ? super Continuation<? super T>, ? extends Object> block, R receiver,
         Continuation<? super T> completion, Function1<? super Throwable, Unit> onCancellation) {
      try {
         // Builds the coroutine without an interceptor, wraps it with its context's interceptor,
         // then resumes it with Unit so the block begins, passing onCancellation on to the
         // dispatcher.
         DispatchedContinuationKt.resumeCancellableWith(IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion)), Unit.INSTANCE, onCancellation);
      } catch (Throwable exception) {
         resumeWithException(completion, exception);
      }

   }

   /**
    * Resumes an already created continuation with Unit through its interceptor, with no
    * cancellation callback. A failure goes to completion and is rethrown.
    */
   public static final void resumeWithUnit(Continuation<? super Unit> continuation, Continuation<?> completion) {
      try {
         DispatchedContinuationKt.resumeCancellableWith(IntrinsicsKt.intercepted(continuation), Unit.INSTANCE, null);
      } catch (Throwable exception) {
         resumeWithException(completion, exception);
      }

   }

   // Rethrows a checked throwable without declaring it.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast is erased at runtime, so the throwable leaves unchanged; the RuntimeException
      // return type only lets callers write "throw sneakyThrow(e)".
      throw (T) thrown;
   }
}
