/*
 * Static JPA metamodel for WikiPageReference; the provider fills these attributes at startup so
 * Criteria queries can name its fields with type checks.
 */
package com.galroto.tf.server.apps.wiki.domain;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(WikiPageReference.class)
public abstract class WikiPageReference_ {
    public static volatile SingularAttribute<WikiPageReference, String> wikiPageId;
    public static volatile SingularAttribute<WikiPageReference, String> targetPageName;
    public static volatile SingularAttribute<WikiPageReference, String> id;
}
