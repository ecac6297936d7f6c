package com.galroto.tf.server.apps.wiki.dao;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.sf.server.apps.sfmain.core.dao.DataAccessObject;
import com.galroto.tf.server.apps.wiki.domain.WikiPage;
import com.galroto.tf.server.apps.wiki.domain.WikiPageVersion;
import com.jalvinex.sf.server.types.GuidKey;

import java.util.Collection;

/**
 * Creation, lookup and stored-file cleanup for wiki page versions.
 */
public interface WikiPageVersionDAO extends DataAccessObject<String, WikiPageVersion> {

    /**
     * Create a new wiki page version with the specified page-level attribute values.
     * 
     * @param wikiPage The wiki page for which this wiki page version will be created.
     * @param name The name of the wiki page version.
     * @param versionComment A descriptive comment for the wiki page version to be created.
     * @param fileKey The key of the file/attachment that represents the content of the resulting wiki page version.
     * @param createdByUserId The ID of the user who is creating this wiki page version.
     * @param fileSize The size of the file for the resulting wiki page version.
     * @param isInitialVersion <code>true</code> iff this wiki page version being created is the initial version of a wiki
     *            page.
     * @param isCopy <code>true</code> iff this wiki page version being created is a copy of another wiki page version.
     * @return The created wiki page version.
     */
    WikiPageVersion create(WikiPage wikiPage, String name, String versionComment, GuidKey fileKey,
            String createdByUserId, long fileSize, boolean isInitialVersion, boolean isCopy);

    /**
     * Finds exactly one wiki page version using its key.
     * 
     * @param id The key of the wiki page version to find.
     * @return The wiki page version.
     */
    @Override
    WikiPageVersion findById(String id);

    /**
     * Expects exactly one version with this number for the page. The default implementation throws
     * NoSuchObjectException for no match and also for several.
     */
    WikiPageVersion findByVersion(WikiPage wikiPage, int version) throws NoSuchObjectException;

    /**
     * All versions of the page in no set order; the result may be empty.
     */
    Collection<WikiPageVersion> findByWikiPage(WikiPage wikiPage) throws NoSuchObjectException;

    /**
     * Returns versions of every page.
     */
    Collection<WikiPageVersion> findAll();

    /**
     * Removes only the content file; the version row remains. Versions without a file are skipped.
     */
    void deleteStoredFile(WikiPageVersion wikiPageVersion);

}
