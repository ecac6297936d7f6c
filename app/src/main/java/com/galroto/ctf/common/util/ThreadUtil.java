package com.galroto.ctf.common.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Threads for the executors of the server code.
 */
public final class ThreadUtil {

    /**
     * Makes daemon threads named "ctf-worker-N", so pools of background work do not keep the
     * server from stopping. The threads take the context class loader of the thread creating
     * them.
     */
    public static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {

        private final AtomicInteger mThreadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ctf-worker-" + mThreadNumber.getAndIncrement());
            thread.setDaemon(true);
            thread.setContextClassLoader(Thread.currentThread().getContextClassLoader());
            return thread;
        }
    };

    private ThreadUtil() {
    }
}
