/*
 * Describes one setting that an integrated application exposes for a project, as the XML type
 * ConfigurationParameter. JAXB reads and writes the fields directly, so the getters and setters
 * serve only Java callers. The child elements always appear in the propOrder sequence, from name
 * through maxLength.
 */
package com.galroto.teamforge.ia;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * One configuration parameter of an integrated application in a project.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConfigurationParameter", propOrder = {"name", "title", "description", "valueType", "displayType", "defaultValue", "maxLength"})
public class ConfigurationParameter implements Serializable {

    // Fixed at 1. Java serialization compares it when it reads back a stored or sent instance, so
    // an incompatible change to the fields needs a new value.
    private static final long serialVersionUID = 1L;
    protected String name;
    protected String title;
    protected String description;
    protected String valueType;
    protected String displayType;
    protected String defaultValue;
    // A primitive int, so an absent element leaves it at 0 rather than null, and a reader cannot
    // tell "not given" from a limit of 0.
    protected int maxLength;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String value) {
        this.title = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String value) {
        this.valueType = value;
    }

    public String getDisplayType() {
        return displayType;
    }

    public void setDisplayType(String value) {
        this.displayType = value;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String value) {
        this.defaultValue = value;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int value) {
        this.maxLength = value;
    }

}
