/*
 * Static JPA metamodel for DocumentFolder, exposing only its id attribute for typed Criteria
 * queries.
 */
package com.galroto.tf.server.apps.document.domain;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DocumentFolder.class)
public abstract class DocumentFolder_ {
	public static volatile SingularAttribute<DocumentFolder, String> id;

}
