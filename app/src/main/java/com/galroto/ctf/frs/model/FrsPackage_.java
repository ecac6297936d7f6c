package com.galroto.ctf.frs.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * JPA static metamodel for FrsPackage: provider-filled typed handles for the published flag, id,
 * download count and status, for use in type-checked criteria queries.
 */
@StaticMetamodel(FrsPackage.class)
public abstract class FrsPackage_ {

	public static volatile SingularAttribute<FrsPackage, Boolean> isPublished; 
	public static volatile SingularAttribute<FrsPackage, String> id; 
	public static volatile SingularAttribute<FrsPackage, Integer> downloaded; 
	public static volatile SingularAttribute<FrsPackage, String> status; 

}
