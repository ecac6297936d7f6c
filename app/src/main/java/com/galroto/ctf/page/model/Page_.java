/*
 * This is the static JPA metamodel for Page, filled by the persistence provider. It exposes the id
 * and the two boolean flags for criteria queries.
 */
package com.galroto.ctf.page.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Page.class)
public abstract class Page_ {

	public static volatile SingularAttribute<Page, Boolean> visible;
	public static volatile SingularAttribute<Page, Boolean> freeForm;
	public static volatile SingularAttribute<Page, String> id;

}
