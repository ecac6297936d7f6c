package com.galroto.ctf.common.server.application.domain;

import java.io.Serializable;

/**
 * A component given for a new application: its name, the source it is built from and a
 * description.
 */
public class ApplicationComponentDO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mName;
    private String mSource;
    private String mDescription;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * @return the source the component is built from
     */
    public String getSource() {
        return mSource;
    }

    public void setSource(String source) {
        mSource = source;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }
}
