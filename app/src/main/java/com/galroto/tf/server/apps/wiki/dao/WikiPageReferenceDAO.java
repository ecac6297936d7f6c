package com.galroto.tf.server.apps.wiki.dao;

import com.galroto.sf.server.apps.sfmain.core.dao.DataAccessObject;
import com.galroto.tf.server.apps.wiki.domain.WikiPage;
import com.galroto.tf.server.apps.wiki.domain.WikiPageReference;

import java.util.List;

import javax.ejb.Local;

/**
 * A reference links a source page to a target page name, not to a page object.
 */
@Local
public interface WikiPageReferenceDAO extends DataAccessObject<String, WikiPageReference> {

    /**
     * Create a new {@link WikiPageReference} pointing to the given page name.
     * 
     * @param wikiPage The wiki page in which the reference should be created.
     * @param pageName The name of the target page.
     * @return A persistent reference object; never <code>null</code>.
     */
    WikiPageReference create(WikiPage wikiPage, String pageName);

    /**
     * Find all page references for the given {@link WikiPage}.
     * 
     * @param wikiPage The wiki page.
     * @return The names of the referenced pages; never <code>null</code>, but may be empty.
     */
    List<String> findByWikiPage(WikiPage wikiPage);

    /**
     * Removes the reference from the page to the named target. The default implementation needs a
     * non-null page and a non-empty name, and does not fail when no match exists.
     */
    void delete(WikiPage wikiPage, String targetPageName);

}
