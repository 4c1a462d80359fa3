// Part of the host library, which is not served; written here with only what this provider uses.
package com.fenrorex.universal.thread;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** One single-thread executor for recognition and one for synthesis, shared by all. */
public class ExecutorManager {
    private static final ExecutorManager INSTANCE = new ExecutorManager();

    /**
     * All engines share these, so a long task on one delays every other engine's work of that
     * kind.
     */
    private final ThreadPoolExecutor recognitionThread = singleThread();
    private final ThreadPoolExecutor synthesisThread = singleThread();

    public static ExecutorManager build() {
        return INSTANCE;
    }

    public ThreadPoolExecutor getRecognitionThread() {
        return recognitionThread;
    }

    public ThreadPoolExecutor getSynthesisThread() {
        return synthesisThread;
    }

    private static ThreadPoolExecutor singleThread() {
        // One thread and an unbounded queue: tasks run one at a time in submission order, and none
        // is refused.
        return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    }
}
