/*
 * Runs submitted Runnables one at a time, in the order they were submitted, on a single worker
 * thread shared through a lazily created singleton.
 */
package com.zalvovan.log.impl;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 로그 생성 스레드
 */
public class LogThread {

    private BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();

    /**
     * Loops forever; an exception thrown by a job, or an interrupt while waiting, is printed and
     * the loop moves on to the next job.
     */
    private Thread workerThread = new Thread(new Runnable() {
        @Override
        public void run() {
            while (true) {
                try {
                    Runnable job = taskQueue.take();
                    if (job != null)
                        job.run();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    });

    private LogThread() {
        workerThread.start();
    }

    /**
     * The holder class delays creating the instance, and starting the worker, until the first
     * getInstance call; class initialization makes this happen once.
     */
    private static class LogThreadHolder {
        static LogThread instance = new LogThread();
    }

    public static LogThread getInstance() {
        return LogThreadHolder.instance;
    }

    /**
     * The queue is unbounded, so put normally returns at once. If the caller is interrupted, the
     * job is still enqueued with offer and the interrupt flag is restored.
     */
    public void put(Runnable job) {
        try {
            taskQueue.put(job);
        } catch (InterruptedException e) {
            taskQueue.offer(job);
            Thread.currentThread().interrupt();
        }
    }
}
