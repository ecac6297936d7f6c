/*
 * Creates document folders under a parent path. create builds the DocumentFolder from the parent
 * path's string form and persists it through the inherited create. postCreate then resolves the
 * parent folder's key through the core service and registers a folder extension of the document
 * folder type with the new folder's id, name, title and description. As a stateless bean with
 * REQUIRED transactions, the persist and the registration share one transaction.
 */
package com.galroto.tf.server.apps.document.dao;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.sf.server.apps.sfmain.core.dao.BaseDAO;
import com.galroto.tf.server.apps.document.domain.DocumentFolder;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.DocumentFolderKey;
import com.jalvinex.sf.server.types.DocumentFolderType;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.logging.Logger;

import javax.ejb.EJBException;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

/**
 * DAO object for {@link DocumentFolder}
 *
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class DefaultDocumentFolderDAO extends BaseDAO<String, DocumentFolder> implements DocumentFolderDAO {

    final protected String className = this.getClass().getName();

    protected Logger logger = Logger.getLogger(className);

    public DefaultDocumentFolderDAO() {
        super(DocumentFolder.class);
    }

    @Override
    public DocumentFolder create(FolderPath parentFolderPath, String name, String title, String description) {
        DocumentFolder docFolder = new DocumentFolder(parentFolderPath.getFolderPathString(), name, title, description);
        // Persists first so the folder has the id that postCreate puts into the DocumentFolderKey.
        create(docFolder);
        postCreate(docFolder, parentFolderPath);
        return docFolder;
    }

    private void postCreate(DocumentFolder docFolder, FolderPath parentFolderPathData) {
        assert (docFolder != null) : "DocumentFolder to create can't be null";
        CoreService coreService = ServiceUtil.getCoreService();
        FolderKey parentFolderKey;
        // Each checked failure (a missing object, an already existing one, or an invalid name) is
        // wrapped in EJBException, a system exception, so the container rolls back the
        // transaction, including the folder just persisted.
        try {
            parentFolderKey = coreService.getFolderKey(parentFolderPathData, new UserSessionKey[0]);
            DocumentFolderKey docFolderKey = new DocumentFolderKey(docFolder.getId());
            coreService.createFolderExtension(docFolderKey, parentFolderKey, docFolder.getName(), docFolder.getTitle(),
                    docFolder.getDescription(), DocumentFolderType.getType());
        } catch (ObjectAlreadyExistsException e) {
            throw new EJBException(e);
        } catch (NoSuchObjectException e) {
            throw new EJBException(e);
        } catch (InvalidNameException ine) {
            throw new EJBException(ine);
        }
    }
}
