/*
 * Abstract root for domain objects that expose a string id through abstract accessors, giving each
 * instance a logger named after its runtime class.
 */
package com.galroto.ctf.domain;

import com.galroto.ctf.idgeneration.Prefixable;

import java.util.logging.Logger;

import javax.persistence.Transient;

public abstract class Base implements Prefixable {

    @Transient
    protected final String className = this.getClass().getName();

    @Transient
    protected Logger mLogger = Logger.getLogger(className);

    public Base() {
        super();
    }

    public abstract String getId();

    public abstract void setId(String id);

}
