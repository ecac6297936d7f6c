package com.jalvinex.sf.server.services.application;

import java.io.Serializable;

/**
 * Definition of a member (property) of an entity bean of an application.
 */
public class BeanMemberDef implements Serializable {

    private static final long serialVersionUID = -1270358302624330711L;

    private final String mName;

    /**
     * @param name the name of the member
     */
    public BeanMemberDef(String name) {
        mName = name;
    }

    /**
     * @return the name of the member
     */
    public String getName() {
        return mName;
    }
}
