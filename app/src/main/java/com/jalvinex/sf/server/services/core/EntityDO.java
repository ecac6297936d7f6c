package com.jalvinex.sf.server.services.core;

import java.io.Serializable;

/**
 * Root of the data objects the services hand to their callers. Data objects cross EJB boundaries,
 * so they are serializable; callers copy them with {@link #clone()}.
 */
public abstract class EntityDO implements Serializable, Cloneable {

    private static final long serialVersionUID = -1529370870632375312L;

    /**
     * A field by field copy of this data object: the copy shares the values (keys, paths, arrays,
     * maps) with this object, so a setter on the copy leaves this object unchanged.
     *
     * @return the copy, of the same class
     * @throws CloneNotSupportedException never for a data object
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
