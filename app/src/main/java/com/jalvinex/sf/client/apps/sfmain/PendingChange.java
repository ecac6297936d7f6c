package com.jalvinex.sf.client.apps.sfmain;

/**
 * Base class for a pending change, describing how its fields and values are presented to the user.
 */
public abstract class PendingChange {

    /**
     * Protected so subclasses share one separator when they build message keys. Renaming it breaks
     * every subclass that refers to it.
     */
    protected static final String KEY_DELIMETER = ".";

    /**
     * For a given fieldKey as defined by the collection of these pending changes, get the value by which this field
     *  data should be introduced to the user.
     * @param fieldKey
     */
    public abstract String getNameMessageKey(String fieldKey);

    /**
     * For a given field key, get a message key describing the newly introduced and updated value of this field.
     *
     * @param fieldKey
     * @param currentValue
     */
    public abstract String getValueMessageKey (String fieldKey, Object currentValue);

    /**
     * For a given field, look at the valid values.  Are they literals or keys themselves
     * We need this because literal values such as "true" or "5" must be passed directly to the view, while new values
     * typically need to be resolved via getNameMessageKey / getValueMessageKey.
     * @param fieldKey
     */
    public abstract boolean isValueLiteral (String fieldKey);

}
