/*
 * JPA static metamodel for ExternalSystem, filled by the persistence provider at startup. It
 * declares five string attributes and one collection-valued attribute of ExternalSystemParameter,
 * for use in typed criteria queries.
 */
package com.galroto.ctf.integration.model;

import javax.persistence.metamodel.CollectionAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ExternalSystem.class)
public abstract class ExternalSystem_ {

    public static volatile SingularAttribute<ExternalSystem, String> adapterCategory;
    public static volatile SingularAttribute<ExternalSystem, String> description;
    public static volatile SingularAttribute<ExternalSystem, String> id;
    public static volatile SingularAttribute<ExternalSystem, String> adapterName;
    public static volatile SingularAttribute<ExternalSystem, String> title;
    public static volatile CollectionAttribute<ExternalSystem, ExternalSystemParameter> externalSystemParameter;

}
