package com.jalvinex.sf.server.services.application;

import com.galroto.ctf.base.SfSystemException;

/**
 * Thrown when the application registry holds no entity bean member of the given name. The message is the
 * name. Unchecked: the registry is asked for the entity bean members its own descriptors name.
 */
public class NoSuchBeanMemberException extends SfSystemException {

    private static final long serialVersionUID = -3977052059420275217L;

    /**
     * @param beanMemberName the name of the entity bean member
     */
    public NoSuchBeanMemberException(String beanMemberName) {
        super(beanMemberName);
    }
}
