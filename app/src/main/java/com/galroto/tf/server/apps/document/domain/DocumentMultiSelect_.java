/*
 * Static JPA metamodel for DocumentMultiSelect; the JPA provider fills these volatile static
 * attributes at startup so Criteria queries can refer to the five mapped columns with checked
 * types.
 */
package com.galroto.tf.server.apps.document.domain;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DocumentMultiSelect.class)
public abstract class DocumentMultiSelect_{

	public static volatile SingularAttribute<DocumentMultiSelect, String> valueId;
	public static volatile SingularAttribute<DocumentMultiSelect, String> userFieldId;
	public static volatile SingularAttribute<DocumentMultiSelect, String> valueType;
	public static volatile SingularAttribute<DocumentMultiSelect, String> documentId;
	public static volatile SingularAttribute<DocumentMultiSelect, String> id;

}
