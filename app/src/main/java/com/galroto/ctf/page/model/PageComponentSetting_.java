/*
 * This is the static JPA metamodel for PageComponentSetting. The persistence provider fills each
 * field at startup with the typed attribute of the same-named entity property, for use in
 * type-safe criteria queries.
 */
package com.galroto.ctf.page.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PageComponentSetting.class)
public abstract class PageComponentSetting_ {

	public static volatile SingularAttribute<PageComponentSetting, String> componentId;
	public static volatile SingularAttribute<PageComponentSetting, String> settingValue;
	public static volatile SingularAttribute<PageComponentSetting, String> id;
	public static volatile SingularAttribute<PageComponentSetting, String> settingKey;

}
