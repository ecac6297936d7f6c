package com.galroto.ctf.dataobject.field;

/**
 * Describes the type of a field. In a web browser user interface, this could
 * be considered similar to the type of form element.
 */
public enum FieldType {
    
    /**
     * Declaration order fixes ordinal() and compareTo, so reordering changes both.
     */
    DATE, DROPDOWN, MULTISELECT, TEXT, USER;

}
