/*
 * Static JPA metamodel for WikiPageVersion, listing only its persistent attributes; the transient
 * file and flag fields have no entry. versionNumber is typed Integer because metamodel attributes
 * use the boxed type for the primitive int field.
 */
package com.galroto.tf.server.apps.wiki.domain;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(WikiPageVersion.class)
public abstract class WikiPageVersion_ {
    public static volatile SingularAttribute<WikiPageVersion, WikiPage> wikiPage;
    public static volatile SingularAttribute<WikiPageVersion, String> versionComment;
    public static volatile SingularAttribute<WikiPageVersion, String> versionCreatedBy;
    public static volatile SingularAttribute<WikiPageVersion, String> storedFileId;
    public static volatile SingularAttribute<WikiPageVersion, String> id;
    public static volatile SingularAttribute<WikiPageVersion, Date> dateVersionCreated;
    public static volatile SingularAttribute<WikiPageVersion, Integer> versionNumber;
}
