package com.galroto.teamforge.ia;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A key with a list of values.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KeyValuesPair", propOrder = {"key", "value"})
public class KeyValuesPair implements Serializable {

    private static final long serialVersionUID = 1L;
    protected String key;
    protected List<String> value;

    public String getKey() {
        return key;
    }

    public void setKey(String value) {
        this.key = value;
    }

    /**
     * The live list of value; changes to it change this object. Never null.
     */
    public List<String> getValue() {
        if (value == null) {
            value = new ArrayList<String>();
        }
        return value;
    }

}
