/*
 * Static JPA metamodel for DocumentReview, listing its own seven attributes; the audit attributes
 * come from the AuditBase_ superclass, so Criteria queries reach both through this class.
 */
package com.galroto.tf.server.apps.document.domain;

import com.galroto.ctf.domain.AuditBase_;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DocumentReview.class)
public abstract class DocumentReview_ extends AuditBase_{

    public static volatile SingularAttribute<DocumentReview, Date> endDate;
    public static volatile SingularAttribute<DocumentReview, Date> dueDate;
    public static volatile SingularAttribute<DocumentReview, String> description;
    public static volatile SingularAttribute<DocumentReview, String> id;
    public static volatile SingularAttribute<DocumentReview, String> title;
    /**
     * Typed as the entity, so Criteria joins can follow it to the version and on to its document.
     */
    public static volatile SingularAttribute<DocumentReview, DocumentVersion> documentVersion;
    public static volatile SingularAttribute<DocumentReview, String> status;
}
