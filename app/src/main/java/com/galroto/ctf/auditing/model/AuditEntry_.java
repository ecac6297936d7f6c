/*
 * Static JPA metamodel for AuditEntry, filled in by the persistence provider at startup for use in
 * criteria queries.
 */
package com.galroto.ctf.auditing.model;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@SuppressWarnings("serial")
@StaticMetamodel(AuditEntry.class)
public abstract class AuditEntry_ {

    public static volatile SingularAttribute<AuditEntry, Date> dateCreated;
    /**
     * The attribute is a boxed Integer because Java generics cannot take the primitive int of the
     * entity field.
     */
    public static volatile SingularAttribute<AuditEntry, Integer> changeStatus;
    public static volatile SingularAttribute<AuditEntry, String> id;
    public static volatile SingularAttribute<AuditEntry, String> operation;
    public static volatile SingularAttribute<AuditEntry, String> objectId;
    public static volatile SingularAttribute<AuditEntry, String> transactionId;
    /**
     * Named after the field createdById, not after the getCreatedBy accessor.
     */
    public static volatile SingularAttribute<AuditEntry, String> createdById;

}
