package com.jalvinex.sf.client.apps.taskmgr;

import com.jalvinex.sf.client.apps.sfmain.PendingChange;

/**
 * Special class to handle pending changes for the Task class where specific property names are mapped to a set of
 * enumerated literals.
 */
public class PendingTaskChange
        extends PendingChange {

    private static final String STATUS = "status";
    private static final String PRIORITY = "priority";
    private static final String TASK = "Task";
    private static final String VALUE = "value";

    /**
     * Returns the message key for the given field name.
     *
     * @param propertyName Name of the property
     * @return String message key
     */
    @Override
    public String getNameMessageKey(String propertyName) {
        // For example, "priority" gives "Task.priority".
        return TASK + "." + propertyName;
    }

    /**
     * Returns the message key for the given field value.
     *
     * @param propertyName  Name of the property
     * @param propertyValue Value of the property
     * @return String message key
     */
    @Override
    public String getValueMessageKey(String propertyName, Object propertyValue) {
        // Only status and priority map values to message keys, e.g. priority 3 gives
        // "Task.priority.value.3". Every other property gets null and is treated as a literal.
        if (STATUS.equals(propertyName) || PRIORITY.equals(propertyName)) {
            return TASK + "." + propertyName + "." + VALUE + "." + propertyValue;
        }
        return null;
    }

    /**
     * Returns true if the value for the given field is a literal, such as a Date or number, in contrast to a literal
     * which maps to some kind of enumerated type.
     *
     * @param propertyName Name of the property
     * @return boolean true unless the property is status or priority
     */
    @Override
    public boolean isValueLiteral(String propertyName) {
        // Must stay in step with getValueMessageKey: exactly the properties that get value keys
        // there return false here.
        return !STATUS.equals(propertyName) && !PRIORITY.equals(propertyName);
    }
}
