package com.jalvinex.sf.server.services.core;

import java.io.Serializable;

/**
 * The status of a project. The value is the status stored for the project; a project template
 * can be disabled so that no new project is created from it.
 */
public class ProjectStatus implements Serializable {

    private static final long serialVersionUID = -2287447811216826562L;

    /** The project is in use (for a template: projects can be created from it). */
    public static final ProjectStatus ACTIVE = new ProjectStatus("Active");

    /** The project template is disabled: no project can be created from it. */
    public static final ProjectStatus TEMPLATE_DISABLED = new ProjectStatus("TemplateDisabled");

    /** The status name. */
    private final String mValue;

    private ProjectStatus(String value) {
        mValue = value;
    }

    /**
     * @return the status name, as stored for the project
     */
    public String getValue() {
        return mValue;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ProjectStatus && mValue.equals(((ProjectStatus) other).mValue);
    }

    @Override
    public int hashCode() {
        return mValue.hashCode();
    }

    /**
     * @return the status name, as stored for the project
     */
    @Override
    public String toString() {
        return mValue;
    }
}
