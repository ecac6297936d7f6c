/*
 * JPA static metamodel for RequestNamedValues: the persistence provider fills these volatile
 * static fields when the persistence unit starts, giving criteria queries typed handles to the
 * four string attributes.
 */
package com.galroto.ctf.request.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Static metamodel class for {@link com.galroto.ctf.request.model.RequestNamedValues}
 *
 */
@StaticMetamodel(RequestNamedValues.class)
public abstract class RequestNamedValues_ {

    /**
     * Holds the owning request's id as a plain string; the repository sets it from its requestId
     * argument and queries on it.
     */
    public static volatile SingularAttribute<RequestNamedValues, String> requestKeyId;
    public static volatile SingularAttribute<RequestNamedValues, String> name;
    public static volatile SingularAttribute<RequestNamedValues, String> id;
    public static volatile SingularAttribute<RequestNamedValues, String> value;

}
