/*
 * Manages reviews attached to document versions. create fills in a new open review and persists
 * it, and the stamping update refreshes the modification time and modifier before saving. The
 * inherited one-argument create and update are disabled, so every write in this class goes through
 * those stamps. The finders run named queries keyed by document, and hasReviews counts the reviews
 * on a version key.
 */
package com.galroto.tf.server.apps.document.dao;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.sf.server.apps.sfmain.core.dao.BaseDAO;
import com.galroto.tf.server.apps.document.domain.Document;
import com.galroto.tf.server.apps.document.domain.DocumentReview;
import com.galroto.tf.server.apps.document.domain.DocumentVersion;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import javax.enterprise.context.Dependent;

/**
 * Default DAO for {@link DocumentReview} class
 *
 *
 */
@Dependent
public class DefaultDocumentReviewDAO extends BaseDAO<String, DocumentReview> {

    final protected String className = this.getClass().getName();

    protected Logger logger = Logger.getLogger(className);

    public DefaultDocumentReviewDAO() {
        super(DocumentReview.class);
    }

    /**
     * Creation and modification dates come from separate getCurrentDate calls, and the creator is
     * also recorded as the first modifier; each new review starts open and not deleted.
     */
    public DocumentReview create(DocumentVersion dv, String title,
                                 String description, Date dueDate, String userSurrogateKey) {
        DocumentReview documentReview = new DocumentReview();
        documentReview.setTitle(title);
        documentReview.setDescription(description);
        documentReview.setDueDate(dueDate);
        documentReview.setStatus("open");
        documentReview.setVersion(100);
        documentReview.setDeleted(false);
        documentReview.setCreationDate(getCurrentDate());
        documentReview.setModificationDate(getCurrentDate());
        documentReview.setDocumentVersion(dv);
        documentReview.setCreatedById(userSurrogateKey);
        documentReview.setModifiedById(userSurrogateKey);
        documentReview = super.create(documentReview);
        return documentReview;

    }

    /**
     * Integer division drops the millisecond part: 12345678 ms becomes 12345000 ms.
     */
    public void update(DocumentReview documentReview, String userSurrogateKey) {
        //this is to avoid the suffix of Milliseconds.
        documentReview.setModificationDate(new Date((System.currentTimeMillis() / 1000) * 1000));
        documentReview.setModifiedById(userSurrogateKey);
        super.update(documentReview);
    }

    /**
     * Reassigns the review to another version, then goes through the stamping update, so the
     * modification date and modifier change too.
     */
    public void update(DocumentReview documentReview, DocumentVersion dv, String userSurrogateKey) {
        documentReview.setDocumentVersion(dv);
        update(documentReview, userSurrogateKey);
    }

    /**
     * Throws NoSuchObjectException when the query returns nothing; if it returns several, only the
     * first in the query's order comes back.
     */
    public DocumentReview findOpenOnDocument(Document document) throws
            NoSuchObjectException {
        List<DocumentReview> drs = getEntityManager().createNamedQuery("findOpenOnDocument")
                .setParameter("document", document).getResultList();
        if (drs.isEmpty())
            throw new NoSuchObjectException("No DocumentReview for document " +
                                            "id :  " + document.getId());
        return drs.get(0);
    }

    public Collection<DocumentReview> findAllReviews(Document document) {
        return getEntityManager().createNamedQuery("findAllReviews")
                .setParameter("document", document).getResultList();
    }

    /**
     * The count is read as a Number and converted, so any numeric type the query yields works; one
     * or more reviews gives true.
     */
    public boolean hasReviews(String versionKey) {
        Number reviewCount = (Number) getEntityManager().createNamedQuery("findReviewsCountByDocumentVersion")
                .setParameter("documentVersionKey", versionKey).getSingleResult();
        return reviewCount.intValue() > 0;
    }

    @Override
    public void update(DocumentReview document) {
        throw new UnsupportedOperationException("Method unsupported for DefaultDocumentReviewDAO");
    }

    @Override
    public DocumentReview create(DocumentReview document) {
        throw new UnsupportedOperationException("Method unsupported for DefaultDocumentReviewDAO");
    }
}
