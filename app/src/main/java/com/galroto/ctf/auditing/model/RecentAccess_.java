/*
 * Static JPA metamodel for RecentAccess. The persistence provider sets these attributes at startup
 * so criteria queries can refer to RecentAccess fields by type rather than by string name.
 */
package com.galroto.ctf.auditing.model;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@SuppressWarnings("serial")
@StaticMetamodel(RecentAccess.class)
public abstract class RecentAccess_ {

    public static volatile SingularAttribute<RecentAccess, String> accessType;
    public static volatile SingularAttribute<RecentAccess, Date> dateCreated;
    public static volatile SingularAttribute<RecentAccess, String> id;
    public static volatile SingularAttribute<RecentAccess, String> userId;
    public static volatile SingularAttribute<RecentAccess, String> objectId;

}
