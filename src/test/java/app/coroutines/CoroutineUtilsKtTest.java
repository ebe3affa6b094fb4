/*
 * Tests two coroutine helpers with hand-made continuations instead of a dispatcher. Recorder keeps
 * whatever it is resumed with, so each test reads the outcome as soon as the call returns.
 */
package app.coroutines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import kotlin.Result;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;

import org.junit.Test;

public class CoroutineUtilsKtTest {

    /**
     * Keeps the last value passed to resumeWith. With an empty context nothing is dispatched, so
     * the value is set before the helper returns.
     */
    static class Recorder implements Continuation<Object> {
        Object result;

        @Override
        public CoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }

        @Override
        public void resumeWith(Object result) {
            this.result = result;
        }
    }

    @Test
    public void startsTheBlockAndResumesCompletionWithItsResult() {
        Recorder completion = new Recorder();
        // The block never suspends and returns "wallet".length(), so 6 goes straight to
        // completion.
        Function2<String, Continuation<? super Integer>, Object> block = (receiver, continuation) -> receiver.length();
        CoroutineUtilsKt.<String, Integer>startCoroutineCancellable(block, "wallet", completion, null);
        assertEquals(6, completion.result);
    }

    @Test
    public void resumesWithUnitAndReportsAFailureToCompletion() {
        Recorder target = new Recorder();
        Recorder completion = new Recorder();
        CoroutineUtilsKt.resumeWithUnit(target, completion);
        assertSame(Unit.INSTANCE, target.result);

        Recorder broken = new Recorder() {
            @Override
            public void resumeWith(Object result) {
                throw new IllegalStateException("closed");
            }
        };
        // The same exception must both escape the call and reach completion wrapped in a
        // Result.Failure.
        IllegalStateException thrown = assertThrows(IllegalStateException.class, () -> CoroutineUtilsKt.resumeWithUnit(broken, completion));
        assertSame(thrown, ((Result.Failure) completion.result).exception);
    }
}
