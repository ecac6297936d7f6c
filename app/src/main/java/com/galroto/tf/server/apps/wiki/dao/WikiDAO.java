package com.galroto.tf.server.apps.wiki.dao;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.sf.server.apps.sfmain.core.dao.DataAccessObject;
import com.galroto.tf.server.apps.wiki.domain.WikiPage;
import com.galroto.tf.server.apps.wiki.domain.WikiPageVersion;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ProjectKey;

import java.util.Collection;

import javax.ejb.Local;

/**
 * Local EJB view of wiki pages, keyed by string id.
 */
@Local
public interface WikiDAO extends DataAccessObject<String, WikiPage> {

    /**
     * Persists a page with the given initial version as its latest. A null version keeps the
     * page's current latest version.
     */
    WikiPage create(WikiPage wikiPage, WikiPageVersion initialVersion);

    /**
     * Create a new wiki page with the specified page-level attribute values.
     * 
     * @param projectId The ID of the project in which this wiki page resides.
     * @param name The name of the page that will be created.
     * @param title The title of the page that will be created.
     * @param versionComment A description of and reason for the version being created.
     * @return The created wiki page.
     */
    WikiPage create(ProjectKey projectId, String name, String versionComment, String title, GuidKey filekey,
            String userId, long fileSize, boolean isCopy) throws NoSuchObjectException;

    @Override
    WikiPage findById(String id);

    /**
     * Returns every wiki page, with no filtering by project.
     */
    Collection<WikiPage> findAll();

}
