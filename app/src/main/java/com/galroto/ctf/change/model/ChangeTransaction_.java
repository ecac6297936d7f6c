/*
 * JPA static metamodel for ChangeTransaction. Attribute names follow the fields, not the accessors
 * (createdById rather than createdBy), so criteria queries must use these names.
 */
package com.galroto.ctf.change.model;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ChangeTransaction.class)
public abstract class ChangeTransaction_ {

	public static volatile SingularAttribute<ChangeTransaction, String> pendingTrxId;
	public static volatile SingularAttribute<ChangeTransaction, Date> dateCreated;
	public static volatile SingularAttribute<ChangeTransaction, Date> dateLastModified;
	public static volatile SingularAttribute<ChangeTransaction, String> targetId;
	/**
	 * Typed Boolean because metamodel attributes use wrapper types for the primitive boolean
	 * field. It is named after the field isDeleted, not after getDeleted.
	 */
	public static volatile SingularAttribute<ChangeTransaction, Boolean> isDeleted;
	public static volatile SingularAttribute<ChangeTransaction, String> closingTrxId;
	public static volatile SingularAttribute<ChangeTransaction, String> lastModifiedById;
	public static volatile SingularAttribute<ChangeTransaction, String> id;
	/**
	 * Integer wraps the primitive int version field.
	 */
	public static volatile SingularAttribute<ChangeTransaction, Integer> version;
	public static volatile SingularAttribute<ChangeTransaction, String> createdById;
	public static volatile SingularAttribute<ChangeTransaction, String> status;

}
