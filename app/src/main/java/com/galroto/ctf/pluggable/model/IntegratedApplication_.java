/*
 * Static JPA metamodel for IntegratedApplication: each public static attribute names one
 * persistent field, typed by its owner and Java type, so Criteria queries can refer to fields
 * without string names. The persistence provider fills these fields when the persistence unit
 * starts, and until then they are null.
 */
package com.galroto.ctf.pluggable.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(IntegratedApplication.class)
public abstract class IntegratedApplication_ {

	public static volatile SingularAttribute<IntegratedApplication, String> serviceType;
	public static volatile SingularAttribute<IntegratedApplication, String> pceInputType;
	public static volatile SingularAttribute<IntegratedApplication, String> iconFileId;
	public static volatile SingularAttribute<IntegratedApplication, String> pceDescription;
	public static volatile SingularAttribute<IntegratedApplication, String> prefix;
	public static volatile SingularAttribute<IntegratedApplication, String> description;
	public static volatile SingularAttribute<IntegratedApplication, String> requireScm;
	public static volatile SingularAttribute<IntegratedApplication, String> idPattern;
	public static volatile SingularAttribute<IntegratedApplication, String> requirePrefixProject;
	public static volatile SingularAttribute<IntegratedApplication, String> endPoint;
	public static volatile SingularAttribute<IntegratedApplication, String> pceTitle;
	public static volatile SingularAttribute<IntegratedApplication, String> license;
	/**
	 * Attribute names follow field names, so Criteria code uses baseUrl and iconFileId even though
	 * the entity's accessors are getBaseurl and getIconId.
	 */
	public static volatile SingularAttribute<IntegratedApplication, String> baseUrl;
	public static volatile SingularAttribute<IntegratedApplication, String> requirePageComponent;
	public static volatile SingularAttribute<IntegratedApplication, String> pceResultFormat;
	/**
	 * The entity's primitive boolean fields appear here with the boxed type Boolean, and the name
	 * is the field isEnabled, not the accessor getEnabled.
	 */
	public static volatile SingularAttribute<IntegratedApplication, Boolean> isEnabled;
	public static volatile SingularAttribute<IntegratedApplication, String> name;
	public static volatile SingularAttribute<IntegratedApplication, String> goUrl;
	public static volatile SingularAttribute<IntegratedApplication, String> id;
	public static volatile SingularAttribute<IntegratedApplication, Boolean> isBaseApp;
	public static volatile SingularAttribute<IntegratedApplication, String> adminUrl;
	public static volatile SingularAttribute<IntegratedApplication, String> categoryId;
	public static volatile SingularAttribute<IntegratedApplication, Boolean> searchEnabled;
}
