/*
 * Persists and queries the outgoing links of a wiki page, each stored as a reference from the page
 * to a target page name. Creation and deletion both reject a null page or a null or empty name
 * through Guava preconditions, which throw IllegalArgumentException. Lookup and deletion run named
 * JPA queries keyed by the page id, and postCreate is empty.
 */
package com.galroto.tf.server.apps.wiki.dao;

import com.galroto.sf.server.apps.sfmain.core.dao.BaseDAO;
import com.galroto.tf.server.apps.wiki.domain.WikiPage;
import com.galroto.tf.server.apps.wiki.domain.WikiPageReference;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.Query;

@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class DefaultWikiPageReferenceDAO extends BaseDAO<String, WikiPageReference> implements WikiPageReferenceDAO {

    protected final String className = getClass().getName();

    public DefaultWikiPageReferenceDAO() {
        super(WikiPageReference.class);
    }

    @Override
    public void postCreate(WikiPageReference pageReference) {
        // Do nothing.
    }

    @Override
    public WikiPageReference create(final WikiPage wikiPage, final String targetPageName) {
        Preconditions.checkArgument(wikiPage != null, "The wiki page reference must be provided.");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(targetPageName), "The target page name must be provided.");
        // No check for an existing reference to the same name is made here before the new one is
        // persisted by the base DAO.
        return super.create(new WikiPageReference(wikiPage, targetPageName));
    }

    @Override
    public List<String> findByWikiPage(WikiPage wikiPage) {
        Preconditions.checkArgument(wikiPage != null, "The wiki page must be provided.");
        final EntityManager m = this.entityManager;
        // The result is cast unchecked to a list of strings, so this named query must select the
        // target page names rather than whole entities.
        final Query q = m.createNamedQuery("WikiPageReference.findPageReferencesByWikiPage");
        q.setParameter("wikiPageId", wikiPage.getId());
        @SuppressWarnings("unchecked")
        final List<String> result = q.getResultList();
        return result;
    }

    @Override
    public void delete(WikiPage wikiPage, String targetPageName) {
        Preconditions.checkArgument(wikiPage != null, "The wiki page reference must be provided.");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(targetPageName), "The target page name must be provided.");
        final EntityManager m = this.getEntityManager();
        final Query q = m.createNamedQuery("WikiPageReference.deleteWikiPageReference");
        q.setParameter("wikiPageId", wikiPage.getId());
        q.setParameter("targetPageName", targetPageName);
        // A bulk JPQL delete runs directly in the database and does not update reference entities
        // already loaded in the persistence context; a pair that does not exist simply deletes
        // zero rows.
        q.executeUpdate();
    }

}
