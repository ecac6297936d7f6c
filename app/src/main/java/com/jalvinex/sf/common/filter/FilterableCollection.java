package com.jalvinex.sf.common.filter;

/**
 * The filterable fields of one kind of list, looked up by field name.
 */
public interface FilterableCollection {

    /**
     * @param name a field name
     * @return true if the list has a text field of that name
     */
    boolean isStringFilterable(String name);

    /**
     * @param name a field name
     * @return true if the list has a date field of that name
     */
    boolean isDateFilterable(String name);

    /**
     * @param name a field name
     * @return true if the list has a numeric field of that name
     */
    boolean isNumericFilterable(String name);

    /**
     * @param name a field name
     * @return true if the list has a true/false field of that name
     */
    boolean isBooleanFilterable(String name);

    /**
     * @param name a field name
     * @return true if the list has a select field of that name
     */
    boolean isFieldValueFilterable(String name);

    /**
     * @param name a field name
     * @return true if the list has a multi-select field of that name
     */
    boolean isMultiselectFilterable(String name);

    /**
     * @param name a field name
     * @return the text field of that name
     * @throws NoSuchFilterException if the list has no such field
     */
    StringFilterable getStringFilterable(String name) throws NoSuchFilterException;

    /**
     * @param name a field name
     * @return the date field of that name
     * @throws NoSuchFilterException if the list has no such field
     */
    DateFilterable getDateFilterable(String name) throws NoSuchFilterException;

    /**
     * @param name a field name
     * @return the numeric field of that name
     * @throws NoSuchFilterException if the list has no such field
     */
    NumericFilterable getNumericFilterable(String name) throws NoSuchFilterException;

    /**
     * @param name a field name
     * @return the true/false field of that name
     * @throws NoSuchFilterException if the list has no such field
     */
    BooleanFilterable getBooleanFilterable(String name) throws NoSuchFilterException;

    /**
     * @param name a field name
     * @return the select field of that name
     * @throws NoSuchFilterException if the list has no such field
     */
    FieldValueFilterable getFieldValueFilterable(String name) throws NoSuchFilterException;

    /**
     * @param name a field name
     * @return the multi-select field of that name
     * @throws NoSuchFilterException if the list has no such field
     */
    MultiselectFilterable getMultiselectFilterable(String name) throws NoSuchFilterException;

    /**
     * @param name a field name
     * @return the object type field of that name
     * @throws NoSuchFilterException if the list has no such field
     */
    ObjectTypeFilterable getObjectTypeFilterable(String name) throws NoSuchFilterException;
}
