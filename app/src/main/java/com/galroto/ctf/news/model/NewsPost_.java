/*
 * Static JPA metamodel for the NewsPost entity, giving criteria queries typed handles to its id
 * and body string attributes.
 */
package com.galroto.ctf.news.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(NewsPost.class)
public abstract class NewsPost_ {

	public static volatile SingularAttribute<NewsPost, String> id;
	public static volatile SingularAttribute<NewsPost, String> body;

}
