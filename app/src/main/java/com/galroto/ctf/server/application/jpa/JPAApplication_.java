/*
 * Static metamodel listing eight JPAApplication attributes for Criteria API queries; the
 * persistence provider assigns each field when the persistence unit is initialised. Entity
 * attributes not declared here cannot be referenced in typed form through this class.
 */
package com.galroto.ctf.server.application.jpa;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(JPAApplication.class)
public abstract class JPAApplication_ {
    public static volatile SingularAttribute<JPAApplication, String> folderId;
    public static volatile SingularAttribute<JPAApplication, Integer> surrogateId;
    public static volatile SingularAttribute<JPAApplication, String> id;
    public static volatile SingularAttribute<JPAApplication, String> sourceKey;
    public static volatile SingularAttribute<JPAApplication, String> status;
    public static volatile SingularAttribute<JPAApplication, String> icon;
    public static volatile SingularAttribute<JPAApplication, String> orchSourceId;
    public static volatile SingularAttribute<JPAApplication, String> folderType;
}
