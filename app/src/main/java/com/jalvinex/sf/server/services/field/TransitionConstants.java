package com.jalvinex.sf.server.services.field;

import com.jalvinex.sf.server.types.FieldValueKey;

/**
 * The wildcard values of workflow transitions and the pseudo fields a transition can require or
 * hide. A transition from {@link #WILDCARD_VALUE_NEW} applies when an item is created; a
 * transition to {@link #WILDCARD_VALUE_ANY} stands for the transitions to every value.
 */
public final class TransitionConstants {

    /** The value an item has before it is created, as a transition's from value. */
    public static final FieldValueKey WILDCARD_VALUE_NEW = new FieldValueKey("fval-new");

    /** Any value, as a transition's to value. */
    public static final FieldValueKey WILDCARD_VALUE_ANY = new FieldValueKey("fval-any");

    /** The parts of an item a transition can require that are not fields of the folder. */
    public static final String[] REQUIRED_FIELD_IDS = { "comment", "attachment", "review" };

    /** The parts of an item a transition can hide that are not fields of the folder. */
    public static final String[] HIDDEN_FIELD_IDS = { "comment", "attachment", "review" };

    private TransitionConstants() {
    }

    /**
     * @param valueId the id of a transition's from or to value
     * @return true if it is one of the wildcard values
     */
    public static boolean isWildcard(String valueId) {
        return WILDCARD_VALUE_NEW.getGuid().equals(valueId) || WILDCARD_VALUE_ANY.getGuid().equals(valueId);
    }
}
