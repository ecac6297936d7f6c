package com.galroto.ctf.base.logging;

import java.util.function.Supplier;

import org.apache.log4j.MDC;

/**
 * The logger of the application, backed by log4j. Get one with {@link #getLogger(Class)} or
 * have it injected (see {@link LoggerProducer}).
 */
public final class Logger {

    /** The log4j logger this one writes to. */
    private final org.apache.log4j.Logger mLogger;

    private Logger(org.apache.log4j.Logger logger) {
        mLogger = logger;
    }

    /**
     * @param clazz the class that logs
     * @return the logger named after the class
     */
    public static Logger getLogger(Class clazz) {
        return new Logger(org.apache.log4j.Logger.getLogger(clazz));
    }

    /**
     * @param name the logger name
     * @return the logger of that name
     */
    public static Logger getLogger(String name) {
        return new Logger(org.apache.log4j.Logger.getLogger(name));
    }

    public boolean isDebugEnabled() {
        return mLogger.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return mLogger.isInfoEnabled();
    }

    public void debug(Object message) {
        mLogger.debug(message);
    }

    public void debug(Object message, Throwable t) {
        mLogger.debug(message, t);
    }

    /**
     * Logs a message at debug level; the message is built only when debug logging is enabled.
     *
     * @param message supplies the message
     */
    public void debug(Supplier<?> message) {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug(message.get());
        }
    }

    public void info(Object message) {
        mLogger.info(message);
    }

    public void info(Object message, Throwable t) {
        mLogger.info(message, t);
    }

    public void warn(Object message) {
        mLogger.warn(message);
    }

    public void warn(Object message, Throwable t) {
        mLogger.warn(message, t);
    }

    public void error(Object message) {
        mLogger.error(message);
    }

    public void error(Object message, Throwable t) {
        mLogger.error(message, t);
    }

    public void fatal(Object message) {
        mLogger.fatal(message);
    }

    public void fatal(Object message, Throwable t) {
        mLogger.fatal(message, t);
    }

    /**
     * Puts a value into the mapped diagnostic context of the current thread, where log layouts
     * can print it (e.g. with %X{SessionID}).
     */
    public void mdcPut(String key, Object value) {
        MDC.put(key, value);
    }

    /**
     * Removes a value from the mapped diagnostic context of the current thread.
     */
    public void mdcRemove(String key) {
        MDC.remove(key);
    }
}
