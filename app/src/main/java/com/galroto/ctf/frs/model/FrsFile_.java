/*
 * JPA static metamodel for FrsFile: the provider fills in these typed attribute handles so
 * criteria queries can use contentId, description, id and status by type.
 */
package com.galroto.ctf.frs.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(FrsFile.class)
public abstract class FrsFile_ {

	public static volatile SingularAttribute<FrsFile, String> contentId; 
	public static volatile SingularAttribute<FrsFile, String> description; 
	public static volatile SingularAttribute<FrsFile, String> id; 
	public static volatile SingularAttribute<FrsFile, String> status; 

}
