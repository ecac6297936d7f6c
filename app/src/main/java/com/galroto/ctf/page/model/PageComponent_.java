/*
 * This is the static JPA metamodel for PageComponent. The int fields appear as Integer attributes,
 * and the visibility attribute carries the field name visibilityCode, not the accessor name.
 */
package com.galroto.ctf.page.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PageComponent.class)
public abstract class PageComponent_ {

	public static volatile SingularAttribute<PageComponent, String> componentType;
	public static volatile SingularAttribute<PageComponent, Integer> visibilityCode;
	public static volatile SingularAttribute<PageComponent, Integer> displayOrder;
	public static volatile SingularAttribute<PageComponent, String> id;

}
