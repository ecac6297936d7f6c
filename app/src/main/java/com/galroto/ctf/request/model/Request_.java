/*
 * JPA static metamodel for Request, giving criteria queries typed handles to its audit dates,
 * soft-delete flag, version, type, status and creator and modifier ids; the provider populates
 * these volatile fields at startup.
 */
package com.galroto.ctf.request.model;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Static metamodel class for {@link com.galroto.ctf.request.model.Request}
 *
 */
@StaticMetamodel(Request.class)
public abstract class Request_ {

    public static volatile SingularAttribute<Request, Date> dateCreated;
    public static volatile SingularAttribute<Request, Date> dateLastModified;
    /**
     * RequestRepositoryImpl.create sets this to false, so each new request starts undeleted.
     */
    public static volatile SingularAttribute<Request, Boolean> deleted;
    public static volatile SingularAttribute<Request, String> requestType;
    public static volatile SingularAttribute<Request, String> lastModifiedById;
    public static volatile SingularAttribute<Request, String> id;
    /**
     * RequestRepositoryImpl.create starts every new request at version 100.
     */
    public static volatile SingularAttribute<Request, Integer> version;
    public static volatile SingularAttribute<Request, String> requestStatus;
    public static volatile SingularAttribute<Request, String> createdById;

}
