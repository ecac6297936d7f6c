package com.jalvinex.sf.common.configuration;

/**
 * How an application configuration field is entered on the configuration page. The display type
 * of a field definition names one of these constants.
 */
public enum InputTypeEnum {

    /** A choice among fixed values, listed in the field's "fieldValues". */
    DROPDOWN
}
