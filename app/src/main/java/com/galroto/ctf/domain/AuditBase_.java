package com.galroto.ctf.domain;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * to facilitate the query by criteria feature which allows to safely reference entity attributes in the query
 */
@StaticMetamodel(AuditBase.class)
public abstract class AuditBase_ {

    /**
     * JPA metamodel for AuditBase; the persistence provider assigns these fields at startup, so
     * they are null until it has run.
     */
    public static volatile SingularAttribute<AuditBase, Date> modificationDate;
    public static volatile SingularAttribute<AuditBase, Boolean> deleted;
    public static volatile SingularAttribute<AuditBase, String> modifiedById;
    public static volatile SingularAttribute<AuditBase, Date> creationDate;
    public static volatile SingularAttribute<AuditBase, Integer> version;
    public static volatile SingularAttribute<AuditBase, String> createdById;
}
