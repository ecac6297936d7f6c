/*
 * Creates wiki pages together with their first version and registers each page as an item in its
 * project's wiki application folder. The long create method resolves the folder from the project,
 * builds an unsaved page and initial version linked to each other, and passes them to the
 * two-argument create, which records the version as latest and persists the page through the base
 * DAO. postCreate persists that latest version through the version DAO, refuses a name already
 * taken in the folder, and creates the item extension keyed by the page id.
 */
package com.galroto.tf.server.apps.wiki.dao;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.sf.server.apps.sfmain.core.dao.BaseDAO;
import com.galroto.tf.server.apps.wiki.domain.WikiPage;
import com.galroto.tf.server.apps.wiki.domain.WikiPageVersion;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.WikiApplication;
import com.jalvinex.sf.server.types.WikiPageKey;

import java.util.Date;

import javax.ejb.EJB;
import javax.ejb.EJBException;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class DefaultWikiDAO extends BaseDAO<String, WikiPage> implements WikiDAO {

    /**
     * Container-injected; used only by postCreate to persist the page's latest version.
     */
    @EJB
    private WikiPageVersionDAO wikiPageVersionDAO;

    public DefaultWikiDAO() {
        super(WikiPage.class);
    }

    @Override
    public WikiPage create(final WikiPage wikiPage, final WikiPageVersion wikiPageVersion) {
        WikiPage result = wikiPage;
        // A null version leaves whatever latest version the page already carries.
        if (wikiPageVersion != null) {
            result.setLatestVersion(wikiPageVersion);
        }
        result = super.create(result);
        return result;
    }

    @Override
    public WikiPage create(final ProjectKey projectId, final String name, final String versionComment, final String title,
            final GuidKey fileKey, final String createdByUserId, final long fileSize, final boolean isCopy)
            throws NoSuchObjectException {
        final CoreService coreService = ServiceUtil.getCoreService();
        final ProjectPath projectPath = coreService.getProjectPath(projectId);
        // The page always goes into the wiki application folder under the project's path, not a
        // folder chosen by the caller.
        final FolderPath folderPath = WikiApplication.getApplicationFolder(projectPath);

        WikiPage wikiPage = new WikiPage();
        wikiPage.setName(name);
        wikiPage.setTitle(title);
        wikiPage.setFolderPath(folderPath);

        WikiPageVersion wikiPageVersion = new WikiPageVersion();
        wikiPageVersion.setVersionComment(versionComment);
        // A null file key leaves the version without content, and the version DAO then skips
        // creating a stored file.
        if (fileKey != null) {
            wikiPageVersion.setFileKey(fileKey);
        }
        // Marked initial so the version DAO numbers it 0 or 1 instead of one above a previous
        // version.
        wikiPageVersion.setIsInitialVersion(true);
        wikiPageVersion.setDateVersionCreated(new Date());
        wikiPageVersion.setFileSize(fileSize);
        wikiPageVersion.setIsCopy(isCopy);
        wikiPageVersion.setVersionCreatedBy(createdByUserId);
        wikiPageVersion.setWikiPage(wikiPage);
        wikiPage.setLatestVersion(wikiPageVersion);

        wikiPage = this.create(wikiPage, wikiPageVersion);
        return wikiPage;
    }

    @Override
    public void postCreate(WikiPage wikiPage) {
        // The version is persisted before the name check, so a duplicate name fails after the
        // version is written; EJBException is a system exception, so the container rolls back the
        // transaction with it.
        this.wikiPageVersionDAO.create(wikiPage.getLatestVersion());
        final FolderPath folderPath = wikiPage.getFolderPathObject();
        final CoreService coreService = ServiceUtil.getCoreService();
        // The folder handle must be a Folder or the cast throws ClassCastException.
        final Folder folder = (Folder) coreService.getFolderHandle(folderPath);
        final String name = wikiPage.getName();
        final ItemPath itemPath = new ItemPath(folderPath, name);
        // Names are unique within the folder: an existing item at folder/name aborts creation.
        if (coreService.doesItemExist(itemPath)) {
            throw new EJBException("Item already exists " + itemPath.getPathString());
        }
        // The item key comes from the page id, so the page must already be persisted and have its
        // id.
        final WikiPageKey wikiPageKey = new WikiPageKey(wikiPage.getId());
        final String title = wikiPage.getTitle();
        coreService.createItemExtension(wikiPageKey, folder, name, title);
    }

}
