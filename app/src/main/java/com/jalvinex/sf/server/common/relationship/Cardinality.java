package com.jalvinex.sf.server.common.relationship;

/**
 * How many origins and targets a relationship type allows, as written in the cardinality element
 * of an application descriptor ("one-to-many", "ONE_TO_MANY" and the like).
 */
public enum Cardinality {
    ONE_TO_ONE,
    ONE_TO_MANY,
    MANY_TO_ONE,
    MANY_TO_MANY;

    /**
     * Reads a cardinality from its descriptor text. Case, blanks and the separator ('-', '_' or
     * ' ') do not matter.
     *
     * @param text the descriptor text; may be null
     * @param defaultCardinality returned when the text is null, empty or unknown
     * @return the cardinality named by the text, else the default
     */
    public static Cardinality getCardinality(String text, Cardinality defaultCardinality) {
        if (text == null) {
            return defaultCardinality;
        }
        String name = text.trim().replace('-', '_').replace(' ', '_');
        for (Cardinality cardinality : values()) {
            if (cardinality.name().equalsIgnoreCase(name)) {
                return cardinality;
            }
        }
        return defaultCardinality;
    }
}
