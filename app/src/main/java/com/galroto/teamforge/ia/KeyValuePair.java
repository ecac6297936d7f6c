/*
 * Holds one string key and one string value, written as key then value. KeyValuesPair is the
 * variant whose value is a list.
 */
package com.galroto.teamforge.ia;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A key with one value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KeyValuePair", propOrder = {"key", "value"})
public class KeyValuePair implements Serializable {

    private static final long serialVersionUID = 1L;
    protected String key;
    // A single string, null until it is set and then omitted, so a missing value and an unset
    // value look alike in the XML.
    protected String value;

    public String getKey() {
        return key;
    }

    public void setKey(String value) {
        this.key = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
