/*
 * Static JPA metamodel for WikiPage, giving Criteria queries typed handles on its id and
 * latestVersion attributes.
 */
package com.galroto.tf.server.apps.wiki.domain;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(WikiPage.class)
public abstract class WikiPage_ {
    public static volatile SingularAttribute<WikiPage, WikiPageVersion> latestVersion;
    public static volatile SingularAttribute<WikiPage, String> id;
}
