package com.jalvinex.sf.common.util;

import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.server.services.ServiceUtil;

/**
 * Helpers of the stored message queues (messages kept in the database until a listener has
 * handled them).
 */
public final class StoredMessageUtil {

    private static final Logger smLogger = Logger.getLogger(StoredMessageUtil.class);

    /** How long to wait for a queue to empty, in milliseconds. */
    private static final long MAX_WAIT = 5L * 60L * 1000L;

    /** Time between two looks at the queue, in milliseconds. */
    private static final long POLL_INTERVAL = 500L;

    private StoredMessageUtil() {
    }

    /**
     * Waits until the queue holds no message, at most five minutes.
     *
     * @param queueName the queue
     * @return true if the queue is empty, false if it still holds messages after the wait or the
     *         wait was interrupted
     */
    public static boolean waitForEmptyEventQueue(String queueName) {
        long deadline = System.currentTimeMillis() + MAX_WAIT;
        while (true) {
            int count = ServiceUtil.getStoredMessageService().getStoredMessagesCount(queueName);
            if (count == 0) {
                return true;
            }
            if (System.currentTimeMillis() >= deadline) {
                smLogger.warn("Queue " + queueName + " still holds " + count + " messages");
                return false;
            }
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
