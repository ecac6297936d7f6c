/*
 * Maps a review held against one document version in DOCUMENT_REVIEW, with title, description, due
 * and end times and a free-text status, plus audit fields from the superclass. A review reaches
 * its document only through documentVersion.document, so the document-level queries gather reviews
 * of every version of that document. Each named query skips rows whose inherited deleted flag is
 * true.
 */
package com.galroto.tf.server.apps.document.domain;

import com.galroto.ctf.domain.AuditBase;
import com.galroto.teamforge.core.annotation.CtfEntityProperty;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

@Entity
@Table(name = "DOCUMENT_REVIEW")
@NamedQueries(
    {
        // findOpenOnDocument matches only the exact status string 'open'; findAllReviews returns
        // every undeleted review of the document whatever its status;
        // findReviewsCountByDocumentVersion narrows to one version by id and, as a JPQL count,
        // yields a Long that is 0 when that version has no undeleted reviews.
        @NamedQuery(
            name="findOpenOnDocument", 
            query="SELECT o FROM DocumentReview  o " + 
            		"WHERE o.status='open' "+
            		"and o.deleted = FALSE " +
            		"and  o.documentVersion.document = :document"), 
        @NamedQuery(
            name="findAllReviews", 
            query="SELECT o FROM DocumentReview o " + 
                  "WHERE o.deleted = FALSE " + 
                  "and  o.documentVersion.document = :document"),
       @NamedQuery(name = "findReviewsCountByDocumentVersion",
            query = "SELECT count(o) FROM " +
                    "        DocumentReview o WHERE " +
                    "        o.deleted = FALSE " + 
                    "        and o.documentVersion.id = :documentVersionKey")                                        
   } 
)

public class DocumentReview extends AuditBase {
    
    // Filled on first persist by the DOCUMENT_REVIEW_SEQ generator using the
    // document_review_key_seq sequence.
    @GenericGenerator(name = "DOCUMENT_REVIEW_SEQ", strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator", parameters = {
            @Parameter(name = "sequence", value = "document_review_key_seq")
            })
    @CtfEntityProperty(type = "DocumentReviewKey")
    @Id
    @GeneratedValue(generator = "DOCUMENT_REVIEW_SEQ")
    private String id; 

    @Column(name = "TITLE")
    @CtfEntityProperty(type="String")
    private String title;
    
    @Column(name = "DESCRIPTION")
    @CtfEntityProperty(type="String")
    private String description;
    
    // Both dates are mapped as TIMESTAMP, so the time of day is stored along with the date.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name="DUE_DATE")
    @CtfEntityProperty(type="Date")
    private Date dueDate;  
    
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name="END_DATE")
    @CtfEntityProperty(type="Date")
    private Date endDate;  
    
    // A plain string column; nothing here limits its values, but the open-review query counts a
    // review as open only when this is exactly 'open'.
    @Column(name = "STATUS")
    @CtfEntityProperty(type="String")
    private String status;

    // No cascade is set, so saving a review does not save its version, which must already exist;
    // as a many-to-one it is fetched eagerly by default under JPA.
    @ManyToOne
    @JoinColumn(name = "DOCUMENT_VERSION_ID")
    @CtfEntityProperty(type="DocumentVersionKey", relation = "DocMan.DocumentVersion.id")
    private DocumentVersion documentVersion;

    
    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
    
    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
    
    public Date getDueDate() {
        return this.dueDate;
    }

    public void setDueDate(Date due) {
        this.dueDate = due;
    }
    
    public Date getEndDate() {
        return this.endDate;
    }

    public void setEndDate(Date end) {
        this.endDate = end;
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
    
    public DocumentVersion getDocumentVersion() {
        return this.documentVersion;
    }

    public void setDocumentVersion(DocumentVersion version) {
        this.documentVersion = version;
    }

    public String getPrefix() {
        return "docr";
    }
}
