package com.jalvinex.sf.common.logger;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Changes the log level of the application's loggers.
 */
public final class LoggerUtil {

    /** The logger categories of the application. */
    private static final String[] SITE_CATEGORIES = { "com.galroto", "com.jalvinex" };

    private LoggerUtil() {
    }

    /**
     * @param level a log4j level name, such as "INFO" or "DEBUG"
     * @throws IllegalArgumentException if the name is not a level
     */
    public static void setSiteLogLevel(String level) {
        Level newLevel = Level.toLevel(level, null);
        if (newLevel == null) {
            throw new IllegalArgumentException("Unknown log level: " + level);
        }
        for (String category : SITE_CATEGORIES) {
            Logger.getLogger(category).setLevel(newLevel);
        }
    }
}
