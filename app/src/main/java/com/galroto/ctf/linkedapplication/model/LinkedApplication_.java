/*
 * Static JPA metamodel for LinkedApplication, one attribute per persistent field. The persistence
 * provider fills these static fields at startup so that criteria queries can name entity
 * attributes with type checking instead of string literals.
 */
package com.galroto.ctf.linkedapplication.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(LinkedApplication.class)
public abstract class LinkedApplication_ {

    public static volatile SingularAttribute<LinkedApplication, String> applicationType;
    public static volatile SingularAttribute<LinkedApplication, String> iconFileId;
    public static volatile SingularAttribute<LinkedApplication, Boolean> singleSignonEnabled;
    /**
     * Typed as Boolean to match the stored field, not the primitive boolean the entity's getter
     * returns.
     */
    public static volatile SingularAttribute<LinkedApplication, Boolean> visible;
    public static volatile SingularAttribute<LinkedApplication, String> applicationUrl;
    public static volatile SingularAttribute<LinkedApplication, Integer> displayOrder;
    public static volatile SingularAttribute<LinkedApplication, String> id;
    public static volatile SingularAttribute<LinkedApplication, String> toolType;

}
