/*
 * Static JPA metamodel for the AuditChange entity. The persistence provider fills each static
 * attribute when the persistence unit starts. Criteria queries then use these attributes to name
 * AuditChange properties, including its link to AuditEntry, with type checking.
 */
package com.galroto.ctf.auditing.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@SuppressWarnings("serial")
@StaticMetamodel(AuditChange.class)
public abstract class AuditChange_ {

    public static volatile SingularAttribute<AuditChange, String> newValue;
    public static volatile SingularAttribute<AuditChange, String> propertyName;
    public static volatile SingularAttribute<AuditChange, String> propertyType;
    public static volatile SingularAttribute<AuditChange, AuditEntry> auditEntry;
    public static volatile SingularAttribute<AuditChange, Boolean> flexField;
    public static volatile SingularAttribute<AuditChange, String> id;
    public static volatile SingularAttribute<AuditChange, String> oldValue;

}
