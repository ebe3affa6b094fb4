package app.coroutines;

import f5.l_2;
import f5.p_2;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

import u4.m_2;
import u4.n_2;
import u4.t_2;

import x4.d_2;

public final class CoroutineUtilsKt {
   public static final void resumeWithException(d_2 $this$resumeWithException, Throwable e) {
      resumeWithExceptionImpl($this$resumeWithException, e);
   }

   // Resumes the continuation with the failure, then throws the failure on to the caller.
   private static final void resumeWithExceptionImpl(d_2<?> $this$resumeWithExceptionImpl, Throwable e) {
      m_2.a_2 companion = m_2.a;
      $this$resumeWithExceptionImpl.c(m_2.a(n_2.a(e)));
      throw sneakyThrow(e);
   }

   /**
    * Bit 4 of mask means onCancellation was not supplied, and it then defaults to null.
    */
   public static void startCoroutineCancellable$default(p_2 block, Object receiver, d_2 completion, l_2 onCancellation, int mask, Object handler) {
      if ((mask & 4) != 0) {
         onCancellation = null;
      }

      startCoroutineCancellable(block, receiver, completion, onCancellation);
   }

   /**
    * Any throwable from starting the block resumes completion with that failure and then
    * propagates to the caller.
    */
   public static final <R, T> void startCoroutineCancellable(p_2<? super R, ? super d_2<? super T>, ? extends Object> block, R receiver,
         d_2<? super T> completion, l_2<? super Throwable, t_2> onCancellation) {
      try {
         DispatchedContinuationKt.resumeCancellableWith(y4.b_2.b(y4.b_2.a(block, receiver, completion)), m_2.a(t_2.a), onCancellation);
      } catch (Throwable exception) {
         resumeWithException(completion, exception);
      }

   }

   /**
    * Resumes this continuation with Unit. A failure is reported to completion, not to this
    * continuation, and is then rethrown.
    */
   public static final void resumeWithUnit(d_2<? super t_2> $this$resumeWithUnit, d_2<?> completion) {
      try {
         DispatchedContinuationKt.resumeCancellableWith$default(y4.b_2.b($this$resumeWithUnit), m_2.a(t_2.a), (l_2)null, 2, (Object)null);
      } catch (Throwable exception) {
         resumeWithException(completion, exception);
      }

   }

   // Rethrows a checked throwable without declaring it.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
