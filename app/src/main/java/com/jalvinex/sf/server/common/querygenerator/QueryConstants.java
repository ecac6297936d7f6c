package com.jalvinex.sf.server.common.querygenerator;

/**
 * Values queries compare flag columns with, written as flags are stored on Oracle ("1", "0").
 * Compared with a flag column they are bound as that database stores flags (a boolean on
 * PostgreSQL).
 */
public final class QueryConstants {

    /** A set flag. */
    public static final String BOOLEAN_TRUE = "1";

    /** A cleared flag. */
    public static final String BOOLEAN_FALSE = "0";

    private QueryConstants() {
    }
}
