package com.galroto.ctf.frs.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * JPA static metamodel for FrsRelease: provider-filled typed handles for maturityFv, id, download
 * count and status, letting criteria queries name these attributes with their types.
 */
@StaticMetamodel(FrsRelease.class)
public abstract class FrsRelease_ {

	public static volatile SingularAttribute<FrsRelease, String> maturityFv; 
	public static volatile SingularAttribute<FrsRelease, String> id; 
	public static volatile SingularAttribute<FrsRelease, Integer> downloaded; 
	public static volatile SingularAttribute<FrsRelease, String> status; 

}
