/*
 * Passes a value from one thread to another: submit adds it to the shared deque, then counts down
 * the shared latch so that a thread waiting on the latch can read the queue.
 */
package com.zalvovan.uiview.internal.util;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayDeque;
import java.util.concurrent.CountDownLatch;

public final class Continuation<T> {

    private final ArrayDeque<T> queue;
    private final CountDownLatch countDown;

    public Continuation(ArrayDeque<T> queue, CountDownLatch countDown)
    {
        Intrinsics.checkNotNullParameter(queue, "queue");
        Intrinsics.checkNotNullParameter(countDown, "countDown");

        this.queue = queue;
        this.countDown = countDown;
    }

    public final void submit(T value)
    {
        queue.add(value);
        // This runs after the add, so a thread that the latch releases finds the value already
        // queued.
        countDown.countDown();
    }
}
