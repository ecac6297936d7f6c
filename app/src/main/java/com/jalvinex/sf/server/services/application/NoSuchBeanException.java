package com.jalvinex.sf.server.services.application;

import com.galroto.ctf.base.SfSystemException;

/**
 * Thrown when the application registry holds no entity bean of the given name. The message is the
 * name. Unchecked: the registry is asked for the entity beans its own descriptors name.
 */
public class NoSuchBeanException extends SfSystemException {

    private static final long serialVersionUID = 507666533788858487L;

    /**
     * @param beanName the name of the entity bean
     */
    public NoSuchBeanException(String beanName) {
        super(beanName);
    }
}
