/*
 * JPA static metamodel for CustomEventHandler: each field is a typed attribute handle for criteria
 * queries, filled in by the persistence provider when the persistence unit starts and null before
 * then.
 */
package com.galroto.ctf.event.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(CustomEventHandler.class)
public abstract class CustomEventHandler_ {

    public static volatile SingularAttribute<CustomEventHandler, String> name;
    public static volatile SingularAttribute<CustomEventHandler, String> customizationName;
    public static volatile SingularAttribute<CustomEventHandler, String> description;
    public static volatile SingularAttribute<CustomEventHandler, String> id;
    public static volatile SingularAttribute<CustomEventHandler, Integer> priority;
    public static volatile SingularAttribute<CustomEventHandler, Boolean> enabled;

}
