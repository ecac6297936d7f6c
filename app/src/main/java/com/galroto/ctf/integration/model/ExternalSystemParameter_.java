/*
 * JPA static metamodel for ExternalSystemParameter. The persistence provider fills these fields at
 * startup so that criteria queries can refer to the four persistent attributes with type checking.
 */
package com.galroto.ctf.integration.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * The fields stay null until the persistence unit is initialised.
 */
@StaticMetamodel(ExternalSystemParameter.class)
public abstract class ExternalSystemParameter_ {

    public static volatile SingularAttribute<ExternalSystemParameter, String> name;
    public static volatile SingularAttribute<ExternalSystemParameter, String> id;
    public static volatile SingularAttribute<ExternalSystemParameter, String> value;
    public static volatile SingularAttribute<ExternalSystemParameter, ExternalSystem> externalSystem;

}
